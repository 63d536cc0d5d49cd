/*
 * Shared plumbing for the web calls. Each helper wraps a parameter map in a Volley POST request,
 * sends the map as form fields through getParams, and queues the request on the RequestManager
 * under a tag. Success and failure both end in one RequestCallback call. Success gives
 * HTTPCode.SUCCESS, the wrapped JSON and no error. Failure gives a status code, no JSON and the
 * wrapped VolleyError.
 */
package com.fenvotec.space.android.webapi;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fenvotec.space.android.setting.beans.SettingPrefHelper;
import com.fenvotec.space.android.utility.SpaceLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestCalls {

	private static String TAG = RequestCalls.class.getSimpleName();

	public interface RequestCallback {
		/**
		 * @see HTTPCode
		 */
		public void responseCallback(int htppCode, SpaceJSONObject response,
				SpaceVolleyError spaceVolleyError);
	}

	/**
	 * Expects a JSON object body, and an empty body reaches the callback as an empty object. A
	 * body that fails to parse goes to the error path as a ParseError with no network response, so
	 * the callback gets NULL_NETWORK_ERROR_RESPONSE.
	 */
	protected static void createJsonRequest(Context context,
			final Map<String, String> params, String serverUrl, String tag,
			final RequestCallback callback) {

		NormalJsonRequest jsonObjecRequest = new NormalJsonRequest(serverUrl,
				null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						SpaceLog.d(TAG, "Response:" + response.toString());
						callback.responseCallback(HTTPCode.SUCCESS,
								new SpaceJSONObject(response), null);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						SpaceLog.e(TAG, error.toString());
						setVolleyError(error, callback);
					}
				}) {

			@Override
			public Map<String, String> getParams() {
				return params;
			}
		};

		// The application context is passed so the queued request does not keep the calling
		// context alive.
		RequestManager
				.getInstance(context.getApplicationContext())
				.addToRequestQueue(jsonObjecRequest, tag);
	}

	/**
	 * Unlike createJsonRequest, a body that is not valid JSON still counts as success: the
	 * callback gets SUCCESS and a SpaceJSONObject around null, whose getters then return
	 * INVALID_INT or null.
	 */
	protected static void createStringRequest(Context context,
			final Map<String, String> params, String serverUrl, String tag,
			final RequestCallback callback) {

		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				serverUrl, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						SpaceLog.d(TAG, "Response:" + response);
						try {
							JSONObject jsonObject = new JSONObject(response);
							callback.responseCallback(HTTPCode.SUCCESS,
									new SpaceJSONObject(jsonObject), null);
						} catch (JSONException e) {
							SpaceLog.e(TAG, e.toString());
							callback.responseCallback(HTTPCode.SUCCESS,
									new SpaceJSONObject(null), null);
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						SpaceLog.e(TAG, error.toString());
						setVolleyError(error, callback);
					}
				}) {

			@Override
			protected Map<String, String> getParams() {
				return params;
			}
		};

		RequestManager
				.getInstance(context.getApplicationContext())
				.addToRequestQueue(stringRequest, tag);
	}

	/**
	 * Picks the code in this order: a null error gives NETWORK_ERROR, an error with no response
	 * (such as a timeout or no connection) gives -1, and otherwise the server's status is used, so
	 * a 422 reply arrives as LOGICAL_ERROR. The error is wrapped even when null, so
	 * isNullErrorResponse can report that case.
	 */
	private static void setVolleyError(VolleyError error,
			RequestCallback callback) {
		int httpCode;
		if (error == null) {
			httpCode = HTTPCode.NETWORK_ERROR;
		} else if (error.networkResponse == null) {
			httpCode = HTTPCode.NULL_NETWORK_ERROR_RESPONSE;
		} else {
			httpCode = error.networkResponse.statusCode;
		}

		callback.responseCallback(httpCode, null, new SpaceVolleyError(error));
	}

}
