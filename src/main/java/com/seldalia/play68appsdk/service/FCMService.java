/*
 * Firebase Cloud Messaging service. It keeps the current registration token in a static field,
 * subscribes the device to a per-country topic, and shows incoming notification payloads as a
 * toast. init fetches the token and then attempts the subscription, which only happens if
 * countryCode was set beforehand. onNewToken keeps the field current when Firebase rotates the
 * token.
 */
package com.seldalia.play68appsdk.service;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.seldalia.play68appsdk.lib.Util;

public class FCMService extends FirebaseMessagingService {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Static, so shared across the process. serviceToken is written by init and onNewToken, while
     * countryCode is written only by outside code.
     */
    public static String serviceToken;
    public static String countryCode;

    public static void init() {
        // 获取 TOKEN: the registration token that pushes are addressed to
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Util.log("getToken failed");
                return;
            }
            if (task.getResult() != null) {
                serviceToken = task.getResult();

                Util.log("user token received");
            }

            // Runs after a successful fetch even when the result was null, but not after a failed
            // one.
            subscribeTopic();
        });
    }

    /**
     * 订阅主题
     */
    public static void subscribeTopic() {

        // Without a country code nothing is subscribed. With "cn", the topic is "country_cn".
        if (FCMService.countryCode == null) {
            return;
        }

        FirebaseMessaging.getInstance().subscribeToTopic("country_" + FCMService.countryCode).addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Util.log("subscribeTopic fail");
            } else {
                Util.log("subscribeTopic success");
            }
        });
    }

    /**
     * 推送消息
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Only notification payloads are shown. Data-only messages pass through without any
        // effect.
        if (remoteMessage.getNotification() != null) {
            // A missing title or body appears as the text "null" in the toast.
            String notice = remoteMessage.getNotification().getTitle() + "\n" + remoteMessage.getNotification().getBody();
            Util.log("message notification: " + notice);
            // Firebase delivers messages off the main thread, and a Toast needs a Looper, so the
            // toast is posted to the main thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                Toast.makeText(getApplicationContext(), notice, Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * 收到新的 token
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        serviceToken = token;
    }


}
