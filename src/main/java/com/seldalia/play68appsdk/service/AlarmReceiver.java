/*
 * Handles alarm broadcasts. The repeating action is only logged. The one-shot action, when it
 * carries both a title and a body extra, posts a notification that opens the app's launch activity
 * when tapped. Any other action is ignored.
 */
package com.seldalia.play68appsdk.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.lib.AlarmTimer;
import com.seldalia.play68appsdk.lib.Util;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * With one fixed id, each new notification replaces the previous one instead of stacking.
     */
    private static final int NOTIFICATION_ID = 3;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction() == null) {
            return;
        }

        if (intent.getAction().equals(AlarmTimer.TIMER_ACTION_REPEATING)) {
            Util.log("周期闹钟");
        } else if (intent.getAction().equals(AlarmTimer.TIMER_ACTION)) {
            Util.log("定时闹钟");

            String title = intent.getStringExtra("title");
            String body = intent.getStringExtra("body");

            // Both extras are required. If either is missing, the alarm is logged but nothing is
            // shown.
            if (title == null || body == null) {
                return;
            }

            // 构建通知对象
            Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            Notification notification = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.logo_24)
                    .setTicker(title)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setContentIntent(pendingIntent)
                    .setNumber(1)
                    .build();
            // FLAG_AUTO_CANCEL removes the notification once the user taps it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // 获取通知管理器
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // 显示通知
                notificationManager.notify(NOTIFICATION_ID, notification);
            }

        }
    }

}
