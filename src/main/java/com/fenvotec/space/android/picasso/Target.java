/*
 * Receives a load's outcome: the bitmap with its source, an error drawable, or a placeholder
 * beforehand.
 */
package com.fenvotec.space.android.picasso;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public interface Target {
	void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from);

	void onBitmapFailed(Drawable errorDrawable);

	void onPrepareLoad(Drawable placeHolderDrawable);
}
