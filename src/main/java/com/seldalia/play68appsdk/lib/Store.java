/*
 * Gives the single private SharedPreferences file "play68appsdk" used by the SDK. Play68SdkBase
 * keeps the fallback device id there.
 */
package com.seldalia.play68appsdk.lib;

import android.content.Context;
import android.content.SharedPreferences;

public class Store {
    private static final String NAME = "play68appsdk";

    public static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
