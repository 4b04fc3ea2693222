/*
 * Stand-in for Glide's RequestManager, written for this project: it starts a request for a
 * bitmap or a content URI.
 */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

public class RequestManager {
    private final Context context;

    RequestManager(Context context) {
        this.context = context;
    }

    public RequestBuilder<Drawable> load(Bitmap bitmap) {
        return new RequestBuilder<>(context, bitmap);
    }

    public RequestBuilder<Drawable> load(Uri uri) {
        return new RequestBuilder<>(context, uri);
    }

    public RequestBuilder<Bitmap> asBitmap() {
        return new RequestBuilder<>(context, null);
    }
}
