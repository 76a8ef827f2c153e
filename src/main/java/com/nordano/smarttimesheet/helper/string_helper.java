package com.nordano.smarttimesheet.helper;

import org.json.JSONObject;

public class string_helper {
    /**
     * Like JSONObject.optString, but a missing key or a JSON null gives "" instead of "null".
     */
    public static String optString(JSONObject json, String key) {
        return json.isNull(key) ? "" : json.optString(key);
    }
}
