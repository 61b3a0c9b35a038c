/*
 * Returns the same drawable on every call and never uses the callback, since nothing arrives
 * later.
 */
package com.brareno.ui.widget.image;

import android.graphics.drawable.BitmapDrawable;

/**
 * An image that is ready from the start, such as a resource drawable.
 */
public class PPStaticImage extends PPImage {
    final BitmapDrawable drawable;

    public PPStaticImage(BitmapDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public BitmapDrawable getIcon(PPImageCallback callback) {
        return drawable;
    }
}
