package com.milatro.messaging.listeners;

import com.milatro.exception.MilatroError;

/**
 * Completion of a request that returns a value.
 */
public abstract class CallbackListener<T> {
    public abstract void onSuccess(T result);

    public void onError(MilatroError error) {
    }
}
