/*
 * Stand-in for Glide's RequestBuilder, written for this project. The model (a Bitmap, or a
 * content URI, also given as a string) is loaded at once on the calling thread, with no caching;
 * a request with no model, or one the content resolver can't open, fails, as in the library.
 */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestOptions;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class RequestBuilder<TranscodeType> {
    private final Context context;
    private final Object model;

    RequestBuilder(Context context, Object model) {
        this.context = context;
        this.model = model;
    }

    /**
     * Nothing is cached, so the options change nothing.
     */
    public RequestBuilder<TranscodeType> apply(RequestOptions options) {
        return this;
    }

    public RequestBuilder<TranscodeType> load(String string) {
        return new RequestBuilder<>(context, Uri.parse(string));
    }

    public void into(ImageView view) {
        if (model instanceof Bitmap) {
            view.setImageBitmap((Bitmap) model);
        } else {
            view.setImageURI((Uri) model);
        }
    }

    public FutureTarget<TranscodeType> submit(final int width, final int height) {
        BitmapFutureTarget<TranscodeType> target = new BitmapFutureTarget<>(new Callable<TranscodeType>() {
            @Override
            @SuppressWarnings("unchecked")
            public TranscodeType call() throws FileNotFoundException {
                return (TranscodeType) Bitmap.createScaledBitmap(decode(), width, height, true);
            }
        });
        target.run();
        return target;
    }

    private Bitmap decode() throws FileNotFoundException {
        if (model instanceof Bitmap) {
            return (Bitmap) model;
        }
        if (model instanceof Uri) {
            InputStream stream = context.getContentResolver().openInputStream((Uri) model);
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            if (bitmap != null) {
                return bitmap;
            }
        }
        throw new IllegalStateException("Load failed for " + model);
    }

    private static class BitmapFutureTarget<R> extends FutureTask<R> implements FutureTarget<R> {
        BitmapFutureTarget(Callable<R> callable) {
            super(callable);
        }
    }
}
