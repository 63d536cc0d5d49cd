package com.fenvotec.space.android.setting.beans;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvotec.space.android.providers.media.MediaScannerService;
import com.fenvotec.space.android.utility.SpaceLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings kept on the phone, in the private file "setting" (per-device scan flags in
 * "scan"), and the vendor service addresses. commit writes synchronously.
 */
public final class SettingPrefHelper {
    private static final String TAG = SettingPrefHelper.class.getSimpleName();
    /** Minutes; one of R.array.sleep_values. */
    private static final int DEFAULT_SLEEP_TIME = 3;

    private SettingPrefHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    private static SharedPreferences scanPrefs(Context context) {
        return context.getSharedPreferences("scan", Context.MODE_PRIVATE);
    }

    public static String getRegisterUri() {
        return "https://space.vendor.example/api/register";
    }

    public static String getValidRegUri() {
        return "https://space.vendor.example/api/register/check";
    }

    public static String getUnRegisterUri() {
        return "https://space.vendor.example/api/unregister";
    }

    public static String getConfigUri() {
        return "https://space.vendor.example/api/config";
    }

    /**
     * Minutes of idle time before the station sleeps.
     */
    public static int getSleepTime(Context context) {
        return prefs(context).getInt("sleep_time", DEFAULT_SLEEP_TIME);
    }

    public static void saveSleepTime(Context context, int minutes) {
        prefs(context).edit().putInt("sleep_time", minutes).commit();
    }

    public static boolean isOnboarded(Context context) {
        return prefs(context).getBoolean("onboarded", false);
    }

    public static void saveOnboarding(Context context, boolean onboarded) {
        prefs(context).edit().putBoolean("onboarded", onboarded).commit();
    }

    public static boolean isRegisted(Context context, String deviceId) {
        return prefs(context).getBoolean("registered_" + deviceId, false);
    }

    public static void saveRegisterInfo(Context context, RegisterInfo info, String deviceId) {
        prefs(context).edit().putBoolean("registered_" + deviceId, true)
                .putString("email_" + deviceId, info.email).commit();
    }

    /**
     * Returns null when the device has no registration saved; only the e-mail is kept.
     */
    public static RegisterInfo loadRegister(Context context, String deviceId) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.getBoolean("registered_" + deviceId, false)) {
            return null;
        }
        RegisterInfo info = new RegisterInfo();
        info.email = prefs.getString("email_" + deviceId, null);
        return info;
    }

    /**
     * Never null: with nothing saved, the fields are empty.
     */
    public static SettingConfig loadSavedConfig(Context context) {
        SettingConfig config = null;
        try {
            config = SettingConfig.fromJson(new JSONObject(prefs(context).getString("config", "{}")));
        } catch (JSONException e) {
            SpaceLog.e(TAG, "saved config unreadable", e);
        }
        return config != null ? config : new SettingConfig();
    }

    public static void saveConfig(Context context, SettingConfig config) {
        prefs(context).edit().putString("config", config.toString()).commit();
    }

    public static boolean getAutoCameraSync(Context context) {
        return prefs(context).getBoolean("auto_camera_sync", false);
    }

    public static void saveAutoCameraSync(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("auto_camera_sync", enabled).commit();
    }

    /**
     * Whether the media scanner is walking a station now.
     */
    public static boolean isScanning(Context context) {
        return MediaScannerService.isScanning();
    }

    /**
     * A device never scanned needs a scan.
     */
    public static boolean isNeedScan(Context context, String deviceId) {
        return scanPrefs(context).getBoolean(deviceId, true);
    }

    public static void setNeedScan(Context context, String deviceId, boolean needScan) {
        scanPrefs(context).edit().putBoolean(deviceId, needScan).commit();
    }

    /**
     * Forgets every device's scan, so each needs a new one.
     */
    public static void setAllNeedScan(Context context) {
        scanPrefs(context).edit().clear().commit();
    }
}
