/*
 * Static HTTP helpers for upgrade checks, cloud save and load of app data, and a cross-promotion
 * lookup. Each public method validates its input, builds a GET or a form POST, and hands it to
 * doRequest, which sends it asynchronously and reports through HttpResponse. Validation failures
 * call back right away on the caller's thread. Network results arrive later on an OkHttp worker
 * thread.
 */
package com.seldalia.play68appsdk.service;

import android.app.Activity;

import com.seldalia.play68appsdk.Play68SdkManager;
import com.seldalia.play68appsdk.R;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Play68Request {

    /**
     * bool is true when any HTTP response arrived, whatever its status, and json is then the raw
     * body. bool is false for a validation or network failure, with an error message as the text.
     */
    public interface HttpResponse {
        void onResponse(Boolean bool, String json);
    }

    /**
     * A new client is built on every call, with 10-second connect and read timeouts, so no
     * connections are reused between requests.
     */
    private static void doRequest(Request request, HttpResponse callback) {

        // 创建OkHttpClient对象，并设置默认的超时时间为10秒
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        //异步请求
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //回调接口返回网络错误信息
                if (callback != null) {
                    // getLocalizedMessage can return null, so json may be null on failure.
                    callback.onResponse(false, e.getLocalizedMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                //回调接口返回http返回信息
                if (callback != null) {
                    ResponseBody body = response.body();
                    String content = "";
                    if (body != null) {
                        content = body.string();
                    }
                    // true is reported even for a 404 or 500 status, so callers must judge success
                    // from the body text.
                    callback.onResponse(true, content);
                }
                // Closing here matters when callback is null, because the body is then never read
                // and the connection would otherwise stay held.
                response.close();
            }
        });


    }

    public static void checkUpgrade(String packageName, String versionCode, HttpResponse callback) {

        if (packageName == null || versionCode == null) {
            if (callback != null) {
                callback.onResponse(false, "packageName or versionCode is null");
            }
            return;
        }

        String url = "https://service.example/app/check-upgrade";
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            if (callback != null) {
                callback.onResponse(false, "url parse null");
            }
            return;
        }

        HttpUrl.Builder builder = httpUrl.newBuilder();

        // 添加 GET 请求参数
        builder.addQueryParameter("packageName", packageName);
        // The query is URL-encoded by the builder. Example: packageName "a.b" and versionCode "12"
        // produce "?packageName=a.b&publish=gp&versionCode=12".
        builder.addQueryParameter("publish", "gp");
        builder.addQueryParameter("versionCode", versionCode);

        Request request = new Request.Builder()
                .url(builder.build())
                .get()
                .build();

        doRequest(request, callback);
    }

    public static void checkUpgradeV2(String country, HttpResponse callback) {

        String url = "https://upgrade-global.example/upversion";
        // Only an exact lowercase "cn" selects the China host. null, "CN" or any other value uses
        // the global host.
        if (country != null && country.equals("cn")) {
            url = "https://upgrade-cn.example/upversion";
        }

        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            if (callback != null) {
                callback.onResponse(false, "url parse null");
            }
            return;
        }

        HttpUrl.Builder builder = httpUrl.newBuilder();

        // 此接口没有 GET 请求参数

        Request request = new Request.Builder()
                .url(builder.build())
                .get()
                .build();

        doRequest(request, callback);
    }

    public static void setData(String appId, String uid, String versionCode, String dataStr, String cover, HttpResponse callback) {

        // Only dataStr is checked here. cover is sent as the "force" field.
        if (dataStr == null) {
            if (callback != null) {
                callback.onResponse(false, "data is null");
            }
            return;
        }

        RequestBody formBody = new FormBody.Builder()
                .add("platform", "android")
                .add("app_id", appId)
                .add("uid", uid)
                .add("ver_code", versionCode)
                .add("data", dataStr)
                .add("force", cover)
                .build();

        String url = "https://service.example/data-v1/set-data";
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        doRequest(request, callback);
    }

    public static void getData(String appId, String uid, String keys, HttpResponse callback) {

        // Both identifiers are checked first, so a missing uid or appId is reported before a
        // missing keys value.
        if (uid == null || appId == null) {
            if (callback != null) {
                callback.onResponse(false, "uid or appId is null");
            }
            return;
        }

        if (keys == null) {
            if (callback != null) {
                callback.onResponse(false, "keys is null");
            }
            return;
        }

        RequestBody formBody = new FormBody.Builder()
                .add("platform", "android")
                .add("app_id", appId)
                .add("uid", uid)
                .add("keys", keys)
                .build();

        String url = "https://service.example/data-v1/get-data";
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        doRequest(request, callback);

    }

    public static void crossing(Activity activity, String country_code, HttpResponse callback) {

        String packageName = Play68SdkManager.PACKAGE_NAME;

        // The URL is joined by plain string concatenation, so packageName and country_code are
        // inserted without URL encoding. With no method set, the builder sends a GET. activity is
        // used only to read the base URL resource.
        Request request = new Request.Builder()
                .url(activity.getString(R.string.api_url_crossing) + "?package_name=" + packageName + "&platform=1&lang=" + country_code)
                .build();

        doRequest(request, callback);

    }

}
