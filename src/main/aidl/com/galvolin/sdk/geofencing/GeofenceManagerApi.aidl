package com.galvolin.sdk.geofencing;

import com.galvolin.sdk.geofencing.GeofenceRegion;
import com.galvolin.sdk.geofencing.GeofenceRegionListener;

/** What GeofencingService's binder offers its clients. */
interface GeofenceManagerApi {
    boolean isStarted();
    void addRegion(in GeofenceRegion region, GeofenceRegionListener listener);
    void removeRegion(in GeofenceRegion region);
}
