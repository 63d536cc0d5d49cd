/*
 * Turns a Picasso Request into a Bitmap, choosing the source by the request's media type and by
 * whether the file is on the Space device or local. canHandleRequest accepts every request, and
 * load wraps the decoded bitmap in a Result marked as loaded from disk. For media type 1 the file
 * is decoded with a sample size adjusted to the target size and then rotated by its EXIF
 * orientation; type 2 takes artwork from MusicUtils and type 3 a video thumbnail; any other type
 * yields null.
 */
package com.fenvotec.space.android.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.provider.MediaStore;

import com.fenvotec.space.android.fs.SpaceFile;
import com.fenvotec.space.android.fs.SpaceInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import fenvotec.media.MusicUtils;
import fenvotec.media.ThumbnailUtils;

/** Fetches content streams from local storage or the Space device. */
class ContentStreamRequestHandler extends RequestHandler {
	final Context context;

	ContentStreamRequestHandler(Context context) {
		this.context = context;
	}

	@Override
	public boolean canHandleRequest(Request data) {
		return true;
	}

	@Override
	public Result load(Request data) throws IOException {
		return new Result(decodeContentStream(data), Picasso.LoadedFrom.DISK);
	}

	protected Bitmap decodeContentStream(Request data) throws IOException {
		Bitmap bitmap = null;
		int exifOrientation;
		String filepath = data.metaData.getFilepath();
		// The Space and local branches differ only in the EXIF lookup flag, the decode path and
		// which ThumbnailUtils makes video thumbnails; artwork is fetched the same way, with
		// isForSpace passed on.
		if (data.isForSpace) {
			switch (data.metaData.getMediaType()) {
			case 1:
				exifOrientation = com.fenvotec.space.android.utility.Utils
						.getExifOrientation(filepath, true);
				bitmap = decodeContentStreamSpace(data);
				// exif orientation
				if (exifOrientation != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(exifOrientation);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0,
							bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				}
				break;
			case 2:
				bitmap = MusicUtils.getArtwork(context,
						data.metaData.getSongId(), data.metaData.getAlbumId(),
						data.isForSpace, false);
				break;
			case 3:
				bitmap = ThumbnailUtils.createVideoThumbnail(filepath,
						MediaStore.Images.Thumbnails.MINI_KIND);
				break;
			default:
				break;
			}
		} else {
			switch (data.metaData.getMediaType()) {
			case 1:
				exifOrientation = com.fenvotec.space.android.utility.Utils
						.getExifOrientation(filepath, false);
				bitmap = decodeContentStreamLocal(data);
				// exif orientation
				if (exifOrientation != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(exifOrientation);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0,
							bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				}
				break;
			case 2:
				bitmap = MusicUtils.getArtwork(context,
						data.metaData.getSongId(), data.metaData.getAlbumId(),
						data.isForSpace, false);
				break;
			case 3:
				// Local videos use the platform ThumbnailUtils, while Space videos use
				// fenvotec.media.ThumbnailUtils.
				bitmap = android.media.ThumbnailUtils.createVideoThumbnail(
						filepath, MediaStore.Images.Thumbnails.MINI_KIND);
				break;
			default:
				break;
			}
		}
		return bitmap;
	}

	/**
	 * When requiresInSampleSize(options) holds, a first decode runs with options and
	 * calculateInSampleSize then adjusts them from the target size; the file is then reopened,
	 * since the first stream has been read and closed, and decoded again with the adjusted
	 * options.
	 */
	private Bitmap decodeContentStreamLocal(Request data) throws IOException {
		BitmapFactory.Options options = createBitmapOptions(data);
		String filepath = data.metaData.getFilepath();
		if (requiresInSampleSize(options)) {
			InputStream is = null;
			try {
				is = new BufferedInputStream(
						new FileInputStream(new File(filepath)), 1024 * 64);
				BitmapFactory.decodeStream(is, null, options);
			} finally {
				Utils.closeQuietly(is);
			}
			calculateInSampleSize(data.targetWidth, data.targetHeight, options,
					data);
		}

		InputStream is = new BufferedInputStream(new FileInputStream(new File(
				filepath)), 1024 * 64);
		try {
			return BitmapFactory.decodeStream(is, null, options);
		} finally {
			Utils.closeQuietly(is);
		}
	}

	/**
	 * Same two-pass decode as decodeContentStreamLocal, but each pass reads through a new
	 * SpaceInputStream over the same SpaceFile.
	 */
	private Bitmap decodeContentStreamSpace(Request data) throws IOException {
		BitmapFactory.Options options = createBitmapOptions(data);
		SpaceFile aoaFile = new SpaceFile(data.metaData.getFilepath(), true);
		if (requiresInSampleSize(options)) {
			BufferedInputStream bin = null;
			try {
				bin = new BufferedInputStream(new SpaceInputStream(aoaFile),
						64 * 1024);
				BitmapFactory.decodeStream(bin, null, options);
			} finally {
				Utils.closeQuietly(bin);
			}
			calculateInSampleSize(data.targetWidth, data.targetHeight, options,
					data);
		}

		BufferedInputStream bin = new BufferedInputStream(new SpaceInputStream(
				aoaFile), 64 * 1024);
		try {
			return BitmapFactory.decodeStream(bin, null, options);
		} finally {
			Utils.closeQuietly(bin);
		}
	}
}
