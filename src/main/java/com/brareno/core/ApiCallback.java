/*
 * Contract for hearing how one API call ends. Every PPCore call takes one, and the SDK's wrappers
 * pass its events on to the caller's instance.
 */
package com.brareno.core;

/**
 * Receives the outcome of one API call. onPrepare comes before the request is sent,
 * onAlreadyRunning when the same call is still in flight, then onSuccess or onError.
 */
public interface ApiCallback<T> {

    void onPrepare();

    void onSuccess(T result);

    void onError(Throwable t);

    void onAlreadyRunning();
}
