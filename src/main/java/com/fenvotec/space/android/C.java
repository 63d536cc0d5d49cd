/*
 * Collects the app's shared constants as static final fields in one non-instantiable holder: a log
 * tag, build flags, broadcast action strings, sharing limits, two port numbers and integer message
 * codes.
 */
package com.fenvotec.space.android;

public final class C {
    /**
     * Log tag value shared across the app's logging; the activity below defines its own
     * class-based TAG instead.
     */
    public static final String TAG = "Space";
    public static final boolean COMPATIBILITY_TEST_BUILD = false;

    /**
     * Every action string carries the package prefix so it cannot collide with actions from other
     * apps; suffix casing varies between upper and lower case, so receivers must match the exact
     * string.
     */
    public static final String ACTION_SS_ATTACHED = "com.fenvotec.space.android.action.SS_ATTACHED";
    public static final String ACTION_SS_DEATTACHED = "com.fenvotec.space.android.action.SS_DEATTACHED";
    public static final String ACTION_SS_PERMISSION = "com.fenvotec.space.android.action.SS_PERMISSION";
    public static final String ACTION_FS_MOUNTED = "com.fenvotec.space.android.action.filesystem_mounted";
    public static final String ACTION_FS_UNMOUNTED = "com.fenvotec.space.android.action.filesystem_unmounted";
    public static final String ACTION_ACCESSORY_PERMISSION = "com.fenvotec.space.android.action.accessory_permission";
    public static final String ACTION_ACCESSORY_PERMISSION_ASKED = "com.fenvotec.space.android.action.accessory_permission_asked";
    public static final String ACTION_SYNC_FILE = "com.fenvotec.space.android.action.sync_file";
    public static final String ACTION_SYNC_MORE_FILE = "com.fenvotec.space.android.action.sync_more_file";
    public static final String ACTION_SYNC_FILE_STOP = "com.fenvotec.space.android.action.sync_file_stop";
    public static final String ACTION_ALARM_ALERT = "com.fenvotec.space.android.action.ALARM_ALERT";

    // Limit the file transfer to 100MB.
    public static final long MAX_SHARE_SIZE = 100 * 1024 * 1024;

    // Limit the share file count to 100.
    public static final int MAX_SHARE_FILE_COUNT = 100;

    /**
     * Compile-time switch; while false, any code branching on it is excluded in normal builds.
     */
    public static final boolean FACTORY_TEST_BUILD = false;

    /**
     * Two distinct local ports; anything binding them needs them to stay different from each
     * other.
     */
    public static final int LOG_SERVER_PORT = 4321;
    public static final int HTTP_SERVER_PORT = 8080;

    /**
     * Message codes start at 100 and skip 104 and 105; each value must stay distinct so a switch
     * on msg.what can tell them apart.
     */
    public static final int MSG_BATTERY_LEVEL = 100;
    public static final int MSG_STORAGE_STATUS = 101;
    public static final int MSG_LOG = 102;
    public static final int MSG_SHOW_ALLFILES = 103;
    public static final int MSG_CURRENT_NOW = 106;
    public static final int MSG_TEST_RESULT = 107;

    /**
    * Use the modified MediaExtractor instead of the current one.
    */
    public static final boolean USE_FENVOTEC_MEDIAEXTRACTOR = false;
}
