/*
 * Starts whatever a target, action or trigger points to. executeTarget opens the target's Android
 * URL, through a named package's launch intent when one is given, and on any failure falls back to
 * executeFallback and its fallback URL. executeTrigger reads a trigger's notification ids from
 * BeaconDatabase and hands them to executeNotification. That method shows them in
 * NotificationActivity while the app is in the foreground, otherwise as system notifications, one
 * per id. Most launched intents carry the trigger id as an extra, and each method returns whether
 * anything was started or posted.
 */
package com.galvolin.sdk.actions;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.galvolin.protobuf.analytics.event.nano.NotificationEventFactory;
import com.galvolin.protobuf.config.action.nano.NotificationFactory;
import com.galvolin.protobuf.config.action.nano.TargetFactory;
import com.galvolin.sdk.actions.activity.NotificationActivity;
import com.galvolin.sdk.analytics.Analytics;
import com.galvolin.sdk.config.datastore.ActionDatastore;
import com.galvolin.sdk.config.datastore.BeaconDatabase;
import com.galvolin.sdk.util.SystemUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class Executor {
    private static final String TAG = "Executor";

    /**
     * Extra key under which the whole id array is passed to NotificationActivity.
     */
    public final static String NOTIFICATIONS_IDS_EXTRA = "notifications_ids";

    public final static String NOTIFICATION_TRIGGER_ID = "notification_trigger_id";

    public final static String NOTIFICATION_ACTION_ID = "notification_action_id";

    /**
     * The direct launch is tried only when androidUrl is non-null; a null URL, or any exception on
     * the way (package missing, no launch intent, no activity for the URL), goes on to
     * executeFallback.
     */
    public static boolean executeTarget(@NonNull Context context, @NonNull final TargetFactory.Target target, String notificationTriggerId) {
        Log.d(TAG, "execute");

        try {
            if (target.androidUrl != null) {
                Intent intent;
                if (target.androidPackage != null && target.androidPackage.length() > 0) {
                    PackageManager pm = context.getPackageManager();
                    // Used only as an installation check: a missing package throws
                    // NameNotFoundException, which reaches the catch and the fallback.
                    pm.getPackageInfo(target.androidPackage, PackageManager.GET_ACTIVITIES);
                    // getLaunchIntentForPackage returns null when the package has no launcher
                    // entry; the resulting NullPointerException on setData is caught as well.
                    intent = pm.getLaunchIntentForPackage(target.androidPackage);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    // Only this plain VIEW branch adds the trigger id; the package launch intent
                    // does not get it.
                    intent.putExtra(NOTIFICATION_TRIGGER_ID, notificationTriggerId);
                }
                // The URL is set as data on the package launch intent too, so the launched app
                // receives it.
                intent.setData(Uri.parse(target.androidUrl));
                context.startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to execute target. " + e.getMessage());
        }
        return executeFallback(context, target, notificationTriggerId);
    }

    public static boolean executeFallback(@NonNull Context context, @NonNull final TargetFactory.Target target, String notificationTriggerId) {
        Log.d(TAG, "executeFallback");

        // Without a usable fallback URL there is nothing to open, so the target counts as not
        // executed.
        if (target.fallbackUrl == null || target.fallbackUrl.isEmpty()) {
            Log.d(TAG, "fallbackUrl not found");
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(target.fallbackUrl));
            intent.putExtra(NOTIFICATION_TRIGGER_ID, notificationTriggerId);
            // If no installed app handles the URL, startActivity throws, and the catch turns that
            // into false.
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Could not execute fallback url. " + e.getMessage());
            return false;
        }
    }

    public static boolean executeAction(@NonNull Context context, @NonNull final String actionId, String notificationTriggerId) {
        // A null URI means the action id could not be turned into something to open, so false is
        // returned without starting anything.
        Uri uri = ActionUriBuilder.build(context, actionId);
        if (uri == null) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.putExtra(NOTIFICATION_TRIGGER_ID, notificationTriggerId);
            intent.setData(uri);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Could not execute action. " + e.getMessage());
            return false;
        }
    }

    public static boolean executeNotification(@NonNull Context context, @NonNull String[] notificationsIds, int notificationIcon, String notificationTriggerId) {
        if (SystemUtils.isAppInForeground(context)) {
            return executeInAppNotification(context, notificationsIds, notificationTriggerId);
        } else {
            return executeLocalNotification(context, notificationsIds, notificationIcon, notificationTriggerId);
        }
    }

    /**
     * All ids go to one activity together; an empty array returns false without starting it.
     */
    private static boolean executeInAppNotification(@NonNull Context context, @NonNull String[] notificationsIds, String notificationTriggerId) {

        if (notificationsIds.length == 0) {
            return false;
        }

        Intent intent = new Intent(context, NotificationActivity.class);
        // NEW_TASK lets a non-activity context start the activity, and CLEAR_TASK clears the
        // existing task so only this activity remains in it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(NOTIFICATIONS_IDS_EXTRA, notificationsIds);
        intent.putExtra(NOTIFICATION_TRIGGER_ID, notificationTriggerId);
        context.startActivity(intent);

        return true;
    }

    /**
     * Posts one system notification per id by recursion: it handles the first id, then calls
     * itself on the rest. For [a, b, c] it posts a, then recurses on [b, c], then on [c]. The
     * result is the AND of all posts, so a failure on one id still lets the later ones be tried.
     */
    private static boolean executeLocalNotification(@NonNull Context context, @NonNull String[] notificationsIds, int notificationIcon, String notificationTriggerId) {

        if (notificationsIds.length == 0) {
            return false;
        }

        // Zero means no icon was given, so the app's own icon is used; the replaced value is
        // passed on to the recursive call.
        if (notificationIcon == 0) {
            notificationIcon = context.getApplicationInfo().icon;
        }

        // False when any post fails.
        boolean result = true;

        try {
            // Each call loads only the first id; the remaining ids are handled by the recursion
            // below.
            NotificationFactory.Notification notification = ActionDatastore.loadNotification(context, notificationsIds[0]);

            Analytics analytics = new Analytics(context);
            // CREATED is logged before the notification is built and PRESENTED only after notify
            // succeeds, so a failure in between leaves only CREATED.
            analytics.putNotificationEvent(notificationTriggerId, NotificationEventFactory.NotificationEvent.LOCAL_NOTIFICATION, NotificationEventFactory.NotificationEvent.CREATED);

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // localText is preferred; inAppText is used when localText is null or empty.
            String localText = (notification.localText != null && notification.localText.length() > 0) ? notification.localText : notification.inAppText;
            // The title is the app label; auto-cancel removes the notification when tapped, and
            // DEFAULT_ALL turns on the default sound, vibration and lights.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(context.getString(context.getApplicationInfo().labelRes))
                    .setContentText(localText)
                    .setSmallIcon(notificationIcon)
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_ALL);

            if (notification.onTap != null) {
                try {
                    // The package is only checked for installation; if it is missing, the tap
                    // intent is skipped but the notification is still posted without one.
                    if (notification.onTap.androidPackage != null && notification.onTap.androidPackage.length() > 0) {
                        PackageManager pm = context.getPackageManager();
                        pm.getPackageInfo(notification.onTap.androidPackage, PackageManager.GET_ACTIVITIES);
                    }

                    // The tap intent is a plain VIEW of androidUrl and does not target the checked
                    // package.
                    Intent tapIntent = new Intent(Intent.ACTION_VIEW);
                    tapIntent.putExtra(NOTIFICATION_TRIGGER_ID, notificationTriggerId);
                    tapIntent.setData(Uri.parse(notification.onTap.androidUrl));

                    // Request code 0 with FLAG_UPDATE_CURRENT means a later notification whose
                    // intent has the same action and URL updates the extras, such as the trigger
                    // id, of the existing pending intent.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, tapIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    builder.setContentIntent(pendingIntent);

                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TAG, e.getMessage());
                }
            }

            final Random random = new Random();
            // random four-digit id between 1000 and 9998
            final int id = random.nextInt(9999 - 1000) + 1000;
            // Posting again under an id already in use replaces that notification.
            nm.notify(id, builder.build());

            analytics.putNotificationEvent(notificationTriggerId, NotificationEventFactory.NotificationEvent.LOCAL_NOTIFICATION, NotificationEventFactory.NotificationEvent.PRESENTED);
        } catch (Exception e) {
            Log.e(TAG, "Could not execute local notification. " + e.getMessage());
            result = false;
        }
        if (notificationsIds.length > 1) {
            // The rest of the array is handled by the same method, and its result is combined with
            // this one.
            result &= executeLocalNotification(context, Arrays.copyOfRange(notificationsIds, 1, notificationsIds.length), notificationIcon, notificationTriggerId);
        }
        return result;
    }

    public static boolean executeTrigger(@NonNull Context context, @NonNull String triggerId, int notificationIcon) {
        // The trigger id is also used as the notification trigger id; an empty id list makes both
        // notification paths return false.
        List<String> notificationsIdsList = BeaconDatabase.getInstance(context).getNotificationsIds(triggerId);
        String[] notificationsIds = new String[notificationsIdsList.size()];
        notificationsIdsList.toArray(notificationsIds);
        return executeNotification(context, notificationsIds, notificationIcon, triggerId);
    }
}
