package com.fenvotec.space.android.utility;

import android.os.Build;

/**
 * Reports the platform version the app runs on.
 */
public final class VersionHelper {
    private VersionHelper() {
    }

    public static int getVersionSdkIntCompat() {
        return Build.VERSION.SDK_INT;
    }
}
