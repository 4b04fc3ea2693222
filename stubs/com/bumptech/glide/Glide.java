/*
 * Stand-in for Glide's Glide, written for this project: the entry point for the few loads the
 * app makes, which the framework's bitmap calls carry out.
 */
package com.bumptech.glide;

import android.content.Context;

public class Glide {

    private Glide() {
    }

    public static RequestManager with(Context context) {
        return new RequestManager(context);
    }
}
