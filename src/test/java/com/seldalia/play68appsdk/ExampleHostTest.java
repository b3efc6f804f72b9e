package com.seldalia.play68appsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ExampleHostTest {

    @Test
    public void hostLoadsThePageAndAnswersAGuestLogin() {
        ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = host.findViewById(android.R.id.content);
        ShadowWebView page = shadowOf((WebView) content.getChildAt(content.getChildCount() - 1));
        assertSame(host.sdk, page.getJavascriptInterface(host.getString(R.string.javascript_interface_name)));
        assertEquals(host.getString(R.string.javascript_load_url), page.getLastLoadedUrl());

        host.sdk.setOnlyGuest(true);
        host.sdk.startLogin("cb");
        shadowOf(Looper.getMainLooper()).idle();
        String id = host.sdk.getDeviceId();
        String callback = host.getString(R.string.sdk_callback_name);
        assertEquals("if (typeof " + callback + " !== 'undefined') {" + callback + "('cb', '"
                        + "{\"code\":0,\"data\":{\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"photo\":\"\"}}');}"
                        + " else {console.error('" + callback + " undefined')}",
                page.getLastEvaluatedJavascript());
    }
}
