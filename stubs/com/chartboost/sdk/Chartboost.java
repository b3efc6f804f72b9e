// Stand-in for the Chartboost SDK (com.chartboost.sdk): only the members this project calls.
package com.chartboost.sdk;

public class Chartboost {
    /** Tests read this: how often the host passed a back press on. */
    public static int backPresses;

    // True when back closed a Chartboost ad; the stand-in never shows one.
    public static boolean onBackPressed() {
        backPresses++;
        return false;
    }
}
