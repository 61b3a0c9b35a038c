/*
 * Gives default handlers for image results: onLoad ignores the bitmap, and onError only logs a
 * warning under the pplus tag.
 */
package com.brareno.core.internal.model;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * Receives an image that ImageGetter loaded, on the SDK's handler.
 */
public class ImageCallbackAdapter {

    public void onLoad(Bitmap bitmap) {
    }

    public void onError(Throwable t) {
        Log.w("pplus", "image load failed", t);
    }
}
