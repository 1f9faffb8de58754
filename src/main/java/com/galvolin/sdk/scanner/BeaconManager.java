/*
 * Tracks iBeacons for registered regions. Scan results are parsed into Beacon objects; those
 * matching any region get their RSSI smoothed by a per-beacon AverageRssiFilter held in
 * mBeaconStates. The latest object is stored in mBeacons under its identity hash. A Timer calls
 * checkState every second, which compares each beacon's last reported zone with its current one,
 * notifies listeners of matching regions on a change, and drops beacons unseen for over MAX_DELAY
 * ms. It then hands the remaining beacons to each BeaconsListener. BluetoothStateReceiver stops
 * scanning when Bluetooth turns off and restarts it on turn-on if regions remain.
 */
package com.galvolin.sdk.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class provides scanned beacon information to consumers. A consumer can register its
 * interest by adding a {@code BeaconsListener} or a {@code BeaconRegion} with a
 * {@code BeaconRegionListener}.
 * <p>
 * The scanner is started when the first region is added and stopped once no regions
 * are left.
 */
public class BeaconManager {
    private static final String TAG = BeaconManager.class.getSimpleName();

    private static final int MAX_DELAY = 10000; // 10 seconds

    private static final int CHECK_STATE_PERIOD = 1000; // 1 second

    /**
     * Guards all maps and lists and the scanner, timer and receiver fields; the scan callback, the
     * Timer thread and the Bluetooth receiver all take it.
     */
    private final Object mLock = new Object();
    private final Context mContext;
    private BluetoothScanner mScanner;

    private final List<BeaconsListener> mListeners = new ArrayList<>();
    private final Map<BeaconRegion, BeaconRegionListener> mRegions = new HashMap<>();

    /**
     * Latest Beacon object per identity hash; each matching scan result replaces the previous
     * object.
     */
    private final Map<Integer, Beacon> mBeacons = new HashMap<>();
    /**
     * Keyed like mBeacons. stopLeScan clears it, and checkState drops any beacon left without an
     * entry.
     */
    private final Map<Integer, BeaconState> mBeaconStates = new HashMap<>();

    private BluetoothStateReceiver mReceiver;

    /**
     * zone is the last zone checkState compared against, not necessarily one a listener heard.
     * rssiFilter outlives individual Beacon objects, so smoothing spans successive scans of the
     * same beacon.
     */
    public class BeaconState {
        public int zone;
        public final RssiFilter rssiFilter;

        public BeaconState(int zone, @NonNull RssiFilter rssiFilter) {
            this.zone = zone;
            this.rssiFilter = rssiFilter;
        }
    }

    /**
     * Constructor for BeaconManager with a specific Application context
     *
     * @param context Application context used for scanning and Bluetooth state changes
     */
    public BeaconManager(@NonNull Context context) {
        this(context, null);
    }

    /**
     * Each seeded beacon starts with its stored zone both on the Beacon and in its state.
     * checkState reports nothing for it until a scan changes its zone or it goes unseen past
     * MAX_DELAY.
     */
    public BeaconManager(@NonNull Context context, @Nullable List<BeaconInfo> beaconInfos) {
        Log.d(TAG, "BeaconManager constructor");
        mContext = context;
        if (beaconInfos != null) {
            for (BeaconInfo bi : beaconInfos) {
                Beacon beacon = Beacon.fromBeaconInfo(bi);
                mBeacons.put(beacon.hashCode(), beacon);
                mBeaconStates.put(beacon.hashCode(),
                        new BeaconState(bi.getZone(),
                                new AverageRssiFilter()));
            }
        }
    }

    public boolean isStarted() {
        synchronized (mLock) {
            // mScanner is also null after a failed startLeScan, so this can be false while regions
            // are registered.
            return mScanner != null;
        }
    }

    /**
     * Add a listener to a list. The listener will receive all scanned beacons
     *
     * @param listener listener class which implements a specific BeaconsListener
     */
    public void addListener(@NonNull BeaconsListener listener) {
        synchronized (mLock) {
            mListeners.add(listener);
        }
    }

    public void removeListener(@NonNull BeaconsListener listener) {
        synchronized (mLock) {
            mListeners.remove(listener);
        }
    }

    public int getRegionCount() {
        synchronized (mLock) {
            return mRegions.size();
        }
    }

    /**
     * Regions are map keys, so adding a region equal to a registered one replaces its listener.
     */
    public void addRegion(@NonNull BeaconRegion region, BeaconRegionListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Beacon region listener cannot be null");
        }
        synchronized (mLock) {
            // Known matching beacons are reported right away as moving from UNKNOWN. A
            // RemoteException abandons the call, so the region is not added and scanning is not
            // started.
            for (Beacon beacon : mBeacons.values()) {
                if (region.matchesBeacon(beacon)) {
                    try {
                        listener.onProximityZoneChanged(beacon,
                                ProximityZone.UNKNOWN,
                                beacon.getProximityZone());
                    } catch (RemoteException e) {
                        return;
                    }
                }
            }
            mRegions.put(region, listener);
            // start scanning if not start already
            if (mScanner == null) {
                // If starting fails, the region stays registered and scanning is retried when the
                // receiver sees Bluetooth turn on.
                startLeScan(mContext);
            }
            // The receiver is registered once here and unregistered by removeRegion when the last
            // region goes.
            if (mReceiver == null) {
                mReceiver = new BluetoothStateReceiver(this);
                IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                mContext.registerReceiver(mReceiver, intentFilter);
            }
        }
    }

    public void removeRegion(@NonNull BeaconRegion region) {
        synchronized (mLock) {
            // Removing an unknown region does nothing. Removing the last one unregisters the
            // receiver and stops scanning, which also discards all beacon states.
            if (mRegions.containsKey(region)) {
                mRegions.remove(region);
                Log.d(TAG, "current region count = " + mRegions.size());
                if (mRegions.isEmpty()) {
                    if (mReceiver != null) {
                        mContext.unregisterReceiver(mReceiver);
                        mReceiver = null;
                    }
                    stopLeScan();
                }
            }
        }
    }

    /**
     * Return the accuracy of the beacon scanned
     *
     * @param beaconHash beacon's hash code
     * @return the accuracy, or -1 if the beacon is unknown
     */
    public double getBeaconAccuracy(int beaconHash) {
        synchronized (mLock) {
            Beacon beacon = mBeacons.get(beaconHash);
            return (beacon != null) ? beacon.getAccuracy() : -1.0d;
        }
    }

    /**
     * Called with mLock held. The timer runs checkState on its own thread, first after
     * CHECK_STATE_PERIOD ms and then every CHECK_STATE_PERIOD ms. It is created only once the
     * scanner has started without an IllegalStateException.
     */
    private boolean startLeScan(Context context) {
        Log.d(TAG, "startLeScan");
        try {
            mScanner = BluetoothScannerFactory.create(context);
            mScanner.startScan(mBluetoothScanCallback);
        }
        catch (IllegalStateException ex) {
            Log.e(TAG, ex.getMessage());
            // Reset so isStarted reports false and the Bluetooth receiver can try again later.
            mScanner = null;
            return false;
        }
        mTimer = new Timer();
        TimerTask updateTask = new TimerTask() {
            @Override
            public void run() {
                checkState();
            }
        };
        mTimer.scheduleAtFixedRate(updateTask, CHECK_STATE_PERIOD, CHECK_STATE_PERIOD);
        return true;
    }

    /**
     * When reached from checkState through removeRegion, cancelling the Timer lets the running
     * task finish but prevents further runs.
     */
    private void stopLeScan() {
        Log.d(TAG, "stopLeScan");
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mScanner != null) {
            try {
                mScanner.stopScan();
            }
            catch (IllegalStateException ex) {
                Log.e(TAG, ex.getMessage());
            }
            mScanner = null;
        }
        // After this, a later scan restarts a beacon's filter afresh at zone UNKNOWN. Beacons
        // still in mBeacons without a state are dropped at the next check.
        mBeaconStates.clear();
    }

    private final BluetoothScanCallback mBluetoothScanCallback = new BluetoothScanCallback() {
        @Override
        public void onScanResult(BluetoothDevice device, int rssi, byte[] data) {
            Beacon scannedBeacon = null;
            try {
                // fromAdData returns null for advertisements without an iBeacon-type structure and
                // throws for malformed payloads; either way nothing is recorded.
                scannedBeacon = Beacon.fromAdData(device.getAddress(), rssi, data);
            }
            catch (IllegalArgumentException e) {
                Log.e(TAG, "Unable to instantiate beacon: " + e.getMessage());
            }
            if (scannedBeacon != null) {
                synchronized (mLock) {
                    // Beacons matching no registered region are neither stored nor filtered.
                    if (scannedBeacon.matchesRegion(mRegions.keySet())) {
                        int hash = scannedBeacon.hashCode();
                        BeaconState state;
                        if (mBeaconStates.containsKey(hash)) {
                            state = mBeaconStates.get(hash);
                        }
                        else {
                            // A first sighting starts at UNKNOWN, so the next checkState reports
                            // UNKNOWN to the computed zone whenever the two differ.
                            state = new BeaconState(ProximityZone.UNKNOWN,
                                                    new AverageRssiFilter());
                            mBeaconStates.put(hash, state);
                        }
                        // calculate accuracy
                        scannedBeacon.calculateAccuracy(state.rssiFilter);

                        // put info in internal structures
                        mBeacons.put(hash, scannedBeacon);
                    }
                }
            }
        }
    };

    private Timer mTimer;

    /**
     * Runs on the Timer thread. Both lost sets are applied only after their loops, because
     * removing from mBeacons or mRegions while iterating them would throw
     * ConcurrentModificationException.
     */
    private void checkState() {
        long now = System.currentTimeMillis();
        synchronized (mLock) {
            Collection<Integer> lostBeacons = new HashSet<>();
            Collection<BeaconRegion> lostRegions = new HashSet<>();
            for (Beacon beacon : mBeacons.values()) {
                BeaconState state = mBeaconStates.get(beacon.hashCode());
                if (state == null) {
                    // no state tracked for this beacon, drop it
                    lostBeacons.add(beacon.hashCode());
                    continue;
                }
                int lastZone = state.zone;
                int curZone;
                // A beacon last seen at t and checked at t+10001 ms is reported as moving to zone
                // UNKNOWN and then removed.
                if ((now - beacon.getScanTimecode()) > MAX_DELAY) {
                    curZone = ProximityZone.UNKNOWN;
                    lostBeacons.add(beacon.hashCode());
                } else {
                    curZone = beacon.getProximityZone();
                }

                for (Map.Entry<BeaconRegion, BeaconRegionListener> entry : mRegions.entrySet()) {
                    BeaconRegion region = entry.getKey();
                    if (!region.matchesBeacon(beacon)) {
                        continue;
                    }
                    if (lastZone != curZone) {
                        BeaconRegionListener listener = entry.getValue();
                        try {
                            listener.onProximityZoneChanged(beacon, lastZone, curZone);
                        } catch (RemoteException e) {
                            Log.d(TAG, "BeaconRegion lost");
                            // The region is removed after the loop, as removeRegion does; other
                            // regions still get their callbacks.
                            lostRegions.add(region);
                        }
                    }
                }
                // Updated even when no region matches, so the next check compares against this
                // zone.
                state.zone = curZone;
            }
            for (Integer hash : lostBeacons) {
                mBeaconStates.remove(hash);
                mBeacons.remove(hash);
            }
            for (BeaconRegion region : lostRegions) {
                // removeRegion takes mLock again, and Java monitors are re-entrant, so this does
                // not block. Dropping the last region here also stops the timer and clears all
                // states.
                removeRegion(region);
            }

            // send list of beacons to listeners
            if (mListeners.size() > 0) {
                // Listeners get a snapshot taken after stale beacons were removed.
                Beacon[] beacons = new Beacon[mBeacons.size()];
                mBeacons.values().toArray(beacons);
                List<BeaconsListener> lostListeners = new ArrayList<>();
                for (BeaconsListener listener : mListeners) {
                    try {
                        listener.onBeacons(beacons);
                    } catch (RemoteException e) {
                        Log.d(TAG, "Listener lost");
                        lostListeners.add(listener);
                    }
                }
                // Failed listeners are removed after the loop so mListeners is not changed while
                // being iterated.
                mListeners.removeAll(lostListeners);
            }
        }
    }

    /**
     * Static, so it holds its BeaconManager explicitly and changes the manager's fields only under
     * the manager's lock.
     */
    public static class BluetoothStateReceiver extends BroadcastReceiver {
        final private BeaconManager mBeaconManager;

        public BluetoothStateReceiver(BeaconManager bm) {
            super();
            mBeaconManager = bm;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields BluetoothAdapter.ERROR, which matches no case and is
                // ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    // Stops scanning but keeps the registered regions, which lets the STATE_ON
                    // case restart it.
                    case BluetoothAdapter.STATE_OFF:
                        synchronized (mBeaconManager.mLock) {
                            if (mBeaconManager.mScanner != null) {
                                mBeaconManager.stopLeScan();
                            }
                        }
                        /**
                         * TODO: add customised Listener to interact with
                         * component which added regions to notify them a
                         * Bluetooth state has been changed and they should
                         * handle it spontaneously.
                         */
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                    case BluetoothAdapter.STATE_ON:
                        synchronized (mBeaconManager.mLock) {
                            if (mBeaconManager.mScanner == null) {
                                if (!mBeaconManager.mRegions.isEmpty()) {
                                    mBeaconManager.startLeScan(context);
                                }
                            }
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                }
            }
        }
    }
}
