package com.seldalia.play68appsdk.lib;

import org.json.JSONException;
import org.json.JSONObject;

public class Json {

    public static JSONObject one(String key, Object value) {
        JSONObject json = new JSONObject();
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The error object handed to callbacks and the page: {"message": text}.
     */
    public static JSONObject messageJson(String text) {
        return one("message", text);
    }
}
