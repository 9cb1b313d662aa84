package com.htc.vr.sdk.util;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads config JSON: a value that is missing or of another type gives the default.
 */
public class JsonUtil {
    private static final String TAG = "JsonUtil";

    /**
     * Returns null for a null, empty or unparsable string.
     */
    public static JSONObject getJSONObjectFromString(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            Log.w(TAG, "getJSONObjectFromString() e = " + e);
            return null;
        }
    }

    public static boolean getJsonBoolean(JSONObject obj, String key, boolean defaultValue) {
        try {
            return obj.getBoolean(key);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public static int getJsonInt(JSONObject obj, String key, int defaultValue) {
        try {
            return obj.getInt(key);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public static float getJsonFloat(JSONObject obj, String key, float defaultValue) {
        try {
            return (float) obj.getDouble(key);
        } catch (JSONException e) {
            return defaultValue;
        }
    }
}
