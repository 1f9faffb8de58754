/*
 * Maps the direction names In, Out and Stay to the integer codes 1, -1 and 0, and maps codes back
 * to names.
 */
package com.galvolin.sdk.config;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

public class Direction {

    public static final int OUT = -1;
    public static final int STAY = 0;
    public static final int IN = 1;

    private static final String IN_NAME = "In";
    private static final String OUT_NAME = "Out";
    private static final String STAY_NAME = "Stay";
    private static final String UNKNOWN_NAME = "Unknown";

    /**
     * Matching ignores case, and any string other than in or out, including Unknown, yields STAY.
     */
    public static int fromString(@NonNull String direction) {
        if (direction.equalsIgnoreCase(IN_NAME))
            return IN;
        else if (direction.equalsIgnoreCase(OUT_NAME))
            return OUT;
        else return STAY;
    }

    /**
     * Codes outside -1 to 1 fall to the default and give Unknown, so fromString followed by
     * toString turns Unknown into Stay rather than back into Unknown.
     */
    public static String toString(@IntRange(from = OUT, to = IN) int direction) {
        switch (direction) {
            case IN:
                return IN_NAME;
            case OUT:
                return OUT_NAME;
            case STAY:
                return STAY_NAME;
            default:
                return UNKNOWN_NAME;
        }
    }
}
