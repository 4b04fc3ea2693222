/*
 * Stand-in for Glide's RequestOptions, written for this project.
 */
package com.bumptech.glide.request;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class RequestOptions {

    private RequestOptions() {
    }

    public static RequestOptions diskCacheStrategyOf(DiskCacheStrategy strategy) {
        return new RequestOptions();
    }
}
