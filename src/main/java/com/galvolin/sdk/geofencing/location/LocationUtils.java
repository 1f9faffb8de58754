/*
 * Ranks regions by haversine distance from a point and returns at most the 100 nearest, nearest
 * first.
 */
package com.galvolin.sdk.geofencing.location;

import com.galvolin.sdk.geofencing.GeofenceRegion;
import com.galvolin.sdk.util.HaversineCalculator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocationUtils {

    private final static int MAX_GEOFENCES = 100;

    /**
     * Example: for 250 regions the result holds the 100 with the smallest distance; for 40 regions
     * all 40 come back in ascending distance; an empty input gives an empty list. The input list
     * itself is not reordered.
     */
    public static List<GeofenceRegion> chooseClosestRegions(double currentLatitude, double currentLongitude, List<GeofenceRegion> regionList) {

        List<RegionWithDistance> regionWithDistanceList = new ArrayList<>();
        List<GeofenceRegion> closestRegionList = new ArrayList<>();
        //Calculating distances with the current location
        for (GeofenceRegion geofenceRegion : regionList) {
            double distance = HaversineCalculator.haversine(geofenceRegion.getLatitude(), geofenceRegion.getLongitude(), currentLatitude, currentLongitude);
            regionWithDistanceList.add(new RegionWithDistance(distance, geofenceRegion));
        }

        //Sorting the geofences
        Collections.sort(regionWithDistanceList, new Comparator<RegionWithDistance>() {
            public int compare(RegionWithDistance r1, RegionWithDistance r2) {
                return r1.getDistance().compareTo(r2.getDistance());
            }
        });

        //Choosing the first 100 regions
        int i = 0;
        for (RegionWithDistance regionWithDistance : regionWithDistanceList) {
            // Stops after MAX_GEOFENCES entries, so the result never exceeds the cap that
            // GeofencingScanner registers.
            if (i >= MAX_GEOFENCES) {
                break;
            }
            closestRegionList.add(regionWithDistance.getRegion());
            i++;
        }

        return closestRegionList;
    }

}
