/*
 * Converts GeofenceRegion objects into Play services Geofence objects and wraps lists of them in
 * the GeofencingRequest that GeofencingScanner registers.
 */
package com.galvolin.sdk.geofencing;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;

import java.util.List;

public class GeofencingUtils {

    public static Geofence createGeofence(GeofenceRegion geofenceRegion) {
        return createGeofence(geofenceRegion.getRequestId(), geofenceRegion.getLatitude(), geofenceRegion.getLongitude(), geofenceRegion.getRadius());
    }

    /**
     * Each geofence is a circle of the given radius in meters around lat and lng. It never expires
     * and reports both entering and leaving, and the request id is what comes back in transition
     * events.
     */
    private static Geofence createGeofence(String requestId, double lat, double lng, float radius) {
        return new Geofence.Builder()
                .setRequestId(requestId)
                .setCircularRegion(
                        lat,
                        lng,
                        radius
                )
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
    }

    public static GeofencingRequest createGeofencingRequest(List<Geofence> geofenceList) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // Geofences the device is already inside fire an enter transition as soon as they are
        // added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofenceList);
        return builder.build();
    }
}
