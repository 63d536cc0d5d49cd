package com.fenvotec.space.android.setting.beans;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.fenvotec.space.android.R;
import com.fenvotec.space.android.WhatsNewActivity.WhatsNewNode;

import java.util.ArrayList;

/**
 * Whether the app was upgraded and whether its new features were shown, kept in the private file
 * "whats_new", plus the list of those features.
 */
public final class WhatsNewSettingPrefHelper {
    /** Raise it when the list below changes, so upgraded users see the list once more. */
    private static final int FEATURES_VERSION = 1;

    private WhatsNewSettingPrefHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("whats_new", Context.MODE_PRIVATE);
    }

    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * True when the upgraded flag is saved, or the app's version code is above the one recorded.
     * The first run records the current code, so a new install is not upgraded.
     */
    public static boolean isUpgraded(Context context) {
        SharedPreferences prefs = prefs(context);
        int current = getVersionCode(context);
        if (!prefs.contains("version_code")) {
            prefs.edit().putInt("version_code", current).commit();
        }
        return prefs.getBoolean("upgraded", false) || prefs.getInt("version_code", current) < current;
    }

    /**
     * Saves the flag and records the current version code.
     */
    public static void saveUpgraded(Context context, boolean upgraded) {
        prefs(context).edit().putBoolean("upgraded", upgraded)
                .putInt("version_code", getVersionCode(context)).commit();
    }

    public static boolean hasNewFeatures(Context context) {
        return prefs(context).getInt("features_seen", 0) < FEATURES_VERSION;
    }

    public static void setNewFeaturesSeen(Context context) {
        prefs(context).edit().putInt("features_seen", FEATURES_VERSION).commit();
    }

    public static ArrayList<WhatsNewNode> getWhatsNewlist(Context context) {
        ArrayList<WhatsNewNode> list = new ArrayList<WhatsNewNode>();
        list.add(node(context, R.drawable.whatsnew_camera, R.string.whats_new_camera_title,
                R.string.whats_new_camera_description));
        list.add(node(context, R.drawable.whatsnew_localization, R.string.whats_new_localization_title,
                R.string.whats_new_localization_description));
        return list;
    }

    private static WhatsNewNode node(Context context, int image, int title, int description) {
        WhatsNewNode node = new WhatsNewNode();
        node.imageResource = image;
        node.title = context.getString(title);
        node.description = context.getString(description);
        return node;
    }
}
