// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): only the members this project calls.
// Messages and new tokens reach the service only through these hooks (a test calls them).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
