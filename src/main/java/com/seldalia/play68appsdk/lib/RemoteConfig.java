package com.seldalia.play68appsdk.lib;

import android.app.Activity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Fetches and activates Firebase Remote Config and hands back every active value.
 */
public class RemoteConfig {
    private final Activity mActivity;
    private final FirebaseRemoteConfig mFirebaseRemoteConfig;

    public interface ConfigCallback {
        void onConfig(Map<String, String> config);
    }

    public RemoteConfig(Activity activity) {
        mActivity = activity;
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
    }

    /**
     * cb may be null (a prefetch). A failed fetch still hands back the values active before it.
     */
    public void getConfig(ConfigCallback cb) {
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(mActivity, task -> {
            if (!task.isSuccessful()) Util.log("remote config fetch failed");
            if (cb == null) return;
            Map<String, String> config = new HashMap<>();
            for (String key : mFirebaseRemoteConfig.getKeysByPrefix("")) {
                config.put(key, mFirebaseRemoteConfig.getString(key));
            }
            cb.onConfig(config);
        });
    }
}
