/*
 * Immutable range of minutes, from a start to an end, built by two factories that share one
 * checking constructor.
 */
package com.galvolin.sdk.config;

import android.support.annotation.IntRange;

public class Hours {

    private final int mMinutesFrom;
    private final int mMinutesTo;

    public static Hours fromMinutes(@IntRange(from = 0) int minutesFrom,
                                    @IntRange(from = 0) int minutesTo) {
        return new Hours(minutesFrom, minutesTo);
    }

    public static Hours allDay() {
        // 1440 is 24 times 60, the number of minutes in a day.
        return new Hours(0, 1440);
    }

    private Hours(@IntRange(from = 0) int minutesFrom, @IntRange(from = 0) int minutesTo) {
        // Equal bounds pass, and only a start greater than the end throws; the IntRange
        // annotations are lint hints, not runtime checks, so negative values are not rejected
        // here.
        if (minutesFrom > minutesTo) {
            throw new IllegalArgumentException("Invalid time range");
        }
        mMinutesFrom = minutesFrom;
        mMinutesTo = minutesTo;
    }

    public int getMinutesFrom() {
        return mMinutesFrom;
    }

    public int getMinutesTo() {
        return mMinutesTo;
    }

}
