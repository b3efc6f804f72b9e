// Stand-in for the AdMob SDK (com.google.android.gms.ads): only the members this project calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {
    private AdSize mAdSize;
    private String mAdUnitId;
    private AdListener mAdListener;
    private ResponseInfo mResponseInfo;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    // A destroyed view reports nothing more.
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mAdListener == null) return;
            // The AdMob SDK throws IllegalStateException when the ad size or unit id is unset at
            // loadAd; this stub reports a failed load instead.
            if (TextUtils.isEmpty(mAdUnitId) || mAdSize == null) {
                mAdListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST));
                return;
            }
            mResponseInfo = new ResponseInfo();
            mAdListener.onAdLoaded();
        });
    }

    public void destroy() {
        mAdListener = null;
    }

    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }
}
