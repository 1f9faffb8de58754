package com.galvolin.sdk.scanner;

import com.galvolin.sdk.scanner.Beacon;

/** Told when a beacon of a registered region changes its proximity zone. */
interface BeaconRegionListener {
    void onProximityZoneChanged(in Beacon beacon, int previousZone, int curZone);
}
