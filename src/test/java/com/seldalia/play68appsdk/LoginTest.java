/*
 * Drives the SDK's login flows through the example host and checks what the page is answered. It
 * covers guest and random ids, Google sign-in answered through activity results, the user cache
 * with its seven-day expiry, and the dialog after a cancelled sign-in. It also covers the separate
 * login screen, Facebook login, the union user, the policy dialog with the crossing promotion it
 * later starts, and the saved push token. The helpers answer a started screen's result, read the
 * SDK dialog's views and poll the main looper for answers that arrive from background HTTP calls.
 */
package com.seldalia.play68appsdk;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.seldalia.play68appsdk.lib.Store;
import com.seldalia.play68appsdk.lib.UserInfoCache;
import com.seldalia.play68appsdk.manager.GooglePlayLoginManager;
import com.seldalia.play68appsdk.manager.LoginActivity;
import com.seldalia.play68appsdk.service.FCMService;
import com.seldalia.play68appsdk.service.SaveData;

import example.gameserver.GameServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends HostTest {
    /**
     * Clears the static current Facebook access token before each test, so no test begins with a
     * login left by an earlier one.
     */
    @Before
    public void reset() {
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * Answers only when the flow needs no screen, as with a guest or a cached user, because answer
     * asserts that the callback for cb is already the last script run.
     */
    private JSONObject login() throws Exception {
        host.sdk.startLogin("cb");
        return answer("cb").getJSONObject("data");
    }

    private static Intent account(String id, String token) {
        return new Intent().putExtra("id", id).putExtra("displayName", "N" + id)
                .putExtra("photoUrl", "https://p/" + id).putExtra("idToken", token);
    }

    /**
     * The result carries only a status code; signIn delivers it with RESULT_CANCELED.
     */
    private static Intent cancelled() {
        return new Intent().putExtra("statusCode", 12501);
    }

    /** Answers the next screen the activity started, which must be for request code. */
    private void answerScreen(Activity a, int code, int resultCode, Intent result) {
        // Idling first lets the pending start request run, so the records below exist.
        idle();
        // Robolectric records a for-result start in both lists. Taking it from the plain list
        // keeps later getNextStartedActivity checks, such as the null check after a cached login,
        // from seeing it.
        shadowOf(a).getNextStartedActivity();
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(code, r.requestCode);
        // Calls that activity's onActivityResult as if the screen had finished with this result.
        shadowOf(a).receiveResult(r.intent, resultCode, result);
        idle();
    }

    private void signIn(Activity a, int resultCode, Intent result) {
        // Peek leaves the start in place, so answerScreen can still consume it.
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, shadowOf(a).peekNextStartedActivity().getAction());
        answerScreen(a, GooglePlayLoginManager.REQUEST_CODE, resultCode, result);
    }

    private TextView view(int id) {
        return dialog().findViewById(id);
    }

    /**
     * Gives "" while no dialog exists, so await conditions can poll before the dialog appears.
     */
    private String message() {
        return dialog() == null ? "" : view(R.id.self_dialog_message).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private ProgressBar bar() {
        // After idling, null means the SDK has removed its progress bar from the content.
        idle();
        return child(ProgressBar.class);
    }

    @Test
    public void guestIsTheDeviceIdOrANewRandomId() throws Exception {
        startHost();
        host.sdk.setDebugMode(true);
        String device = host.sdk.getDeviceId();
        assertEquals(device, login().getString("id"));
        // answer rereads the same last callback, so no second login is needed to check the name
        // and code.
        assertEquals(device, answer("cb").getJSONObject("data").getString("name"));
        assertEquals(0, answer("cb").getInt("code"));
        // From here each login draws a new id, which differs both from the device id and from the
        // previous id.
        host.sdk.setLoginRandom(true);
        String first = login().getString("id");
        assertNotEquals(device, first);
        assertNotEquals(first, login().getString("id"));
    }

    @Test
    public void googleSignInAnswersTheAccountCachesItAndHidesTheBar() throws Exception {
        startHost();
        host.sdk.startLogin("cb");
        // The bar shows while sign-in is pending and must be gone once the account is answered.
        assertNotNull(bar());
        signIn(host, RESULT_OK, account("g1", "t1"));
        JSONObject answer = answer("cb");
        assertEquals(0, answer.getInt("code"));
        JSONObject user = answer.getJSONObject("data");
        assertEquals("g1", user.getString("id"));
        assertEquals("Ng1", user.getString("name"));
        assertEquals("https://p/g1", user.getString("photo"));
        // LOGIN_TYPE is a static that this test expects to be "1" after Google sign-in; the
        // Facebook test expects "3".
        assertEquals("1", Play68SdkManager.LOGIN_TYPE);
        assertEquals("g1", UserInfoCache.load(host).get("id"));
        assertNull(bar());
    }

    @Test
    public void userOfAnEarlierLoginIsAnsweredFromTheCache() throws Exception {
        startHost();
        host.sdk.startLogin("cb");
        signIn(host, RESULT_OK, account("c1", null));
        // A second start builds a new host. The user saved by the first login answers at once, so
        // no sign-in screen is started.
        startHost();
        assertEquals("c1", login().getString("id"));
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void cachedUserExpiresAfterSevenDays() throws Exception {
        startHost();
        // Ages the entry by 7*24*3600 - 60 = 604740 seconds, which still answers from the cache.
        // The extra 60 seconds reach exactly seven days, so login then starts Google sign-in
        // again.
        UserInfoCache.save(host, GooglePlayLoginManager.userMap("e1", "E", "", "1"));
        age(7 * 24 * 3600 - 60);
        assertEquals("e1", login().getString("id"));
        age(60);
        host.sdk.startLogin("cb");
        signIn(host, RESULT_OK, account("e2", null));
        assertEquals("e2", answer("cb").getJSONObject("data").getString("id"));
    }

    /** Moves the cached user's save time back by the given seconds. */
    private void age(long seconds) throws Exception {
        SharedPreferences sp = Store.sp(host);
        JSONObject cached = new JSONObject(sp.getString("user_info_cache", ""));
        cached.put("expire_time", cached.getLong("expire_time") - seconds);
        // commit writes synchronously, so the next login reads the changed time.
        sp.edit().putString("user_info_cache", cached.toString()).commit();
    }

    @Test
    public void cancelledSignInToastsThenOffersRetryAndQuitUnlessLoginOnly() throws Exception {
        startHost();
        host.sdk.startLogin("cb");
        signIn(host, RESULT_CANCELED, cancelled());
        assertEquals(host.getString(R.string.user_cancel_login), ShadowToast.getTextOfLatestToast());
        // The toast and the fail dialog both follow the cancel, and the bar is removed as well.
        assertEquals(host.getString(R.string.user_login_fail), message());
        assertEquals("Retry Login", view(R.id.self_dialog_yes).getText().toString());
        // Before setLoginOnly(false) the dialog offers only the retry button; after a second
        // cancel its other button reads Quit and finishes the host.
        assertEquals(View.GONE, view(R.id.self_dialog_no).getVisibility());
        assertNull(bar());
        host.sdk.setLoginOnly(false);
        click(R.id.self_dialog_yes);
        signIn(host, RESULT_CANCELED, cancelled());
        assertEquals("Quit", view(R.id.self_dialog_no).getText().toString());
        click(R.id.self_dialog_no);
        assertTrue(host.isFinishing());
    }

    @Test
    public void cancelledSignInWithGuestAllowedOffersTheGuest() throws Exception {
        startHost();
        // With guests allowed, the dialog's second button reads Guest and answers the page with
        // the device id and code 0.
        host.sdk.setLoginGuest(true);
        host.sdk.startLogin("cb");
        signIn(host, RESULT_CANCELED, cancelled());
        assertEquals("Retry Login", view(R.id.self_dialog_yes).getText().toString());
        assertEquals("Guest", view(R.id.self_dialog_no).getText().toString());
        click(R.id.self_dialog_no);
        assertEquals(0, answer("cb").getInt("code"));
        assertEquals(host.sdk.getDeviceId(), answer("cb").getJSONObject("data").getString("id"));
    }

    @Test
    public void loginScreenReturnsItsUserToTheHost() throws Exception {
        startHost();
        // Makes startLogin open LoginActivity for result with request code 1018, instead of
        // starting Google sign-in directly.
        host.sdk.setNewLogin(true);
        host.sdk.startLogin("cb");
        IntentForResult r = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(1018, r.requestCode);
        // The screen is built from the intent the host started, so it gets the same extras.
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, r.intent).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        assertTrue(screen.findViewById(R.id.fb_login).isShown());
        screen.findViewById(R.id.gp_login).performClick();
        signIn(screen, RESULT_OK, account("l1", null));
        assertTrue(screen.isFinishing());
        // Robolectric does not pass the screen's result to the host, so the test hands it over.
        // The host then answers cb and keeps the user for getUserInfo.
        shadowOf(host).receiveResult(r.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("l1", answer("cb").getJSONObject("data").getString("id"));
        assertEquals("l1", new JSONObject(host.sdk.getUserInfo()).getString("id"));
    }

    @Test
    public void loginScreenWithoutUserStartsLoginAgain800msLater() {
        startHost();
        host.sdk.setNewLogin(true);
        host.sdk.startLogin("cb");
        // A cancelled login screen with no data starts nothing at once. Only after the looper
        // advances 800 ms is LoginActivity started again.
        answerScreen(host, 1018, RESULT_CANCELED, null);
        assertNull(shadowOf(host).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(LoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void facebookCancelToastsAndSuccessAnswersTypeThree() throws Exception {
        // Gives f1 the name and photo that the Graph request returns, which the answer is later
        // checked against.
        GraphRequest.registerUser("f1", "Fay", "https://p/f1");
        startHost();
        host.sdk.setOnlyGuest(true);
        // startFbLogin takes no callback name, and the Facebook user is later read from cb, the
        // unit of this guest login.
        login();
        host.sdk.startFbLogin();
        answerScreen(host, LoginManager.REQUEST_CODE, RESULT_CANCELED, null);
        assertEquals("User Cancel", ShadowToast.getTextOfLatestToast());
        host.sdk.startFbLogin();
        // The user id extra is what the Graph lookup is made for. Success answers the page and
        // sets LOGIN_TYPE to "3".
        answerScreen(host, LoginManager.REQUEST_CODE, RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_USER_ID, "f1"));
        JSONObject user = answer("cb").getJSONObject("data");
        assertEquals("f1", user.getString("id"));
        assertEquals("Fay", user.getString("name"));
        assertEquals("https://p/f1", user.getString("photo"));
        assertEquals("3", Play68SdkManager.LOGIN_TYPE);
        assertEquals("f1", new JSONObject(host.sdk.getUserInfo()).getString("id"));
    }

    /**
     * With union users enabled, the guest id comes from the game server's user center rather than
     * from the device id.
     */
    private void unionLogin() {
        startHost();
        host.sdk.setEnableUnionUser(true);
        host.sdk.setOnlyGuest(true);
        host.sdk.startLogin("cb");
    }

    @Test
    public void unionUserComesFromTheUserCenter() throws Exception {
        GameServer.start();
        unionLogin();
        // The answer arrives from a background HTTP call posting to the main looper, so the test
        // polls instead of idling once.
        await(() -> lastJs() != null && lastJs().contains("'cb'"));
        JSONObject user = answer("cb").getJSONObject("data");
        // The union user gets a server id but keeps the device id as its name.
        assertNotEquals(host.sdk.getDeviceId(), user.getString("id"));
        assertEquals(host.sdk.getDeviceId(), user.getString("name"));
        assertEquals(user.getString("id"), new JSONObject(host.sdk.getUserInfo()).getString("id"));
    }

    @Test
    public void unionUserServerErrorOrNoServerShowsTheErrorDialog() throws Exception {
        GameServer.start();
        startHost();
        host.sdk.setEnableUnionUser(true);
        host.sdk.startLogin("cb");
        // An account with an empty id makes the server reply "user_id is empty", which the SDK
        // shows in its error dialog.
        signIn(host, RESULT_OK, account("", null));
        await(() -> message().equals("user_id is empty"));
        GameServer.stop();
        // With the server stopped, a fresh host's union login fails to connect and shows the same
        // error dialog under the error_tips_title title.
        unionLogin();
        await(() -> message().startsWith("Connection failed"));
        assertEquals(host.getString(R.string.error_tips_title), view(R.id.self_dialog_title).getText().toString());
    }

    private void awaitPolicy() {
        // The policy dialog appears only after the server answers the guest login, so the test
        // polls for its title.
        await(() -> dialog() != null && view(R.id.self_dialog_title).getText().toString()
                .equals(host.getString(R.string.policy_title)));
    }

    @Test
    public void policyRefusedQuits() throws Exception {
        GameServer.start();
        startHost();
        host.sdk.setOnlyGuest(true);
        login();
        awaitPolicy();
        // The No button refuses the policy and finishes the host.
        click(R.id.self_dialog_no);
        assertTrue(host.isFinishing());
    }

    @Test
    public void policyAcceptedIsKeptThenCrossingStartsTenSecondsLater() throws Exception {
        // no picture: the JVM would cache its AWT handler for images before CloudSaveTest sets its own
        GameServer.start().setCrossing("{\"width\":200,\"height\":200,\"pos_x\":0,\"pos_y\":0,\"list\":[{\"package_name\":"
                + "\"x.y\",\"video_url\":\"https://service.example/crossing/promo.mp4\",\"video_pic\":\"\",\"title\":\"t\","
                + "\"message\":\"m\",\"jump_url\":\"\"}]}");
        startHost();
        List<String> events = new ArrayList<>();
        // The handler records only event names, which the test later checks for the acceptance and
        // crossing events.
        host.sdk.setCustomLogEventHandler((n, v, p) -> events.add(n));
        host.sdk.setOnlyGuest(true);
        String id = login().getString("id");
        awaitPolicy();
        Spanned msg = (Spanned) view(R.id.self_dialog_message).getText();
        // The policy message carries two links as URLSpans.
        assertEquals(2, msg.getSpans(0, msg.length(), URLSpan.class).length);
        click(R.id.self_dialog_yes);
        assertTrue(events.contains("tos_popup_accepted"));
        // Polls the server itself until it no longer asks to show the policy for this id, so the
        // acceptance is stored before the second login.
        await(() -> !policyShows(id));

        // The dialog kept here must still be the latest one after the second login, showing that
        // the policy is not asked again.
        Dialog shown = dialog();
        login();
        long tenSeconds = SystemClock.uptimeMillis() + 10000;
        // Waits until the looper holds a task scheduled at least ten seconds after the second
        // login, without running it, so the crossing must not have shown yet.
        await(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() >= tenSeconds);
        assertEquals(shown, dialog());
        String crossing = host.getString(R.string.crossing_event_show);
        assertFalse(events.contains(crossing));
        // Advancing the clock ten seconds runs the scheduled crossing start, whose show event then
        // arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        await(() -> events.contains(crossing));
        ViewGroup content = dialog().findViewById(android.R.id.content);
        content.getChildAt(content.getChildCount() - 1).performClick(); // closed: its static show count is 0 again
        GameServer.stop(); // the next start() has its own crossing list again
    }

    /** The server's own answer: does the policy dialog show for this guest? */
    private boolean policyShows(String id) {
        CompletableFuture<String> reply = new CompletableFuture<>();
        // Blocks on the future until the callback completes it with the reply body. Exceptions are
        // rethrown unchecked so the method can sit inside an await lambda.
        SaveData.policy(id, "0", "", (b, d) -> reply.complete(d));
        try {
            // An is_show above 0 means the server would still show the policy dialog.
            return new JSONObject(reply.get()).getJSONObject("data").getInt("is_show") > 0;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void pushTokenIsSavedWithTheUser() throws Exception {
        GameServer game = GameServer.start();
        startHost();
        // FCMService.serviceToken is already set once the host has started.
        String token = FCMService.serviceToken;
        assertNotNull(token);
        host.sdk.setOnlyGuest(true);
        host.sdk.setLoginRandom(true);
        String id = login().getString("id");
        // After a random guest login, the test polls until the game server holds that token under
        // the package name and the new id.
        await(() -> token.equals(game.token(Play68SdkManager.PACKAGE_NAME, id)));
    }

    @Test
    public void userInfoSignAndDeviceIdFollowTheLogin() throws Exception {
        startHost();
        String device = host.sdk.getDeviceId();
        assertFalse(device.isEmpty());
        // Before any login the sign is empty and the user info carries the device id.
        assertEquals("", host.sdk.getUserSign());
        assertEquals(device, new JSONObject(host.sdk.getUserInfo()).getString("id"));
        host.sdk.startLogin("cb");
        signIn(host, RESULT_OK, account("u1", "tok"));
        // After Google sign-in with the idToken tok, the sign is "GP:tok" and the user info id is
        // u1.
        assertEquals("GP:tok", host.sdk.getUserSign());
        assertEquals("u1", new JSONObject(host.sdk.getUserInfo()).getString("id"));
        startHost();
        // The device id does not change with the login and is the same in a new host.
        assertEquals(device, host.sdk.getDeviceId());
    }
}
