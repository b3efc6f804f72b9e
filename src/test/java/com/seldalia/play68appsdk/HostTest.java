package com.seldalia.play68appsdk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Starts the example host under Robolectric and reads what the SDK answers the page. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected ExampleHostActivity host;
    protected ShadowWebView page;

    static {
        try {
            // as on Android, URL.getContent() gives the body (the JVM gives images as AWT image sources)
            URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection c) throws IOException {
                    return c.getInputStream();
                }
            });
        } catch (Error e) {
            // set already in this JVM
        }
    }

    /** Lets this test's HTTP calls and SDK threads end, so that none posts into the next test's start. */
    @After
    public void awaitThreads() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            quiet = Thread.getAllStackTraces().entrySet().stream()
                    .anyMatch(t -> t.getKey() != Thread.currentThread() && busy(t.getKey(), t.getValue())) ? 0 : quiet + 1;
        }
    }

    /** A call runs on a thread named "OkHttp <url>"; a started pool thread is runnable before it takes that name. */
    private static boolean busy(Thread t, StackTraceElement[] stack) {
        if (t.getName().startsWith("OkHttp")) return t.getName().startsWith("OkHttp http") || t.getState() == Thread.State.RUNNABLE;
        return Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith("com.seldalia.play68appsdk."));
    }

    protected ExampleHostActivity startHost() {
        return startHost(new Intent());
    }

    protected ExampleHostActivity startHost(Intent intent) {
        host = Robolectric.buildActivity(ExampleHostActivity.class, intent).setup().get();
        idle();
        page = shadowOf(child(WebView.class));
        return host;
    }

    /** The last view of that type added to the host's content. */
    protected <T extends View> T child(Class<T> type) {
        ViewGroup content = host.findViewById(android.R.id.content);
        T found = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (type.isInstance(content.getChildAt(i))) found = type.cast(content.getChildAt(i));
        }
        return found;
    }

    protected Dialog dialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    protected Intent started() {
        idle();
        return shadowOf(host).getNextStartedActivity();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background HTTP answers post to it). */
    protected void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected String lastJs() {
        idle();
        return page.getLastEvaluatedJavascript();
    }

    /** The {"code","data"} answer of the page's last callback, which must be for unit. */
    protected JSONObject answer(String unit) throws JSONException {
        String js = lastJs();
        String head = host.getString(R.string.sdk_callback_name) + "('" + unit + "', '";
        assertTrue(js, js != null && js.contains(head));
        int start = js.indexOf(head) + head.length();
        String msg = js.substring(start, js.indexOf("');}", start));
        return new JSONObject(msg.replace("\\'", "'").replace("\\\\", "\\"));
    }
}
