// Stand-in for the APK expansion zip-file library's ZipResourceFile: reads a zip's directory and hands out STORED entries as AssetFileDescriptors.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.zip.ZipEntry;

/**
 * Offers no getInputStream, so a compressed entry cannot be read at all, while the library's class
 * can read deflated entries too.
 */
public class ZipResourceFile {
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int CENTRAL_SIGNATURE = 0x02014b50;
    private static final int LOCAL_HEADER_LENGTH = 30;

    /** An entry's place in its zip file: where its data starts and how it is stored. */
    private static final class Entry {
        File file;
        int method;
        long dataOffset;
        long length;
    }

    private final HashMap<String, Entry> entries = new HashMap<String, Entry>();

    public ZipResourceFile(String zipFileName) throws IOException {
        File file = new File(zipFileName);
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            read(file, raf);
        } finally {
            raf.close();
        }
    }

    private static ByteBuffer readAt(RandomAccessFile raf, long pos, int len) throws IOException {
        byte[] b = new byte[len];
        raf.seek(pos);
        raf.readFully(b);
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    private void read(File file, RandomAccessFile raf) throws IOException {
        long fileLength = raf.length();
        if (fileLength < 22) {
            throw new IOException("Not a zip file: " + file);
        }
        // The end record sits in the last 22 bytes plus a comment of up to 64 KB.
        int tail = (int) Math.min(fileLength, 22 + 0xFFFF);
        ByteBuffer end = readAt(raf, fileLength - tail, tail);
        int eocd = -1;
        for (int i = tail - 22; i >= 0; i--) {
            if (end.getInt(i) == EOCD_SIGNATURE) {
                eocd = i;
                break;
            }
        }
        if (eocd < 0) {
            throw new IOException("No zip end record: " + file);
        }
        int count = end.getShort(eocd + 10) & 0xFFFF;
        int dirSize = end.getInt(eocd + 12);
        long dirOffset = end.getInt(eocd + 16) & 0xFFFFFFFFL;
        ByteBuffer dir = readAt(raf, dirOffset, dirSize);
        int p = 0;
        for (int n = 0; n < count; n++) {
            if (dir.getInt(p) != CENTRAL_SIGNATURE) {
                throw new IOException("Bad zip directory: " + file);
            }
            int method = dir.getShort(p + 10) & 0xFFFF;
            long compressedSize = dir.getInt(p + 20) & 0xFFFFFFFFL;
            int nameLength = dir.getShort(p + 28) & 0xFFFF;
            int extraLength = dir.getShort(p + 30) & 0xFFFF;
            int commentLength = dir.getShort(p + 32) & 0xFFFF;
            long localOffset = dir.getInt(p + 42) & 0xFFFFFFFFL;
            byte[] name = new byte[nameLength];
            dir.position(p + 46);
            dir.get(name);
            // The data follows the local header, whose name and extra fields may differ in
            // length from the directory's.
            ByteBuffer local = readAt(raf, localOffset, LOCAL_HEADER_LENGTH);
            Entry e = new Entry();
            e.file = file;
            e.method = method;
            e.length = compressedSize;
            e.dataOffset = localOffset + LOCAL_HEADER_LENGTH + (local.getShort(26) & 0xFFFF) + (local.getShort(28) & 0xFFFF);
            entries.put(new String(name, "UTF-8"), e);
            p += 46 + nameLength + extraLength + commentLength;
        }
    }

    /**
     * Null when the name is absent or the entry is compressed, since only stored data can be
     * read in place.
     */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        Entry e = entries.get(assetPath);
        if (e == null || e.method != ZipEntry.STORED) {
            return null;
        }
        try {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(e.file, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, e.dataOffset, e.length);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
