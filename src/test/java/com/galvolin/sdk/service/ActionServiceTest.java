/*
 * Checks when ActionService is started and what it releases when stopped. A boot broadcast must
 * start the service only when background work is enabled in the saved ServiceSettings. With the
 * example config imported, Bluetooth LE on and both BeaconService and GeofencingService bindable,
 * a started ActionService begins a BLE scan; dispose must then stop it, and its onDestroy must end
 * the scan, unbind both services and leave no alarm scheduled.
 */
package com.galvolin.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.galvolin.example.ExampleApp;
import com.galvolin.sdk.AndroidHost;
import com.galvolin.sdk.Galvolin;
import com.galvolin.sdk.ServiceSettings;
import com.galvolin.sdk.config.datastore.ConfigImporter;
import com.galvolin.sdk.geofencing.GeofenceManagerApi;
import com.galvolin.sdk.scanner.BeaconManagerApi;
import com.google.protobuf.nano.MessageNano;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionServiceTest {

    @Test
    public void bootStartsActionServiceOnlyWithStartOnBootAndBackgroundWork() {
        ServiceSettings settings = new ServiceSettings();
        settings.enableWorkInBackground = false;
        settings.save(AndroidHost.app());
        boot();
        // With background work off, the boot broadcast starts no service.
        assertNull(shadowOf(AndroidHost.app()).getNextStartedService());

        settings.enableWorkInBackground = true;
        settings.save(AndroidHost.app());
        boot();
        Intent started = shadowOf(AndroidHost.app()).getNextStartedService();
        // With background work on, the same broadcast starts exactly ActionService.
        assertEquals(ActionService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void disposeStopsTheServiceWhoseDestroyRemovesRegionsAndUnbinds() throws Exception {
        ServiceSettings settings = new ServiceSettings();
        settings.enableWorkInBackground = false;
        // The endpoints URL points at a loopback address, so no request from this test leaves the
        // machine.
        settings.endpointsUrl = "http://127.0.0.1:1/%s";
        settings.save(AndroidHost.app());
        // Importing the example config gives the service regions to monitor, which is what starts
        // the scan awaited below.
        ConfigImporter.importConfig(AndroidHost.app(), MessageNano.toByteArray(ExampleApp.config()));

        AndroidHost.enableBluetoothLe();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Each service is bound under the action named after its API interface, so ActionService's
        // binds are answered.
        AndroidHost.bindable(BeaconService.class, BeaconManagerApi.class.getName());
        AndroidHost.bindable(GeofencingService.class, GeofenceManagerApi.class.getName());
        ActionService service = (ActionService) startActionService();
        // The scan is started off the test thread, so the test waits up to 5 s for a scan callback
        // to be registered.
        assertTrue(AndroidHost.await(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 5000));

        Galvolin.dispose(AndroidHost.app());
        // dispose must ask Android to stop ActionService.
        Intent stopped = shadowOf(AndroidHost.app()).getNextStoppedService();
        assertEquals(ActionService.class.getName(), stopped.getComponent().getClassName());
        // Under Robolectric stopService only records the stop, so the destroy is run here by hand.
        service.onDestroy();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // Two unbound connections: one for BeaconService and one for GeofencingService.
        assertEquals(2, shadowOf(AndroidHost.app()).getUnboundServiceConnections().size());
        assertTrue(shadowOf(AndroidHost.app().getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    private static android.app.Service startActionService() throws Exception {
        AndroidHost.app().startService(new Intent(AndroidHost.app(), ActionService.class));
        // startService only queues the start; startNextService creates the service and returns it.
        return AndroidHost.startNextService();
    }

    private static void boot() {
        AndroidHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot receiver runs on the main looper, so idling it lets the broadcast be handled
        // before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
