package com.galvolin.sdk.geofencing;

parcelable GeofenceRegion;
