/*
 * Client-side wrapper around BeaconService's binder. Either bind() or bindAsync() sets up the
 * connection, and mConnection being non-null blocks a second bind until unbind() resets it. mApi
 * holds the binder proxy. Each forwarding method throws IllegalStateException while mApi is null
 * and turns a RemoteException into a logged false, or -1 for accuracy.
 */
package com.galvolin.sdk.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.galvolin.sdk.scanner.AverageRssiFilter;
import com.galvolin.sdk.scanner.BeaconManagerApi;
import com.galvolin.sdk.scanner.BeaconRegion;
import com.galvolin.sdk.scanner.BeaconRegionListener;
import com.galvolin.sdk.scanner.BeaconsListener;

/**
 * Binds to the beacon service (which performs all the scanning, filters readings and provides
 * interactive accuracy API). If service is not bound, exceptions are thrown.
 */
public class BeaconServiceHelper {
    private static final String TAG = "BeaconServiceHelper";

    /**
     * Guards mApi between the connection callbacks and isBound.
     */
    private final Object mLock = new Object();
    private final Context mContext;
    private BeaconManagerApi mApi;
    /**
     * Non-null from bind or bindAsync until unbind, and used as the "already connected" marker.
     */
    private ServiceConnection mConnection;

    public BeaconServiceHelper(@NonNull Context context) {
        mContext = context;
    }

    /** Blocking bind. */
    public void bind() {
        if (mConnection != null) throw new IllegalStateException("Service already connected");

        // A fresh token per call lets the connection callbacks wake exactly this waiting bind.
        final Object syncToken = new Object();
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Log.d(TAG, "Service connection established");
                synchronized (mLock) {
                    mApi = BeaconManagerApi.Stub.asInterface(iBinder);
                }
                synchronized (syncToken){
                    syncToken.notify();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.d(TAG, "Service connection closed");
                synchronized (mLock) {
                    mApi = null;
                }
                synchronized (syncToken){
                    // A disconnect also wakes the waiter, in which case bind returns with mApi
                    // null.
                    syncToken.notify();
                }
            }
        };

        // Wait for service binding to finish; holding the token while binding keeps the
        // notification from arriving before the wait starts
        synchronized (syncToken) {
            bindService();
            try{
                // wait releases the token, letting onServiceConnected enter its block and notify.
                syncToken.wait();
            }catch (InterruptedException ignored){
                // On interruption bind returns early, and isBound shows whether the binder
                // arrived.
                Log.d(TAG, "Interrupted");
            }
        }
    }

    /** Non-blocking bind with callback. */
    public void bindAsync(@Nullable final ServiceConnection listener) {
        if (mConnection != null) throw new IllegalStateException("Service already connected");

        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Log.d(TAG, "Service connection established");
                mApi = BeaconManagerApi.Stub.asInterface(iBinder);
                // The caller's listener is told only after mApi is set, so it can use the helper's
                // API methods right away.
                if (listener != null) listener.onServiceConnected(componentName, iBinder);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.d(TAG, "Service connection closed");
                synchronized (mLock) {
                    mApi = null;
                }
                if (listener != null) listener.onServiceDisconnected(componentName);
            }
        };

        bindService();
    }

    private void bindService() {
        Intent i = new Intent(mContext, BeaconService.class);
        i.setAction(BeaconManagerApi.class.getName());
        // BIND_AUTO_CREATE starts BeaconService if it is not already running.
        mContext.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
    }

    public boolean isBound() {
        synchronized (mLock) {
            return mApi != null;
        }
    }

    public void unbind() {
        try {
            // unbindService throws IllegalArgumentException when this connection is not bound; the
            // exception is logged and state is still reset.
            mContext.unbindService(mConnection);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Could not unbind service. " + e.getMessage());
        }
        // Resetting the connection lets bind or bindAsync be called again.
        mConnection = null;

        synchronized (mLock) {
            mApi = null;
        }
    }

    public boolean addListener(@NonNull BeaconsListener listener) {
        if (mApi == null) throw new IllegalStateException("Service disconnected");

        try {
            mApi.addListener(listener);
            return true;
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
            return false;
        }
    }

    public boolean removeListener(@NonNull BeaconsListener listener) {
        if (mApi == null) throw new IllegalStateException("Service disconnected");

        try {
            mApi.removeListener(listener);
            return true;
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
            return false;
        }
    }

    public boolean addRegion(@NonNull BeaconRegion region, @NonNull BeaconRegionListener listener) {
        if (mApi == null) throw new IllegalStateException("Service disconnected");

        try {
            mApi.addRegion(region, listener);
            return true;
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
            return false;
        }
    }

    public boolean removeRegion(@NonNull BeaconRegion region) {
        if (mApi == null) throw new IllegalStateException("Service disconnected");

        try {
            mApi.removeRegion(region);
            return true;
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
            return false;
        }
    }

    public boolean isStarted() {
        if (mApi == null) throw new IllegalStateException("Service disconnected");

        try {
            return mApi.isStarted();
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
            return false;
        }
    }

    public double getBeaconAccuracy(int hashCode) {
        if (mApi == null) throw new IllegalStateException("Service disconnected");

        try {
            return mApi.getBeaconAccuracy(hashCode);
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
            // -1 signals a remote failure to the caller.
            return -1;
        }
    }

    /**
     * Static and forwarded straight to AverageRssiFilter, so it needs no bound service and applies
     * to every filter in this process.
     */
    public static void setRssiSampleExpiration(int milliseconds){
        AverageRssiFilter.setSampleExpiration(milliseconds);
    }
}
