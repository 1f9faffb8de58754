package com.galvolin.sdk.config.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import com.galvolin.protobuf.config.action.nano.ActionFactory.Action;
import com.galvolin.protobuf.config.action.nano.NotificationFactory.Notification;
import com.galvolin.protobuf.config.nano.BeaconFactory.Beacon;
import com.galvolin.protobuf.config.nano.ConditionFactory.Condition;
import com.galvolin.protobuf.config.nano.ConfigFactory.Config;
import com.galvolin.protobuf.config.nano.GeoLocationFactory.GeoLocation;
import com.galvolin.protobuf.config.nano.TriggerFactory.Trigger;
import com.galvolin.protobuf.config.structure.nano.BeaconGroupFactory.BeaconGroup;
import com.galvolin.sdk.AndroidHost;
import com.galvolin.sdk.Galvolin;
import com.galvolin.sdk.ServiceSettings;
import com.galvolin.sdk.config.datastore.ActionDatastore;
import com.galvolin.sdk.config.datastore.BeaconDatabase;
import com.galvolin.sdk.config.datastore.EndpointsDatastore;
import com.galvolin.sdk.service.ActionService;
import com.galvolin.sdk.service.ZoneChangedExecutor;
import com.galvolin.stubs.BackendStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    private final Application app = AndroidHost.app();
    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        backend = new BackendStub();
        backend.put("demo", "key", backend.endpoints(), config("m1", "t1"));
        settings("key");
        CompletableFuture<Boolean> refreshed = new CompletableFuture<>();
        EndpointsDatastore.refresh(app, refreshed::complete);
        assertTrue(refreshed.get(10, TimeUnit.SECONDS));
        AndroidHost.markRunning(ActionService.class, true);
    }

    @After
    public void tearDown() {
        backend.close();
    }

    @Test
    public void syncImportsTheConfigThenFindsItUnchangedAndAWrongKeyStoresNothing() throws Exception {
        assertEquals(SyncJob.RES_SUCCEEDED, sync());
        BeaconDatabase db = BeaconDatabase.getInstance(app);
        assertEquals(Collections.singletonList("t1"), db.getTriggersIds());
        assertEquals(Collections.singletonList("n1"), db.getNotificationsIds("t1"));
        assertEquals(1, db.getBeaconInfos().size());
        assertEquals(Collections.singletonList("a1"), ActionDatastore.getActionsIds(app));
        assertEquals("m1", marker());

        assertEquals(SyncJob.RES_NOT_MODIFIED, sync());

        settings("wrong");
        backend.put("demo", "key", backend.endpoints(), config("m2", "t2"));
        assertEquals(SyncJob.RES_FAILED, sync());
        assertEquals("m1", marker());
        assertEquals(Collections.singletonList("t1"), db.getTriggersIds());
    }

    /** The second import must not leave the group's geofence twice, which broke its triggers. */
    @Test
    public void aGeofenceTriggerStillFiresAfterAChangedConfig() throws Exception {
        assertEquals(SyncJob.RES_SUCCEEDED, sync());
        backend.put("demo", "key", backend.endpoints(), config("m2", "t2"));
        assertEquals(SyncJob.RES_SUCCEEDED, sync());

        assertEquals(1, BeaconDatabase.getInstance(app).getGeofences().size());
        assertEquals(Collections.singletonList("t2"), new ZoneChangedExecutor().execute(app, "g", 1));
    }

    private void settings(String apiKey) {
        ServiceSettings settings = new ServiceSettings();
        settings.subdomain = "demo";
        settings.apiKey = apiKey;
        settings.endpointsUrl = backend.endpointsUrl();
        settings.save(app);
    }

    private String marker() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString("config_marker", "");
    }

    /** Starts a sync as the app does and returns the result it broadcasts. */
    private int sync() throws Exception {
        AtomicInteger result = new AtomicInteger(-1);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result.set(intent.getIntExtra(SyncService.EXTRA_COMPLETED, -1));
            }
        };
        app.registerReceiver(receiver, new IntentFilter(SyncService.ACTION_COMPLETED));
        Galvolin.startConfigUpdate(app);
        AndroidHost.startNextService();
        assertTrue(AndroidHost.await(() -> result.get() >= 0, 10000));
        app.unregisterReceiver(receiver);
        AndroidHost.markRunning(SyncService.class, false);
        return result.get();
    }

    /** Group g with a location and a beacon; a trigger on entering g shows notification n1. */
    private static Config config(String marker, String triggerId) {
        Beacon beacon = new Beacon();
        beacon.id = "b1";
        beacon.uuid = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
        beacon.major = 1;
        beacon.minor = 2;
        beacon.macAddress = "E1:10:01:83:10:C0";
        BeaconGroup group = new BeaconGroup();
        group.id = "g";
        group.beacons = new Beacon[] {beacon};
        group.location = new GeoLocation();
        group.location.latitude = 46.05;
        group.location.longitude = 14.5;
        group.location.radius = 100;

        Condition condition = new Condition();
        condition.sourceType = 1;
        condition.sourceId = "g";
        condition.direction = 1;
        Trigger trigger = new Trigger();
        trigger.id = triggerId;
        trigger.condition = condition;
        trigger.triggeredNotifications = new String[] {"n1"};

        Notification notification = new Notification();
        notification.id = "n1";
        notification.localText = "Hello";
        Action action = new Action();
        action.id = "a1";

        Config config = new Config();
        config.status = 2;
        config.marker = marker;
        config.structure = group;
        config.triggers = new Trigger[] {trigger};
        config.notifications = new Notification[] {notification};
        config.actions = new Action[] {action};
        return config;
    }
}
