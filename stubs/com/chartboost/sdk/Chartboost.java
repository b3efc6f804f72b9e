// Stand-in for the Chartboost SDK (com.chartboost.sdk): only the members this project calls.
package com.chartboost.sdk;

public class Chartboost {
    // True when back closed a Chartboost ad; the stand-in never shows one.
    public static boolean onBackPressed() {
        return false;
    }
}
