/*
 * Decodes bitmaps from HTTP URLs, file paths, app resources, files opened through SpaceFile and
 * embedded audio artwork, and also applies a box mean filter to a bitmap. Every sized decoder uses
 * the same two passes: it decodes bounds only, passes the resulting outWidth and outHeight to
 * calculateInSampleSize, then decodes again with that power-of-two inSampleSize. Because of this,
 * the source must be readable twice. The file-based decoders then rotate the result by the angle
 * from Utils.getExifOrientation. Most failures reach the caller as a null return rather than an
 * exception.
 */
package com.fenvotec.space.android.utility;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.fenvotec.space.android.fs.SpaceFile;
import com.fenvotec.space.android.fs.SpaceInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ImageUtils {
	private static final String TAG = ImageUtils.class.getSimpleName();
	
	/**
	 * Holds only static helpers, so the constructor is private and no instances are made.
	 */
	private ImageUtils() {
		
	}
	
	/**
	 * Returns a power of two (1, 2, 4, 8…) to use as BitmapFactory.Options.inSampleSize. The
	 * options must already hold outWidth and outHeight from a bounds-only decode. Example: a
	 * 4000x3000 source with a 1000x1000 request gives 2, because 2000x1500 is still above the
	 * request in both dimensions. It then gives 4, because 1000x750 is no longer above it, and the
	 * loop stops there.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		
		// If the source already fits inside the requested box in both dimensions, the method keeps
		// 1 and decodes at full size.
		if (height > reqHeight || width > reqWidth) {
		    // Keep doubling while both dimensions stay above the requested size
		    inSampleSize = 2;
		    // The loop doubles only while both halved dimensions stay above the request. It stops
		    // as soon as either one reaches the request or drops below it, so one side of the
		    // result can be smaller than requested.
		    while (height / inSampleSize > reqHeight && width / inSampleSize > reqWidth) {
		        inSampleSize *= 2;
		    }
		}
		
		return inSampleSize;
	}
	
	/**
	 * Downloads and decodes at full resolution, with no sampling. Any Exception, including a
	 * malformed URI thrown by URI.create, is printed, and the method then returns null.
	 */
	public static Bitmap decodeSampledBitmapFromUrl(String filepath) {
		Bitmap bitmap = null;
		
        try {
        	SpaceLog.d(TAG, "image download url: " + filepath);
        	
        	HttpGet httpRequest = new HttpGet(URI.create(filepath));
        	HttpParams httpParameters = new BasicHttpParams();
        	// Connecting may take up to 3 seconds, and reading may then wait up to 5 seconds
        	// between data packets before the request fails.
        	HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
        	HttpConnectionParams.setSoTimeout(httpParameters, 5000);
        	HttpClient httpclient = new DefaultHttpClient(httpParameters);
        	
        	HttpResponse response = httpclient.execute(httpRequest);
        	HttpEntity entity = response.getEntity();
        	// BufferedHttpEntity holds the response body in memory. That is why the request can be
        	// aborted on the next line and the content still decoded afterwards.
        	BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
            httpRequest.abort();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(bufHttpEntity.getContent(), null, options);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
		return bitmap;
	}
	
	/**
	 * Same download as the one-argument overload, but the image is sampled down toward reqWidth x
	 * reqHeight before the full decode.
	 */
	public static Bitmap decodeSampledBitmapFromUrl(
			String filepath, int reqWidth, int reqHeight) {
		Bitmap bitmap = null;
		
		try {
			SpaceLog.d(TAG, "image download url: " + filepath);
			
			HttpGet httpRequest = new HttpGet(URI.create(filepath));
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
			HttpConnectionParams.setSoTimeout(httpParameters, 5000);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			
			HttpResponse response = httpclient.execute(httpRequest);
			HttpEntity entity = response.getEntity();
			// The buffered entity lets getContent be called twice, once for the bounds pass and
			// once for the real decode, and each call reads the same bytes again.
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			
			httpRequest.abort();
			
			// First decode with inJustDecodeBounds=true to check dimensions
        	final BitmapFactory.Options options = new BitmapFactory.Options();
        	options.inJustDecodeBounds = true;
        	options.inPurgeable = true;
        	// With inJustDecodeBounds set, this returns null and only fills outWidth and outHeight
        	// for calculateInSampleSize.
        	BitmapFactory.decodeStream(bufHttpEntity.getContent(), null, options);
        	
        	// Calculate inSampleSize
        	options.inSampleSize = 
        			ImageUtils.calculateInSampleSize(options, reqWidth, reqHeight);
        	
        	// Decode bitmap with inSampleSize set
        	options.inJustDecodeBounds = false;
        	
        	bitmap = BitmapFactory.decodeStream(bufHttpEntity.getContent(), null, options);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return bitmap;
	}

    /**
     * The EXIF angle is read first, then the file is decoded in two passes. There is no exception
     * handling here: an unreadable or non-image file makes decodeFile return null, and that null
     * is returned unrotated.
     */
    public static Bitmap decodeSampledBitmapFromFile(String fullPath, int reqWidth, int reqHeight) {
    	int rotation = Utils.getExifOrientation(fullPath, true);
    	
    	// First decode with inJustDecodeBounds=true to check dimensions
    	final BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(fullPath, options);
    	
    	// Calculate inSampleSize
    	options.inSampleSize = 
    			ImageUtils.calculateInSampleSize(options, reqWidth, reqHeight);
    	
    	// Decode bitmap with inSampleSize set
    	options.inJustDecodeBounds = false;
    	
    	Bitmap bitmap = BitmapFactory.decodeFile(fullPath, options);
    	
    	// An angle of 0 skips the copy. For 90 or 270 degrees, the new bitmap's width and height
    	// are swapped relative to the decoded one, and the true flag applies filtering while
    	// rotating.
    	if (rotation != 0 && bitmap != null) {
    		Matrix m = new Matrix();
            m.postRotate(rotation);
     		
            bitmap = Bitmap.createBitmap(
            		bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    	}
    	
    	return bitmap;
    }
    
    /**
     * Same two-pass sampling as the file decoder, but for a drawable resource, and without
     * rotation.
     */
    public static Bitmap decodeSampledBitmapFromResource(
            Resources res, int resId, int reqWidth, int reqHeight) {
    	
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPurgeable = true;
        BitmapFactory.decodeResource(res, resId, options);

        // Calculate inSampleSize
        options.inSampleSize = 
        		ImageUtils.calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        
        return BitmapFactory.decodeResource(res, resId, options);
    }
    
    /**
     * Decodes the resource at its native size. The options set here only spell out sample size 1
     * and a full decode.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId) {
    	
    	// Decode at full size
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inSampleSize = 1;
    	options.inJustDecodeBounds = false;
    	
    	return BitmapFactory.decodeResource(res, resId, options);
    }

	/**
	 * Reads through SpaceInputStream instead of the plain file system and uses a 64 KiB buffer.
	 * IOException and OutOfMemoryError are logged instead of thrown, and either one makes the
	 * method return whatever b holds at that point.
	 */
	public static Bitmap decodeBitmapBySpaceFilepath(String path, int reqWidth, int reqHeight) {
		int rotation = Utils.getExifOrientation(path, true);
		Bitmap b = null;
		
		BufferedInputStream is = null;
		SpaceFile file = null;
		
		try {
			file = new SpaceFile(path, true);
			SpaceLog.d(TAG, "decodeBitmapBySpaceFilepath Path: " + path + " Size: " + file.length());
			is = new BufferedInputStream(new SpaceInputStream(file), 65536);
			
			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, options);
			// The bounds pass uses up the first stream, so it is closed here and a fresh stream is
			// opened for the real decode. Setting is to null keeps the finally block from closing
			// it a second time.
			is.close();
			is = null;
			
			// Calculate inSampleSize
			options.inSampleSize = 
			        ImageUtils.calculateInSampleSize(options, reqWidth, reqHeight);
			
			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			
			is = new BufferedInputStream(new SpaceInputStream(file), 65536);
			b = BitmapFactory.decodeStream(is, null, options);
			
			if (rotation != 0 && b != null) {
				Matrix m = new Matrix();
				m.postRotate(rotation);
				
				// If rotating runs out of memory, b still holds the unrotated bitmap decoded just
				// before. The OutOfMemoryError handler lets the method fall through and return it.
				b = Bitmap.createBitmap(
					b, 0, 0, b.getWidth(), b.getHeight(), m, true);
			}
			
			return b;
		} catch (IOException e) {
			SpaceLog.e(TAG, e.toString());
		} catch (OutOfMemoryError e) {
			SpaceLog.e(TAG, "Unable to decode file " + path + ". OutOfMemoryError: " + e.toString());
		} finally {
			// Closes the second stream on every path, including the normal return inside the try.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					SpaceLog.e(TAG, e.toString());
				}
			}
		}
		
		return b;
	}
	


    /**
     * isForSpace picks the retriever. The platform MediaMetadataRetriever is used for ordinary
     * files, and the fenvotec one is used otherwise. Returns null when there is no embedded
     * picture or the bytes don't decode.
     */
    public static Bitmap getMusicThumbnail(Context context, String filepath, boolean isForSpace) {
    	byte[] artBytes = null;
    	
    	if (!isForSpace) {
    		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
    		// This branch has no catch, so an exception from setDataSource reaches the caller; the
    		// finally block still releases the retriever first.
    		try {
    			mmr.setDataSource(context, Uri.fromFile(new File(filepath)));
    			artBytes = mmr.getEmbeddedPicture();
    		} finally {
    			try {
    				mmr.release();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	} else {
    		fenvotec.media.MediaMetadataRetriever mmr = new fenvotec.media.MediaMetadataRetriever();
    		
    		// Here exceptions are printed and swallowed, leaving artBytes null and the result
    		// null.
    		try {
    			mmr.setDataSource(context, Uri.fromFile(new File(filepath)));
    			artBytes = mmr.getEmbeddedPicture();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    	Bitmap artwork = null;
    	
    	if (artBytes != null) {
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		options.inJustDecodeBounds = false;
    		// The artwork is decoded at full size. decodeByteArray returns null if the bytes
    		// aren't a decodable image.
    		artwork = BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length, options);
    	}
    	
    	return artwork;
    }
    
    /**
     * Same artwork lookup as the overload above, with the same exception behaviour per branch,
     * plus two-pass sampling toward reqWidth x reqHeight.
     */
    public static Bitmap getMusicThumbnail(
    		Context context, String filepath, int reqWidth, int reqHeight, boolean isForSpace) {
    	byte[] artBytes = null;
    	
    	if (!isForSpace) {
    		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
    		try {
    			mmr.setDataSource(context, Uri.fromFile(new File(filepath)));
    			artBytes = mmr.getEmbeddedPicture();
    		} finally {
    			try {
    				mmr.release();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	} else {
    		fenvotec.media.MediaMetadataRetriever mmr = new fenvotec.media.MediaMetadataRetriever();
    		
    		try {
    			mmr.setDataSource(context, Uri.fromFile(new File(filepath)));
    			artBytes = mmr.getEmbeddedPicture();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    	Bitmap artwork = null;
    	
    	if (artBytes != null) {
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		options.inJustDecodeBounds = true;
    		// A byte array can be decoded any number of times, so this two-pass decode needs no
    		// buffering or reopening.
    		BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length, options);
    		
    		// Calculate inSampleSize
        	options.inSampleSize = 
        			ImageUtils.calculateInSampleSize(options, reqWidth, reqHeight);
        	
        	// Decode bitmap with inSampleSize set
        	options.inJustDecodeBounds = false;
    		
    		artwork = BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length, options);
    	}
    	
    	return artwork;
    }
    
    /**
     * Box mean filter with no padding. Each output pixel (j, i) is the mean of the TEMPLATE_SIZE x
     * TEMPLATE_SIZE input window whose top-left corner is (j, i). The output is therefore
     * TEMPLATE_SIZE - 1 pixels smaller per side. For example, 100x80 with size 3 gives 98x78.
     * TEMPLATE_SIZE must be at least 1 and no larger than either dimension, or createBitmap
     * receives a non-positive size.
     */
    public static Bitmap averageFilter(Bitmap img, int TEMPLATE_SIZE) {
		int width = img.getWidth();
		int height = img.getHeight();
		// A is not reset for each window; it is overwritten when the loop reaches the window's
		// centre cell.
		int A = 0, R, G, B;
		int sumR = 0, sumG = 0, sumB = 0;
		Bitmap res = Bitmap.createBitmap(
			width - (TEMPLATE_SIZE - 1), height - (TEMPLATE_SIZE - 1), img.getConfig());
		
		int currentPixel;
		int criterionRow = TEMPLATE_SIZE / 2;
		int criterionColumn= TEMPLATE_SIZE / 2;
		
		for (int i = 0; i < height - (TEMPLATE_SIZE - 1); i++) {
			for (int j = 0; j < width - (TEMPLATE_SIZE - 1); j++) {
				sumR = 0;
				sumG = 0;
				sumB = 0;
				
				for (int x = 0; x < TEMPLATE_SIZE; x++) {
					for (int y = 0; y < TEMPLATE_SIZE; y++){ //Sum  
						currentPixel = img.getPixel(j + x, i + y);
						
						// Alpha is taken from the center pixel of the window
						if ((criterionRow == x) && (criterionColumn == y)) {
							A = Color.alpha(currentPixel);
						}
						
						sumR += Color.red(currentPixel);
						sumG += Color.green(currentPixel);
						sumB += Color.blue(currentPixel);
					}
				}
				
				// Integer division truncates. For example, a red sum of 1000 over a 3x3 window
				// gives 111.
				R = sumR / (TEMPLATE_SIZE * TEMPLATE_SIZE);
				
				if (R < 0) { 
					R = 0; 
				} else if (R > 255) { 
					R = 255; 
				}
				
				G = sumG / (TEMPLATE_SIZE * TEMPLATE_SIZE);
				
				if (G < 0) { 
					G = 0; 
				} else if (G > 255) { 
					G = 255; 
				}
				
				B = sumB / (TEMPLATE_SIZE * TEMPLATE_SIZE);
				
				if (B < 0) { 
					B = 0; 
				} else if (B > 255) { 
					B = 255; 
				}
				
				res.setPixel(j, i, Color.argb(A, R, G, B));
			}
		}
		
		return res;
	}
}
