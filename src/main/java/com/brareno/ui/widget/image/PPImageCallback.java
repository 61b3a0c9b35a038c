/*
 * PPUrlImage calls it on the main thread with the loaded or error image.
 */
package com.brareno.ui.widget.image;

import android.graphics.drawable.BitmapDrawable;

/**
 * Told when an image that was not ready at getIcon time has been loaded.
 */
public interface PPImageCallback {
    void onImageLoaded(BitmapDrawable image);
}
