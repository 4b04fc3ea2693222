/*
 * Stand-in for Glide's FutureTarget, written for this project: the result of submit().
 */
package com.bumptech.glide.request;

import java.util.concurrent.Future;

public interface FutureTarget<R> extends Future<R> {
}
