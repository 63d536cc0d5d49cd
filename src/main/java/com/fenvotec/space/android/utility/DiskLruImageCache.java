/*
 * Stores bitmaps compressed in a DiskLruCache and reads them back decoded. The constructor opens
 * the cache once; if that fails, mDiskCache stays null and every put, get and containsKey does
 * nothing and reports a miss. Writes go through an editor that is committed only when compression
 * succeeds. Reads and existence checks share the private get, which hashes keys the same way puts
 * do, so the same key string always finds the same entry.
 */
package com.fenvotec.space.android.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Bitmap cache on disk, kept across launches in Utils.getDiskCacheDir(context, uniqueName).
 * Keys (file paths, drawable ids) are stored under their MD5 hex, as DiskLruCache only takes
 * [a-z0-9_-]{1,64}. If the cache cannot be opened, it holds nothing.
 */
public class DiskLruImageCache {
    private static final String TAG = DiskLruImageCache.class.getSimpleName();
    /**
     * Passed to open; DiskLruCache clears an existing cache whose stored app version differs, so
     * raising this discards every cached bitmap.
     */
    private static final int APP_VERSION = 1;

    private DiskLruCache mDiskCache;
    private final Bitmap.CompressFormat mCompressFormat;
    private final int mCompressQuality;

    public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize,
            Bitmap.CompressFormat compressFormat, int quality) {
        mCompressFormat = compressFormat;
        mCompressQuality = quality;
        try {
            // One value per entry, so each bitmap is the single file at index 0 that
            // newOutputStream(0) and getInputStream(0) use.
            mDiskCache = DiskLruCache.open(Utils.getDiskCacheDir(context, uniqueName), APP_VERSION, 1,
                    diskCacheSize);
        } catch (IOException e) {
            SpaceLog.e(TAG, "cannot open the disk cache", e);
        }
    }

    public void putBitmap(String key, Bitmap data) {
        if (mDiskCache == null) {
            return;
        }
        DiskLruCache.Editor editor = null;
        try {
            editor = mDiskCache.edit(hashKey(key));
            // null while another write of the same key is open
            if (editor == null) {
                return;
            }
            OutputStream out = new BufferedOutputStream(editor.newOutputStream(0));
            boolean written = data.compress(mCompressFormat, mCompressQuality, out);
            // Closed before commit so the buffered bytes reach the file that commit publishes.
            out.close();
            if (written) {
                editor.commit();
                // Writes the journal now, so the committed entry is still listed if the process
                // dies.
                mDiskCache.flush();
            }
        } catch (IOException e) {
            SpaceLog.e(TAG, "cannot cache " + key, e);
        } finally {
            if (editor != null) {
                // Drops an entry left uncommitted by a failed compress or an IOException, and
                // releases the key so a later put can edit it again.
                editor.abortUnlessCommitted();
            }
        }
    }

    /**
     * Returns null on a miss or a read error.
     */
    public Bitmap getBitmap(String key) {
        DiskLruCache.Snapshot snapshot = get(key);
        if (snapshot == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(snapshot.getInputStream(0));
        } finally {
            // Closed even when decoding fails, so the snapshot's file handles are always released.
            snapshot.close();
        }
    }

    public boolean containsKey(String key) {
        DiskLruCache.Snapshot snapshot = get(key);
        if (snapshot == null) {
            return false;
        }
        // Only existence is needed, but the open snapshot must still be closed.
        snapshot.close();
        return true;
    }

    private DiskLruCache.Snapshot get(String key) {
        try {
            return mDiskCache == null ? null : mDiskCache.get(hashKey(key));
        } catch (IOException e) {
            SpaceLog.e(TAG, "cannot read " + key, e);
            return null;
        }
    }

    private static String hashKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(Charset.forName("UTF-8")));
            // Signum 1 reads the digest as positive; toString(16) drops leading zeros, so a digest
            // starting with byte 0x0f gives 31 lowercase hex characters, still a valid and
            // repeatable key.
            return new BigInteger(1, digest).toString(16);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
