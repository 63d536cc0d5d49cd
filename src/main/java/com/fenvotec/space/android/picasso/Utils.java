package com.fenvotec.space.android.picasso;

import java.io.IOException;
import java.io.InputStream;

/** Helpers of the image loader. */
final class Utils {
    private Utils() {
    }

    /** Closes a stream that may be null, ignoring a failure to close. */
    static void closeQuietly(InputStream is) {
        if (is == null) {
            return;
        }
        try {
            is.close();
        } catch (IOException ignored) {
        }
    }
}
