/*
 * Starts Google Play or Facebook sign-in behind a ProgressBar centred over the activity's content,
 * and gives subclasses a lasting device id and bitmap helpers. showProgressBar adds at most one
 * bar, on the UI thread. A PROGRESS_BAR_MSG sent to progressHandler removes it on the main looper,
 * so the progressBar field is only touched on that thread. The device id is ANDROID_ID when the
 * platform has one; otherwise it comes from Util.randString(32) and is kept in the Store
 * preferences, so later calls return the same value.
 */
package com.seldalia.play68appsdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.seldalia.play68appsdk.lib.Store;
import com.seldalia.play68appsdk.lib.Util;
import com.seldalia.play68appsdk.manager.FacebookLoginManager;
import com.seldalia.play68appsdk.manager.GooglePlayLoginManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Login start-up, the progress bar shown while a sign-in runs, the device id and bitmap helpers.
 */
public class Play68SdkBase {
    /**
     * The what value progressHandler treats as "remove the progress bar".
     */
    protected static final int PROGRESS_BAR_MSG = 1;
    private static final String DEVICE_ID_KEY = "play68_device_id";
    private final Activity activity;
    private ProgressBar progressBar;
    protected String loginCallback = "";
    protected GooglePlayLoginManager mGooglePlayLoginManager;
    protected FacebookLoginManager mFacebookLoginManager;
    /**
     * Bound to the main looper, so a message sent from any thread removes the bar on the UI
     * thread, where showProgressBar created it.
     */
    protected final Handler progressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages with another what are ignored. A second message when no bar is shown is
            // also ignored.
            if (msg.what == PROGRESS_BAR_MSG && progressBar != null) {
                ((ViewGroup) progressBar.getParent()).removeView(progressBar);
                // Cleared so the next showProgressBar builds a new bar instead of returning early.
                progressBar = null;
            }
        }
    };

    public Play68SdkBase(Activity activity) {
        this.activity = activity;
    }

    private void showProgressBar() {
        activity.runOnUiThread(() -> {
            // This check runs on the UI thread, so two sign-ins started back to back still add
            // only one bar.
            if (progressBar != null) return;
            progressBar = new ProgressBar(activity);
            activity.addContentView(progressBar, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        });
    }

    protected void startLogin() {
        showProgressBar();
        String webClientId = activity.getString(R.string.default_web_client_id);
        // An empty default_web_client_id resource reaches the manager as null, not "".
        mGooglePlayLoginManager = new GooglePlayLoginManager(activity, TextUtils.isEmpty(webClientId) ? null : webClientId);
    }

    protected void startFBLogin(FacebookLoginManager.loginCallback callback) {
        showProgressBar();
        mFacebookLoginManager = new FacebookLoginManager(activity, callback);
    }

    protected String _getDeviceId() {
        String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) return id;
        // Reached only when ANDROID_ID is null or empty. A previously stored random id is reused.
        id = Store.sp(activity).getString(DEVICE_ID_KEY, "");
        if (TextUtils.isEmpty(id)) {
            id = _getRandomDeviceId();
            // apply writes to disk later, but the in-memory value is visible to the next call at
            // once.
            Store.sp(activity).edit().putString(DEVICE_ID_KEY, id).apply();
        }
        return id;
    }

    protected String _getRandomDeviceId() {
        return Util.randString(32);
    }

    protected void saveMyBitmap(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 has no effect. An existing file is overwritten,
            // and the stream is closed even if compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    protected Bitmap getImageFromAssetsFile(String fileName) {
        try (InputStream is = activity.getAssets().open(fileName)) {
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            // A missing or unreadable asset gives null. Bytes that decodeStream cannot decode also
            // come back as null.
            return null;
        }
    }

    protected Bitmap stringToBitmap(String string) {
        try {
            // a data URL ("data:image/png;base64,....") carries the image after the comma
            byte[] bytes = Base64.decode(string.substring(string.indexOf(',') + 1), Base64.DEFAULT);
            // A string without a comma is decoded whole: indexOf returns -1, and substring(0)
            // keeps every character. Invalid Base64 throws IllegalArgumentException and yields
            // null.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
