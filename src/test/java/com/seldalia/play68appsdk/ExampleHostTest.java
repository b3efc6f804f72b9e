/*
 * Checks the example host end to end. After start, the WebView must hold the manager as its
 * JavaScript interface and must have loaded the configured URL. A guest-only login must answer the
 * page with code 0 and the device id, and turning keep-screen-on off must reach the shown WebView.
 */
package com.seldalia.play68appsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;

public class ExampleHostTest extends HostTest {

    @Test
    public void hostLoadsThePageAndAnswersAGuestLogin() throws Exception {
        startHost();
        assertSame(host.sdk, page.getJavascriptInterface(host.getString(R.string.javascript_interface_name)));
        assertEquals(host.getString(R.string.javascript_load_url), page.getLastLoadedUrl());

        // With guest only set, startLogin starts no sign-in screen, so the answer can be read at
        // once.
        host.sdk.setOnlyGuest(true);
        host.sdk.startLogin("cb");
        JSONObject answer = answer("cb");
        assertEquals(0, answer.getInt("code"));
        assertEquals(host.sdk.getDeviceId(), answer.getJSONObject("data").getString("id"));
        assertEquals(host.sdk.getDeviceId(), answer.getJSONObject("data").getString("name"));
    }

    @Test
    public void keepScreenOnOffAfterTheStartReachesTheShownPage() {
        startHost();
        host.sdk.setKeepScreenOn(false);
        // child returns the last WebView added to the content, which is the page the host shows.
        assertFalse(child(WebView.class).getKeepScreenOn());
    }
}
