/*
 * Wraps a JSONObject that may be null, so callers read fields without handling JSONException; a
 * missing object or a missing or mistyped field gives a fallback value instead.
 */
package com.fenvotec.space.android.webapi;

import com.fenvotec.space.android.utility.SpaceLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SpaceJSONObject {

	private static final String TAG = SpaceJSONObject.class.getSimpleName();

	/**
	 * getInt returns this when no int can be read, so callers compare against it instead of
	 * catching exceptions.
	 */
	public static final int INVALID_INT = -19378;
	private JSONObject mJsonObject;

	public SpaceJSONObject(JSONObject jsonObject) {
		this.mJsonObject = jsonObject;
	}

	public int getInt(String key) {
		if (mJsonObject == null) {
			return INVALID_INT;
		}
		try {
			// Android's JSONObject.getInt also accepts numeric strings, so "5" gives 5.
			return mJsonObject.getInt(key);
		} catch (JSONException e) {
			SpaceLog.e(TAG, e.toString());
			return INVALID_INT;
		}
	}

	public String getString(String key) {
		if (mJsonObject == null) {
			return null;
		}
		try {
			return mJsonObject.getString(key);
		} catch (JSONException e) {
			SpaceLog.e(TAG, e.toString());
			return null;
		}
	}

}
