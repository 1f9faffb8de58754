/*
 * Maps distance estimates and names onto four integer zone codes, 1 to 4. fromAccuracy buckets a
 * value by inclusive upper bounds: 0.4 gives IMMEDIATE, 1.2 gives NEAR and 25 gives FAR, while
 * anything negative or above 30 gives UNKNOWN.
 */
package com.galvolin.sdk.scanner;

import android.support.annotation.NonNull;

public class ProximityZone {
    private static final double IMMEDIATE_MAX_ACCURACY = 0.5;
    private static final double NEAR_MAX_ACCURACY = 2.0;
    private static final double FAR_MAX_ACCURACY = 30.0;

    /**
     * The order must match the constants, since NAMES[code - 1] is the name for each code.
     */
    private static final String[] NAMES = new String[] {"Immediate", "Near", "Far", "Unknown"};

    public static final int IMMEDIATE = 1;
    public static final int NEAR = 2;
    public static final int FAR = 3;
    public static final int UNKNOWN = 4;

    public static int fromAccuracy(double accuracy){
        if(accuracy<0) {
            return UNKNOWN;
        } else if(accuracy <= IMMEDIATE_MAX_ACCURACY) {
            return IMMEDIATE;
        } else if(accuracy <= NEAR_MAX_ACCURACY) {
            return NEAR;
        } else if(accuracy <= FAR_MAX_ACCURACY) {
            return FAR;
        }

        return UNKNOWN;
    }

    public static int fromString(@NonNull String proximityZone){
        for(int i=0;i<NAMES.length;i++){
            if(proximityZone.equalsIgnoreCase(NAMES[i])){
                // Matching ignores case, so "near" returns 2; unrecognised strings fall through to
                // UNKNOWN.
                return i+1;
            }
        }

        return UNKNOWN;
    }

    public static String toString(int proximityZone) {
        if(proximityZone>=IMMEDIATE && proximityZone<=UNKNOWN) {
            return NAMES[proximityZone-1];
        }

        return NAMES[UNKNOWN-1];
    }
}
