package com.milatro.listener;

import com.milatro.exception.MilatroError;

/**
 * Completion of a request that returns no value.
 */
public abstract class StatusListener {
    public abstract void onSuccess();

    public void onError(MilatroError error) {
    }

    public void onProgress(int percent) {
    }
}
