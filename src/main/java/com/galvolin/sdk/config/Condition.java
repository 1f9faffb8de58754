/*
 * Immutable condition keyed on a beacon id, which can be narrowed further by an optional zone and
 * direction.
 */
package com.galvolin.sdk.config;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class Condition {
    private final String mBeaconId;
    /**
     * Zone and direction are boxed Integers, so either may be null; their getters are marked
     * nullable, and callers must check for null.
     */
    private final Integer mZone;
    private final Integer mDirection;

    /**
     * The only way to build a Condition, because the constructor is private; it stores its
     * arguments unchanged.
     */
    public static Condition fromBeacon(@NonNull String beaconId, Integer zone, Integer direction) {
        return new Condition(beaconId, zone, direction);

    }

    private Condition(@NonNull String beaconId, Integer zone, Integer direction) {
        this.mBeaconId = beaconId;
        this.mZone = zone;
        this.mDirection = direction;
    }

    public String getBeaconId() {
        return mBeaconId;
    }

    @Nullable
    public Integer getZone() {
        return mZone;
    }

    @Nullable
    public Integer getDirection() {
        return mDirection;
    }

}
