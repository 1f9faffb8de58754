package com.galvolin.sdk.analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

/**
 * Publish alarm manager.
 * Manages when and how the publishing job is scheduled.
 */
public class PublishAlarmManager {
    /**
     * Message tag.
     */
    private static final String TAG = "PublishAlarmManager";
    /**
     * Default interval between alarm calls.
     */
    private static final int DEFAULT_INTERVAL_SECONDS = 60;

    /**
     * Schedule the job.
     *
     * @param context Alarm manager context
     */
    public static void scheduleJob(final @NonNull Context context) {
        // Publishes every 60 seconds by default.
        scheduleJob(context, DEFAULT_INTERVAL_SECONDS);
    }

    /**
     * Schedule the job.
     *
     * @param context          Alarm manager context
     * @param intervalInSecond Interval between alarm triggers.
     */
    public static void scheduleJob(final @NonNull Context context, final int intervalInSecond) {
        Log.d(TAG, "scheduleJob");

        final PendingIntent pendingIntent = getPendingIntent(context);
        final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling the alarm for the same PendingIntent makes every call replace the earlier
        // schedule rather than add a second one.
        alarmMgr.cancel(pendingIntent);

        // The first trigger time is interval minus 2 seconds in the past. At 60 s that is now − 58
        // 000 ms, with a period of 60 000 ms. The products use int arithmetic, so intervals above
        // about 2 147 483 s overflow.
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() - ((intervalInSecond - 2) * 1000),
                intervalInSecond * 1000,
                pendingIntent);
    }

    /**
     * Cancel job.
     *
     * @param context Alarm manager context
     */
    public static void cancelJob(final @NonNull Context context) {
        Log.d(TAG, "cancelJob");
        final PendingIntent pendingIntent = getPendingIntent(context);

        final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pendingIntent);
    }

    /**
     * Get the intent used for scheduling and canceling the job.
     *
     * @param context Alarm manager context
     * @return The pending intent.
     */
    private static PendingIntent getPendingIntent(final @NonNull Context context) {
        final Intent intent = new Intent(context, PublishAlarmReceiver.class);
        // A fixed request code 0 and the same receiver intent yield one shared PendingIntent. This
        // lets cancelJob match what scheduleJob set. FLAG_UPDATE_CURRENT reuses an existing one.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
