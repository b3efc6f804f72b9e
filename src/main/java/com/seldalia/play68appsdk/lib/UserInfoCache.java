/*
 * Caches a string map of user info as one JSON string in the preferences returned by Store.sp,
 * with an expiry. save stamps the copy with an expire_time in seconds seven days ahead. load
 * parses it back and returns null when nothing is stored, when parsing fails, or once that time
 * has passed.
 */
package com.seldalia.play68appsdk.lib;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoCache {
    private static final int CACHE_LIFE = 60 * 60 * 24 * 7; // second
    private static final String LIFE_KEY = "expire_time";
    private static final String CACHE_KEY = "user_info_cache";

    public static void save(Context context, Map<String, String> userInfo) {
        if (userInfo == null) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(userInfo);
            // Util.timestamp is in seconds, so saving at 1000 stores 1000 + 604800 = 605800.
            jsonObject.put(LIFE_KEY, Util.timestamp() + CACHE_LIFE);

            Store.sp(context).edit().putString(CACHE_KEY, jsonObject.toString()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Map<String, String> load(Context context) {
        String str = Store.sp(context).getString(CACHE_KEY, "");
        if (TextUtils.isEmpty(str))  return null;

        Map<String, String> map = null;
        try {
            JSONObject jsonObject = new JSONObject(str);

            long expireTime = jsonObject.optLong(LIFE_KEY, -1);
            long now = Util.timestamp();

            // A missing or non-positive expire_time counts as expired. With 605800 stored, loading
            // at 605799 returns the map and loading at 605800 returns null.
            if ((expireTime > 0) && (now < expireTime)) {
                Iterator<String> iterator = jsonObject.keys();

                map = new HashMap<>();
                // Every key is copied, expire_time included, so the returned map carries it as a
                // string beside the saved entries.
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    map.put(key, jsonObject.optString(key, ""));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return map;
    }
}
