/*
 * Stand-in for the Flurry analytics SDK, which no registry serves as a jar: the members the app
 * calls, doing nothing.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
    public static void init(Context context, String apiKey) {
    }

    public static void setLogEvents(boolean logEvents) {
    }

    public static void logEvent(String eventId, boolean timed) {
    }

    public static void endTimedEvent(String eventId) {
    }
}
