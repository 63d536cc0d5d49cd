/*
 * A Volley POST request that turns the response body into a JSONObject and hands it to a single
 * listener. Volley calls parseNetworkResponse off the main thread, then deliverResponse with the
 * parsed object. A body that cannot be decoded or parsed becomes a ParseError, which goes to the
 * error listener.
 */
package com.fenvotec.space.android.webapi;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class NormalJsonRequest extends Request<JSONObject> {

	private final Response.Listener<JSONObject> mListener;

	public NormalJsonRequest(String url, JSONObject jsonRequest,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		this.mListener = listener;
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		mListener.onResponse(response);
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		// an empty body yields an empty JSONObject
		if (response.data.length <= 0) {
			return Response.success(new JSONObject(),
					HttpHeaderParser.parseCacheHeaders(response));
		}
		try {
            // Decodes the bytes with the charset from the Content-Type header; Volley's
            // parseCharset falls back to ISO-8859-1 when the header names none.
            String jsonString =
                    new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // A body that is not a JSON object, such as a bare array or plain text, raises
            // JSONException and ends as a ParseError.
            return Response.success(new JSONObject(jsonString),
            					HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
	}

}
