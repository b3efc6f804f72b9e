/*
 * Robolectric tests of cloud save, the email page, Facebook friends and the cross-promotion video,
 * run against an example game server started before each test and stopped after the class. Save
 * tests call setData, initData and getData on the host's SDK and check three places. These are the
 * answers on the page, the local data cache including its version key, and the server itself, read
 * back with the same request class as another device of the user would. Many steps wait on
 * background HTTP, so helpers poll with await. The main looper is advanced by hand to fire the
 * periodic save job and timers. The crossing tests load a list into the server and follow the
 * dialog's text, video state, taps and window position.
 */
package com.seldalia.play68appsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.seldalia.play68appsdk.lib.ACache;
import com.seldalia.play68appsdk.lib.CrossingData;
import com.seldalia.play68appsdk.lib.CrossingVideo;
import com.seldalia.play68appsdk.manager.EmailActivity;
import com.seldalia.play68appsdk.manager.FacebookLoginManager;
import com.seldalia.play68appsdk.service.Play68Request;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import example.gameserver.GameServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

public class CloudSaveTest extends HostTest {
    /**
     * Key under which the local cache keeps the data version the server gave, e.g. 1 after the
     * first versioned save.
     */
    private static final String VER = "play68-data-ver-code";
    private static final String VIDEO = "https://service.example/crossing/promo.mp4";
    /**
     * Names of the events the SDK hands to the custom handler, in order.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Set by a test to read each answer right after its own task.
     */
    private boolean step;

    @Before
    public void server() throws Exception {
        GameServer.start();
        AccessToken.setCurrentAccessToken(null);
    }

    /** Later users of the server get it fresh (this class changes its crossing list). */
    @AfterClass
    public static void fresh() {
        GameServer.stop();
    }

    private ExampleHostActivity host() {
        // enableCacheJob turns on the SDK's periodic save job, which the tests fire by advancing
        // the clock.
        startHost(new Intent().putExtra("enableCacheJob", true));
        // The handler records only the event name.
        host.sdk.setCustomLogEventHandler((n, v, p) -> events.add(n));
        return host;
    }

    /** With step set, reads the page after running only the next main-looper task. */
    @Override
    protected String lastJs() {
        if (!step) return super.lastJs();
        // Running a single task lets a test read an answer before a later one replaces the last
        // script, e.g. setData's -3 before getData's.
        shadowOf(Looper.getMainLooper()).runOneTask();
        return page.getLastEvaluatedJavascript();
    }

    private int code(String unit) throws JSONException {
        return answer(unit).getInt("code");
    }

    /** The answer for unit once it came (background HTTP). */
    private JSONObject ans(String unit) throws JSONException {
        // Waits until the last script holds the unit's opening argument, since these answers come
        // from background threads; valueOf covers no script yet.
        await(() -> String.valueOf(page.getLastEvaluatedJavascript()).contains("('" + unit + "'"));
        return answer(unit);
    }

    private String data(String unit) throws JSONException {
        return ans(unit).getString("data");
    }

    private void clock(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String local(String key) {
        return ACache.get(host, "DataCache").getAsString(key);
    }

    private String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** A request of the server as another device of the user makes it; its answer. */
    private String request(Consumer<Play68Request.HttpResponse> call) {
        AtomicReference<String> got = new AtomicReference<>();
        // The callback keeps only the data string, which await polls for.
        call.accept((b, d) -> got.set(d));
        await(() -> got.get() != null);
        return got.get();
    }

    private void otherDeviceSaves(String uid, String verCode, String json) {
        // Saves as another device of the user would, with the given version code.
        request(cb -> Play68Request.setData("app", uid, verCode, json, "no", cb));
    }

    /** Once this test's calls have ended (their answers handled), the server must come to hold the value. */
    private void awaitServer(String uid, String key, String value) throws InterruptedException {
        // Waits for the test's threads to end, then polls the server until its data holds the
        // pair. The server's data is JSON inside a string, so k1 and a are matched as "k1":"a"
        // with a backslash before each quote.
        awaitThreads();
        String kv = ("\"" + key + "\":\"" + value + "\"").replace("\"", "\\\"");
        await(() -> request(cb -> Play68Request.getData("app", uid, "all", cb)).contains(kv));
    }

    private Dialog shown(Dialog old) {
        // Needs a dialog other than old that is showing, so a dialog left from before is not taken
        // for the new one.
        await(() -> dialog() != old && dialog().isShowing());
        return dialog();
    }

    @Test
    public void oneDeviceSavesThreeTimesInARowWithNoDialog() throws Exception {
        host();
        host.sdk.initData("app", "u1");
        host.sdk.setData("s1", "{\"k1\":\"a\",\"k2\":2}");
        JSONObject a = answer("s1");
        assertEquals(0, a.getInt("code"));
        // Numbers in the saved JSON come back as strings: 2 becomes "2".
        assertEquals("{\"k1\":\"a\",\"k2\":\"2\"}", a.getString("data"));
        clock(1); // the job's save, without a version: kept, the server's version is 1
        awaitServer("u1", "k1", "a");
        host.sdk.setData("s2", "{\"k1\":\"b\"}");
        host.onPause(); // again without a version: answered 98, the version is taken and the keys kept
        // The save at pause answered 98 and the cache took the server's version 1, so the next
        // pause saves with it.
        await(() -> "1".equals(local(VER)));
        host.sdk.setData("s3", "{\"k1\":\"c\"}");
        host.onPause();
        awaitServer("u1", "k1", "c");
        // That accepted save raised the version from 1 to 2.
        assertEquals("2", local(VER));
        // A single device never meets a conflict.
        assertNull(dialog());
    }

    @Test
    public void initDataLoadsTheServersValuesLocalOnesWinAndGetDataFetchesMissingOnes() throws Exception {
        // The other device saves first, so the server holds k1 and k2 before this host starts.
        otherDeviceSaves("u2", "-1", "{\"k1\":\"s1\",\"k2\":\"s2\"}");
        host();
        ACache.get(host, "DataCache").put("k1", "mine"); // kept from an earlier session
        host.sdk.initData("app", "u2");
        // initData copies server keys that are missing locally but keeps local values: k2 arrives
        // and k1 stays mine.
        await(() -> "s2".equals(local("k2")));
        assertEquals("mine", local("k1"));
        // k3 reaches the server only after initData, so getData has to fetch it rather than read
        // the cache.
        otherDeviceSaves("u2", "5", "{\"k3\":\"s3\"}");
        host.sdk.getData("g", "[\"k1\",\"k2\",\"k3\"]");
        assertEquals("{\"k1\":\"mine\",\"k2\":\"s2\",\"k3\":\"s3\"}", data("g"));
    }

    @Test
    public void beforeInitDataMinus3AloneAndBadJsonMinus4() throws Exception {
        host();
        // Step mode reads each answer before the next call's answer replaces it.
        step = true;
        host.sdk.setData("s", "{\"k\":\"v\"}");
        assertEquals(-3, code("s"));
        host.sdk.getData("g", "[\"k\"]");
        assertEquals(-3, code("g"));
        step = false;
        awaitThreads();
        // getData still answers -3 once background work ends, and nothing was stored locally.
        assertEquals(-3, code("g"));
        assertNull(local("k"));
        host.sdk.initData("app", "u3");
        host.sdk.setData("s2", "nope");
        // Once initialised, a non-JSON argument answers -4 for both calls.
        assertEquals(-4, code("s2"));
        host.sdk.getData("g2", "nope");
        assertEquals(-4, code("g2"));
    }

    @Test
    public void secondDeviceTakesTheVersionFirstALateSaveAsksNoForcesYesTakesTheServers() throws Exception {
        otherDeviceSaves("u4", "-1", "{\"k1\":\"first\"}");
        host();
        host.sdk.initData("app", "u4");
        host.sdk.setData("s", "{\"k1\":\"a\"}");
        clock(1);
        // The job's first save meets a server that already holds data, so it takes version 1; a
        // later job save then writes a.
        await(() -> "1".equals(local(VER)));
        clock(10);
        awaitServer("u4", "k1", "a");
        assertNull(dialog());

        // The server is now past this host's version, so the save at pause conflicts and shows the
        // cover dialog.
        otherDeviceSaves("u4", "3", "{\"k1\":\"other\"}"); // it holds version 2 too
        host.sdk.setData("s", "{\"k1\":\"b\"}");
        host.onPause();
        Dialog d = shown(null);
        assertEquals(host.getString(R.string.cover_title), text(d.findViewById(R.id.self_dialog_title)));
        // No keeps this host's value: b ends up on the server.
        d.findViewById(R.id.self_dialog_no).performClick();
        clock(1);
        awaitServer("u4", "k1", "b");

        otherDeviceSaves("u4", "50", "{\"k1\":\"other2\"}");
        host.sdk.setData("s", "{\"k1\":\"d\"}");
        host.onPause();
        // Yes takes the server's data instead: local keys and the version are dropped and the page
        // reloads once.
        shown(d).findViewById(R.id.self_dialog_yes).performClick();
        assertNull(local("k1"));
        assertNull(local(VER));
        assertEquals(1, page.getReloadInvocations());
        // A fresh initData then reads the other device's value.
        host.sdk.initData("app", "u4");
        host.sdk.getData("g", "[\"k1\"]");
        assertEquals("{\"k1\":\"other2\"}", data("g"));
    }

    @Test
    public void serverUnreachableGivesTheLoadFailDialogAndErrorAnswers() throws Exception {
        // With the server stopped, every request fails to connect; it is started again at the end
        // for the tests that follow.
        GameServer.stop();
        host();
        host.sdk.initData("app", "u5");
        assertEquals("Load Data Fail", text(shown(null).findViewById(R.id.self_dialog_title)));
        host.sdk.getData("g", "[\"k\"]");
        // getData answers -2 when the server cannot be reached.
        assertEquals(-2, ans("g").getInt("code"));
        host.sdk.emailFinished("f");
        JSONObject f = ans("f");
        assertEquals(-1, f.getInt("code"));
        // emailFinished answers -1 and puts the exception text in data.message.
        assertTrue(f.getJSONObject("data").getString("message").contains("ConnectException"));
        GameServer.start();
    }

    @Test
    @Config(qualifiers = "land")
    public void emailBindPageAndFinish() throws Exception {
        host();
        host.sdk.emailPage("p0");
        JSONObject a = answer("p0");
        assertEquals(-1, a.getInt("code"));
        // Before emailBind, emailPage answers -1 with a message instead of opening the page.
        assertTrue(a.getJSONObject("data").getString("message").contains("email bind"));
        host.sdk.emailBind("b1");
        assertEquals("{\"step\":0}", data("b1"));
        host.sdk.emailPage("p1");
        assertEquals(0, code("p1"));
        // The email page is built from the intent that emailPage started.
        EmailActivity mail = Robolectric.buildActivity(EmailActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // The offer carried in the intent asks for landscape, and its content text is the one
        // shown.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, mail.getRequestedOrientation());
        assertEquals("Leave your email address and get a reward.", text(mail.findViewById(R.id.email_content)));
        mail.findViewById(R.id.email_send).performClick();
        idle();
        assertEquals(mail.getString(R.string.email_invalid), ShadowToast.getTextOfLatestToast());
        // With an empty input the send is refused with a toast and the page stays open.
        assertFalse(mail.isFinishing());
        ((EditText) mail.findViewById(R.id.email_input)).setText("a@b.c");
        mail.findViewById(R.id.email_send).performClick();
        // The page finishes once the background send succeeds.
        await(mail::isFinishing);
        host.sdk.emailBind("b2");
        assertEquals("{\"step\":1}", data("b2"));
        host.sdk.emailFinished("f");
        assertEquals(0, ans("f").getInt("code"));
        host.sdk.emailBind("b3");
        // The step goes 0, 1, 2 as the address is bound, sent and finished.
        assertEquals("{\"step\":2}", data("b3"));
    }

    @Test
    public void connectedPlayersAreTheFacebookFriends() throws Exception {
        // fa's entry lists fb, so Bob is fa's only friend in the answer.
        GraphRequest.registerUser("fa", "Ann", "pa", "fb");
        GraphRequest.registerUser("fb", "Bob", "pb");
        host();
        host.sdk.getConnectedPlayers("c1");
        Intent login = shadowOf(host).getNextStartedActivity();
        // No token is kept yet, so the SDK starts the Facebook login and asks for user_friends.
        assertTrue(Arrays.asList(login.getStringArrayExtra(LoginManager.EXTRA_PERMISSIONS)).contains("user_friends"));
        // -1 is RESULT_OK, and the result carries user id fa.
        shadowOf(host).receiveResult(login, -1, new Intent().putExtra(LoginManager.EXTRA_USER_ID, "fa"));
        String list = "{\"fb_id\":\"fa\",\"list\":[{\"id\":\"fb\",\"name\":\"Bob\",\"photo\":\"https:\\/\\/graph.facebook.com\\/fb\\/picture?type=large\"}]}";
        assertEquals(list, ans("c1").getJSONObject("data").toString());
        host.sdk.getConnectedPlayers("c2");
        // The token from the first login is kept, so no second login starts.
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(list, ans("c2").getJSONObject("data").toString());
        host.sdk.onActivityResult(1, -1, null); // not Facebook's: c2 took the kept token
        AtomicReference<JSONArray> none = new AtomicReference<>();
        // A request for an unknown user fails and gives an empty array to the callback.
        new FacebookLoginManager(host, (u, e) -> {}).friends("nobody", none::set); // the request fails
        idle();
        assertEquals(0, none.get().length());

        AccessToken.setCurrentAccessToken(null);
        host.sdk.getConnectedPlayers("c3");
        // A cancelled login, result 0, answers -1.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivity(), 0, null);
        assertEquals(-1, ans("c3").getInt("code"));
    }

    private void crossing(int interval, String... entries) throws Exception {
        // Loads the server's crossing list: a 200 by 100 dialog at 10, 20, the given show
        // interval, and the entries.
        GameServer.start().setCrossing("{\"width\":200,\"height\":100,\"pos_x\":10,\"pos_y\":20,\"show_interval\":"
                + interval + ",\"list\":[" + String.join(",", entries) + "]}");
    }

    /**
     * #PACKAGE# in jump is replaced by the host's package name when opened, as the Racer step
     * shows.
     */
    private static String entry(String pkg, String title, String jump) {
        return "{\"package_name\":\"" + pkg + "\",\"video_url\":\"" + VIDEO + "\",\"video_pic\":\"https://service.example/crossing/promo.png\",\"title\":\""
                + title + "\",\"message\":\"m " + title + "\",\"jump_url\":\"" + jump + "\"}";
    }

    /** Down at the first point, moves through the others, up at the last. */
    private void touch(Dialog d, int... xy) {
        for (int i = 0; i < xy.length; i += 2) {
            // Actions are 0 down, 1 up and 2 move. So 5,5,5,5 is a tap, and 5,5,45,65,45,65 is
            // down, move, up.
            d.onTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? 0 : i == xy.length - 2 ? 1 : 2, xy[i], xy[i + 1], 0));
        }
        idle();
    }

    private void close(Dialog d) {
        ViewGroup content = d.findViewById(android.R.id.content);
        // Clicks the last child of the dialog's content, which these tests use as the close
        // control.
        content.getChildAt(content.getChildCount() - 1).performClick();
        idle();
    }

    @Test
    public void crossingShowsOtherAppsInTurnAndOpensThem() throws Exception {
        Field shows = CrossingVideo.class.getDeclaredField("show_times"); // static: 0 in a new process
        shows.setAccessible(true);
        // Reset so the shows start from the beginning of the list.
        shows.setInt(null, 0);
        // The host's own package comes first in the list, yet the first entry shown is Puzzle.
        crossing(0, entry(host().getPackageName(), "Me", ""), entry("com.example.puzzle", "Puzzle", ""),
                entry("com.example.racer", "Racer", "https://service.example/racer?from=#PACKAGE#"));
        // Logging the handler event starts the crossing show.
        host.sdk.logEvent(host.getString(R.string.crossing_handler_event));
        Dialog d = shown(null);
        assertEquals("Puzzle", text(d.findViewById(R.id.crossing_title)));
        assertEquals("m Puzzle", text(d.findViewById(R.id.crossing_message)));
        VideoView video = d.findViewById(R.id.crossing_video_view);
        ShadowVideoView sv = shadowOf(video);
        assertEquals(VIDEO, sv.getVideoURIString());
        assertEquals(ShadowVideoView.START, sv.getCurrentVideoState());
        // The entry's picture is set as background while the video loads; the test server's
        // picture is one pixel wide.
        await(() -> video.getBackground() instanceof BitmapDrawable && ((BitmapDrawable) video.getBackground()).getBitmap().getWidth() == 1);
        MediaPlayer mp = new MediaPlayer();
        sv.getOnPreparedListener().onPrepared(mp);
        shadowOf(mp).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        // Once rendering starts, the background turns transparent to uncover the video.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) video.getBackground()).getColor());
        String store = "market://details?id=com.example.puzzle";
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = info.activityInfo.name = "store";
        // Registers a store app for the entry's market link so the tap can open it.
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), info);
        touch(d, 5, 5, 5, 5);
        assertEquals(store, started().getDataString());

        // Completion moves on to the next entry, Racer.
        sv.getOnCompletionListener().onCompletion(mp);
        idle();
        assertEquals("Racer", text(d.findViewById(R.id.crossing_title)));
        d.findViewById(R.id.crossing_play).performClick();
        // A non-empty jump_url is opened instead of the store, with #PACKAGE# filled in.
        assertEquals("https://service.example/racer?from=" + host.getPackageName(), started().getDataString());
        String show = host.getString(R.string.crossing_event_show), click = host.getString(R.string.crossing_event_click);
        // One show event for both entries, and a click for the tap and for the play button.
        assertEquals(Arrays.asList(host.getString(R.string.crossing_handler_event), show, click, click), events);
        close(d);
    }

    @Test
    @Config(qualifiers = "xlarge-hdpi")
    public void entryShownAloneOnAPadHasPadTextKeepsALatePictureBehindAndEndsWithItsVideo() throws Exception {
        host();
        // Shown directly with one entry and no list from the server.
        CrossingVideo crossing = new CrossingVideo(host);
        crossing.show(new CrossingData(VIDEO, "https://service.example/crossing/promo.png", "Puzzle", "m", "",
                "com.example.puzzle", 200, 100, 10, 20));
        Dialog d = ShadowDialog.getLatestDialog(); // shown at once on the main thread
        VideoView video = d.findViewById(R.id.crossing_video_view);
        ShadowVideoView sv = shadowOf(video);
        MediaPlayer mp = new MediaPlayer();
        sv.getOnPreparedListener().onPrepared(mp);
        shadowOf(mp).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        awaitThreads(); // the picture comes after the first frame
        idle();
        float title = host.getResources().getDimension(R.dimen.crossing_title_p);
        // On this large screen the title takes the crossing_title_p size.
        assertEquals(title, ((TextView) d.findViewById(R.id.crossing_title)).getTextSize(), 0.01);
        assertTrue(video.getBackground() instanceof ColorDrawable);
        crossing.onPause();
        // After the first frame the background is a colour; pausing puts the picture back behind
        // the video.
        assertTrue(video.getBackground() instanceof BitmapDrawable);
        sv.getOnCompletionListener().onCompletion(mp); // no list: nothing follows
        idle();
    }

    @Test
    public void dragMovesLaterShowsCloseStopsAndTheIntervalHoldsTheNext() throws Exception {
        crossing(0, entry("com.example.puzzle", "Puzzle", ""));
        host();
        host.sdk.crossingVideo();
        Dialog d = shown(null);
        host.sdk.onPause();
        // Pausing the SDK hides the dialog, and resuming shows it again.
        assertFalse(d.isShowing());
        host.sdk.onResume();
        idle();
        assertTrue(d.isShowing());
        // The first position comes from pos_x and pos_y of the list.
        assertEquals(10, d.getWindow().getAttributes().x);
        assertEquals(20, d.getWindow().getAttributes().y);
        // Dragging from 5,5 to 45,65 moves the window by 40,60, to 50,80, as the next show
        // confirms.
        touch(d, 5, 5, 45, 65, 45, 65);
        ShadowVideoView sv = shadowOf((VideoView) d.findViewById(R.id.crossing_video_view));
        close(d);
        assertFalse(d.isShowing());
        // Closing also stops the video.
        assertEquals(ShadowVideoView.STOP, sv.getCurrentVideoState());

        host.sdk.crossingVideo();
        Dialog d2 = shown(d);
        // The next dialog keeps the dragged position.
        assertEquals(50, d2.getWindow().getAttributes().x);
        assertEquals(80, d2.getWindow().getAttributes().y);
        close(d2);
        // The next show must wait 100 from the last close.
        crossing(100, entry("com.example.puzzle", "Puzzle", ""));
        Thread.sleep(1000); // the close time is kept in whole seconds of the real clock
        host.sdk.crossingVideo();
        // Waits until the new interval has been read from the server.
        await(() -> CrossingData.INTERVAL == 100);
        Thread.sleep(300);
        // Still within the interval after the last close, so no dialog shows.
        assertFalse(dialog().isShowing());
    }
}
