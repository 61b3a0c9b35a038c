/*
 * Immutable holder for a picked image: the bitmap, the path of its file and an int orientation,
 * all fixed in the constructor and only read afterwards.
 */
package com.brareno.core.internal.model;

import android.graphics.Bitmap;

/**
 * An image the member picked or took, with the file it is kept in.
 */
public class ImageLibraryItem {
    private final Bitmap bitmap;
    private final String filePath;
    private final int orientation;

    public ImageLibraryItem(Bitmap bitmap, String filePath, int orientation) {
        this.bitmap = bitmap;
        this.filePath = filePath;
        this.orientation = orientation;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getOrientation() {
        return orientation;
    }
}
