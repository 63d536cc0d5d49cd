package com.fenvotec.space.android.picasso;

import android.graphics.Bitmap;

/**
 * Transforms an input {@link Bitmap} into another desired {@link Bitmap}.
 */
public interface Transformation {
	/**
	 * Transform the source bitmap into a new bitmap. If you create a new
	 * bitmap instance, you must call {@link Bitmap#recycle()} on {@code source}
	 * . You may return the original if no transformation is required.
	 */
	Bitmap transform(Bitmap source);

	/**
	 * Returns a unique key for the transformation, used for caching purposes.
	 * If the transformation has parameters (e.g. size, scale factor, etc) then
	 * replicating those values in the key is recommended.
	 */
	String key();
}
