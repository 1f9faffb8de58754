/*
 * Presents an in-app notification as a dialog. onCreate reads an array of notification ids and a
 * trigger id from the intent, shows the first id's notification in an AlertDialog and plays the
 * default notification sound. The dialog's buttons and its cancel path record events through
 * Analytics and then finish the activity. OK also runs the notification's onTap target and hands
 * any remaining ids back to Executor.executeNotification. Without an ids extra, or when the
 * notification cannot be loaded, the activity just finishes.
 */
package com.galvolin.sdk.actions.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.galvolin.protobuf.analytics.event.nano.NotificationEventFactory;
import com.galvolin.protobuf.analytics.event.nano.TapEventFactory;
import com.galvolin.protobuf.config.action.nano.NotificationFactory;
import com.galvolin.sdk.actions.Executor;
import com.galvolin.sdk.analytics.Analytics;
import com.galvolin.sdk.config.datastore.ActionDatastore;

import java.io.IOException;
import java.util.Arrays;

public class NotificationActivity extends AppCompatActivity {
    private static final String TAG = "NotificationActivity";

    /**
     * Trigger id from the launching intent, read in onCreate before the dialog exists. The dialog
     * listeners read it later and pass it to analytics and Executor, and it may be null.
     */
    private String mTriggerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Notification Activity is called from Notification.
        // Intent contains id's(s) of notification(s).
        // Trigger id needed for further Actions chain.
        Intent intent = getIntent();
        String[] notificationsIds = intent.getStringArrayExtra(Executor.NOTIFICATIONS_IDS_EXTRA);
        mTriggerId = intent.getStringExtra(Executor.NOTIFICATION_TRIGGER_ID);

        if (notificationsIds != null) {
            // Always starts with icon 0. The icon value is only passed on to executeNotification
            // together with the remaining ids.
            showInAppNotification(notificationsIds, 0);
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        // Passing 0 for both animations removes the transition when the activity pauses.
        overridePendingTransition(0, 0);
        super.onPause();
    }

    /**
     * Only notificationsIds[0] is loaded and shown, and the rest of the array is used only when OK
     * is pressed. Both parameters are final because the button listeners capture them.
     */
    private void showInAppNotification(
            @NonNull final String[] notificationsIds, final int notificationIcon) {
        final NotificationFactory.Notification notification;
        String msg;

        try {
            notification = ActionDatastore.loadNotification(this, notificationsIds[0]);
            // The in-app text is used when it is non-empty; a null or empty inAppText falls back
            // to localText.
            msg = notification.inAppText != null && notification.inAppText.length() > 0 ?
                    notification.inAppText : notification.localText;

            // One Analytics instance is created per dialog and shared by all three listeners.
            final Analytics analytics = new Analytics(this);

            new AlertDialog.Builder(this)
                    .setTitle(notification.title)
                    .setMessage(msg)
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel button: reports CLOSED only when a trigger id exists,
                                    // then records a tap event with destination NONE, and
                                    // finishes.
                                    if (mTriggerId != null) {
                                        analytics.putNotificationEvent(mTriggerId, NotificationEventFactory.NotificationEvent.IN_APP, NotificationEventFactory.NotificationEvent.CLOSED);
                                    }
                                    analytics.putTapEvent(
                                            null, mTriggerId, null, TapEventFactory.TapEvent.IN_APP, TapEventFactory.TapEvent.NONE
                                    );
                                    dialog.dismiss();
                                    NotificationActivity.this.finish();
                                }
                            })
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // OK button: after dismissing, it records a PRESENTED
                                    // notification event and a tap event whose destination is
                                    // derived from onTap.
                                    analytics.putNotificationEvent(mTriggerId, NotificationEventFactory.NotificationEvent.IN_APP, NotificationEventFactory.NotificationEvent.PRESENTED);

                                    analytics.putTapEvent(null, mTriggerId, null, TapEventFactory.TapEvent.IN_APP, Analytics.getTapDestination(notification.onTap));

                                    if (notification.onTap != null) {
                                        Executor.executeTarget(NotificationActivity.this, notification.onTap, mTriggerId);
                                    }

                                    // The remaining ids are passed on in order. For example, ids
                                    // {"a", "b", "c"} pass {"b", "c"}, and a single id passes
                                    // nothing.
                                    if (notificationsIds.length > 1) {
                                        Executor.executeNotification(NotificationActivity.this,
                                                Arrays.copyOfRange(notificationsIds, 1, notificationsIds.length),
                                                notificationIcon,
                                                mTriggerId
                                        );
                                    }

                                    NotificationActivity.this.finish();
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Back press or a touch outside the dialog records CLOSED with no tap
                            // event, and there is no null check on the trigger id here.
                            analytics.putNotificationEvent(mTriggerId, NotificationEventFactory.NotificationEvent.IN_APP, NotificationEventFactory.NotificationEvent.CLOSED);
                            dialog.dismiss();
                            NotificationActivity.this.finish();
                        }
                    })
                    .show();

            // The sound plays only after the dialog has been built and shown. A load failure skips
            // both, and a device without a notification sound plays none.
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
            if (ringtone != null) {
                ringtone.play();
            }
        } catch (IOException e) {
            // A load failure skips the dialog and the sound and closes the activity.
            Log.e(TAG, "Could not show InApp Notification dialog. " + e.getMessage());
            finish();
        }
    }
}
