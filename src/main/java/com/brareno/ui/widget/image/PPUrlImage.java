/*
 * Fetches an image lazily. Its state (loaded, failed, requested and the callbacks list) is read
 * and changed under the object's lock. The first getIcon that finds nothing loaded starts one
 * ImageGetter request; until it ends, every caller gets the loading drawable and has its callback
 * queued. deliver records the outcome, empties the queue and runs the queued callbacks on the main
 * thread.
 */
package com.brareno.ui.widget.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import com.brareno.core.internal.ImageGetter;
import com.brareno.core.internal.model.ImageCallbackAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * An image fetched from a URL. Until it arrives getIcon returns the loading drawable; a missing
 * URL or a failed download gives the error drawable. The loaded image is kept, so later calls
 * return it at once.
 */
public class PPUrlImage extends PPImage {
    final BitmapDrawable loadingImg;
    final BitmapDrawable errorImg;
    final String url;
    /**
     * Read only when the bitmap arrives, so setting it after the download has finished changes
     * nothing.
     */
    int[] customImageCoord = null;

    BitmapDrawable loaded = null;
    boolean failed = false;
    /**
     * Set on the first request, so repeated getIcon calls never start a second download.
     */
    boolean requested = false;
    final List<PPImageCallback> callbacks = new ArrayList<PPImageCallback>();

    public PPUrlImage(BitmapDrawable loadingImg, BitmapDrawable errorImg, String url) {
        this.loadingImg = loadingImg;
        this.errorImg = errorImg;
        this.url = url;
    }

    /**
     * The loaded bitmap is scaled to this width and height.
     */
    public PPUrlImage setCustomImageCoord(int[] coord) {
        this.customImageCoord = coord;
        return this;
    }

    public String getUrl() {
        return url;
    }

    /**
     * True once the image has arrived, so getIcon returns it.
     */
    public synchronized boolean isLoaded() {
        return loaded != null;
    }

    @Override
    public synchronized BitmapDrawable getIcon(PPImageCallback callback) {
        if (loaded != null) {
            return loaded;
        }
        if (failed || url == null || url.length() == 0) {
            // Falls back to the loading drawable when no error drawable was given; callbacks are
            // not queued on this path.
            return errorImg != null ? errorImg : loadingImg;
        }
        if (callback != null) {
            callbacks.add(callback);
        }
        if (!requested) {
            requested = true;
            ImageGetter.getImage(new ImageCallbackAdapter() {
                @Override
                public void onLoad(Bitmap bitmap) {
                    if (bitmap != null && customImageCoord != null) {
                        bitmap = ImageGetter.resize(bitmap, null, customImageCoord);
                    }
                    // A null bitmap is recorded as a failure, the same as onError.
                    deliver(bitmap != null ? new BitmapDrawable(bitmap) : null);
                }

                @Override
                public void onError(Throwable t) {
                    deliver(null);
                }
            }, url, true);
        }
        return loadingImg;
    }

    private void deliver(final BitmapDrawable drawable) {
        final List<PPImageCallback> toCall;
        synchronized (this) {
            if (drawable != null) {
                loaded = drawable;
            } else {
                failed = true;
            }
            // Copied and cleared under the lock and run outside it, so callbacks execute without
            // holding the lock and see the final state if they call getIcon.
            toCall = new ArrayList<PPImageCallback>(callbacks);
            callbacks.clear();
        }
        final BitmapDrawable result = drawable != null ? drawable : errorImg;
        // With no error drawable, a failure calls no one and the queued callbacks are dropped.
        if (result == null) {
            return;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                for (PPImageCallback cb : toCall) {
                    cb.onImageLoaded(result);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
