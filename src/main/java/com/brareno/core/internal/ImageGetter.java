/*
 * Fetches remote images on a small background pool and hands each result back through PPCore's
 * handler, so callbacks run on the SDK's thread and never inside getImage. Downloads go through
 * the Cache: with useCache the file is written first and then decoded from disk; otherwise the
 * stream is decoded directly. A URL that once answered 404 is remembered in a shared set and fails
 * at once until resetNotExistUrlSet clears it. The static helpers resize, decodeStream and
 * createTempPngFile prepare local pictures, scaling them by MAX_SIDE.
 */
package com.brareno.core.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.Log;

import com.brareno.core.LogLevel;
import com.brareno.core.internal.model.ImageCallbackAdapter;
import com.brareno.core.internal.util.Cache;
import com.brareno.core.internal.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs off the UI thread, keeping them in the Cache, and resizes or decodes
 * local images. URLs that answered 404 are not asked again until resetNotExistUrlSet.
 */
public final class ImageGetter {
    /** the longest side of an image picked for upload when no size is given */
    static final int MAX_SIDE = 480;

    /**
     * Two worker threads, so at most two downloads run at once. resetExecutor swaps the instance,
     * which is why reads go through the synchronized getExecutor.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Shared between worker threads and callers, hence the synchronized wrapper. It only grows
     * until resetNotExistUrlSet clears it.
     */
    private static final Set<String> notExistUrlSet = Collections.synchronizedSet(new HashSet<String>());

    private ImageGetter() {
    }

    /**
     * Loads the image of the url and hands it to the callback on the SDK's handler. With useCache
     * a cached copy is used when there is one, and a download is kept.
     */
    public static void getImage(final ImageCallbackAdapter callback, final String url, final boolean useCache) {
        // Throws IllegalStateException when PPCore has not been initialized, before any work is
        // queued.
        final Handler handler = PPCore.getInstance().getHandler();
        // Even these immediate failures are posted rather than called directly, so the callback
        // never runs inside getImage itself.
        if (url == null || url.length() == 0 || notExistUrlSet.contains(url)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(new IOException("no image at " + url));
                }
            });
            return;
        }
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Throwable error = null;
                // Any Throwable, runtime and decode errors included, is caught, so every load that
                // runs ends in exactly one callback.
                try {
                    bitmap = load(url, useCache);
                } catch (Throwable t) {
                    error = t;
                }
                final Bitmap result = bitmap;
                // A load that returned null without throwing means the bytes could not be decoded.
                // It is turned into an IOException so onError always gets a cause.
                final Throwable failure = error != null ? error
                        : result == null ? new IOException("image decode failed " + url) : null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null)
                            callback.onLoad(result);
                        else
                            callback.onError(failure);
                    }
                });
            }
        });
    }

    private static Bitmap load(String url, boolean useCache) throws IOException {
        File cached = Cache.getFile(url);
        // A cached file that fails to decode falls through to a fresh download, which overwrites
        // it when useCache is on.
        if (useCache && cached.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(cached.getAbsolutePath());
            if (bitmap != null)
                return bitmap;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Both timeouts read HTTP_TIMEOUT at each load, so setRequestTimeout affects the loads
        // started afterwards.
        conn.setConnectTimeout(PPCore.HTTP_TIMEOUT);
        conn.setReadTimeout(PPCore.HTTP_TIMEOUT);
        InputStream is = null;
        FileOutputStream os = null;
        try {
            int status = conn.getResponseCode();
            // Only a 404 marks the URL as missing. Other failing statuses throw without being
            // remembered, so those URLs are tried again next time.
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                notExistUrlSet.add(url);
                throw new IOException("image not found " + url);
            }
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException("image response " + status + " " + url);
            is = conn.getInputStream();
            // Without the cache, nothing is written to disk.
            if (!useCache)
                return BitmapFactory.decodeStream(is);
            os = new FileOutputStream(cached);
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0)
                os.write(buf, 0, n);
            // Closed and nulled before decoding, so the whole file is on disk and the finally
            // block does not close it a second time.
            os.close();
            os = null;
            if (PPCore.isLoggable(LogLevel.DEBUG))
                Log.d("pplus", "image cached " + url);
            return BitmapFactory.decodeFile(cached.getAbsolutePath());
        } finally {
            Util.closeQuietly(is);
            Util.closeQuietly(os);
            conn.disconnect();
        }
    }

    /**
     * Synchronized with resetExecutor, so the swapped field is read under the same lock that
     * writes it.
     */
    private static synchronized ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Drops the loads still waiting and starts a new pool.
     */
    public static synchronized void resetExecutor() {
        // shutdownNow interrupts running loads and drops queued ones, whose callbacks are then
        // never called.
        executor.shutdownNow();
        executor = Executors.newFixedThreadPool(2);
    }

    public static void resetNotExistUrlSet() {
        notExistUrlSet.clear();
    }

    /**
     * Rotates the bitmap by orientation degrees (when given and not 0) and scales it to size
     * {height, width}; with no size, an image larger than MAX_SIDE is scaled down to it, keeping
     * its proportions.
     */
    public static Bitmap resize(Bitmap bitmap, Integer orientation, int[] size) {
        if (bitmap == null)
            return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // A null or 0 orientation means no rotation.
        if (orientation != null && orientation != 0)
            matrix.postRotate(orientation);
        float sx;
        float sy;
        if (size != null) {
            // The scale comes after the rotation in the matrix, so for a quarter turn the target
            // width is measured against the original height, and the other way round. Example: an
            // image 800 wide and 600 high with orientation 90 and size {400, 300} gives sx = 300 /
            // 600 = 0.5 and sy = 400 / 800 = 0.5, so the result is 300 wide and 400 high.
            boolean turned = orientation != null && (orientation % 180) != 0;
            int targetH = size[0];
            int targetW = size[1];
            sx = (float) targetW / (turned ? height : width);
            sy = (float) targetH / (turned ? width : height);
        } else {
            int longest = Math.max(width, height);
            // With no size, 960 by 720 has a longest side of 960, which is above 480, so both
            // scales are 0.5 and the result is 480 by 360. Images of 480 or less keep their size.
            sx = sy = longest > MAX_SIDE ? (float) MAX_SIDE / longest : 1f;
        }
        matrix.postScale(sx, sy);
        // createBitmap applies the matrix with filtering and returns a new bitmap; the input is
        // not recycled here.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    public static Bitmap decodeFile(File f) {
        return BitmapFactory.decodeFile(f.getAbsolutePath());
    }

    /**
     * Decodes an image too large to read whole: the first stream gives its bounds, the second
     * its pixels, sampled down so the longest side stays near MAX_SIDE.
     */
    public static Bitmap decodeStream(InputStream boundsStream, InputStream imageStream) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Only the header is decoded from the first stream. The second must be a separate stream
        // over the same image, because this one has been read from.
        BitmapFactory.decodeStream(boundsStream, null, bounds);
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        int sample = 1;
        // The sample doubles while halving again would still leave the longest side at MAX_SIDE or
        // more. Example: a longest side of 2000 gives 1000, then 500, then stops at sample 4, so
        // about 500 pixels. Bounds that could not be read give 0 and sample 1.
        while (longest / (sample * 2) >= MAX_SIDE)
            sample *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeStream(imageStream, null, opts);
    }

    /**
     * Writes the bitmap to a new PNG file in the cache folder; a failed write throws
     * IllegalStateException.
     */
    public static File createTempPngFile(Bitmap bitmap) {
        FileOutputStream os = null;
        try {
            // Each call makes a new, uniquely named file in the app's cache folder; nothing here
            // deletes it.
            File f = File.createTempFile("pplus_img", ".png", PPCore.getInstance().getCtx().getCacheDir());
            os = new FileOutputStream(f);
            // PNG is lossless, so the quality value has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            return f;
        } catch (IOException e) {
            throw new IllegalStateException("temp png write failed", e);
        } finally {
            Util.closeQuietly(os);
        }
    }
}
