/*
 * Registers geofences with the Google Play services location APIs from regions stored in
 * BeaconDatabase, keeping at most 100 active and, when more regions exist, listening to low-power
 * location fixes to swap in the 100 nearest. startGeofencingScan builds a fresh GoogleApiClient
 * and connects; because connect returns before the connection is made, the work usually runs later
 * in onConnected, gated by mShouldStartScanning. onLocationChanged stores the nearest regions in
 * mClosestRegionList, which later starts reuse, and registers them. Every add and remove reports
 * to onResult, and stopGeofencingScan removes the registrations and location updates and
 * disconnects the client.
 */
package com.galvolin.sdk.geofencing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.galvolin.sdk.config.datastore.BeaconDatabase;
import com.galvolin.sdk.geofencing.location.LocationUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

public class GeofencingScanner implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<Status>, LocationListener {

    public static final String TAG = GeofencingScanner.class.getSimpleName();
    public static final String GEOFENCE_STATE_CHANGE_DETECTED = "GEOFENCE_STATE_CHANGE_DETECTED";
    public static final String TRIGGERING_GEOFENCES = "TIGGERING_GEOFENCES";
    /**
     * Rebuilt on every startGeofencingScan call and null until then, so stopGeofencingScan must
     * not run before a start.
     */
    private GoogleApiClient mGoogleApiClient;
    private PendingIntent mGeofencePendingIntent;
    private Context mContext;
    /**
     * Set when a start finds the client not yet connected; cleared when onConnected consumes it or
     * when a stop cancels it.
     */
    private boolean mShouldStartScanning = false;
    /**
     * All regions read from the database on the last start; onLocationChanged ranks these.
     */
    private List<GeofenceRegion> mGeofenceRegionList = new ArrayList<>();
    /**
     * Null until the first location fix; once set, it replaces the first-100 selection on later
     * starts when there are more than 100 regions.
     */
    private List<GeofenceRegion> mClosestRegionList = null;

    public GeofencingScanner(Context context) {
        mContext = context;
    }

    public void startGeofencingScan() {
        Log.d(TAG, "startGeofencingScan");

        buildGoogleApiClient();
        mGoogleApiClient.connect();

        // connect() is asynchronous, so right after it this is normally false and registration is
        // deferred to onConnected.
        if (!mGoogleApiClient.isConnected()) {
            Log.e(TAG, "Google api client not connected");
            mShouldStartScanning = true;
        } else {
            Log.d(TAG, "startingGeofencingScan");
            BeaconDatabase db = BeaconDatabase.getInstance(mContext);
            mGeofenceRegionList = db.getGeofences();

            List<Geofence> geofenceList = new ArrayList<>();

            for (GeofenceRegion geofenceRegion: mGeofenceRegionList) {
                geofenceList.add(GeofencingUtils.createGeofence(geofenceRegion));
            }

            // Example: 250 regions with a stored nearest list register that list; 250 with no list
            // yet register regions 0 to 99 in database order; 40 regions register all 40. A stored
            // but empty list registers nothing.
            if (geofenceList.size() > 100 && mClosestRegionList != null) {
                if (!mClosestRegionList.isEmpty()) {
                    List<Geofence> closestGeofenceList = new ArrayList<>();
                    for (GeofenceRegion geofenceRegion: mClosestRegionList) {
                        closestGeofenceList.add(GeofencingUtils.createGeofence(geofenceRegion));
                    }
                    initializeScanning(closestGeofenceList);
                }
            } else {
                List<Geofence> maxGeofences = new ArrayList<>();
                int maxIndex = Math.min(geofenceList.size(), 100);
                for (int i = 0; i < maxIndex; i++) {
                    maxGeofences.add(geofenceList.get(i));
                }
                initializeScanning(maxGeofences);
            }

            // Position tracking is needed only above 100 regions, since otherwise every region
            // already fits.
            if (geofenceList.size() > 100) {
                startDetectingLocationUpdates();
            }
        }
    }

    public void stopGeofencingScan() {
        // A connection still under way is cancelled, so onConnected registers nothing.
        if (!mGoogleApiClient.isConnected()) {
            mShouldStartScanning = false;
            mGoogleApiClient.disconnect();
            return;
        }

        // Removals run while still connected; disconnecting first would leave these requests
        // without a client to send them.
        stopDetectingLocationUpdates();
        pauseGeofencingScan();
        mGoogleApiClient.disconnect();
        // With the nearest list cleared, the next start falls back to the first 100 regions until
        // a new fix arrives.
        mClosestRegionList = null;
        mGeofenceRegionList = new ArrayList<>();
    }

    /**
     * Removes every geofence registered with the shared PendingIntent rather than by request id; a
     * missing location permission is only logged.
     */
    private void pauseGeofencingScan() {
        try {
            LocationServices.GeofencingApi
                    .removeGeofences(mGoogleApiClient, getGeofencePendingIntent())
                    .setResultCallback(this);
        } catch (SecurityException securityException) {
            logSecurityException(securityException);
        }
    }

    /**
     * Registers the given geofences against the PendingIntent; the outcome arrives asynchronously
     * in onResult, and a SecurityException is logged rather than thrown.
     */
    private void initializeScanning(List<Geofence> selectedGeofenceList) {
        try {
            LocationServices.GeofencingApi.addGeofences(
                    mGoogleApiClient,
                    GeofencingUtils.createGeofencingRequest(selectedGeofenceList),
                    getGeofencePendingIntent()
            ).setResultCallback(this);
        } catch (SecurityException securityException) {
            logSecurityException(securityException);
        }
    }

    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d(TAG, "onConnected");
        //Trying to start scanning again after connect again
        if (mShouldStartScanning) {
            mShouldStartScanning = false;
            Log.d(TAG, "startingGeofencingScan");
            BeaconDatabase db = BeaconDatabase.getInstance(mContext);

            List<GeofenceRegion> geofenceRegionList = db.getGeofences();
            mGeofenceRegionList = geofenceRegionList;

            List<Geofence> geofenceList = new ArrayList<>();

            for (GeofenceRegion geofenceRegion: geofenceRegionList) {
                geofenceList.add(GeofencingUtils.createGeofence(geofenceRegion));
            }

            if (geofenceList.size() > 100 && mClosestRegionList != null) {
                if (!mClosestRegionList.isEmpty()) {
                    List<Geofence> closestGeofenceList = new ArrayList<>();
                    for (GeofenceRegion geofenceRegion: mClosestRegionList) {
                        closestGeofenceList.add(GeofencingUtils.createGeofence(geofenceRegion));
                    }
                    initializeScanning(closestGeofenceList);
                }
            } else {
                List<Geofence> maxGeofences = new ArrayList<>();
                int maxIndex = Math.min(geofenceList.size(), 100);
                for (int i = 0; i < maxIndex; i++) {
                    maxGeofences.add(geofenceList.get(i));
                }
                initializeScanning(maxGeofences);
            }

            if (geofenceList.size() > 100) {
                startDetectingLocationUpdates();
            }
        }

    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed");
    }

    /**
     * Returns the stored intent when one is set; otherwise builds a broadcast for the geofencing
     * action with request code 0 and FLAG_UPDATE_CURRENT, so equal calls yield a matching
     * PendingIntent and removals match earlier additions.
     */
    private PendingIntent getGeofencePendingIntent() {
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }

        Intent intent = new Intent(".geofencing.ACTION_RECEIVE_GEOFENCE");
        return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onResult(@NonNull Status status) {
        if (status.isSuccess()) {
            Log.d(TAG, "geofencing operation correct");
        } else {
            Log.e(TAG, "geofencing opperation error" + Integer.toString(status.getStatusCode()));
        }
    }

    private void logSecurityException(SecurityException securityException) {
        Log.e(TAG, "Invalid location permission. " +
                "You need to use ACCESS_FINE_LOCATION with geofences", securityException);
    }

    /**
     * Fixes requested at low-power priority arrive at onLocationChanged, where each one re-ranks
     * the regions.
     */
    private void startDetectingLocationUpdates() {
        Log.d(TAG, "startDetectingLocationUpdates");
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
        } catch (SecurityException e) {
            logSecurityException(e);
        }
    }

    /**
     * Unlike the request call, this is not wrapped for SecurityException.
     */
    private void stopDetectingLocationUpdates() {
        Log.d(TAG, "stopDetectingLocationUpdates");
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged");

        double currentLatitude = location.getLatitude();
        double currentLongitude = location.getLongitude();

        //Checking closest regions
        mClosestRegionList = LocationUtils.chooseClosestRegions(currentLatitude, currentLongitude, mGeofenceRegionList);

        List<Geofence> geofenceList = new ArrayList<>();

        for (GeofenceRegion geofenceRegion:mClosestRegionList){
            geofenceList.add(GeofencingUtils.createGeofence(geofenceRegion));
        }

        if (geofenceList.size() > 0) {
            pauseGeofencingScan();
            initializeScanning(geofenceList);
        }
    }
}
