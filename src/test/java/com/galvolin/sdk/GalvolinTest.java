/*
 * Runs the SDK end to end as the example app starts it. Each test puts the example config and
 * endpoints on a fresh backend stub, starts the SDK, runs its sync, then drives Android events
 * through AndroidHost. It checks the outcome in the SDK's databases, the alarm manager, the
 * notification manager and the started activities. The backend is created before and closed after
 * every test. events counts stored analytics events by exact class.
 */
package com.galvolin.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.galvolin.protobuf.config.nano.ConfigFactory.Config;
import com.galvolin.sdk.actions.Executor;
import com.galvolin.sdk.actions.activity.NotificationActivity;
import com.galvolin.sdk.analytics.AnalyticsDatabase;
import com.galvolin.sdk.analytics.events.Event;
import com.galvolin.sdk.analytics.events.InitEvent;
import com.galvolin.sdk.analytics.events.TriggerEvent;
import com.galvolin.sdk.config.datastore.BeaconDatabase;
import com.galvolin.sdk.config.datastore.EndpointsDatastore;
import com.galvolin.sdk.config.sync.SyncJob;
import com.galvolin.sdk.util.BeaconUtils;
import com.galvolin.example.ExampleApp;
import com.galvolin.stubs.BackendStub;
import com.google.android.gms.location.Geofence;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The SDK as the example app starts it, against the backend stub, with Android's part played by AndroidHost. */
@RunWith(RobolectricTestRunner.class)
public class GalvolinTest {

    private BackendStub backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendStub();
        // Registered under the same subdomain and key that the second backend in
        // initializeWithAnotherBackendSyncsFromIt uses, so only the backend itself differs there.
        backend.put("demo", "key", backend.endpoints(), ExampleApp.config());
    }

    @After
    public void stopBackend() {
        backend.close();
    }

    @Test
    public void initializeFetchesEndpointsRecordsInitOnceAndSchedulesAlarmsThenSyncRegistersRegions() throws Exception {
        ExampleApp.start(ExampleApp.settings(backend));
        // Starting alone has already fetched the endpoints, before any sync.
        assertTrue(EndpointsDatastore.hasEndpoints(AndroidHost.app()));
        assertEquals(2, shadowOf(AndroidHost.app().getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        // The InitEvent is recorded once here, and the second start at the end of this test must
        // not add another.
        assertEquals(1, events(InitEvent.class));

        // The first sync downloads the config. The result differs from the unchanged case checked
        // next.
        assertEquals(SyncJob.RES_SUCCEEDED, ExampleApp.sync());
        // The sync alarm going off again runs SyncService again, which finds the config unchanged.
        assertEquals(SyncJob.RES_NOT_MODIFIED, ExampleApp.sync());
        // After two syncs exactly one LE scan callback is registered.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());

        ExampleApp.start(ExampleApp.settings(backend));
        // Starting again with the same settings leaves the count at 1.
        assertEquals(1, events(InitEvent.class));
    }

    /** Other settings restart ActionService, so the endpoints and the next sync come from the new backend. */
    @Test
    public void initializeWithAnotherBackendSyncsFromIt() throws Exception {
        ExampleApp.start(ExampleApp.settings(backend));
        assertEquals(SyncJob.RES_SUCCEEDED, ExampleApp.sync());
        try (BackendStub other = new BackendStub()) {
            Config config = ExampleApp.config();
            config.marker = "m2";
            // A different marker and only the first trigger, so the stored trigger ids show which
            // backend the last sync came from: only t1 remains.
            config.triggers = Arrays.copyOf(config.triggers, 1);
            other.put("demo", "key", other.endpoints(), config);

            ExampleApp.start(ExampleApp.settings(other));
            assertEquals(SyncJob.RES_SUCCEEDED, ExampleApp.sync());
            assertEquals(Collections.singletonList("t1"), BeaconDatabase.getInstance(AndroidHost.app()).getTriggersIds());
        }
    }

    @Test
    public void aConfiguredBeaconComingNearPostsTheTriggersNotificationInTheBackground() throws Exception {
        ExampleApp.start(ExampleApp.settings(backend));
        ExampleApp.sync();
        // Reports the process as behind, so the trigger posts notifications rather than starting
        // activities.
        AndroidHost.setForeground(false);

        AndroidHost.advertise(BeaconUtils.createAdData(ExampleApp.BEACON_UUID, 1, 1, -59), -59);
        NotificationManager nm = AndroidHost.app().getSystemService(NotificationManager.class);
        // Waits up to five seconds because the notifications are posted after advertise has
        // returned.
        assertTrue(AndroidHost.await(() -> shadowOf(nm).size() == 2, 5000));
        assertEquals(1, events(TriggerEvent.class));
        // One per notification id of t1, each opening its target when tapped.
        List<String> taps = new ArrayList<>();
        for (Notification posted : shadowOf(nm).getAllNotifications()) {
            // getSavedIntent gives the intent wrapped in the notification's PendingIntent.
            Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
            assertEquals(Intent.ACTION_VIEW, tap.getAction());
            taps.add(tap.getDataString());
        }
        // Sorted because the order in which the notification manager keeps them is not part of
        // what is checked.
        Collections.sort(taps);
        assertEquals(Arrays.asList("galvolin-demo://action/a1", "https://example.org/n2"), taps);
    }

    @Test
    public void enteringAGeofenceRunsTheTriggersOfItsGroupAndParentsInFront() throws Exception {
        ExampleApp.start(ExampleApp.settings(backend));
        ExampleApp.sync();

        AndroidHost.geofenceTransition(Geofence.GEOFENCE_TRANSITION_ENTER,
                BeaconDatabase.getInstance(AndroidHost.app()).getGeofences().get(0));
        // Two trigger events are expected: one for the group's own trigger and one for its
        // parent's.
        assertTrue(AndroidHost.await(() -> events(TriggerEvent.class) == 2, 5000));
        // The parent's trigger t3 runs first, then t2 of the group itself (taken newest first).
        for (String notificationId : new String[]{"n1", "n2"}) {
            // Activities come out in the order the triggers ran, so the first is the parent's
            // notification.
            Intent shown = shadowOf(AndroidHost.app()).getNextStartedActivity();
            assertEquals(NotificationActivity.class.getName(), shown.getComponent().getClassName());
            assertArrayEquals(new String[]{notificationId}, shown.getStringArrayExtra(Executor.NOTIFICATIONS_IDS_EXTRA));
        }
        List<com.galvolin.protobuf.analytics.nano.NeighborhoodFactory.GeofenceTransitionMoment> moments = new ArrayList<>();
        AnalyticsDatabase.getInstance(AndroidHost.app()).getGeofenceTransitionMoments(moments);
        assertEquals(1, moments.size());
    }

    private static int events(Class<? extends Event> type) {
        List<Event> events = new ArrayList<>();
        AnalyticsDatabase.getInstance(AndroidHost.app()).getEvents(events);
        // Compares exact classes, so subclasses of the given type are not counted.
        return (int) events.stream().filter(event -> event.getClass() == type).count();
    }
}
