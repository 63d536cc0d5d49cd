/*
 * Handles Volley JSON responses to Last.fm artist.getinfo or album.getinfo requests by choosing an
 * image URL from the response and downloading that image through a task handed to
 * HandlerThreadPoolManager. The identifier, UUID, ImageView and position given to the constructor
 * are passed back unchanged with the decoded bitmap through BitmapListener, so the caller can
 * match the result to the view that asked for it. The static builders produce the request URLs
 * whose responses this class parses, and request errors are only logged.
 */
package com.fenvotec.space.android.listener;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenvotec.space.android.thread.HandlerThreadPoolManager;
import com.fenvotec.space.android.utility.ImageUtils;
import com.fenvotec.space.android.utility.SpaceLog;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LastfmJsonRequestListener implements Response.Listener<JSONObject>,
	Response.ErrorListener {
    /**
     * Called from the task that onResponse submits, not from onResponse itself, and only when a
     * bitmap was decoded.
     */
    public interface BitmapListener {
	public void onBitmapReceived(String me, UUID uuid, ImageView imageView,
		int position, Bitmap bitmap);
    }

    private static final String TAG = LastfmJsonRequestListener.class
	    .getSimpleName();

    public static final String LAST_FM_API_URL = "http://ws.audioscrobbler.com/2.0/?";
    public static final String METHOD_ARTIST_GETINFO = "method=artist.getinfo";
    public static final String METHOD_ALBUM_GETINFO = "method=album.getinfo";

    public static final String ALBUM = "album";
    public static final String ARTIST = "artist";
    public static final String IMAGE = "image";
    public static final String TEXT = "#text";

    /**
     * Kept as a field because the Runnable built in onResponse reads it after the scan loop has
     * set it.
     */
    private String mUrl;
    private String mIdentifier;
    private UUID mUuid;
    private BitmapListener mListener;
    private ImageView mImageview;
    private int mPosition;

    public LastfmJsonRequestListener(String identifier, UUID uuid,
	    ImageView imageView, int position, BitmapListener listener) {
	mListener = listener;
	mIdentifier = identifier;
	mUuid = uuid;
	mImageview = imageView;
	mPosition = position;
    }

    @Override
    public void onResponse(JSONObject response) {
	try {
	    JSONObject infoJSONObject;
	    // An "album" object takes precedence; if neither key is present, getJSONObject throws and
	    // the catch below logs it.
	    if (response.has(ALBUM)) {
		infoJSONObject = response.getJSONObject(ALBUM);
	    } else {
		infoJSONObject = response.getJSONObject(ARTIST);
	    }
	    JSONArray imageUrlJSONArray = infoJSONObject.getJSONArray(IMAGE);
	    // Scans from the last entry backwards and stops at the first non-empty "#text", so the
	    // last entry with a URL wins. With three entries whose last "#text" is empty, the second
	    // entry's URL is used.
	    for (int i = imageUrlJSONArray.length() - 1; i > -1; i--) {
		mUrl = imageUrlJSONArray.getJSONObject(i).getString(TEXT);
		if (mUrl != null && !mUrl.isEmpty()) {
		    break;
		}
	    }

	    SpaceLog.d(TAG, "Imogen: " + mUrl);

	    // An empty image array leaves mUrl null, and an array of only empty texts leaves it empty;
	    // in both cases nothing is downloaded.
	    if (mUrl != null && !mUrl.isEmpty()) {
		Runnable runnable = new Runnable() {
		    @Override
		    public void run() {
			Bitmap bitmap = ImageUtils.decodeSampledBitmapFromUrl(mUrl);
			if (bitmap != null && mListener != null) {
			    mListener.onBitmapReceived(mIdentifier, mUuid,
				    mImageview, mPosition, bitmap);
			}
		    }
		};
		// The download and decode go to the thread pool instead of running inside this response
		// callback.
		HandlerThreadPoolManager.getInstance().submitToFront(runnable);
	    }

	} catch (JSONException e) {
	    SpaceLog.e(TAG, e.toString());
	}
    }

    @Override
    public void onErrorResponse(VolleyError error) {
	SpaceLog.w(TAG, error.getMessage());
    }

    /**
     * Query parameters are appended in a fixed order (method, artist, api_key, format=json), and
     * artistName is inserted exactly as passed.
     */
    public static String artistGetInfoUrlBuilder(String artistName) {
	StringBuilder stringBuilder = new StringBuilder(LAST_FM_API_URL);
	stringBuilder.append(METHOD_ARTIST_GETINFO);
	stringBuilder.append("&artist=").append(artistName);
	stringBuilder.append("&api_key=YOUR_LASTFM_API_KEY");
	stringBuilder.append("&format=json");
	return stringBuilder.toString();
    }

    /**
     * Same as the artist builder, with an album parameter after the artist.
     */
    public static String albumGetInfoUrlBuilder(String artistName,
	    String albumName) {
	StringBuilder stringBuilder = new StringBuilder(LAST_FM_API_URL);
	stringBuilder.append(METHOD_ALBUM_GETINFO);
	stringBuilder.append("&artist=").append(artistName);
	stringBuilder.append("&album=").append(albumName);
	stringBuilder.append("&api_key=YOUR_LASTFM_API_KEY");
	stringBuilder.append("&format=json");
	return stringBuilder.toString();
    }
}
