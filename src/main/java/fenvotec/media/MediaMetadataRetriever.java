package fenvotec.media;

import android.content.Context;
import android.media.MediaDataSource;
import android.net.Uri;

import com.fenvotec.space.android.media.SpaceDataSource;
import com.fenvotec.space.android.utility.SpaceLog;

import java.io.IOException;

/**
 * android.media.MediaMetadataRetriever for station files. Each call reads through its own
 * SpaceDataSource and closes it before returning, so nothing stays open and no release() is
 * needed: setDataSource reads every metadata key at once, getEmbeddedPicture opens the file again.
 */
public class MediaMetadataRetriever {
    private static final String TAG = MediaMetadataRetriever.class.getSimpleName();

    private String mPath;
    private final String[] mMetadata = new String[64];

    /**
     * @throws IllegalArgumentException when the file cannot be read, as the platform class does
     */
    public void setDataSource(String path) {
        mPath = path;
        android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
        SpaceDataSource source = open(retriever, path);
        try {
            for (int i = 0; i < mMetadata.length; i++) {
                mMetadata[i] = retriever.extractMetadata(i);
            }
        } finally {
            close(retriever, source);
        }
    }

    /**
     * The uri is a file uri whose path is the station path.
     */
    public void setDataSource(Context context, Uri uri) {
        setDataSource(uri.getPath());
    }

    /**
     * Keys are those of android.media.MediaMetadataRetriever; null when the file has no such value.
     */
    public String extractMetadata(int keyCode) {
        return mMetadata[keyCode];
    }

    /**
     * @return the embedded artwork bytes, or null when there is none
     */
    public byte[] getEmbeddedPicture() {
        android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
        SpaceDataSource source = open(retriever, mPath);
        try {
            return retriever.getEmbeddedPicture();
        } finally {
            close(retriever, source);
        }
    }

    /**
     * Sets a station file as the retriever's source. The caller closes both with close().
     */
    static SpaceDataSource open(android.media.MediaMetadataRetriever retriever, String path) {
        final SpaceDataSource source;
        try {
            source = new SpaceDataSource(path);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        try {
            retriever.setDataSource(new MediaDataSource() {
                @Override
                public int readAt(long position, byte[] buffer, int offset, int size) {
                    return source.readAt(position, buffer, offset, size);
                }

                @Override
                public long getSize() {
                    return source.getSize();
                }

                // The source is closed by close(), once: SpaceDataSource releases its sleep lock
                // on every close.
                @Override
                public void close() {
                }
            });
        } catch (RuntimeException e) {
            close(retriever, source);
            throw e;
        }
        return source;
    }

    static void close(android.media.MediaMetadataRetriever retriever, SpaceDataSource source) {
        try {
            retriever.release();
        } catch (IOException e) {
            SpaceLog.w(TAG, "release", e);
        }
        try {
            source.close();
        } catch (IOException e) {
            SpaceLog.w(TAG, "close", e);
        }
    }
}
