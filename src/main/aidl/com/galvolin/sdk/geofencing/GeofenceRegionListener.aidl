package com.galvolin.sdk.geofencing;

import com.galvolin.sdk.geofencing.GeofenceRegion;

/** Told when a registered geofence is entered or left. */
interface GeofenceRegionListener {
    void onGeofenceZoneStateChanged(in GeofenceRegion region, int state);
}
