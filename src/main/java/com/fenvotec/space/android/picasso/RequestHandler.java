package com.fenvotec.space.android.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

/** Decodes the bitmap of a {@link Request}; runs on a worker thread. */
abstract class RequestHandler {
    /** A decoded bitmap (null when there is none); where it came from is not kept. */
    static final class Result {
        final Bitmap bitmap;

        Result(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            this.bitmap = bitmap;
        }
    }

    public abstract boolean canHandleRequest(Request data);

    public abstract Result load(Request data) throws IOException;

    /** Options that first decode the bounds only when a target size is set, else null. */
    static BitmapFactory.Options createBitmapOptions(Request data) {
        if (!data.hasSize()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        return options;
    }

    static boolean requiresInSampleSize(BitmapFactory.Options options) {
        return options != null && options.inJustDecodeBounds;
    }

    /**
     * After the bounds pass: sample by the smaller of the two side ratios, so both sides stay at
     * least the requested size, and decode fully next.
     */
    static void calculateInSampleSize(int reqWidth, int reqHeight, BitmapFactory.Options options,
            Request request) {
        int sampleSize = 1;
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            int heightRatio = (int) Math.floor((float) options.outHeight / (float) reqHeight);
            int widthRatio = (int) Math.floor((float) options.outWidth / (float) reqWidth);
            sampleSize = Math.min(heightRatio, widthRatio);
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
    }
}
