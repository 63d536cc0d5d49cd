/*
 * Stand-in for the Crashlytics crash-reporting SDK, which no registry serves as a jar: the member
 * the app calls, doing nothing.
 */
package com.crashlytics.android;

import android.content.Context;

public final class Crashlytics {
    public static void start(Context context) {
    }
}
