/*
 * Bound service that exposes a GeofencingManager through the GeofenceManagerApi binder stub.
 * onCreate loads the stored geofences from BeaconDatabase and builds the manager from them.
 * Clients then bind and call isStarted, addRegion and removeRegion, and each of these forwards
 * directly to that manager. onStartCommand does no work of its own and only returns the restart
 * policy.
 */
package com.galvolin.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;

import com.galvolin.sdk.config.datastore.BeaconDatabase;
import com.galvolin.sdk.geofencing.GeofenceManagerApi;
import com.galvolin.sdk.geofencing.GeofenceRegion;
import com.galvolin.sdk.geofencing.GeofenceRegionListener;
import com.galvolin.sdk.geofencing.GeofencingManager;

import java.util.List;

public class GeofencingService extends Service {
    public static final String TAG = GeofencingService.class.getSimpleName();

    private GeofencingManager mGeofencingManager;

    @Override
    public final void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        BeaconDatabase db = BeaconDatabase.getInstance(this);
        List<GeofenceRegion> geofenceRegionList = db.getGeofences();
        // Binder calls depend on this field being set, and it is, because the system calls
        // onCreate before onBind.
        mGeofencingManager = new GeofencingManager(this, geofenceRegionList);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        // START_STICKY asks the system to recreate the service if it is killed. Any restart intent
        // is ignored, because the intent is never read here.
        return Service.START_STICKY;
    }

    @Nullable
    @Override
    public final IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return mBinder;
    }

    /**
     * The stub is built when the service object is constructed, before onCreate runs. Its methods
     * read mGeofencingManager only when a client invokes them.
     */
    private final GeofenceManagerApi.Stub mBinder = new GeofenceManagerApi.Stub() {
        @Override
        public boolean isStarted() throws RemoteException {
            return mGeofencingManager.isStarted();
        }

        @Override
        public void addRegion(GeofenceRegion region, GeofenceRegionListener callback) throws
                RemoteException {
            mGeofencingManager.addRegion(region, callback);
        }

        @Override
        public void removeRegion(GeofenceRegion region) throws RemoteException {
            mGeofencingManager.removeRegion(region);
        }
    };
}
