/*
 * Wraps a private SharedPreferences file in simple string put, get, remove and clear calls. Each
 * get builds a new wrapper; wrappers with the same name share one file. Writes use apply, so the
 * new value is readable at once but reaches disk later.
 */
package com.seldalia.play68appsdk.lib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistent string store, one SharedPreferences file per name, so any string can be a key.
 */
public class ACache {
    private static final String DEFAULT_NAME = "ACache";
    private final SharedPreferences mSp;

    private ACache(SharedPreferences sp) {
        mSp = sp;
    }

    public static ACache get(Context context) {
        return get(context, DEFAULT_NAME);
    }

    public static ACache get(Context context, String name) {
        // Name "x" maps to the file "acache_x"; get(context) uses "acache_ACache".
        return new ACache(context.getSharedPreferences("acache_" + name, Context.MODE_PRIVATE));
    }

    public void put(String key, String value) {
        mSp.edit().putString(key, value).apply();
    }

    public String getAsString(String key) {
        // Returns null when the key was never stored or was removed.
        return mSp.getString(key, null);
    }

    public void remove(String key) {
        mSp.edit().remove(key).apply();
    }

    public void clear() {
        // Empties only this name's file; other names keep their values.
        mSp.edit().clear().apply();
    }
}
