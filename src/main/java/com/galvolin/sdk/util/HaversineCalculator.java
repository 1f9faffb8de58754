/*
 * Computes great-circle distance with the haversine formula on a sphere of fixed mean radius, so
 * the earth's flattening and altitude are ignored.
 */
package com.galvolin.sdk.util;

public class HaversineCalculator {

    private static final double EARTH_RADIUS_METERS = 6371000;

    /**
     * Great-circle distance in meters between two points given in degrees.
     */
    public static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Two points one degree of latitude apart on the same meridian come out at about 111 km.
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.sqrt(a));
    }
}
