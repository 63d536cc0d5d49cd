package com.fenvotec.space.android.setting.beans;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Links and feedback address from the vendor's config service. The JSON keys are the field
 * names. A config with nothing loaded has empty fields.
 */
public class SettingConfig {
    public String product = "";
    public String help = "";
    public String manual = "";
    public String feedbackEmail = "";
    public String feedbackSubject = "";
    public String lisence = "";
    public String termsService = "";
    public String privacy = "";

    /**
     * Returns null for a reply that is not a config (no "product" key). Missing keys stay empty.
     */
    public static SettingConfig fromJson(JSONObject json) {
        if (!json.has("product")) {
            return null;
        }
        SettingConfig config = new SettingConfig();
        config.product = json.optString("product");
        config.help = json.optString("help");
        config.manual = json.optString("manual");
        config.feedbackEmail = json.optString("feedbackEmail");
        config.feedbackSubject = json.optString("feedbackSubject");
        config.lisence = json.optString("lisence");
        config.termsService = json.optString("termsService");
        config.privacy = json.optString("privacy");
        return config;
    }

    /**
     * The config as a JSON object string, which fromJson reads back.
     */
    @Override
    public String toString() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("product", product);
        map.put("help", help);
        map.put("manual", manual);
        map.put("feedbackEmail", feedbackEmail);
        map.put("feedbackSubject", feedbackSubject);
        map.put("lisence", lisence);
        map.put("termsService", termsService);
        map.put("privacy", privacy);
        return new JSONObject(map).toString();
    }
}
