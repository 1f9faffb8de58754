package com.galvolin.sdk.scanner;

import com.galvolin.sdk.scanner.Beacon;

/** Receives the list of beacons in range from BeaconManager. */
interface BeaconsListener {
    void onBeacons(in Beacon[] beacons);
}
