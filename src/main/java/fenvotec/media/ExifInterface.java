/*
 * Parses the Exif metadata of a station file once, in the constructor, from a 64 KiB buffered
 * read; attribute lookups then answer from that parsed copy, with no file left open.
 */
package fenvotec.media;

import com.fenvotec.space.android.fs.SpaceFile;
import com.fenvotec.space.android.fs.SpaceInputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * android.media.ExifInterface for a station file, read once when built.
 */
public class ExifInterface {
    private final android.media.ExifInterface mExif;

    public ExifInterface(String filename) throws IOException {
        InputStream in = new BufferedInputStream(new SpaceInputStream(new SpaceFile(filename, true)),
                64 * 1024);
        try {
            mExif = new android.media.ExifInterface(in);
        } finally {
            // Closed even when parsing throws.
            in.close();
        }
    }

    public int getAttributeInt(String tag, int defaultValue) {
        return mExif.getAttributeInt(tag, defaultValue);
    }
}
