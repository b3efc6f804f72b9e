/*
 * Robolectric tests of the SDK's ad calls as a hosted page sees them. Each ad answer reaches the
 * WebView as a script, and a shadow WebView records every script so tests read them back as a
 * compact string of unit, status and code. The tests cover the legacy calls with fixed unit names
 * such as interstitial and banner, and the V3 calls keyed by caller-chosen ids. They run first
 * with AdMob and then with ironSourceAppKey in the starting intent. Banner tests read the layout
 * params of the banner view in the host to check position strings. Shared recorders are reset
 * before each test.
 */
package com.seldalia.play68appsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.chartboost.sdk.Chartboost;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Installs Page in place of the WebView shadow for every test in the class.
 */
@Config(shadows = AdsTest.Page.class)
public class AdsTest extends HostTest {
    /** Keeps every script run on the page, not only the last. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Static and shared across tests, so reset clears it before each one and calls clears it
         * after each read.
         */
        static final List<String> js = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> cb) {
            js.add(script);
            // Calling super keeps the base shadow's behavior, including the last evaluated script
            // that other helpers read.
            super.evaluateJavascript(script, cb);
        }
    }

    /**
     * Captures the quoted first argument, such as b:hidden, and the code at the start of the JSON
     * second argument. For example, a script holding ('b:hidden', '{"code":0 gives b:hidden 0.
     * Scripts without that shape are skipped.
     */
    private static final Pattern CB = Pattern.compile("\\('([^']*)', '\\{\"code\":(-?\\d+)");
    /**
     * Expected banner gravities: horizontally centred at the top or the bottom edge.
     */
    private static final int TOP = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    private static final int BOTTOM = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    /**
     * Set by admob or by a test's own startHost call; the helpers below use it.
     */
    private Play68SdkManager sdk;

    @Before
    public void reset() {
        Page.js.clear();
        FirebaseAnalytics.events.clear();
        Chartboost.backPresses = 0;
    }

    private void admob() {
        sdk = startHost().sdk;
        // Drains the startup answers so a test's first calls sees only its own.
        calls();
    }

    /** The page's callbacks since the last call, each as "unit:status code;". */
    private String calls() {
        // Runs pending main-looper work first so queued answers reach the page.
        idle();
        StringBuilder s = new StringBuilder();
        for (String j : Page.js) {
            Matcher m = CB.matcher(j);
            if (m.find()) s.append(m.group(1)).append(' ').append(m.group(2)).append(';');
        }
        // Clearing makes each call return only what came since the previous one.
        Page.js.clear();
        return s.toString();
    }

    /** Shows banner "b" at position: "gravity:topMargin:bottomMargin" of its layout. */
    private String place(Class<? extends View> type, String position) {
        // Banner b must already be loaded. For x:top:50 the result is TOP gravity with topMargin
        // 50 and bottomMargin 0.
        sdk.showBannerAsyncV3("b", position);
        idle();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child(type).getLayoutParams();
        return lp.gravity + ":" + lp.topMargin + ":" + lp.bottomMargin;
    }

    @Test
    public void admobLegacyLoadsAndShowsEachKind() {
        admob();
        // The SDK reports ad support as the string yes.
        assertEquals("yes", sdk.isSupportAd());
        sdk.getInterstitialAdAsync("inter-unit");
        assertEquals("interstitial:loaded 0;", calls());
        sdk.showAsync("interstitial");
        assertEquals("interstitial:opened 0;interstitial:closed 0;", calls());
        boolean logged = false;
        // Any event named gad_admob counts; order and parameters are not checked.
        for (Pair<String, ?> e : FirebaseAnalytics.events) logged |= e.first.equals("gad_admob");
        assertTrue(logged);
        sdk.showAsync("interstitial");
        sdk.getInterstitialAdAsync("");
        // Showing with nothing loaded answers -5; loading with an empty unit id answers 1.
        assertEquals("interstitial:error -5;interstitial:error 1;", calls());

        sdk.getRewardedVideoAsync("rw-unit");
        assertEquals("rewardedVideo:loaded 0;", calls());
        sdk.showAsync("rewardedVideo");
        // Rewarded videos add displayed between opened and closed, unlike interstitials.
        assertEquals("rewardedVideo:opened 0;rewardedVideo:displayed 0;rewardedVideo:closed 0;", calls());
        sdk.showAsync("rewardedVideo");
        sdk.getRewardedVideoAsync("");
        assertEquals("rewardedVideo:error -5;rewardedVideo:error 1;", calls());

        sdk.getBannerAsync("banner-unit");
        assertEquals("banner:loaded 0;", calls());
        // A legacy banner sits at the bottom centre.
        assertEquals(BOTTOM, ((FrameLayout.LayoutParams) child(AdView.class).getLayoutParams()).gravity);
        sdk.getBannerAsync("banner-unit"); // the second closes the first
        assertEquals("banner:loaded 0;", calls());
        sdk.closeBannerAsync();
        // Closing removes the view from the host, so child finds none.
        assertNull(child(AdView.class));
    }

    @Test
    public void admobV3KeepsAdsByType() {
        admob();
        sdk.getInterstitialAdAsyncV3("i", "inter-unit");
        sdk.getRewardedVideoAsyncV3("r", "rw-unit");
        // Answers come in call order, each tagged with the caller's own id.
        assertEquals("i:loaded 0;r:loaded 0;", calls());
        sdk.showAsyncV3("i", "interstitial");
        sdk.showAsyncV3("r", "rewardedVideo");
        assertEquals("i:opened 0;i:closed 0;r:opened 0;r:displayed 0;r:closed 0;", calls());
        sdk.showAsyncV3("i", "interstitial");
        sdk.showAsyncV3("r", "rewardedVideo");
        // A shown ad is used up: showing the same id again answers -5.
        assertEquals("i:error -5;r:error -5;", calls());

        sdk.getBannerAsyncV3("b", "banner-unit");
        assertEquals("b:loaded 0;", calls());
        assertEquals(TOP + ":50:0", place(AdView.class, "x:top:50"));
        // This opened belongs to the show inside place above.
        assertEquals("b:opened 0;", calls());
        sdk.hideBannerAsyncV3("b");
        sdk.hideBannerAsyncV3("b");
        // Hiding a banner that is already hidden answers -7, and the view is gone from the host.
        assertEquals("b:hidden 0;b:error -7;", calls());
        assertNull(child(AdView.class));
        sdk.closeBannerAsyncV3("b");
        sdk.showBannerAsyncV3("b", "x:top:50");
        // After close, show answers -5, as it does for an ad never loaded.
        assertEquals("b:closed 0;b:error -5;", calls());
    }

    @Test
    public void bannerPositionStrings() {
        admob();
        sdk.getBannerAsyncV3("b", "banner-unit");
        idle();
        // center ignores margins. bottom:-20 becomes bottomMargin 20. A non-numeric margin such as
        // high gives 0. A string with no position, just x, falls back to the bottom.
        assertEquals(Gravity.CENTER + ":0:0", place(AdView.class, "x:center"));
        assertEquals(BOTTOM + ":0:20", place(AdView.class, "x:bottom:-20"));
        assertEquals(TOP + ":0:0", place(AdView.class, "x:top:high"));
        assertEquals(BOTTOM + ":0:0", place(AdView.class, "x"));
    }

    @Test
    public void admobV3Errors() {
        admob();
        sdk.getInterstitialAdAsyncV3("i", "");
        sdk.getRewardedVideoAsyncV3("r", "");
        sdk.getBannerAsyncV3("b", "");
        // An empty unit id answers -4 for each V3 kind.
        assertEquals("i:error -4;r:error -4;b:error -4;", calls());
        // With eleven V3 interstitial ids in use, a twelfth id answers -99.
        for (int i = 0; i < 11; i++) sdk.getInterstitialAdAsyncV3("i" + i, "inter-unit");
        calls();
        sdk.getInterstitialAdAsyncV3("i11", "inter-unit");
        assertEquals("i11:error -99;", calls());
    }

    @Test
    public void admobLoadBeforeTheSdkStartedErrsLater() {
        // Only create runs, so the load is asked for before the host has started the SDK.
        ActivityController<ExampleHostActivity> c = Robolectric.buildActivity(ExampleHostActivity.class).create();
        c.get().sdk.getRewardedVideoAsyncV3("r", "rw-unit");
        c.start().resume().visible();
        // Nothing is answered at once; after five seconds of main-looper time the pending load
        // fails with -22.
        assertEquals("", calls());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("r:error -22;", calls());
    }

    @Test
    public void ironSourceServesLegacyAndV3Calls() {
        // With ironSourceAppKey set the host uses IronSource, whose rewarded video is loaded at
        // start; hence this first answer.
        sdk = startHost(new Intent().putExtra("ironSourceAppKey", "app-key")).sdk;
        assertEquals("rewardedVideo:loaded 0;", calls());
        assertEquals("yes", sdk.isSupportAd());
        sdk.getInterstitialAdAsync("inter-unit");
        assertEquals("interstitial:loaded 0;", calls());
        sdk.showAsync("interstitial");
        assertEquals("interstitial:opened 0;interstitial:displayed 0;interstitial:closed 0;", calls());
        sdk.getRewardedVideoAsync("rw-unit");
        sdk.showAsync("rewardedVideo");
        assertEquals("rewardedVideo:loaded 0;rewardedVideo:opened 0;rewardedVideo:displayed 0;rewardedVideo:closed 0;", calls());
        sdk.getBannerAsync("banner-unit");
        assertEquals("banner:loaded 0;", calls());
        IronSourceBannerLayout first = child(IronSourceBannerLayout.class);
        sdk.getBannerAsync("banner-unit"); // the second closes the first
        assertEquals("banner:loaded 0;", calls());
        // Loading the second banner detached the first from its parent.
        assertNull(first.getParent());
        IronSourceBannerLayout legacy = child(IronSourceBannerLayout.class);
        // The legacy banner layout holds one child while shown and none after close.
        assertEquals(1, legacy.getChildCount());
        sdk.closeBannerAsync();
        assertEquals(0, legacy.getChildCount());
        assertNull(legacy.getParent());

        sdk.getInterstitialAdAsyncV3("i", "inter-unit");
        assertEquals("i:loaded 0;", calls());
        sdk.showAsyncV3("i", "interstitial");
        assertEquals("i:opened 0;i:displayed 0;i:closed 0;", calls());
        sdk.getRewardedVideoAsyncV3("r", "rw-unit");
        sdk.showAsyncV3("r", "rewardedVideo");
        sdk.showAsyncV3("r", "rewardedVideo");
        // The second show's -8 comes before the first show's opened, so it is answered at once
        // while the first play is still pending.
        assertEquals("r:loaded 0;r:error -8;r:opened 0;r:displayed 0;r:closed 0;", calls());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        IronSource.setRewardedVideoAvailable(false);
        sdk.showAsyncV3("r", "rewardedVideo");
        sdk.showAsync("rewardedVideo");
        // With no rewarded video available, both the V3 and the legacy show answer -2.
        assertEquals("r:error -2;rewardedVideo:error -2;", calls());

        sdk.getBannerAsyncV3("b", "banner-unit");
        assertEquals("b:loaded 0;", calls());
        assertEquals(TOP + ":50:0", place(IronSourceBannerLayout.class, "x:top:50"));
        IronSourceBannerLayout old = child(IronSourceBannerLayout.class);
        sdk.getBannerAsyncV3("b", "banner-unit"); // a new banner while the old one is shown: it goes
        // The opened is from the show inside place above; the reload then answers loaded and
        // removes the old view.
        assertEquals("b:opened 0;b:loaded 0;", calls());
        assertNull(old.getParent());
        // The reloaded banner shows at the default bottom position.
        assertEquals(BOTTOM + ":0:0", place(IronSourceBannerLayout.class, "x"));
        sdk.hideBannerAsyncV3("b");
        sdk.hideBannerAsyncV3("b");
        sdk.closeBannerAsyncV3("b");
        sdk.showBannerAsyncV3("b", "x");
        // The same hide, hide, close, show sequence as with AdMob, led by the opened from the
        // place above.
        assertEquals("b:opened 0;b:hidden 0;b:error -7;b:closed 0;b:error -5;", calls());
    }

    @Test
    public void hostLifecycleReachesTheAdSdks() {
        admob();
        // The host forwards pause and resume to IronSource even when AdMob serves the ads.
        host.onPause();
        assertTrue(IronSource.paused);
        host.onResume();
        assertFalse(IronSource.paused);
        host.onBackPressed();
        // Back presses reach Chartboost as well.
        assertEquals(1, Chartboost.backPresses);
    }
}
