package com.fenvotec.space.android.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.fenvotec.space.android.model.MetaData;
import com.fenvotec.space.android.utility.SpaceLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads thumbnails of local and Space files. Calls come on the main thread; a cached bitmap is
 * set at once, otherwise the placeholder shows, {@link ContentStreamRequestHandler} decodes on
 * {@link #service} and the result is delivered through {@link #mainHandler}.
 */
public class Picasso {
    private static final String TAG = Picasso.class.getSimpleName();

    public enum LoadedFrom {
        DISK
    }

    static Picasso singleton;

    final Context context;
    final RequestHandler handler;
    /** Decode workers (daemon threads). */
    final ThreadPoolExecutor service = new ThreadPoolExecutor(3, 3, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "Picasso-worker");
                    thread.setDaemon(true);
                    return thread;
                }
            });
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /** The pending action of each target; main thread only. */
    final Map<Object, Action> targetToAction = new HashMap<Object, Action>();

    Picasso(Context context) {
        this.context = context;
        this.handler = new ContentStreamRequestHandler(context);
    }

    /** One loader per application (a new application, as in each test, gets a new one). */
    public static synchronized Picasso with(Context context) {
        Context app = context.getApplicationContext();
        if (singleton == null || singleton.context != app) {
            singleton = new Picasso(app);
        }
        return singleton;
    }

    public RequestCreator load(MetaData metaData, boolean isForSpace) {
        return new RequestCreator(this, metaData, isForSpace);
    }

    /** Drops the pending loads with this tag; they deliver nothing. */
    public void cancelTag(Object tag) {
        Iterator<Action> it = targetToAction.values().iterator();
        while (it.hasNext()) {
            Action action = it.next();
            if (tag.equals(action.tag)) {
                action.cancel();
                it.remove();
            }
        }
    }

    /** Replaces the target's pending load; completes at once from the cache, else queues. */
    void submit(Action action) {
        Action old = targetToAction.remove(action.target);
        if (old != null) {
            old.cancel();
        }
        Bitmap bitmap = cache.get(action.key);
        if (bitmap != null) {
            action.complete(bitmap);
            return;
        }
        action.prepare();
        targetToAction.put(action.target, action);
        action.future = service.submit(action);
    }

    /** Worker thread: decodes, then centre-crops to the target size if asked. */
    Bitmap decode(Request request) throws IOException {
        Bitmap bitmap = handler.load(request).bitmap;
        if (bitmap == null || !request.centerCrop || !request.hasSize()) {
            return bitmap;
        }
        int inWidth = bitmap.getWidth();
        int inHeight = bitmap.getHeight();
        float scale = Math.max(request.targetWidth / (float) inWidth,
                request.targetHeight / (float) inHeight);
        int drawWidth = Math.min(inWidth, Math.round(request.targetWidth / scale));
        int drawHeight = Math.min(inHeight, Math.round(request.targetHeight / scale));
        Matrix matrix = new Matrix();
        matrix.preScale(scale, scale);
        return Bitmap.createBitmap(bitmap, (inWidth - drawWidth) / 2, (inHeight - drawHeight) / 2,
                drawWidth, drawHeight, matrix, true);
    }

    /** Main thread: hands a finished decode to its action unless it was cancelled. */
    void deliver(Action action, Bitmap bitmap) {
        if (action.cancelled) {
            return;
        }
        targetToAction.remove(action.target);
        if (bitmap == null) {
            SpaceLog.d(TAG, "no bitmap: " + action.key);
            action.error();
            return;
        }
        cache.put(action.key, bitmap);
        action.complete(bitmap);
    }
}
