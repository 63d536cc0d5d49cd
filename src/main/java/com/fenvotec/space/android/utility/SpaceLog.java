/*
 * Static wrappers that pass tag, message and throwable straight to android.util.Log at the
 * matching level, so the app logs through one class; the private constructor keeps it from being
 * instantiated.
 */
package com.fenvotec.space.android.utility;

import android.util.Log;

/**
 * The app's logging facade over android.util.Log.
 */
public final class SpaceLog {
    private SpaceLog() {
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, Throwable tr) {
        Log.w(tag, tr);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /**
     * Logs the class and method that called it.
     */
    public static void methodEnter() {
        // Index 3 skips the frames of the stack capture and of methodEnter itself, so this holds
        // only for a direct call and the platform's frame layout.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
        Log.d(caller.getClassName(), caller.getMethodName() + " entered");
    }
}
