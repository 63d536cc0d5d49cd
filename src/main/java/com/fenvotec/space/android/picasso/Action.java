package com.fenvotec.space.android.picasso;

import android.graphics.Bitmap;

import com.fenvotec.space.android.utility.SpaceLog;

import java.util.concurrent.Future;

/**
 * One pending load into one target. {@link #run()} decodes on a worker thread and posts the
 * result to the main thread, where {@link Picasso#deliver} calls {@link #complete} or
 * {@link #error}. A cancelled action delivers nothing.
 */
abstract class Action implements Runnable {
    private static final String TAG = Action.class.getSimpleName();

    final Picasso picasso;
    final Request request;
    final String key;
    final Object tag;
    final Object target;
    volatile boolean cancelled;
    Future<?> future;

    Action(Picasso picasso, Request request, Object tag, Object target) {
        this.picasso = picasso;
        this.request = request;
        this.key = request.key();
        this.tag = tag;
        this.target = target;
    }

    /** Called on the main thread before the decode starts (not on a memory cache hit). */
    void prepare() {
    }

    abstract void complete(Bitmap bitmap);

    void error() {
    }

    void cancel() {
        cancelled = true;
        if (future != null) {
            future.cancel(false);
        }
    }

    @Override
    public void run() {
        if (cancelled) {
            return;
        }
        Bitmap bitmap = null;
        try {
            bitmap = picasso.decode(request);
        } catch (Exception e) {
            SpaceLog.w(TAG, "decode failed: " + key, e);
        }
        final Bitmap result = bitmap;
        picasso.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                picasso.deliver(Action.this, result);
            }
        });
    }
}
