/*
 * Holds one ApiCallback and relays its prepare, success, error and already-running events to it
 * unchanged. The raw types let a callback of any result type be wrapped behind
 * ApiCallback<Object>.
 */
package com.brareno.core.internal;

import com.brareno.core.ApiCallback;

/**
 * Passes every call through to the callback it wraps; subclasses override what they change.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class WrappedApiCallback implements ApiCallback<Object> {
    // Never reassigned. A null here makes every relayed event throw NullPointerException.
    private final ApiCallback original;

    public WrappedApiCallback(ApiCallback original) {
        this.original = original;
    }

    public ApiCallback getOrignial() {
        return original;
    }

    @Override
    public void onPrepare() {
        original.onPrepare();
    }

    @Override
    public void onSuccess(Object result) {
        original.onSuccess(result);
    }

    @Override
    public void onError(Throwable t) {
        original.onError(t);
    }

    @Override
    public void onAlreadyRunning() {
        original.onAlreadyRunning();
    }
}
