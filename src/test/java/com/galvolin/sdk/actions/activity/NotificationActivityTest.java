/*
 * Drives NotificationActivity through Robolectric from a stored config to the analytics it
 * records. The test imports three notifications, asks Executor to show some of them, then builds
 * each NotificationActivity from the intent the app or the previous activity started, since
 * Robolectric only records started intents. Each activity shows one AlertDialog; OK runs the
 * notification's target and forwards the remaining ids to a new NotificationActivity, while cancel
 * finishes without starting anything. At the end the NotificationEvent and TapEvent rows in
 * AnalyticsDatabase are checked in the order the three dialogs were answered.
 */
package com.galvolin.sdk.actions.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.galvolin.protobuf.config.action.nano.NotificationFactory.Notification;
import com.galvolin.protobuf.config.action.nano.TargetFactory.Target;
import com.galvolin.protobuf.config.nano.ConfigFactory.Config;
import com.galvolin.sdk.AndroidHost;
import com.galvolin.sdk.actions.Executor;
import com.galvolin.sdk.analytics.AnalyticsDatabase;
import com.galvolin.sdk.analytics.events.Event;
import com.galvolin.sdk.analytics.events.NotificationEvent;
import com.galvolin.sdk.analytics.events.TapEvent;
import com.galvolin.sdk.config.datastore.ConfigImporter;
import com.google.protobuf.nano.MessageNano;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    private final Application app = AndroidHost.app();

    @Test
    public void dialogsShowOneByOneOkRunsTheTargetAndCancelRecordsTheEvent() {
        // The three notifications cover the cases: the first has both texts and a target with an
        // Android URL, the second has only local text and an empty target, and the third has no
        // target object at all.
        Notification first = new Notification();
        first.id = "first";
        first.title = "Title";
        first.inAppText = "In app";
        first.localText = "Local";
        first.onTap = new Target();
        first.onTap.androidUrl = "https://example.com/first";
        Notification second = new Notification();
        second.id = "second";
        second.localText = "Only local";
        second.onTap = new Target();
        Notification third = new Notification();
        third.id = "third";
        third.localText = "No target";
        Config config = new Config();
        config.notifications = new Notification[] {first, second, third};
        // The executor and the activity look notifications up by id, so the config has to be
        // imported before any of them is shown.
        ConfigImporter.importConfig(app, MessageNano.toByteArray(config));
        // The device's notification sound, which the dialog plays.
        AndroidHost.enableNotificationSound();

        // The app is in the foreground, so the notifications go to NotificationActivity.
        assertTrue(Executor.executeNotification(app, new String[] {"first", "second"}, 0, "trigger"));
        // The intent handed to Robolectric is the one Executor started on the application, so the
        // activity sees the same extras, including the id list.
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first notification has both texts, and the dialog shows the in-app text, not
        // "Local".
        assertEquals("In app", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper, so nothing is started or finished until
        // it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // The latest first: the second id passed on, after the target run.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), next.getComponent().getClassName());
        // Only the ids still to show are passed on: {"first", "second"} becomes {"second"}, so the
        // next activity starts with the second notification.
        assertArrayEquals(new String[] {"second"}, next.getStringArrayExtra(Executor.NOTIFICATIONS_IDS_EXTRA));
        // The second intent in the queue carries the target's androidUrl as its data.
        assertEquals(Uri.parse("https://example.com/first"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(NotificationActivity.class, next).setup().get();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Only local", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Cancel on the last remaining notification must finish the activity and start neither a
        // target nor another NotificationActivity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // OK on a notification without a target runs none.
        assertTrue(Executor.executeNotification(app, new String[] {"third"}, 0, "trigger"));
        activity = Robolectric.buildActivity(NotificationActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // All events recorded by the three dialogs are read back and then split by type.
        List<Event> events = new ArrayList<>();
        AnalyticsDatabase.getInstance(app).getEvents(events);
        // OK records the state 2, and cancel the state 3, of an in-app (type 3) notification.
        assertEquals("trigger 3 2, trigger 3 3, trigger 3 2", events.stream().filter(e -> e instanceof NotificationEvent)
                .map(e -> (NotificationEvent) e)
                .map(e -> e.getTriggerId() + " " + e.getNotificationType() + " " + e.getNotificationState())
                .collect(Collectors.joining(", ")));
        // The taps' destinations: OK on an Android URL (2), cancel (5), OK without a target (5).
        assertEquals("2, 5, 5", events.stream().filter(e -> e instanceof TapEvent)
                .map(e -> String.valueOf(((TapEvent) e).getDestination())).collect(Collectors.joining(", ")));
    }
}
