/*
 * Schedules and cancels broadcasts through AlarmManager: one repeating alarm with its own action,
 * and one-shot alarms that carry a title and body and are tracked by a caller-chosen key. Each key
 * is mapped once to a request code taken from a running counter saved with Store.sp. Alarms for
 * different keys therefore get distinct PendingIntents, while a repeated key reuses its code and
 * replaces its earlier alarm. cancelAlarmTimer depends on that same saved code to rebuild the
 * matching PendingIntent.
 */
package com.seldalia.play68appsdk.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmTimer {
    public static final String TIMER_ACTION = "com.seldalia.play68appsdk.TIMER_ACTION";
    public static final String TIMER_ACTION_REPEATING = "com.seldalia.play68appsdk.TIMER_ACTION_REPEATING";
    private static final String SP_COUNT = "alarm_timer_count";

    /**
     * Request code 0 and a fixed action make every call produce the same PendingIntent, so a new
     * call replaces the previous repeating alarm instead of adding another. type is passed
     * straight to AlarmManager and sets the clock that triggerAtMillis is measured in.
     */
    public static void setRepeatingAlarmTimer(Context context, long triggerAtMillis, long intervalMillis, int type) {
        Intent intent = new Intent();
        // 指定广播要激活的ACTION
        intent.setAction(TIMER_ACTION_REPEATING);
        // 定义PendingIntent参数
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                intent, 0);
        // 获得AlarmManager
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);
        // getSystemService may return null; nothing is then scheduled and no error is reported.
        if (alarmManager != null) {
            // 注册定时器
            alarmManager.setRepeating(
                    type,
                    triggerAtMillis, intervalMillis,
                    pendingIntent);
        }
    }

    public static void setAlarmTimer(Context context, long seconds, String key,
                                     String title, String message) {
        Intent intent = new Intent();
        // 指定广播要激活的ACTION
        intent.setAction(TIMER_ACTION);
        intent.putExtra("title", title);
        intent.putExtra("body", message);
        // A saved 0 counts as unassigned, so codes start at 1. A known key keeps its code,
        // FLAG_UPDATE_CURRENT swaps in the new title and body, and set replaces the earlier alarm.
        int code = Store.sp(context).getInt(key, 0);
        if (code == 0) {
            // 使用彼此不一样的code
            code = Store.sp(context).getInt(SP_COUNT, 0) + 1;
            Store.sp(context).edit().putInt(key, code).putInt(SP_COUNT, code).apply();
        }
        // 定义PendingIntent参数
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, code,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // 获得AlarmManager
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // A wall-clock trigger: seconds = 60 fires at now + 60000 ms.
        if (alarmManager != null) {
            // 注册定时器
            alarmManager.set(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + seconds * 1000,
                    pendingIntent);
        }
    }

    /**
     * 刪除掛載的定時器
     */
    public static void cancelAlarmTimer(Context context, String key) {
        Intent intent = new Intent();
        // 指定广播要激活的ACTION
        intent.setAction(TIMER_ACTION);
        // No extras are needed here because PendingIntent matching ignores them, so the action and
        // the code alone identify the alarm.
        int code = Store.sp(context).getInt(key, 0);
        if (code == 0) {
            return;
        }
        // 定义PendingIntent参数
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, code,
                intent, 0);
        // 获得AlarmManager
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }
}
