/*
 * Handles geofencing event intents from Google Play services. If the event reports an error, its
 * code is logged. For an enter or exit transition, each triggering geofence is turned into a
 * GeofenceRegion carrying only its request id and the transition type. The list is then sent as a
 * local broadcast with the GEOFENCE_STATE_CHANGE_DETECTED action, which GeofencingManager's
 * receiver listens for.
 */
package com.galvolin.sdk.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;

public class GeofenceReceiver extends BroadcastReceiver
{
    private static final String TAG = GeofenceReceiver.class.getSimpleName();
    /**
     * Set at the start of each onReceive so sendBroadcastMessage can reach LocalBroadcastManager.
     */
    Context mContext;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        mContext = context;

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            // Each helper parses the intent again with GeofencingEvent.fromIntent instead of
            // receiving the parsed event.
            handleError(intent);
        } else {
            handleEnterExit(intent);
        }
    }

    private void handleError(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        Log.e(TAG, "handleError " + geofencingEvent.getErrorCode());
    }

    private void handleEnterExit(Intent intent) {
        Log.d(TAG, "handleEnterExit");
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Any other transition value, such as dwell, is only logged and nothing is broadcast.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
            sendBroadcastMessage(triggeringGeofences, geofenceTransition);
            Log.d(TAG, "entered or exited geofence");
        } else {
            Log.e(TAG, "geofence transition invalid type");
        }
    }

    private void sendBroadcastMessage(List<Geofence> triggeringGeofences, int type) {
        Log.d(TAG,"send broadcast message");
        ArrayList<GeofenceRegion> triggeringRegions = new ArrayList<>();

        for (Geofence geofence : triggeringGeofences) {
            // Latitude, longitude and radius are null here. Their getters would throw
            // NullPointerException on unboxing, so receivers may read only the request id and the
            // type.
            GeofenceRegion geofenceRegion = new GeofenceRegion(geofence.getRequestId(),null,null,null, type);
            triggeringRegions.add(geofenceRegion);
        }

        Intent notifyIntent = new Intent(GeofencingScanner.GEOFENCE_STATE_CHANGE_DETECTED);
        notifyIntent.putParcelableArrayListExtra(GeofencingScanner.TRIGGERING_GEOFENCES, triggeringRegions);

        // A local broadcast is delivered only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(notifyIntent);
    }
}
