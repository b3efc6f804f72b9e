// Stand-in for the AdMob SDK (com.google.android.gms.ads): only the members this project calls.
package com.google.android.gms.ads;

public class AdError {
    private final int mCode;

    public AdError(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
