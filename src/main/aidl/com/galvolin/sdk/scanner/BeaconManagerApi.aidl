package com.galvolin.sdk.scanner;

import com.galvolin.sdk.scanner.BeaconRegion;
import com.galvolin.sdk.scanner.BeaconRegionListener;
import com.galvolin.sdk.scanner.BeaconsListener;

/** What BeaconService's binder offers its clients. */
interface BeaconManagerApi {
    boolean isStarted();
    void addListener(BeaconsListener listener);
    void removeListener(BeaconsListener listener);
    void addRegion(in BeaconRegion region, BeaconRegionListener listener);
    void removeRegion(in BeaconRegion region);
    double getBeaconAccuracy(int hashCode);
}
