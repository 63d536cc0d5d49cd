package com.fenvotec.space.android.webapi;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.fenvotec.space.android.application.SpaceApplication;

/**
 * Sends the app's web requests through the one Volley queue that SpaceApplication starts.
 */
public final class RequestManager {
    private static RequestManager sInstance;

    private final RequestQueue mRequestQueue;

    private RequestManager(RequestQueue queue) {
        mRequestQueue = queue;
    }

    /**
     * One per application's queue (a Robolectric run makes an application per test).
     */
    public static synchronized RequestManager getInstance(Context context) {
        RequestQueue queue = SpaceApplication.getApplication(context).getRequestQueue();
        if (sInstance == null || sInstance.mRequestQueue != queue) {
            sInstance = new RequestManager(queue);
        }
        return sInstance;
    }

    /**
     * Tags the request, so it can be told apart in the queue, and queues it.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        mRequestQueue.add(req);
    }
}
