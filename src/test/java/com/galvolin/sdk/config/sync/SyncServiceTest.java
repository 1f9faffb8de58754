/*
 * Drives configuration sync end to end, the way the app starts it, against a local BackendStub
 * that serves a config derived from the example app. Before each test the endpoints document is
 * fetched and stored, because sync reads its URL from there. Each sync() registers a receiver for
 * the completion broadcast, starts the update through Galvolin, runs the queued SyncService, and
 * waits until both the result has arrived and the service has stopped. The tests then check what
 * the import left in BeaconDatabase, ActionDatastore and the "config_marker" preference.
 */
package com.galvolin.sdk.config.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import com.galvolin.protobuf.config.nano.ConfigFactory.Config;
import com.galvolin.example.ExampleApp;
import com.galvolin.sdk.AndroidHost;
import com.galvolin.sdk.Galvolin;
import com.galvolin.sdk.ServiceSettings;
import com.galvolin.sdk.config.datastore.ActionDatastore;
import com.galvolin.sdk.config.datastore.BeaconDatabase;
import com.galvolin.sdk.config.datastore.EndpointsDatastore;
import com.galvolin.sdk.service.ActionService;
import com.galvolin.sdk.service.ZoneChangedExecutor;
import com.galvolin.sdk.util.SystemUtils;
import com.galvolin.stubs.BackendStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    private final Application app = AndroidHost.app();
    /**
     * A new stub for each test, closed in tearDown, so configs put by one test never reach the
     * next.
     */
    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        backend = new BackendStub();
        backend.put("demo", "key", backend.endpoints(), config("m1", "t2"));
        settings("key");
        // The endpoints must be stored before any sync, so setUp fails at once if the refresh does
        // not succeed within 10 s.
        CompletableFuture<Boolean> refreshed = new CompletableFuture<>();
        EndpointsDatastore.refresh(app, refreshed::complete);
        assertTrue(refreshed.get(10, TimeUnit.SECONDS));
        // ActionService is reported to the host as running for the whole test.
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
        // After the first sync the example's triggers are stored, with the second one renamed "t2"
        // by config().
        assertEquals(Arrays.asList("t1", "t2", "t3"), db.getTriggersIds());
        assertEquals(Collections.singletonList("n1"), db.getNotificationsIds("t2"));
        assertEquals(1, db.getBeaconInfos().size());
        assertEquals(Collections.singletonList("a1"), ActionDatastore.getActionsIds(app));
        assertEquals("m1", marker());

        // The same marker is served again, so the second sync finds nothing new.
        assertEquals(SyncJob.RES_NOT_MODIFIED, sync());

        // The key is now wrong while the backend holds a new config under "m2"; the sync must fail
        // and keep marker "m1" and the old triggers, proving a failed sync stores nothing.
        settings("wrong");
        backend.put("demo", "key", backend.endpoints(), config("m2", "t9"));
        assertEquals(SyncJob.RES_FAILED, sync());
        assertEquals("m1", marker());
        assertEquals(Arrays.asList("t1", "t2", "t3"), db.getTriggersIds());
    }

    /** The second import must not leave the group's geofence twice, which broke its triggers. */
    @Test
    public void aGeofenceTriggerStillFiresAfterAChangedConfig() throws Exception {
        assertEquals(SyncJob.RES_SUCCEEDED, sync());
        // A second, changed config under marker "m2" renames the store trigger to "t9", so the
        // import replaces the first one.
        backend.put("demo", "key", backend.endpoints(), config("m2", "t9"));
        assertEquals(SyncJob.RES_SUCCEEDED, sync());

        assertEquals(1, BeaconDatabase.getInstance(app).getGeofences().size());
        // Entering zone "store" with state 1 must fire only the renamed trigger "t9", which shows
        // the replaced geofence is still live.
        assertEquals(Collections.singletonList("t9"), new ZoneChangedExecutor().execute(app, "store", 1));
    }

    private void settings(String apiKey) {
        ServiceSettings settings = new ServiceSettings();
        settings.subdomain = "demo";
        settings.apiKey = apiKey;
        settings.endpointsUrl = backend.endpointsUrl();
        settings.save(app);
    }

    private String marker() {
        // An empty string stands for a marker that was never stored.
        return PreferenceManager.getDefaultSharedPreferences(app).getString("config_marker", "");
    }

    /** Starts a sync as the app does and returns the result it broadcasts. */
    private int sync() throws Exception {
        // -1 means no completion broadcast has arrived yet; the wait below accepts only values of
        // 0 or more.
        AtomicInteger result = new AtomicInteger(-1);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result.set(intent.getIntExtra(SyncService.EXTRA_COMPLETED, -1));
            }
        };
        // The receiver is registered before the sync starts so the completion broadcast cannot be
        // missed.
        app.registerReceiver(receiver, new IntentFilter(SyncService.ACTION_COMPLETED));
        Galvolin.startConfigUpdate(app);
        // startConfigUpdate only queues the service start; startNextService creates and runs it
        // here.
        AndroidHost.startNextService();
        // Done once SyncService has also stopped itself, so the next sync starts it again.
        assertTrue(AndroidHost.await(() -> result.get() >= 0 && !SystemUtils.isServiceRunning(app, SyncService.class), 10000));
        // Unregistering keeps this receiver from catching the result of the next sync() call.
        app.unregisterReceiver(receiver);
        return result.get();
    }

    /** The example's config under the marker, its trigger on entering the store named triggerId. */
    private static Config config(String marker, String triggerId) {
        Config config = ExampleApp.config();
        config.marker = marker;
        // triggers[1] is the example's trigger on entering the store, so only its id changes
        // between the two configs.
        config.triggers[1].id = triggerId;
        return config;
    }
}
