/*
 * User-account requests: saving a push token, linking a user to the device, and recording policy
 * acceptance. Every form starts from the shared fields added by publicBuilder, then adds its own.
 * All three methods reject a missing user key before any network call and report through
 * SaveDataResponse.
 */
package com.seldalia.play68appsdk.service;

import android.text.TextUtils;

import com.seldalia.play68appsdk.Play68SdkManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Like Play68Request, but this class uses OkHttp's default timeouts, and an HTTP error status is
 * reported as a failure, with the body as its message. Callbacks still arrive on OkHttp's thread.
 */
public class SaveData {

    public interface SaveDataResponse {
        void onResponse(Boolean bool, String json);
    }

    private static void doRequest(Request request, SaveDataResponse callback) {
        //创建OkHttpClient对象
        OkHttpClient client = new OkHttpClient();

        //异步请求
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onResponse(false, e.getLocalizedMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (callback != null) {
                    ResponseBody body = response.body();
                    String content = "";
                    if (body != null) {
                        content = body.string();
                    }
                    // Example: a 500 status with body "error" is reported as (false, "error"),
                    // where Play68Request would report (true, "error").
                    callback.onResponse(response.isSuccessful(), content);
                }
                response.close();
            }
        });

    }

    /**
     * Reads the static PACKAGE_NAME and DEVICE_ID at call time. The "platform" field is "gp" here,
     * so saveToken and unionUser, which add "platform"="android", send that field twice, "gp"
     * first.
     */
    private static FormBody.Builder publicBuilder() {

        String appID = Play68SdkManager.PACKAGE_NAME;

        return new FormBody.Builder()
                .add("platform", "gp")
                .add("appId", appID)
                .add("deviceId", Play68SdkManager.DEVICE_ID);
    }

    public static void saveToken(String token, String userId, String userName, String appId, SaveDataResponse callback) {

        // A null or empty token is rejected. The user and app values are not checked.
        if (token == null || token.isEmpty()) {
            if (callback != null) {
                callback.onResponse(false, "token is empty");
            }
            return;
        }

        RequestBody formBody = publicBuilder()
                .add("platform", "android")
                .add("uid", userId)
                .add("name", userName)
                .add("app_id", appId)
                .add("token", token)
                .build();

        String url = "https://service.example/user/save-token";
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        doRequest(request, callback);
    }

    public static void unionUser(String userId, String userName, String userAvatar, String appId, String deviceId, String userType, SaveDataResponse callback) {

        // Only null is rejected, so an empty userId still gets sent. policy, by contrast, also
        // rejects an empty id.
        if (userId == null) {
            if (callback != null) {
                callback.onResponse(false, "userInfo is empty");
            }
            return;
        }

        // appId and deviceId go out as app_id and device_id, alongside the appId and deviceId
        // fields that publicBuilder already added.
        RequestBody formBody = publicBuilder()
                .add("platform", "android")
                .add("app_id", appId)
                .add("device_id", deviceId)
                .add("user_type", userType)
                .add("user_id", userId)
                .add("user_name", userName)
                .add("user_avatar", userAvatar)
                .build();

        String url = "https://service.example/user-center/index";
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        doRequest(request, callback);
    }

    public static void policy(String userId, String userType, String agree, SaveDataResponse callback) {

        if (TextUtils.isEmpty(userId)) {
            if (callback != null) {
                callback.onResponse(false, "user id is empty");
            }
            return;
        }
        // The agree value is sent in the "accept" field.
        RequestBody formBody = publicBuilder()
                .add("user_type", userType)
                .add("user_id", userId)
                .add("accept", agree)
                .build();

        String url = "https://service.example/user-center/policy";
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        doRequest(request, callback);

    }

}
