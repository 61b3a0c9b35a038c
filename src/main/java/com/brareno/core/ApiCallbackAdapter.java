/*
 * Base for callers that want only some of the events: extend it and override those. A failure
 * nobody handles still shows up as a warning in the log.
 */
package com.brareno.core;

import android.util.Log;

/**
 * An ApiCallback that does nothing by default; errors are logged.
 */
public class ApiCallbackAdapter<T> implements ApiCallback<T> {

    @Override
    public void onPrepare() {
    }

    @Override
    public void onSuccess(T result) {
    }

    @Override
    public void onError(Throwable t) {
        Log.w("pplus", "api call failed", t);
    }

    @Override
    public void onAlreadyRunning() {
    }
}
