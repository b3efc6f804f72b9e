/*
 * Robolectric tests check the SDK's upgrade check, which runs when login starts, against a
 * GameServer started before each test, with the app's installed version code set to 7. Tests with
 * check version 1 configure the server through setVersions for the package, and those with version
 * 2 through setUpversion on both upgrade hosts. login starts a login and waits until either the
 * login answer for callback cb arrives or a dialog with the expected title shows. The tests then
 * tell a forced update, where only the update button is visible, from an optional one, where
 * "later" is visible too.
 */
package com.seldalia.play68appsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import example.gameserver.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

public class UpgradeCheckTest extends HostTest {
    private static final String PKG = "com.seldalia.play68appsdk";
    private GameServer server;
    /**
     * Installed version code; the server values in each test are given relative to it, such as vc
     * + 1 = 8.
     */
    private final int vc = 7;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        // The installed version must be set on the package info, since the upgrade check compares
        // the server's versions with it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(PKG).setLongVersionCode(vc);
    }

    private void host(int version) {
        startHost();
        // Guest-only mode and the upgrade flag are set on each new host, and the check version
        // picks which server data the test configures.
        host.sdk.setOnlyGuest(true);
        host.sdk.setEnableCheckUpgrade(true);
        host.sdk.setCheckUpgradeVersion(version);
    }

    private void upversion(int newest, boolean forced) {
        // Both hosts are set so the result does not depend on which one the SDK queries.
        server.setUpversion("upgrade-global.example", newest, forced);
        server.setUpversion("upgrade-cn.example", newest, forced);
    }

    private boolean loggedIn() {
        String js = lastJs();
        // A login answer shows up as a JS call whose first argument is the callback name cb.
        return js != null && js.contains("('cb', '");
    }

    /** The showing dialog titled title, or null. */
    private Dialog shown(int title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(R.id.self_dialog_title);
            // Several dialogs may have been shown, so the match is by showing state and title
            // text.
            if (d.isShowing() && t.getText().toString().equals(host.getString(title))) return d;
        }
        return null;
    }

    /** Starts login, waits for the login answer (goesOn) or else the dialog, and returns the dialog. */
    private Dialog login(boolean goesOn, int title) throws Exception {
        host.sdk.startLogin("cb");
        // await polls the condition; a login that goes on must answer code 0, and one stopped by a
        // dialog must have sent no answer.
        await(() -> goesOn ? loggedIn() : shown(title) != null);
        if (goesOn) assertEquals(0, answer("cb").getInt("code"));
        else assertTrue(!loggedIn());
        return shown(title);
    }

    private static boolean later(Dialog d) {
        // The no button is the "later" choice; a forced update hides it.
        return d.findViewById(R.id.self_dialog_no).getVisibility() == View.VISIBLE;
    }

    @Test
    public void forcedUpgradeShowsOnlyUpdateWhichOpensTheMarket() throws Exception {
        // With installed 7, a first value of 8 above it forces the update, while test
        // tipsShowUpdateAndLaterAndLoginGoesOn passes 7 and 8 for an optional one.
        server.setVersions(PKG, vc + 1, vc + 2);
        host(1);
        ComponentName store = new ComponentName("com.android.vending", "Store");
        ShadowPackageManager pm = shadowOf(host.getPackageManager());
        // A store activity with a market: VIEW filter makes the market intent resolvable, so the
        // update button can open it.
        pm.addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        pm.addIntentFilterForActivity(store, market);

        Dialog d = login(false, R.string.new_version_title);
        assertTrue(!later(d));
        d.findViewById(R.id.self_dialog_yes).performClick();
        assertEquals("market://details?id=" + PKG, shadowOf(host).getNextStartedActivity().getDataString());
    }

    @Test
    public void tipsShowUpdateAndLaterAndLoginGoesOn() throws Exception {
        server.setVersions(PKG, vc, vc + 1);
        host(1);
        assertTrue(later(login(true, R.string.new_version_title)));
    }

    @Test
    public void upToDateGoesStraightToLogin() throws Exception {
        server.setVersions(PKG, vc, vc);
        host(1);
        assertNull(login(true, R.string.new_version_title));
        // A newest version equal to the installed one gives no dialog even when marked forced.
        upversion(vc, true);
        host(2);
        assertNull(login(true, R.string.new_version_title));
    }

    @Test
    public void newerVersionOnTheServerShowsTheDialogForcedPerUpdate() throws Exception {
        host(2);
        upversion(vc + 1, true);
        Dialog d = login(false, R.string.new_version_title);
        assertTrue(!later(d));
        // Dismissed so that shown() finds only the dialog of the second login.
        d.dismiss();
        upversion(vc + 1, false);
        assertTrue(later(login(true, R.string.new_version_title)));
    }

    @Test
    public void unreachableServerShowsTheNetworkDialogWhoseOkQuits() throws Exception {
        host(2);
        // The finally block restarts the server even when login fails.
        GameServer.stop();
        Dialog d;
        try {
            d = login(false, R.string.network_check_title);
        } finally {
            GameServer.start();
        }
        assertTrue(!later(d));
        // The network dialog offers only OK, and OK finishes the activity.
        d.findViewById(R.id.self_dialog_yes).performClick();
        assertTrue(host.isFinishing());
    }
}
