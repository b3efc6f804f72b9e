// Stand-in for the AdMob Mediation Test Suite: only the members this project calls.
package com.google.android.ads.mediationtestsuite;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

// The suite's screens are not part of the stand-in: launch only counts the calls.
public class MediationTestSuite {
    /** Tests read these: the request last set and how often launch was called. */
    public static AdRequest adRequest;
    public static int launches;

    public static void setAdRequest(AdRequest request) {
        adRequest = request;
    }

    public static void launch(Context context) {
        launches++;
    }
}
