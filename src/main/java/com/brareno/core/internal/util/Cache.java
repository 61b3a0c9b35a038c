/*
 * Keeps downloaded files in a pplus folder, each named by the MD5 of its key. The storage location
 * is chosen once and reused until resetExtStoreRoot clears it.
 */
package com.brareno.core.internal.util;

import android.content.Context;
import android.os.Environment;

import com.brareno.core.internal.PPCore;

import java.io.File;

/**
 * Files kept from downloads (images), on external storage when it is mounted, else in the app's
 * cache folder. Files older than MAX_AGE are removed by cleanup.
 */
public final class Cache {
    /**
     * Three days in milliseconds: 3 × 24 × 60 × 60 × 1000 = 259,200,000.
     */
    static final long MAX_AGE = 3L * 24 * 60 * 60 * 1000;
    private static final String DIR_NAME = "pplus";

    private static File extStoreRoot;

    private Cache() {
    }

    /**
     * The cache folder; it is chosen again after resetExtStoreRoot (storage mounted or removed).
     */
    public static synchronized File getRoot() {
        if (extStoreRoot == null) {
            Context ctx = PPCore.getInstance().getCtx();
            File base = null;
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                base = ctx.getExternalCacheDir();
            // The external folder can be null even when storage is mounted, so the internal cache
            // folder is the fallback.
            if (base == null)
                base = ctx.getCacheDir();
            extStoreRoot = new File(base, DIR_NAME);
        }
        // Checked on every call, since the folder can be deleted after it has been chosen.
        if (!extStoreRoot.exists())
            extStoreRoot.mkdirs();
        return extStoreRoot;
    }

    public static File getFile(String key) {
        // Hashing gives every key, such as a URL, a fixed-length file name without path
        // characters.
        return new File(getRoot(), Util.getMd5(key));
    }

    public static synchronized void resetExtStoreRoot() {
        extStoreRoot = null;
    }

    /**
     * Removes the cached files older than MAX_AGE.
     */
    public static void cleanup() {
        File[] files = getRoot().listFiles();
        // listFiles returns null when the folder cannot be read, which leaves nothing to clean.
        if (files == null)
            return;
        long limit = System.currentTimeMillis() - MAX_AGE;
        for (File f : files) {
            if (f.isFile() && f.lastModified() < limit)
                f.delete();
        }
    }
}
