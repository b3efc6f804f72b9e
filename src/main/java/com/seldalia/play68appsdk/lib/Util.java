/*
 * Static helpers shared by the SDK: debug logging that tags each message with its caller's class,
 * method and line, toasts on the UI thread, URL and quote escaping, MD5 hex digests, random
 * callback names, process exit, and locale, time and screen queries. log depends on codeLine
 * skipping Util's own stack frames. timestamp supplies the seconds that UserInfoCache's expiry
 * uses.
 */
package com.seldalia.play68appsdk.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Random;

@SuppressWarnings("unused")
public class Util {
    private static final String TAG = "POTATO_PLAY";

    /**
     * Off by default; while false, log returns at once, but error still writes.
     */
    public static boolean ENABLE_LOG = false;

    /**
     * Returns "Class.method:line" for the first stack frame after the run of frames whose class
     * matches back (ignoring case), shifted by the starting idx, or "" when that index runs past
     * the trace. Each frame up to and including the run adds one to idx, and the first later frame
     * stops the loop. For frames [Thread.getStackTrace, Util.codeLine, Util.log, Caller.run] and
     * idx 0, idx reaches 3, so Caller.run is named.
     */
    public static String codeLine(String back, int idx) {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();

        boolean hitBack = false;
        for (StackTraceElement e : trace) {
            if (e.getClassName().equalsIgnoreCase(back)) {
                idx++;
                hitBack = true;
            } else {
                if (hitBack) {
                    break;
                }

                idx++;
            }
        }

        return trace.length > idx ? trace[idx].getClassName() + "." + trace[idx].getMethodName() + ":" + trace[idx].getLineNumber() : "";
    }

    public static void log(String msg) {
        if (!ENABLE_LOG) return;

        // Passing Util's own class skips the codeLine and log frames, and also the log(int)
        // overload, so the tag names the code that called log.
        String codeLine = codeLine(Util.class.getName(), 0);

        if (!TextUtils.isEmpty(codeLine)) {
            codeLine = "[" + codeLine + "] ";
        }

        msg = msg == null ? "null" : msg;

        Log.e(TAG + "_LOG", codeLine + msg);
    }

    public static void log(int msg) {
        log(String.valueOf(msg));
    }

    public static void error(String msg) {
        msg = msg == null ? "null" : msg;

        Log.e(TAG + "_ERROR", msg);
    }

    public static void toast(final Context context, final String msg) {
        // Only an Activity offers runOnUiThread, so any other context shows nothing.
        if (!(context instanceof Activity)) return;

        final Activity activity = (Activity) context;

        activity.runOnUiThread(() -> Toast.makeText(activity, msg == null ? "null" : msg, Toast.LENGTH_SHORT).show());
    }

    public static void toast(final Context context, final int msg) {
        toast(context, String.valueOf(msg));
    }

    public static String encode(String str) {
        if (str == null) return null;

        try {
            // Spaces become + and non-ASCII characters become %XX UTF-8 bytes; if the charset
            // lookup fails, the input comes back unchanged.
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return str;
    }

    public static String safeString(String str) {
        if (str == null) return null;

        // Double quotes, single quotes and backslashes become %22, %27 and %5C; the regex "\\\\"
        // matches one literal backslash.
        return str
                .replaceAll("\"","%22")
                .replaceAll("'", "%27")
                .replaceAll("\\\\", "%5C");
    }

    public static boolean isApkInDebug(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();

            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static String md5(String str) {
        // null or empty input returns "" without hashing.
        if (TextUtils.isEmpty(str)) return "";

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(str.getBytes());

            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xFF maps a negative byte into 0..255, and the zero pad keeps two
                // hex digits per byte. For example, byte 0x0A gives "a", then "0a", so the 16-byte
                // digest always yields 32 lowercase characters.
                String temp = Integer.toHexString(b & 0xFF);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }

                builder.append(temp);
            }

            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String randString(int len) {
        Random random = new Random();
        StringBuilder builder = new StringBuilder();

        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        // Draws from 62 letters and digits; a len of zero or less gives "".
        for (int i = 0; i < len; i++) {
            builder.append(chars.charAt(random.nextInt(chars.length())));
        }
        return builder.toString();
    }

    public static String cbName(String prefix) {
        if (TextUtils.isEmpty(prefix)) {
            prefix = "";
        }

        // A null or empty prefix becomes "", so the name is 32 random characters, or the prefix
        // followed by 32.
        return prefix + Util.randString(32);
    }

    public static void finishAndQuit(Activity context) {
        context.finish();

        final Handler handler = new Handler(Looper.getMainLooper());
        // The process is ended 800 ms later on the main looper, after finish has been requested.
        handler.postDelayed(() -> System.exit(0), 800);
    }

    public static Locale getLocale(Context context) {
        Locale locale;

        // From API 24 the configuration holds a locale list whose first entry is the primary one;
        // older versions have only the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            locale = context.getResources().getConfiguration().locale;
        }

        return locale;
    }

    public static long timestamp() {
        // Whole seconds since the epoch; UserInfoCache compares its expiry in these units.
        return System.currentTimeMillis() / 1000;
    }

    public static boolean isPad(Activity context) {
        // Size buckets are ordered, so this is true for large and xlarge screens.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLandscape(Activity context) {
        // A null or destroyed activity reports false instead of reading its resources.
        if (context == null || context.isDestroyed()) return false;

        Configuration configuration = context.getResources().getConfiguration();
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
