package com.fenvotec.space.android.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

/**
 * A few background HandlerThreads, started when first needed and used in turn. Work submitted
 * here runs off the main thread, and its callbacks run on the pool thread.
 */
public final class HandlerThreadPoolManager {
    private static final String TAG = HandlerThreadPoolManager.class.getSimpleName();
    private static final int POOL_SIZE = 4;
    private static HandlerThreadPoolManager sInstance;

    private final Handler[] mHandlers = new Handler[POOL_SIZE];
    private int mNext;

    private HandlerThreadPoolManager() {
    }

    public static synchronized HandlerThreadPoolManager getInstance() {
        if (sInstance == null) {
            sInstance = new HandlerThreadPoolManager();
        }
        return sInstance;
    }

    /**
     * Runs the runnable on the next pool thread, ahead of the work already queued there.
     */
    public synchronized void submitToFront(Runnable runnable) {
        int i = mNext;
        mNext = (mNext + 1) % POOL_SIZE;
        if (mHandlers[i] == null) {
            HandlerThread thread = new HandlerThread(TAG + i, Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            mHandlers[i] = new Handler(thread.getLooper());
        }
        mHandlers[i].postAtFrontOfQueue(runnable);
    }
}
