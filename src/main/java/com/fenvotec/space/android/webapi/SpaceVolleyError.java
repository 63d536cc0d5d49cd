/*
 * Wraps a VolleyError that may be null and pulls a readable message out of the server's error
 * body, which is read as a JSON object holding an errors array.
 */
package com.fenvotec.space.android.webapi;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fenvotec.space.android.utility.SpaceLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpaceVolleyError {

	private static final String TAG = SpaceVolleyError.class.getSimpleName();
	private VolleyError mVolleyError;

	public SpaceVolleyError(VolleyError volleyError) {
		this.mVolleyError = volleyError;
	}

	public boolean isNullErrorResponse() {
		return (mVolleyError == null) ? true : false;
	}

	/**
	 * Returns the first entry of errors, or an empty string when any step fails: a null error or
	 * response, a body that is not JSON, or a missing or empty array. The broad catch also absorbs
	 * the NullPointerException from a null error. For example, {"errors":["Bad email","x"]} gives
	 * "Bad email".
	 */
	public String retrieveStringError() {
		String errorMsg = "";
		try {
			String jsonString = new String(mVolleyError.networkResponse.data,
					HttpHeaderParser
							.parseCharset(mVolleyError.networkResponse.headers));
			JSONObject jsonError = new JSONObject(jsonString);
			JSONArray errorMsgArray = jsonError
					.getJSONArray(RequestKeys.ERRORS);
			if (errorMsgArray != null && errorMsgArray.length() > 0) {
				errorMsg = errorMsgArray.getString(0);
			}

		} catch (Exception e) {
			SpaceLog.e(TAG, e.toString());
		}

		return errorMsg;
	}
}
