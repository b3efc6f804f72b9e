// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig): only the members this project calls.
// The server's values are what tests set; fetchAndActivate makes them the active ones.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private static final Map<String, String> server = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();

    /** Test setter: a value on the Remote Config server (null removes it). */
    public static synchronized void setServerValue(String key, String value) {
        if (value == null) server.remove(key);
        else server.put(key, value);
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    // The task's result tells whether the activated values differ from the previous ones.
    public Task<Boolean> fetchAndActivate() {
        synchronized (FirebaseRemoteConfig.class) {
            boolean changed = !active.equals(server);
            active.clear();
            active.putAll(server);
            return Task.forResult(changed);
        }
    }

    public Set<String> getKeysByPrefix(String prefix) {
        Set<String> keys = new TreeSet<>();
        for (String k : active.keySet()) {
            if (k.startsWith(prefix)) keys.add(k);
        }
        return keys;
    }

    public String getString(String key) {
        String v = active.get(key);
        return v == null ? "" : v;
    }
}
