/*
 * Exercises the debug screen as a user would: it imports a small config, binds BeaconService,
 * opens DebugActivity through Galvolin.openDebug, and reads what the beacon, action and trigger
 * tabs show. Helpers search the view tree for shown text (shows), bring up a tab and take its
 * first RecyclerView row (row), and advance the main looper in 20 ms steps so frames and timers
 * run (frames). mBeaconService and mController are filled by open() and used later for reflection
 * into the beacon manager and for closing the activity. Robolectric draws no frames on its own, so
 * every check after an interaction first idles the main looper.
 */
package com.galvolin.sdk.debugscreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvolin.protobuf.config.action.nano.ActionFactory;
import com.galvolin.protobuf.config.action.nano.NotificationFactory;
import com.galvolin.protobuf.config.action.nano.WebhookActionFactory;
import com.galvolin.protobuf.config.nano.BeaconFactory;
import com.galvolin.protobuf.config.nano.ConditionFactory;
import com.galvolin.protobuf.config.nano.ConfigFactory;
import com.galvolin.protobuf.config.nano.TriggerFactory;
import com.galvolin.protobuf.config.structure.nano.BeaconGroupFactory;
import com.galvolin.sdk.AndroidHost;
import com.galvolin.sdk.Galvolin;
import com.galvolin.sdk.R;
import com.galvolin.sdk.ServiceSettings;
import com.galvolin.sdk.actions.Executor;
import com.galvolin.sdk.actions.activity.NotificationActivity;
import com.galvolin.sdk.config.datastore.BeaconDatabase;
import com.galvolin.sdk.config.datastore.ConfigImporter;
import com.galvolin.sdk.config.sync.SyncService;
import com.galvolin.sdk.scanner.Beacon;
import com.galvolin.sdk.scanner.BeaconInfo;
import com.galvolin.sdk.scanner.BeaconsListener;
import com.galvolin.sdk.service.BeaconService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    /** One beacon (kept because the trigger's condition uses it), one action, one trigger. */
    private static ConfigFactory.Config config() {
        ConfigFactory.Config config = new ConfigFactory.Config();
        // status and marker are set as the importer reads them; "m1" is the marker stored with
        // this config.
        config.status = 2;
        config.marker = "m1";
        BeaconFactory.Beacon beacon = new BeaconFactory.Beacon();
        beacon.id = "b1";
        beacon.uuid = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
        beacon.major = 1;
        beacon.minor = 2;
        beacon.macAddress = "00:11:22:33:44:55";
        config.structure = new BeaconGroupFactory.BeaconGroup();
        config.structure.id = "g1";
        config.structure.beacons = new BeaconFactory.Beacon[] { beacon };
        TriggerFactory.Trigger trigger = new TriggerFactory.Trigger();
        trigger.id = "t1";
        // A repeat time of 3600 lets a trigger that has just fired show its repeat-time icon as
        // waiting; the clear-triggers test starts from that state.
        trigger.repeatTime = 3600;
        // The trigger's single notification "n1" is the one the trigger row reports and opens.
        trigger.triggeredNotifications = new String[] { "n1" };
        trigger.condition = new ConditionFactory.Condition();
        trigger.condition.sourceType = ConditionFactory.Condition.BEACON;
        trigger.condition.sourceId = "b1";
        config.triggers = new TriggerFactory.Trigger[] { trigger };
        NotificationFactory.Notification notification = new NotificationFactory.Notification();
        notification.id = "n1";
        notification.localText = "Hello";
        config.notifications = new NotificationFactory.Notification[] { notification };
        ActionFactory.Action action = new ActionFactory.Action();
        action.id = "a1";
        // The action gets a webhook body so the action tab has something to list and open.
        action.setWebhook(new WebhookActionFactory.WebhookAction());
        config.actions = new ActionFactory.Action[] { action };
        return config;
    }

    /** Whether a shown TextView under view holds exactly text. */
    private static boolean shows(View view, String text) {
        // isShown also requires every ancestor to be visible, so text on a hidden tab or a gone
        // view does not count.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // The search is depth-first and stops at the first match.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Kept so the first test can reach, by reflection, the listeners the screen registered with
     * BeaconService.
     */
    private BeaconService mBeaconService;
    /**
     * Kept so the timer test can pause, stop and destroy the same activity open() built.
     */
    private ActivityController<DebugActivity> mController;

    /** Stores the config, lets Android bind BeaconService, and opens the screen as an app does. */
    private DebugActivity open() {
        Application app = AndroidHost.app();
        ServiceSettings settings = new ServiceSettings();
        settings.subdomain = "demo";
        settings.save(app);
        ConfigImporter.importConfig(app, ConfigFactory.Config.toByteArray(config()));
        // Registered before the screen opens so the bind the screen makes is answered with this
        // instance.
        mBeaconService = AndroidHost.bindable(BeaconService.class);
        // openDebug needs a started activity to launch from; the intent it starts is captured
        // next, so DebugActivity is built with the same extras a real launch would give.
        Galvolin.openDebug(Robolectric.buildActivity(Activity.class).setup().get());
        Intent intent = shadowOf(app).getNextStartedActivity();
        mController = Robolectric.buildActivity(DebugActivity.class, intent).setup();
        // Work the activity posted while starting, such as the service bind and list loading, runs
        // before the tests look at it.
        shadowOf(Looper.getMainLooper()).idle();
        return mController.get();
    }

    /** Shows the tab and gives the first row of its list as the RecyclerView holds it now. */
    private static View row(DebugActivity activity, int tab) {
        ViewPager pager = activity.findViewById(R.id.container);
        pager.setCurrentItem(tab);
        // Idling lets the pager create and lay out the tab's fragment; without it the lookups
        // below find no view or no row yet.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = ((SectionsPagerAdapter) pager.getAdapter()).getFragment(tab);
        RecyclerView list = fragment.getView().findViewById(R.id.scroll);
        // findViewHolderForAdapterPosition gives null when position 0 is not laid out, so this
        // depends on the idle above.
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    /** Runs the main looper, frames included, until the condition holds (at most 3 s). */
    private static boolean frames(BooleanSupplier condition) throws InterruptedException {
        return AndroidHost.await(() -> {
            // Each round advances the clock 20 ms so frame callbacks and delayed messages run;
            // AndroidHost.await repeats the round until the condition holds or 3000 ms pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        }, 3000);
    }

    @Test
    public void opensOverStoredConfigAndListsItsBeaconActionAndTrigger() throws Exception {
        DebugActivity activity = open();
        View root = activity.findViewById(R.id.main_content);
        assertTrue(shows(root, "Beacons") && shows(root, "Actions") && shows(root, "Triggers"));

        // BeaconService hands the beacons in range to the listener the screen registered.
        Object manager = ReflectionHelpers.getField(mBeaconService, "mBeaconManager");
        // The screen's listener is the first one registered, so index 0 reaches it.
        List<BeaconsListener> listeners = ReflectionHelpers.getField(manager, "mListeners");
        BeaconInfo stored = BeaconDatabase.getInstance(activity).getBeaconInfos().get(0);
        // The beacon handed in is built from the stored BeaconInfo, so it matches the config's
        // beacon "b1".
        listeners.get(0).onBeacons(new Beacon[] { Beacon.fromBeaconInfo(stored) });
        shadowOf(Looper.getMainLooper()).idle();
        View beacon = row(activity, 0);
        assertTrue(shows(beacon, "f7826da6-4fa2-4e98-8024-bc5b71e0893e"));
        // A tap on a row between the next batch and the next layout finds no row, and does nothing.
        listeners.get(0).onBeacons(new Beacon[] { Beacon.fromBeaconInfo(stored) });
        beacon.performClick();

        View action = row(activity, 1);
        assertTrue(shows(action, "a1"));
        action.performClick();
        // Clicking an action row opens the action's URI under the configured subdomain.
        assertEquals("galvolin-demo://action/a1", shadowOf(AndroidHost.app()).getNextStartedActivity().getDataString());

        View trigger = row(activity, 2);
        // The row counts the trigger's notifications: one id in triggeredNotifications gives "1
        // notification(s)".
        assertTrue(shows(trigger, "t1") && shows(trigger, "1 notification(s)"));
        trigger.performClick();
        Intent shown = shadowOf(AndroidHost.app()).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), shown.getComponent().getClassName());
        // Clicking a trigger row opens NotificationActivity with the trigger's notification ids.
        assertArrayEquals(new String[] { "n1" }, shown.getStringArrayExtra(Executor.NOTIFICATIONS_IDS_EXTRA));
    }

    @Test
    public void pullToRefreshShowsNotInitializedAndTheSyncResult() throws Exception {
        DebugActivity activity = open();
        View root = activity.findViewById(R.id.main_content);
        // Five idle seconds show that the "not initialized" message does not appear on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(shows(root, "Galvolin not initialized"));
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_layout);
        // A pull turns the spinner on; Robolectric draws no frames, so the call the spinner makes
        // at the end of its animation is made here.
        swipe.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        // After this pull, with no sync-started broadcast, the spinner is off again and the
        // message is shown.
        assertFalse(swipe.isRefreshing());
        assertTrue(shows(root, "Galvolin not initialized"));

        // The started broadcast turns the spinner on without any pull.
        activity.sendBroadcast(new Intent(SyncService.ACTION_STARTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(swipe.isRefreshing());
        // A completed broadcast with result 2 must be shown as "Configuration updated" and turn
        // the spinner off; frames() is used because the message appears over several frames.
        activity.sendBroadcast(new Intent(SyncService.ACTION_COMPLETED).putExtra(SyncService.EXTRA_COMPLETED, 2));
        assertTrue(frames(() -> shows(root, "Configuration updated")));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void clearTriggersResetsStatesAndLongPressRunsTheTrigger() throws Exception {
        DebugActivity activity = open();
        BeaconDatabase db = BeaconDatabase.getInstance(activity);
        // A trigger that fired just now is still inside its 3600 s repeat time, so its icon is
        // drawn at 0.1 alpha.
        db.updateTriggeredTimestamp("t1", new Date());
        ImageView repeat = row(activity, 2).findViewById(R.id.image_repeattime);
        assertEquals(0.1f, repeat.getAlpha(), 0.01f);
        // A concurrent set, because the observer records whatever thread the adapter reports its
        // changes on.
        Set<Thread> changedOn = ConcurrentHashMap.newKeySet();
        ((RecyclerView) repeat.getParent().getParent()).getAdapter().registerAdapterDataObserver(
                new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onItemRangeChanged(int positionStart, int itemCount) {
                        changedOn.add(Thread.currentThread());
                    }
                });

        shadowOf(activity).clickMenuItem(R.id.menu_item_clear_triggers);
        // Clearing empties the stored timestamps at once.
        assertTrue(db.getTriggeredTimestamps().isEmpty());
        // The triggers tab's timer redraws the row's repeat-time state, changing the list on the main thread.
        assertTrue(frames(() -> row(activity, 2).findViewById(R.id.image_repeattime).getAlpha() > 0.5f));
        // Every change the adapter reported was made on the main thread.
        assertEquals(Collections.singleton(Looper.getMainLooper().getThread()), changedOn);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(activity.findViewById(R.id.main_content), "Trigger states cleared"));

        // Long press: "run now" runs the trigger at once, "run in 5 s" five seconds later.
        assertTrue(row(activity, 2).performLongClick());
        // Item 0 of the long-press dialog runs the trigger at once, so its notification screen
        // starts with the trigger id.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent shown = shadowOf(AndroidHost.app()).getNextStartedActivity();
        assertEquals("t1", shown.getStringExtra(Executor.NOTIFICATION_TRIGGER_ID));
        assertTrue(row(activity, 2).performLongClick());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Item 1 starts nothing yet; the trigger runs only after the five seconds advanced below.
        assertNull(shadowOf(AndroidHost.app()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("t1", shadowOf(AndroidHost.app()).getNextStartedActivity().getStringExtra(Executor.NOTIFICATION_TRIGGER_ID));
    }

    /** Each return to the triggers tab starts a timer; closing the screen must stop them all. */
    @Test
    public void closingAfterLeavingTheTriggersTabStopsItsTimers() throws Exception {
        // Threads alive before the screen opens are left out, so only timers the screen started
        // are checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        DebugActivity activity = open();
        ViewPager pager = activity.findViewById(R.id.container);
        // Tabs 2, 0, 2 bring the triggers tab up twice, starting two timers.
        for (int tab : new int[] { 2, 0, 2 }) {
            pager.setCurrentItem(tab);
            shadowOf(Looper.getMainLooper()).idle();
        }
        mController.pause().stop().destroy();
        // java.util.Timer names its threads "Timer-" plus a number, so no new thread of that name
        // may outlive destroy for more than 3 s.
        assertTrue(AndroidHost.await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t)), 3000));
    }
}
