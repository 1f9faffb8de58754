package com.galvolin.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galvolin.protobuf.config.action.nano.NotificationFactory;
import com.galvolin.protobuf.config.action.nano.TargetFactory;
import com.galvolin.protobuf.config.nano.BeaconFactory;
import com.galvolin.protobuf.config.nano.ConditionFactory;
import com.galvolin.protobuf.config.nano.ConfigFactory;
import com.galvolin.protobuf.config.nano.GeoLocationFactory;
import com.galvolin.protobuf.config.nano.TriggerFactory;
import com.galvolin.protobuf.config.structure.nano.BeaconGroupFactory;
import com.galvolin.sdk.actions.Executor;
import com.galvolin.sdk.actions.activity.NotificationActivity;
import com.galvolin.sdk.analytics.AnalyticsDatabase;
import com.galvolin.sdk.analytics.events.Event;
import com.galvolin.sdk.analytics.events.InitEvent;
import com.galvolin.sdk.analytics.events.TriggerEvent;
import com.galvolin.sdk.config.datastore.BeaconDatabase;
import com.galvolin.sdk.config.datastore.EndpointsDatastore;
import com.galvolin.sdk.config.sync.SyncJob;
import com.galvolin.sdk.config.sync.SyncService;
import com.galvolin.sdk.geofencing.GeofenceManagerApi;
import com.galvolin.sdk.geofencing.GeofenceRegion;
import com.galvolin.sdk.scanner.BeaconManagerApi;
import com.galvolin.sdk.service.ActionService;
import com.galvolin.sdk.service.BeaconService;
import com.galvolin.sdk.service.GeofencingService;
import com.galvolin.sdk.util.BeaconUtils;
import com.galvolin.stubs.BackendStub;
import com.google.android.gms.location.Geofence;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/** The SDK as an app starts it, against the backend stub, with Android's part played by AndroidHost. */
@RunWith(RobolectricTestRunner.class)
public class GalvolinTest {

    private static final UUID UUID_A = UUID.fromString("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6");

    private BackendStub backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendStub();
        backend.put("demo", "key", backend.endpoints(), config());
    }

    @After
    public void stopBackend() {
        backend.close();
    }

    @Test
    public void initializeFetchesEndpointsRecordsInitOnceAndSchedulesAlarmsThenSyncRegistersRegions() throws Exception {
        initialize();
        assertTrue(EndpointsDatastore.hasEndpoints(AndroidHost.app()));
        assertEquals(2, shadowOf(AndroidHost.app().getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        assertEquals(1, events(InitEvent.class));

        assertEquals(SyncJob.RES_SUCCEEDED, sync());
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());

        initialize();
        assertEquals(1, events(InitEvent.class));
    }

    @Test
    public void aConfiguredBeaconComingNearPostsTheTriggersNotificationInTheBackground() throws Exception {
        initialize();
        sync();
        AndroidHost.setForeground(false);

        AndroidHost.advertise(BeaconUtils.createAdData(UUID_A, 1, 1, -59), -59);
        NotificationManager nm = AndroidHost.app().getSystemService(NotificationManager.class);
        assertTrue(AndroidHost.await(() -> shadowOf(nm).size() == 2, 5000));
        assertEquals(1, events(TriggerEvent.class));
        Notification posted = shadowOf(nm).getAllNotifications().get(0);
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertTrue(tap.getDataString().startsWith("https://example.org/"));
    }

    @Test
    public void enteringAGeofenceRunsTheTriggersOfItsGroupAndParentsInFront() throws Exception {
        initialize();
        sync();

        AndroidHost.geofenceTransition(Geofence.GEOFENCE_TRANSITION_ENTER,
                BeaconDatabase.getInstance(AndroidHost.app()).getGeofences().get(0));
        assertTrue(AndroidHost.await(() -> events(TriggerEvent.class) == 2, 5000));
        // The parent's trigger t3 runs first, then t2 of the group itself (taken newest first).
        for (String notificationId : new String[]{"n1", "n2"}) {
            Intent shown = shadowOf(AndroidHost.app()).getNextStartedActivity();
            assertEquals(NotificationActivity.class.getName(), shown.getComponent().getClassName());
            assertArrayEquals(new String[]{notificationId}, shown.getStringArrayExtra(Executor.NOTIFICATIONS_IDS_EXTRA));
        }
        List<com.galvolin.protobuf.analytics.nano.NeighborhoodFactory.GeofenceTransitionMoment> moments = new ArrayList<>();
        AnalyticsDatabase.getInstance(AndroidHost.app()).getGeofenceTransitionMoments(moments);
        assertEquals(1, moments.size());
    }

    /** As the app calls it, with Android's part: services created, started and bound. */
    private void initialize() throws Exception {
        ServiceSettings settings = new ServiceSettings();
        settings.subdomain = "demo";
        settings.apiKey = "key";
        settings.endpointsUrl = backend.endpointsUrl();
        settings.notificationIcon = android.R.drawable.star_on;
        AndroidHost.enableBluetoothLe();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AndroidHost.bindable(BeaconService.class, BeaconManagerApi.class.getName());
        AndroidHost.bindable(GeofencingService.class, GeofenceManagerApi.class.getName());
        Galvolin.initialize(AndroidHost.app(), settings);
        assertTrue(AndroidHost.await(() -> shadowOf(AndroidHost.app()).peekNextStartedService() != null, 5000));
        AndroidHost.startNextService();
        AlarmManager alarms = AndroidHost.app().getSystemService(AlarmManager.class);
        assertTrue(AndroidHost.await(() -> shadowOf(alarms).getScheduledAlarms().size() == 2, 10000));
    }

    /** The sync alarm goes off and its service runs, as Android runs them; returns its result. */
    private static int sync() throws Exception {
        AtomicInteger result = new AtomicInteger(-1);
        AndroidHost.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result.set(intent.getIntExtra(SyncService.EXTRA_COMPLETED, -1));
            }
        }, new IntentFilter(SyncService.ACTION_COMPLETED));
        AndroidHost.fireAlarms();
        AndroidHost.startServices();
        assertTrue(AndroidHost.await(() -> result.get() >= 0, 10000));
        return result.get();
    }

    private static int events(Class<? extends Event> type) {
        List<Event> events = new ArrayList<>();
        AnalyticsDatabase.getInstance(AndroidHost.app()).getEvents(events);
        return (int) events.stream().filter(event -> event.getClass() == type).count();
    }

    /**
     * Beacon b1 of group "store", which has a location and lies in group "city"; entering near b1
     * fires t1, entering the store fires t2 (its group) and t3 (the parent). t1 shows n1 and n2.
     */
    private static ConfigFactory.Config config() {
        ConfigFactory.Config config = new ConfigFactory.Config();
        config.marker = "m1";
        BeaconFactory.Beacon beacon = new BeaconFactory.Beacon();
        beacon.id = "b1";
        beacon.uuid = UUID_A.toString();
        beacon.major = 1;
        beacon.minor = 1;
        BeaconGroupFactory.BeaconGroup store = new BeaconGroupFactory.BeaconGroup();
        store.id = "store";
        store.beacons = new BeaconFactory.Beacon[]{beacon};
        store.location = new GeoLocationFactory.GeoLocation();
        store.location.latitude = 46.05;
        store.location.longitude = 14.5;
        store.location.radius = 100;
        config.structure = new BeaconGroupFactory.BeaconGroup();
        config.structure.id = "city";
        config.structure.groups = new BeaconGroupFactory.BeaconGroup[]{store};
        config.triggers = new TriggerFactory.Trigger[]{
                trigger("t1", "b1", 2, 2, "n1", "n2"), trigger("t2", "store", 1, 0, "n1"),
                trigger("t3", "city", 1, 0, "n2")};
        config.notifications = new NotificationFactory.Notification[]{notification("n1"), notification("n2")};
        return config;
    }

    private static TriggerFactory.Trigger trigger(String id, String sourceId, int sourceType, int zone, String... notifications) {
        TriggerFactory.Trigger trigger = new TriggerFactory.Trigger();
        trigger.id = id;
        trigger.condition = new ConditionFactory.Condition();
        trigger.condition.sourceId = sourceId;
        trigger.condition.sourceType = sourceType;
        trigger.condition.direction = 1;
        trigger.condition.zone = zone;
        trigger.triggeredNotifications = notifications;
        return trigger;
    }

    private static NotificationFactory.Notification notification(String id) {
        NotificationFactory.Notification notification = new NotificationFactory.Notification();
        notification.id = id;
        notification.localText = "Hello from " + id;
        notification.inAppText = notification.localText;
        notification.onTap = new TargetFactory.Target();
        notification.onTap.androidUrl = "https://example.org/" + id;
        return notification;
    }
}
