/*
 * Tracks which geofence regions have listeners and runs the scanning while at least one is
 * registered. The first addRegion registers a local broadcast receiver and starts a
 * GeofencingScanner. Removing the last region unregisters the receiver and stops the scanner. When
 * GeofenceReceiver broadcasts triggering regions, each registered region whose request id matches
 * is passed to its listener along with the transition type. mLock guards mRegions and mScanner,
 * and the receiver works from a copy of mRegions taken under that lock.
 */
package com.galvolin.sdk.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeofencingManager
{
    public static final String TAG = GeofencingManager.class.getSimpleName();
    /**
     * Guards mRegions and mScanner, since regions can be added or removed from other threads while
     * a broadcast is being handled.
     */
    private final Object mLock = new Object();
    /**
     * GeofenceRegion does not override equals, so keys are compared by instance. Two objects with
     * the same request id are separate entries, and both get notified on a match.
     */
    private final Map<GeofenceRegion,GeofenceRegionListener> mRegions = new HashMap<>();
    /**
     * Keyed by request id, so a later region with the same id replaces an earlier one.
     */
    private final Map<String,GeofenceRegion> mGeofences = new HashMap<>();

    private Context mContext;
    private GeofencingScanner mScanner;

    /**
     * @param context Context
     * @param geofenceRegionList List<GeofenceRegion>
     */
    public GeofencingManager(@NonNull Context context, @Nullable List<GeofenceRegion> geofenceRegionList) {
        Log.d(TAG,"Constructor called");
        mContext = context;

        if (geofenceRegionList != null) {
            for (GeofenceRegion gr : geofenceRegionList) {
                // If the list has duplicate request ids, the last one wins.
                mGeofences.put(gr.getRequestId(), gr);
            }
        }
    }

    /**
     * Returns true if the geofencing scanner is started.
     *
     * @return boolean
     */
    public boolean isStarted()
    {
        synchronized (mLock)
        {
            return mScanner != null;
        }
    }

    /**
     * Returns the number of registered geofence regions.
     *
     * @return int
     */
    public int getRegionCount()
    {
        synchronized (mLock)
        {
            return mRegions.size();
        }
    }

    /**
     * Add and start the region monitoring procedure.
     *
     * @param region GeofenceRegion
     * @param listener GeofenceRegionListener
     */
    public void addRegion(@NonNull GeofenceRegion region, GeofenceRegionListener listener)
    {
        if (listener == null)
        {
            // This check runs before the lock is taken, so a null listener never enters the map.
            throw new IllegalArgumentException("Geofence region listener cannot be null");
        }

        synchronized (mLock)
        {
            // Adding the same instance again only replaces its listener and does not restart the
            // scan.
            mRegions.put(region, listener);

            // A null scanner means scanning is stopped, so it starts only on the first region
            // after a stop.
            if (mScanner == null)
            {
                Log.d(TAG,"scanner is null");
                startGeofencingScan(this.mContext);
            }
        }
    }

    /**
     * Remove the geofence region and if possible stop any monitoring procedures.
     *
     * @param region GeofenceRegion
     */
    public void removeRegion(@NonNull GeofenceRegion region)
    {
        synchronized (mLock)
        {
            // Removing a region that is not registered does nothing, so stopGeofencingScan is
            // never reached with no scan running.
            if (mRegions.containsKey(region))
            {
                mRegions.remove(region);
                Log.d(TAG,"current region count = " + mRegions.size());

                // After the last region goes, the next addRegion finds mScanner null and starts a
                // new scanner.
                if (mRegions.isEmpty())
                {
                    stopGeofencingScan();
                }
            }
        }
    }

    /**
     * Set when scanning starts and cleared when it stops, so it is non-null exactly while the
     * receiver is registered.
     */
    private LocalBroadcastManager mBroadcastManager;

    private void startGeofencingScan(Context context) {
        Log.d(TAG,"startGeofencingScan");

        // The receiver is registered before the scan starts, so broadcasts sent right after the
        // start can reach it.
        mBroadcastManager = LocalBroadcastManager.getInstance(context);
        mBroadcastManager.registerReceiver(mBroadcastReceiver, new IntentFilter(GeofencingScanner.GEOFENCE_STATE_CHANGE_DETECTED));

        mScanner = new GeofencingScanner(context);
        mScanner.startGeofencingScan();
    }

    private void stopGeofencingScan() {
        Log.d(TAG,"stopGeofencingScan");
        mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        mBroadcastManager = null;

        mScanner.stopGeofencingScan();
        mScanner = null;
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG,"Received broadcast message");

            // Only broadcasts with the state-change action are handled.
            if (intent.getAction().equals(GeofencingScanner.GEOFENCE_STATE_CHANGE_DETECTED)) {
                List<GeofenceRegion> triggeredGeofenceRegions = intent.getParcelableArrayListExtra(
                        GeofencingScanner.TRIGGERING_GEOFENCES);

                // Notify the listeners of the regions matching the triggering ones, from a copy
                // taken under the lock, so a listener may add or remove regions
                final Map<GeofenceRegion, GeofenceRegionListener> regions;
                synchronized (mLock) {
                    // Listeners are called after the lock is released, so a listener can call
                    // addRegion or removeRegion without deadlock or changing the map while it is
                    // being iterated.
                    regions = new HashMap<>(mRegions);
                }
                for (Map.Entry<GeofenceRegion, GeofenceRegionListener> listenerEntry : regions.entrySet()) {
                    GeofenceRegion region = listenerEntry.getKey();

                    // Every match calls the listener. Example: a registered region with id "a" and
                    // an incoming "a" with an enter type gives one call with that type.
                    for (GeofenceRegion triggeredRegion : triggeredGeofenceRegions) {
                        if (region.matchesRegion(triggeredRegion)) {
                            GeofenceRegionListener listener = listenerEntry.getValue();
                            try {
                                Log.d(TAG,"called onGeofenceZoneStateChanged");
                                listener.onGeofenceZoneStateChanged(region, triggeredRegion.getType());
                            } catch (RemoteException e) {
                                Log.e(TAG,e.toString());
                            }
                        }
                    }
                }
            }
        }
    };

}
