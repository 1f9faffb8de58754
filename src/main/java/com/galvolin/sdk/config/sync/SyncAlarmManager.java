/*
 * Schedules and cancels a repeating wake-up alarm that broadcasts to SyncAlarmReceiver, every 60
 * seconds by default. Both methods build the same PendingIntent, so cancelJob, or a new
 * scheduleJob, replaces whichever alarm was set before.
 */
package com.galvolin.sdk.config.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

public class SyncAlarmManager {

    private static final String TAG = "SyncAlarmManager";
    private static final int DEFAULT_INTERVAL_SECONDS = 60;

    public static void scheduleJob(@NonNull final Context context) {
        scheduleJob(context, DEFAULT_INTERVAL_SECONDS);
    }

    public static void scheduleJob(@NonNull final Context context, final int intervalSeconds) {
        Log.d(TAG, "scheduleJob");
        PendingIntent pendingIntent = getPendingIntent(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
        // The first trigger time lies in the past, 58 seconds ago for a 60-second interval, so the
        // alarm is already due; because it is inexact, the system may shift it. intervalSeconds *
        // 1000 is int arithmetic, so values above 2,147,483 overflow.
        am.setInexactRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() - (intervalSeconds - 2) * 1000,
            intervalSeconds * 1000,
            pendingIntent
        );
    }

    public static void cancelJob(@NonNull final Context context) {
        Log.d(TAG, "cancelJob");
        PendingIntent pendingIntent = getPendingIntent(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    private static PendingIntent getPendingIntent(@NonNull final Context context) {
        Intent intent = new Intent(context, SyncAlarmReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
