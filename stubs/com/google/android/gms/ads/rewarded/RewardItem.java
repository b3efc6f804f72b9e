// Stand-in for the AdMob SDK (com.google.android.gms.ads): only the members this project calls.
package com.google.android.gms.ads.rewarded;

// The reward a finished video earned; the project never reads its contents.
public final class RewardItem {
}
