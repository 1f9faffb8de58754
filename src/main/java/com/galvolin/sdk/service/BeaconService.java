/*
 * Hosts the beacon scanner for other components. onCreate builds a BeaconManager from the beacon
 * infos stored in the database. Every bind, whatever its intent, receives a BeaconManagerApi stub
 * whose methods forward directly to that manager.
 */
package com.galvolin.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;

import com.galvolin.sdk.config.datastore.BeaconDatabase;
import com.galvolin.sdk.scanner.BeaconInfo;
import com.galvolin.sdk.scanner.BeaconManager;
import com.galvolin.sdk.scanner.BeaconManagerApi;
import com.galvolin.sdk.scanner.BeaconRegion;
import com.galvolin.sdk.scanner.BeaconRegionListener;
import com.galvolin.sdk.scanner.BeaconsListener;

import java.util.List;

public class BeaconService extends Service {

    private static final String TAG = "BeaconService";

    /**
     * Created in onCreate, which the system runs before any onBind, so binder calls always find it
     * set.
     */
    private BeaconManager mBeaconManager;

    @Override
    public final void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        BeaconDatabase db = BeaconDatabase.getInstance(this);
        // Beacon infos are read once at creation; later database changes do not reach this
        // manager.
        List<BeaconInfo> beaconInfos = db.getBeaconInfos();

        mBeaconManager = new BeaconManager(this, beaconInfos);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // START_STICKY keeps the service recreated after a kill when it was started rather than
        // only bound.
        return START_STICKY;
    }

    @Nullable
    @Override
    public final IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Intent and action are not checked; every client gets the same stub.
        return mBinder;
    }

    private final BeaconManagerApi.Stub mBinder = new BeaconManagerApi.Stub() {
        @Override
        public boolean isStarted() throws RemoteException {
            return mBeaconManager.isStarted();
        }

        @Override
        public void addListener(BeaconsListener listener) throws RemoteException {
            mBeaconManager.addListener(listener);
        }

        @Override
        public void removeListener(BeaconsListener listener) throws RemoteException {
            mBeaconManager.removeListener(listener);
        }

        @Override
        public void addRegion(BeaconRegion region, BeaconRegionListener listener)
                throws RemoteException {
            mBeaconManager.addRegion(region, listener);
        }

        @Override
        public void removeRegion(BeaconRegion region) throws RemoteException {
            mBeaconManager.removeRegion(region);
        }

        @Override
        public double getBeaconAccuracy(int hashCode) throws RemoteException {
            return mBeaconManager.getBeaconAccuracy(hashCode);
        }
    };
}
