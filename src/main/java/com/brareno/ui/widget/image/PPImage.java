/*
 * Base of the icon types. Subclasses implement the callback-based getIcon, and the final overload
 * adapts an OnImageLoadComplete listener onto it.
 */
package com.brareno.ui.widget.image;

import android.graphics.drawable.BitmapDrawable;

/**
 * An icon shown in a list row. getIcon never returns null: it returns the image if it is ready,
 * else a placeholder, and calls back once the real image has been loaded.
 */
public abstract class PPImage {

    public interface OnImageLoadComplete {
        void onImageLoadComplete(BitmapDrawable image);
    }

    public abstract BitmapDrawable getIcon(PPImageCallback callback);

    public final BitmapDrawable getIcon(final OnImageLoadComplete listener) {
        // Wraps the listener, so subclasses only deal with PPImageCallback.
        return getIcon(new PPImageCallback() {
            @Override
            public void onImageLoaded(BitmapDrawable image) {
                listener.onImageLoadComplete(image);
            }
        });
    }
}
