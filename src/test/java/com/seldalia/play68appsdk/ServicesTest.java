/*
 * Robolectric tests drive host.sdk, the SDK object of a started host activity, and check each
 * service through what Android records. That covers started intents, toasts, dialogs, alarms,
 * notifications, the clipboard, the static event lists of the analytics classes, and the JSON that
 * answer returns under a callback name, whose code is 0 on success. Tests call startHost before
 * using the SDK, after setting any input read at startup, such as the install referrer or a remote
 * config value. Static state outlives a test, so reset clears it before each test and restore puts
 * back the default proxy selector that one test replaces. The Timers shadow records the WebView
 * timer state for the lifecycle test.
 */
package com.seldalia.play68appsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.android.installreferrer.api.InstallReferrerClient;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ironsource.mediationsdk.IronSource;
import com.seldalia.play68appsdk.lib.Alert;
import com.seldalia.play68appsdk.service.FCMService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class ServicesTest extends HostTest {
    /** Keeps whether the process's WebView timers are paused. */
    @Implements(WebView.class)
    public static class Timers extends ShadowWebView {
        /**
         * Static because pauseTimers and resumeTimers are handled on a shadow instance but the
         * state must be read from the test without a WebView reference; it persists across host
         * restarts, so the lifecycle test can see a new start resume it.
         */
        static boolean paused;

        @Implementation
        protected void pauseTimers() {
            paused = true;
        }

        @Implementation
        protected void resumeTimers() {
            paused = false;
        }
    }

    /**
     * Captured when the test instance is built, before any test replaces the default, so restore
     * can undo the recording selector set in logEventReachesEveryAnalyticsAndStartsCrossPromotion;
     * otherwise later tests in the same JVM would still send traffic to the closed port.
     */
    private final ProxySelector proxies = ProxySelector.getDefault();

    @Before
    public void reset() {
        // Cleared because the entry-point data lives in a static field and would otherwise carry
        // one test's referrer value into the next test's getEntryPointData.
        Play68SdkManager.entryPointData = "";
        InstallReferrerClient.setReferrer(null);
        // The event lists are static, so they are cleared here so that last() reads only events
        // logged by the current test.
        FirebaseAnalytics.events.clear();
        AppEventsLogger.events.clear();
        AppsFlyerLib.events.clear();
    }

    @After
    public void restore() {
        ProxySelector.setDefault(proxies);
    }

    private Intent shared() {
        // The started activity intent carries the real share intent in its EXTRA_INTENT extra, the
        // way a chooser intent wraps it; this unwraps it for the assertions.
        return started().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private String toast() {
        // Idles first so that a toast posted to the main looper has been shown before its text is
        // read.
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Registers an activity of another package for exactly this intent, so the package manager
     * resolves it; tests use this to make the market, web, mailto or home page targets available
     * one by one.
     */
    private void resolves(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Main";
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        dialog().findViewById(id).performClick();
        // Runs the main looper after the click so that work posted by the click handler, such as a
        // toast or a new dialog, has happened before the next assertion.
        idle();
    }

    private String png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 4x4 ARGB bitmap compressed as PNG gives a small, valid image; NO_WRAP keeps the Base64
        // on one line so it can sit inside a data: URI.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void shareTextOrTheAssetImageFallsBackToText() {
        startHost();
        // Neither "text" nor the empty string is a path: or data: image, so both cases must fall
        // back to a text/plain share of the message "hi".
        for (String bs64 : new String[]{"text", ""}) {
            host.sdk.shareBase64(bs64, "hi");
            Intent send = shared();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            assertEquals("hi", send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void shareImageFileOrBase64AsContentUri() throws IOException {
        startHost();
        File file = new File(host.getCacheDir(), "in.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Base64.decode(png(), Base64.DEFAULT));
        }
        // The image is given once as a path: file reference and once as a data:image/png;base64
        // URI; both must be copied to share.png in the external cache and shared as the same
        // content URI.
        for (String bs64 : new String[]{"path:" + file, "data:image/png;base64," + png()}) {
            host.sdk.shareBase64(bs64, "hi");
            Intent send = shared();
            assertEquals("image/*", send.getType());
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content://com.seldalia.play68appsdk/share/share.png", uri.toString());
            // Deleting the copy both proves it was written and makes the second iteration prove
            // that it is written again.
            assertTrue(new File(host.getExternalCacheDir(), "share.png").delete());
        }
    }

    @Test
    public void shareLinkIsTheOneLinkInvite() {
        startHost();
        // The third argument is the referrer; the expected text is the message, a newline, then
        // the invite link with channel and campaign Share and referrer=u1.
        host.sdk.shareBase64("", "Play", "u1");
        assertEquals("Play\nhttps://invite.example/sampleOneLinkId?channel=Share&campaign=Share&referrer=u1",
                shared().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareLinkAfterALinkErrorIsTheStoreLinkOrItsShortLink() {
        startHost();
        // An empty one-link id makes the invite link fail, so the share must fall back to the Play
        // Store link.
        AppsFlyerLib.getInstance().setAppInviteOneLink("");
        host.sdk.shareBase64("text", "Play", "u2");
        String[] text = shared().getStringExtra(Intent.EXTRA_TEXT).split("\n");
        assertEquals("Play", text[0]);
        Uri store = Uri.parse(text[1]);
        assertEquals("play.google.com", store.getHost());
        assertEquals(host.getPackageName(), store.getQueryParameter("id"));
        // The store link's referrer parameter is itself a query string such as utm_content=u2;
        // prefixing "?" lets Uri.parse read utm_content out of it.
        assertEquals("u2", Uri.parse("?" + store.getQueryParameter("referrer")).getQueryParameter("utm_content"));

        // With a short URI prefix set and an empty message, the text must be only a short link,
        // that is the prefix, a slash and one or more word characters.
        host.sdk.setShortUriPrefix("https://s.example/g");
        host.sdk.shareBase64("text", "", "u2");
        assertTrue(shared().getStringExtra(Intent.EXTRA_TEXT).matches("https://s\\.example/g/\\w+"));
    }

    @Test
    public void entryPointDataIsTheReferrersUtmContent() {
        // Set before startHost because the entry-point data is taken from the referrer at startup;
        // utm_content=level5 gives "level5".
        InstallReferrerClient.setReferrer("utm_source=google-play&utm_content=level5");
        startHost();
        assertEquals("level5", host.sdk.getEntryPointData());
        // Reset by hand because the static value would otherwise survive the next startHost; then
        // a null referrer and one without utm_content must both give "".
        Play68SdkManager.entryPointData = "";
        for (String referrer : new String[]{null, "utm_source=google-play"}) {
            InstallReferrerClient.setReferrer(referrer);
            startHost();
            assertEquals("", host.sdk.getEntryPointData());
        }
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void localeNames() {
        startHost();
        assertEquals("zh_TW", host.sdk.getLocale());
        assertEquals("zh-TW", host.sdk.getFullLocale());
        assertEquals("zh", host.sdk.getLanguageCode());
        assertEquals("tw", host.sdk.getCountryCode());
    }

    @Test
    public void logEventReachesEveryAnalyticsAndStartsCrossPromotion() {
        // records where the cross-promotion fetch goes and sends it to a closed port, off any server
        List<URI> fetched = Collections.synchronizedList(new ArrayList<>());
        // The connectFailed override does nothing, so the refused connection is not reported
        // anywhere further; only the recorded URI matters.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                fetched.add(uri);
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        startHost();
        List<String> custom = new ArrayList<>();
        // The custom handler gets name, value and param, so logEvent("lvl", "3", "x") records
        // "lvl3x".
        host.sdk.setCustomLogEventHandler((n, v, p) -> custom.add(n + v + p));
        host.sdk.logEvent("lvl", "3", "x");
        assertEquals("lvl3x", custom.get(0));
        // The same event must reach Firebase (value in the bundle key "value"), Facebook (param in
        // the key "param") and AppsFlyer (value in the map key "value").
        assertEquals("lvl", last(FirebaseAnalytics.events).first);
        assertEquals("3", last(FirebaseAnalytics.events).second.getString("value"));
        assertEquals("x", last(AppEventsLogger.events).second.getString("param"));
        assertEquals("lvl", last(AppsFlyerLib.events).first);
        assertEquals("3", last(AppsFlyerLib.events).second.get("value"));

        // The event whose name is the crossing_handler_event string starts the cross-promotion
        // fetch; await polls until the selector has recorded its URI, so no reply is needed.
        host.sdk.logEvent(host.getString(R.string.crossing_handler_event), null, null);
        await(() -> !fetched.isEmpty());
        assertEquals("service.example", fetched.get(0).getHost());
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    @Test
    public void openMarketTriesMarketThenWebElseToasts() throws Exception {
        startHost();
        // With nothing resolvable, openMarket shows the open_market_error toast and answers code
        // 2.
        host.sdk.openMarket("a.b");
        assertEquals(host.getString(R.string.open_market_error), toast());
        assertEquals(2, answer("openMarket").getInt("code"));

        // Once only the web store URL resolves, that URL is opened and the code is 0.
        resolves(view("https://play.google.com/store/apps/details?id=a.b"));
        host.sdk.openMarket("a.b");
        assertEquals("https://play.google.com/store/apps/details?id=a.b", started().getDataString());
        assertEquals(0, answer("openMarket").getInt("code"));

        // With the market: URI also resolvable, the market URI is chosen over the web URL.
        resolves(view("market://details?id=a.b"));
        host.sdk.openMarket("a.b");
        assertEquals("market://details?id=a.b", started().getDataString());
    }

    @Test
    public void ratingDialogOpensTheMarketOrFeedback() {
        startHost();
        resolves(view("market://details?id=" + host.getPackageName()));
        host.sdk.giveMarking();
        assertEquals(host.getString(R.string.give_marking_title), text(dialog(), R.id.self_dialog_title));
        // In the rating dialog the "no" button opens the market listing of this app, while "yes"
        // instead opens the feedback dialog checked below.
        click(R.id.self_dialog_no);
        assertEquals("market://details?id=" + host.getPackageName(), started().getDataString());

        host.sdk.giveMarking();
        click(R.id.self_dialog_yes);
        assertEquals(host.getString(R.string.give_marking_feed_title), text(dialog(), R.id.self_dialog_title));
    }

    @Test
    public void feedbackAndSupportMailOrCopyTheAddress() {
        startHost();
        String feed = host.getString(R.string.give_marking_feed_email);
        // Only the feedback address gets a mailto resolver; the support address has none, which
        // makes its mail attempt fail below.
        resolves(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + feed)));
        host.sdk.feedback();
        assertTrue(text(dialog(), R.id.self_dialog_message).contains(feed));
        click(R.id.self_dialog_yes);
        Intent mail = started();
        assertEquals("mailto:" + feed, mail.getDataString());
        // The mail intent carries the fixed subject "Feedback: ".
        assertEquals("Feedback: ", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        String support = host.getString(R.string.support_email);
        host.sdk.support();
        Dialog d = dialog();
        ViewGroup row = (ViewGroup) d.findViewById(R.id.self_dialog_yes).getParent();
        // In the support dialog the yes button must be the first child of its button row.
        assertEquals(R.id.self_dialog_yes, row.getChildAt(0).getId());
        click(R.id.self_dialog_yes);
        // No app handles mailto for the support address, so yes gives the mail_error toast and no
        // copies the address to the clipboard, toasting it with copy_success.
        assertEquals(host.getString(R.string.mail_error), toast());
        click(R.id.self_dialog_no);
        ClipboardManager clip = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(support, clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(support + "\n" + host.getString(R.string.copy_success), toast());

        // An empty address is refused with the mail_empty toast before any mail intent is tried.
        host.sdk.sendMailTo("", "x");
        assertEquals(host.getString(R.string.mail_empty), toast());
    }

    @Test
    public void qqGroupElseTheHomePage() throws Exception {
        startHost();
        // Robolectric records started activities without checking that they resolve, so the
        // mqqopensdkapi intent ending in the qq_key string counts as started.
        host.sdk.joinQQGroup("qq");
        Uri qq = started().getData();
        assertEquals("mqqopensdkapi", qq.getScheme());
        assertTrue(qq.toString().endsWith(host.getString(R.string.qq_key)));
        assertEquals(0, answer("qq").getInt("code"));

        // From here startActivity throws for intents that nothing resolves, so the QQ intent fails
        // and joinQQGroup must fall back to the home page, still answering code 0.
        shadowOf(host.getApplication()).checkActivities(true);
        resolves(view(host.getString(R.string.home_page)));
        host.sdk.joinQQGroup("qq2");
        assertEquals(host.getString(R.string.home_page), started().getDataString());
        assertEquals(0, answer("qq2").getInt("code"));
    }

    @Test
    public void createShortcutPinsTheApp() throws Exception {
        startHost();
        // The shortcut is pinned once with a plain drawable icon and once with an
        // AdaptiveIconDrawable with a null background; both must answer code 0.
        shadowOf(host.getPackageManager()).setApplicationIcon(host.getPackageName(), host.getDrawable(R.drawable.logo_24));
        host.sdk.createShortcutAsync();
        assertEquals(0, answer("createShortcutAsync").getInt("code"));
        ShortcutManager sm = host.getSystemService(ShortcutManager.class);
        assertEquals(host.getString(R.string.app_name), sm.getPinnedShortcuts().get(0).getShortLabel());
        shadowOf(host.getPackageManager()).setApplicationIcon(host.getPackageName(), new AdaptiveIconDrawable(host.getDrawable(R.drawable.logo_24), null));
        host.sdk.createShortcutAsync();
        assertEquals(0, answer("createShortcutAsync").getInt("code"));
    }

    @Test
    public void notificationAlarmPostsReplacesAndCancels() throws Exception {
        startHost();
        ShadowAlarmManager alarms = shadowOf(host.getSystemService(AlarmManager.class));
        // The second call uses the same name and id "daily", so it replaces the 60 second alarm;
        // now is read between the calls, and "120" seconds must trigger at now + 120000 ms, give
        // or take 1000.
        host.sdk.addNotification("n", "daily", "Old", "old", "60");
        long now = System.currentTimeMillis();
        host.sdk.addNotification("n", "daily", "Come back", "Gifts wait", "120");
        assertEquals(0, answer("n").getInt("code"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // getNextScheduledAlarm also removes the alarm from the shadow's list, which is why the
        // list can be empty after the weekly alarm is removed.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(now + 120000, alarm.triggerAtTime, 1000);
        // Firing the alarm's PendingIntent and idling must post a notification with the given
        // title and text.
        alarm.operation.send();
        idle();
        Notification posted = shadowOf(host.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Come back", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Gifts wait", posted.extras.getString(Notification.EXTRA_TEXT));

        host.sdk.addNotification("n", "weekly", "t", "b", "5");
        host.sdk.removeNotification("n", "weekly");
        assertEquals(0, answer("n").getInt("code"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // A null title makes addNotification answer -1.
        host.sdk.addNotification("n", "x", null, "b", "5");
        assertEquals(-1, answer("n").getInt("code"));
    }

    @Test
    public void storageIsKeptAcrossSdkInstances() {
        // setItem must persist, so an SDK on a new startHost reads "12", and after removeItem a
        // later start reads null.
        startHost().sdk.setItem("coins", "12");
        startHost();
        assertEquals("12", host.sdk.getItem("coins"));
        host.sdk.removeItem("coins");
        assertNull(startHost().sdk.getItem("coins"));
    }

    @Test
    public void remoteConfigAnswersTheServerValues() throws Exception {
        FirebaseRemoteConfig.setServerValue("speed", "7");
        startHost();
        host.sdk.remoteConfig("rc");
        JSONObject rc = answer("rc");
        // The server value is cleared before the assertions, so a failing assertion cannot leave
        // "speed" set for other tests.
        FirebaseRemoteConfig.setServerValue("speed", null);
        assertEquals(0, rc.getInt("code"));
        assertEquals("7", rc.getJSONObject("data").getString("speed"));
    }

    @Test
    public void vibrateForTheGivenOrDefaultTime() {
        startHost();
        Vibrator vibrator = host.getSystemService(Vibrator.class);
        // The time is in milliseconds as a string; an empty string gives the default of 150 ms.
        host.sdk.vibrate("300");
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        host.sdk.vibrate("");
        assertEquals(150, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void pushTokenTopicMessageAndNewToken() {
        // The static token and the topic set are cleared so that only this startup's effects are
        // seen: the token is copied into FCMService.serviceToken and the topic country_us is
        // subscribed.
        FCMService.serviceToken = null;
        FirebaseMessaging.subscribedTopics().clear();
        startHost();
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), FCMService.serviceToken);
        assertTrue(FirebaseMessaging.subscribedTopics().contains("country_us"));
        FCMService service = Robolectric.setupService(FCMService.class);
        // A received message is shown as a toast of its title and body joined by a newline.
        service.onMessageReceived(new RemoteMessage("Sale", "50% off"));
        assertEquals("Sale\n50% off", toast());
        service.onNewToken("t2");
        assertEquals("t2", FCMService.serviceToken);
    }

    @Test
    @Config(shadows = Timers.class)
    public void lifecycleReachesThePageOnceItHadACallbackAndDestroysTheWebView() {
        startHost();
        WebView web = child(WebView.class);
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(host);
        // Before the page has registered a callback, pausing must not send an onPause call to it;
        // openHomePage("home") registers one.
        assertFalse(String.valueOf(lastJs()).contains("'onPause'"));
        host.sdk.openHomePage("home");
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(host);
        assertTrue(lastJs().contains("sdkCallback('onPause', '')"));
        // Pause and resume are also passed to IronSource, and resume logs activate_app to the
        // Facebook events.
        assertTrue(IronSource.paused);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(host);
        assertTrue(lastJs().contains("sdkCallback('onResume', '')"));
        assertFalse(IronSource.paused);
        assertEquals("activate_app", last(AppEventsLogger.events).first);
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(host);
        // On destroy the page is destroyed, the WebView is removed from its parent and the WebView
        // timers are paused.
        assertTrue(page.wasDestroyCalled());
        assertNull(web.getParent());
        assertTrue(Timers.paused);
        startHost(); // the next page's timers run
        assertFalse(Timers.paused);
    }

    @Test
    public void quitFinishesTheActivity() {
        startHost();
        host.sdk.quit();
        assertTrue(host.isFinishing());
    }

    @Test
    public void policyAndAlertDialogsHideOnPauseAndShowOnResume() {
        startHost();
        host.sdk.policy();
        assertEquals(host.getString(R.string.policy_title), text(dialog(), R.id.self_dialog_title));
        Alert alerts = Alert.getInstance(host);
        alerts.alertDialog("Note", "saved");
        Dialog alert = dialog();
        alerts.simpleDialog("Ask", "ok?", "Yes", "No", false, () -> {}, () -> {});
        Dialog simple = dialog();
        assertTrue(alert.isShowing() && simple.isShowing());
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(host);
        // Pausing hides both shown dialogs, and resuming plus idling shows them again; only a
        // button click dismisses them for good.
        assertFalse(alert.isShowing() || simple.isShowing());
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(host);
        idle();
        assertTrue(alert.isShowing() && simple.isShowing());
        alert.findViewById(R.id.self_dialog_yes).performClick();
        simple.findViewById(R.id.self_dialog_no).performClick();
        assertFalse(alert.isShowing() || simple.isShowing());

        alerts.alertDialog("Note", "again");
        Dialog left = dialog();
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(host);
        // A dialog left open when the activity is destroyed must not be shown again by the new
        // host.
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(host); // recreated, as on a rotation
        startHost();
        assertFalse(left.isShowing());
    }

    @Test
    public void debugModeAddsTheReloadButton() {
        startHost();
        // Set before loadWebView, so the WebView built there gets the reload button as its first
        // child.
        host.sdk.setDebugMode(true);
        host.sdk.loadWebView(host.sdk::webViewCallback);
        idle();
        WebView web = child(WebView.class);
        assertTrue(web.getChildAt(0) instanceof Button);
    }
}
