/*
 * Pairs a GeofenceRegion with its distance from a reference point so LocationUtils can sort
 * regions by distance, and can be written to and rebuilt from a Parcel.
 */
package com.galvolin.sdk.geofencing.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.galvolin.sdk.geofencing.GeofenceRegion;

public class RegionWithDistance implements Parcelable {
    /**
     * Boxed so it can be compared with compareTo and written with writeValue, which also preserves
     * null.
     */
    private Double mDistance;
    private GeofenceRegion mRegion;

    public RegionWithDistance(Double distance, GeofenceRegion region){
        mDistance = distance;
        mRegion = region;
    }

    public Double getDistance() {
        return mDistance;
    }

    public void setDistance(Double distance) {
        this.mDistance = distance;
    }

    public GeofenceRegion getRegion() {
        return mRegion;
    }

    public void setRegion(GeofenceRegion region) {
        this.mRegion = region;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the order the Parcel constructor reads them; changing one order
        // without the other corrupts the rebuilt object.
        dest.writeValue(this.mDistance);
        dest.writeParcelable(this.mRegion, flags);
    }

    protected RegionWithDistance(Parcel in) {
        // readValue restores the type that writeValue tagged, hence the cast.
        this.mDistance = (Double) in.readValue(Double.class.getClassLoader());
        this.mRegion = in.readParcelable(GeofenceRegion.class.getClassLoader());
    }

    /**
     * The Android framework uses this to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<RegionWithDistance> CREATOR = new Parcelable.Creator<RegionWithDistance>() {
        @Override
        public RegionWithDistance createFromParcel(Parcel source) {
            return new RegionWithDistance(source);
        }

        @Override
        public RegionWithDistance[] newArray(int size) {
            return new RegionWithDistance[size];
        }
    };
}
