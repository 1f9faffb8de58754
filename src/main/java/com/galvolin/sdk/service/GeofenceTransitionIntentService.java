/*
 * Receives geofence events that Google Play location services deliver inside an Intent, keeps only
 * enter and exit transitions, and rebroadcasts the triggering geofences within the process.
 * onHandleIntent parses and filters the event, then passes the geofence list and transition code
 * to sendBroadcastMessage, which builds GeofenceRegion parcelables and sends them through
 * LocalBroadcastManager. As an IntentService, it handles each intent on a worker thread, one at a
 * time.
 */
package com.galvolin.sdk.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.galvolin.sdk.geofencing.GeofenceRegion;
import com.galvolin.sdk.geofencing.GeofencingScanner;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;

public class GeofenceTransitionIntentService extends IntentService {
    protected static final String TAG = GeofenceTransitionIntentService.class.getSimpleName();

    /**
     * Sets an identifier for the service
     */
    public GeofenceTransitionIntentService() {
        // The name passed to IntentService labels the worker thread that runs onHandleIntent.
        super(TAG);
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "constructor");
        super.onCreate();
    }

    /**
     * Handles incoming intents
     * @param intent The Intent sent by Location Services. This Intent is provided
     * to Location Services (inside a PendingIntent) when addGeofences() is called.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // An error event is dropped without any broadcast, so listeners see nothing for it.
        if (geofencingEvent.hasError()) {
            // We cannot get any information from error
            Log.e(TAG, "GeofencingEvent has error");
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Test that the reported transition was of interest.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER
                || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

            // Dwell and any other transition codes skip this branch and are only logged.
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
            sendBroadcastMessage(triggeringGeofences, geofenceTransition);
            Log.d(TAG, "entered or exited geofence");

        } else {
            Log.e(TAG, "geofence transition invalid type");
        }
    }

    /**
     * Each triggering geofence becomes a GeofenceRegion that carries only its request id and the
     * shared transition type. The three nulls leave the other constructor fields unset. The list
     * goes out as a parcelable ArrayList extra under TRIGGERING_GEOFENCES, so only receivers
     * registered with LocalBroadcastManager in this process get it.
     */
    private void sendBroadcastMessage(List<Geofence> triggeringGeofences, int transitionType) {
        Log.d(TAG, "send broadcast message");
        ArrayList<GeofenceRegion> geofenceRegions = new ArrayList<>();
        for (Geofence geofence : triggeringGeofences) {
            GeofenceRegion geofenceRegion = new GeofenceRegion(geofence.getRequestId(), null, null, null, transitionType);
            geofenceRegions.add(geofenceRegion);
        }

        Intent intent = new Intent(GeofencingScanner.GEOFENCE_STATE_CHANGE_DETECTED);
        intent.putParcelableArrayListExtra(GeofencingScanner.TRIGGERING_GEOFENCES, geofenceRegions);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
