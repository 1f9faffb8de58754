/*
 * Tests BeaconService through BeaconServiceHelper with simulated Bluetooth LE advertisements.
 * Before each test Bluetooth is enabled, the service is bound and a region is built that matches
 * UUID_A with any major and minor; after each test that region is removed. Advertisements go to
 * the scanner through AndroidHost.advertise, and the service reports proximity zone changes to a
 * BeaconRegionListener and lists of beacons in range to a BeaconsListener. The tests check
 * filtering, zone changes as RSSI falls, scanning that follows the adapter's state, and how a
 * listener that throws RemoteException is dropped.
 */
package com.galvolin.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;

import com.galvolin.sdk.AndroidHost;
import com.galvolin.sdk.scanner.Beacon;
import com.galvolin.sdk.scanner.BeaconRegion;
import com.galvolin.sdk.scanner.BeaconRegionListener;
import com.galvolin.sdk.scanner.BeaconsListener;
import com.galvolin.sdk.scanner.ProximityZone;
import com.galvolin.sdk.util.BeaconUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BeaconServiceTest {

    private static final UUID UUID_A = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");

    /**
     * Thread-safe lists, because the listeners are called on other threads while the test polls
     * them.
     */
    private final List<String> zoneChanges = new CopyOnWriteArrayList<>();
    private final List<Beacon[]> beaconLists = new CopyOnWriteArrayList<>();
    private final BeaconRegionListener regionListener = new BeaconRegionListener.Stub() {
        @Override
        public void onProximityZoneChanged(Beacon beacon, int previousZone, int curZone) {
            // Each change is recorded as "major:previous->current", which the assertions compare
            // as strings.
            zoneChanges.add(beacon.getMajor() + ":" + previousZone + "->" + curZone);
        }
    };
    private final BeaconsListener beaconsListener = new BeaconsListener.Stub() {
        @Override
        public void onBeacons(Beacon[] beacons) {
            beaconLists.add(beacons);
        }
    };

    private BluetoothAdapter adapter;
    private BeaconServiceHelper helper;
    private BeaconRegion region;

    @Before
    public void bindService() {
        AndroidHost.enableBluetoothLe();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        AndroidHost.bindable(BeaconService.class);
        helper = new BeaconServiceHelper(AndroidHost.app());
        // The bind completes on the main looper, so it is idled before isBound is checked.
        helper.bindAsync(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(helper.isBound());
        // Only the UUID is set, so any major and minor under UUID_A belong to the region.
        region = new BeaconRegion.Builder().setProximityUuid(UUID_A).build();
    }

    @After
    public void removeRegion() {
        helper.removeRegion(region);
    }

    @Test
    public void scannedBeaconReachesRegionAndBeaconsListeners() throws Exception {
        assertTrue(helper.addRegion(region, regionListener));
        assertTrue(helper.addListener(beaconsListener));
        // Adding a region with a listener starts the scan.
        assertTrue(helper.isStarted());

        // The ad carries major 1, minor 2 and measured power -59, and is received at -59 dBm.
        advertise(BeaconUtils.createAdData(UUID_A, 1, 2, -59), -59);

        assertTrue(AndroidHost.await(() -> !zoneChanges.isEmpty() && !beaconLists.isEmpty(), 5000));
        // The first sighting moves the beacon from UNKNOWN to NEAR at this RSSI.
        assertEquals("1:" + ProximityZone.UNKNOWN + "->" + ProximityZone.NEAR, zoneChanges.get(0));
        Beacon beacon = beaconLists.get(beaconLists.size() - 1)[0];
        assertEquals(UUID_A, beacon.getUuid());
        assertEquals(2, beacon.getMinor());
        // With RSSI equal to the measured power, -59 and -59, the estimated accuracy is about 1 m;
        // 1.01 is checked to within 0.01.
        assertEquals(1.01, helper.getBeaconAccuracy(beacon.hashCode()), 0.01);
    }

    @Test
    public void onlyIBeaconsOfARegionCountAndZoneFollowsRssi() throws Exception {
        // A null listener is refused with IllegalArgumentException, and the refused add does not
        // start the scan.
        assertThrows(IllegalArgumentException.class, () -> helper.addRegion(region, null));
        assertFalse(helper.isStarted());
        helper.addRegion(region, regionListener);
        helper.addListener(beaconsListener);

        byte[] otherCompany = BeaconUtils.createAdData(UUID_A, 1, 2, -59);
        // The same ad with byte 5 changed must not be counted, as the empty list below shows.
        otherCompany[5] = 0x06;
        advertise(otherCompany, -59);
        // A random UUID lies outside the region, so this beacon is not listed either.
        advertise(BeaconUtils.createAdData(UUID.randomUUID(), 1, 2, -59), -59);
        assertTrue(AndroidHost.await(() -> !beaconLists.isEmpty(), 5000));
        // The first batch is empty: neither advertisement counted.
        assertEquals(0, beaconLists.get(0).length);

        // Near at -59 dBm, then a -90 reading pulls the filtered RSSI to far.
        advertise(BeaconUtils.createAdData(UUID_A, 1, 2, -59), -59);
        assertTrue(AndroidHost.await(() -> zoneChanges.size() == 1, 5000));
        // One reading at -90 dBm is enough to move the filtered RSSI from NEAR to FAR.
        advertise(BeaconUtils.createAdData(UUID_A, 1, 2, -59), -90);
        assertTrue(AndroidHost.await(() -> zoneChanges.size() == 2, 5000));
        assertEquals("1:" + ProximityZone.NEAR + "->" + ProximityZone.FAR, zoneChanges.get(1));
    }

    @Test
    public void bluetoothOffStopsScanAndOnRestartsIt() {
        helper.addRegion(region, regionListener);
        // One region means one scan callback registered with the LE scanner.
        assertEquals(1, scanCallbacks().size());

        shadowOf(adapter).setEnabled(false);
        // The state broadcast, not the adapter flag alone, makes the service stop scanning.
        sendState(BluetoothAdapter.STATE_OFF);
        assertFalse(helper.isStarted());
        assertTrue(scanCallbacks().isEmpty());

        shadowOf(adapter).setEnabled(true);
        // When the adapter comes back the scan restarts with a single callback, not one per
        // restart.
        sendState(BluetoothAdapter.STATE_ON);
        assertTrue(helper.isStarted());
        assertEquals(1, scanCallbacks().size());
    }

    /** A region whose listener is gone is dropped, and with the last one the scan stops. */
    @Test
    public void aLostListenersRegionIsDroppedAndTheScanStopsWithTheLast() throws Exception {
        helper.addRegion(region, new BeaconRegionListener.Stub() {
            @Override
            public void onProximityZoneChanged(Beacon beacon, int previousZone, int curZone) throws RemoteException {
                // Throwing RemoteException is how a listener whose process is gone shows up to the
                // service.
                throw new RemoteException("listener gone");
            }
        });
        advertise(BeaconUtils.createAdData(UUID_A, 1, 2, -59), -59);
        // The failed call drops the region, and since it was the only one the scan stops; this is
        // awaited because the callback runs off the test thread.
        assertTrue(AndroidHost.await(() -> !helper.isStarted(), 5000));
        assertTrue(scanCallbacks().isEmpty());
    }

    private Set<ScanCallback> scanCallbacks() {
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
    }

    private static void advertise(byte[] adData, int rssi) {
        // The ad bytes and RSSI are delivered to the scan callbacks currently registered.
        AndroidHost.advertise(adData, rssi);
    }

    private void sendState(int state) {
        AndroidHost.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // The state receiver runs on the main looper, so idling it applies the change before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
