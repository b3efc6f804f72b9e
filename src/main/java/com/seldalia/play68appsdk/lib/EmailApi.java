package com.seldalia.play68appsdk.lib;

import android.app.Activity;

import com.seldalia.play68appsdk.Play68SdkManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Email service (reward for leaving an email address). All calls are form POSTs to
 * https://service.example and carry appId (package name) and deviceId (Play68SdkManager.DEVICE_ID)
 * and userId (the id sent by the last login, "" before any; kept in Store). The service keeps a
 * rewardStatus per appId + userId (+ deviceId when userId is ""): 0 no address yet, 1 address
 * sent, 2 reward finished. Every answer is {"code":0,"data":{...}}; a non-zero code means failure
 * and may carry "message".
 *  - /email/login    + name, photo   → data {"userId":..., "appInfo":{"rewardStatus":n,
 *                                        "content": offer text shown on the email page}}
 *  - /email/send     + email         → stores the address, rewardStatus 1; data {"rewardStatus":1}
 *  - /email/finished                 → rewardStatus 2; data {"rewardStatus":2}
 * Callbacks arrive on OkHttp's thread: (true, data object) or (false, {"message": error}).
 */
public class EmailApi {
    private static final String HOST = "https://service.example";
    private static final String USER_ID_KEY = "email_user_id";

    public interface EmailResponse {
        void onResponse(boolean ok, JSONObject data);
    }

    public static void userLogin(Activity activity, Map<String, String> user, EmailResponse callback) {
        String userId = orEmpty(user.get("id"));
        Store.sp(activity).edit().putString(USER_ID_KEY, userId).apply();
        FormBody.Builder form = publicBuilder(activity)
                .add("name", orEmpty(user.get("name")))
                .add("photo", orEmpty(user.get("photo")));
        post("/email/login", form, callback);
    }

    public static void sendEmail(Activity activity, String email, EmailResponse callback) {
        post("/email/send", publicBuilder(activity).add("email", email), callback);
    }

    public static void emailFinished(Activity activity, EmailResponse callback) {
        post("/email/finished", publicBuilder(activity), callback);
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static FormBody.Builder publicBuilder(Activity activity) {
        return new FormBody.Builder()
                .add("appId", activity.getPackageName())
                .add("deviceId", Play68SdkManager.DEVICE_ID)
                .add("userId", Store.sp(activity).getString(USER_ID_KEY, ""));
    }

    private static void post(String path, FormBody.Builder form, EmailResponse callback) {
        Request request = new Request.Builder()
                .url(HOST + path)
                .post(form.build())
                .build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResponse(false, Json.messageJson(e.toString()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String content = body != null ? body.string() : "";
                JSONObject json;
                try {
                    json = new JSONObject(content);
                } catch (JSONException e) {
                    callback.onResponse(false, Json.messageJson("bad answer from " + path + ": " + content));
                    return;
                }
                int code = json.optInt("code", -1);
                if (code != 0) {
                    callback.onResponse(false, Json.messageJson(json.optString("message", path + " code " + code)));
                    return;
                }
                JSONObject data = json.optJSONObject("data");
                callback.onResponse(true, data != null ? data : new JSONObject());
            }
        });
    }
}
