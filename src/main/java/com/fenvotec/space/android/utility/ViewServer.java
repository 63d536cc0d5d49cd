package com.fenvotec.space.android.utility;

import android.app.Activity;
import android.content.Context;

/**
 * Debugging aid for the SDK's hierarchy viewer, which serves only debuggable builds. This build is
 * never debuggable, so the windows the screens add and remove are not served and nothing is kept.
 */
public class ViewServer {
    private static final ViewServer sServer = new ViewServer();

    private ViewServer() {
    }

    public static ViewServer get(Context context) {
        return sServer;
    }

    public void addWindow(Activity activity) {
    }

    public void removeWindow(Activity activity) {
    }

    public void setFocusedWindow(Activity activity) {
    }
}
