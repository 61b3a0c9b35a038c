/*
 * Adapts a callback of one result type to the untyped WrappedApiCallback chain. Only onSuccess is
 * replaced: it runs convert on the raw result and passes the typed value to the original callback.
 */
package com.brareno.core.internal;

import com.brareno.core.ApiCallback;

/**
 * Hands the wrapped callback what convert makes of the result.
 */
@SuppressWarnings("unchecked")
public abstract class ConvertingApiCallback<T> extends WrappedApiCallback {

    public ConvertingApiCallback(ApiCallback<T> original) {
        super(original);
    }

    /**
     * Called once per success, on whatever thread delivers onSuccess. If it throws, the original
     * callback hears nothing, since convert runs before that call.
     */
    protected abstract T convert(Object result);

    @Override
    public void onSuccess(Object result) {
        getOrignial().onSuccess(convert(result));
    }
}
