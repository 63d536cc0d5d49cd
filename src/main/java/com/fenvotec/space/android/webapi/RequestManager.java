package com.fenvotec.space.android.webapi;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.fenvotec.space.android.application.SpaceApplication;

/**
 * Sends the app's web requests through the one Volley queue that SpaceApplication starts.
 */
public final class RequestManager
{
	private static RequestManager sInstance;

	private final RequestQueue mRequestQueue;

	private RequestManager(Context context)
	{
		mRequestQueue = SpaceApplication.getApplication(context).getRequestQueue();
	}

	public static synchronized RequestManager getInstance(Context context)
	{
		if (sInstance == null)
		{
			sInstance = new RequestManager(context);
		}
		return sInstance;
	}

	/**
	 * Tags the request, so it can be told apart in the queue, and queues it.
	 */
	public <T> void addToRequestQueue(Request<T> req, String tag)
	{
		req.setTag(tag);
		mRequestQueue.add(req);
	}
}
