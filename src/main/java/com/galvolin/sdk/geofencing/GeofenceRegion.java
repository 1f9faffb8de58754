/*
 * Holds one geofence as a Parcelable so it can travel in intents. It carries a request id,
 * coordinates, radius and a transition type, all as boxed values that may be null. Two regions
 * count as the same geofence through matchesRegion, which compares only request ids. equals and
 * hashCode are not overridden, so hash maps tell instances apart by identity. writeToParcel and
 * the Parcel constructor handle the five fields in the same order.
 */
package com.galvolin.sdk.geofencing;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

public class GeofenceRegion implements Parcelable
{
    private String mRequestId;
    private Double mLatitude;
    private Double mLongitude;
    private Float mRadius;
    private Integer mType;

    /**
     * The type holds a Geofence transition constant such as GEOFENCE_TRANSITION_ENTER when built
     * by GeofenceReceiver.
     */
    public GeofenceRegion(String requestId, Double latitude, Double longitude, Float radius, Integer type)
    {
        this.mRequestId = requestId;
        this.mLatitude = latitude;
        this.mLongitude = longitude;
        this.mRadius = radius;
        this.mType = type;
    }

    public String getRequestId()
    {
        return mRequestId;
    }

    public void setRequestId(String requestId)
    {
        mRequestId = requestId;
    }

    /**
     * This getter unboxes the Double, so it throws NullPointerException when the latitude is null;
     * the same holds for longitude, radius and type.
     */
    public double getLatitude()
    {
        return mLatitude;
    }

    public void setLatitude(Double latitude)
    {
        this.mLatitude = latitude;
    }

    public double getLongitude()
    {
        return mLongitude;
    }

    public void setLongitude(Double longitude)
    {
        this.mLongitude = longitude;
    }

    public float getRadius()
    {
        return mRadius;
    }

    public void setRadius(Float radius)
    {
        mRadius = radius;
    }

    public int getType()
    {
        return mType;
    }

    public void setType(Integer type)
    {
        this.mType = type;
    }

    /**
     * Returns true if the specified geofence region have the same request id. When having the same
     * {@link GeofenceRegion#mRequestId} then the regions are the same because they represent one
     * instance of an existing geofence region.
     *
     * @param gr GeofenceRegion
     * @return boolean
     */
    public boolean matchesRegion(@Nullable GeofenceRegion gr)
    {
        // Example: two regions with request id "a" match, and "a" against "b" does not. If either
        // id is null there is no match, even when both are null.
        return gr != null && gr.getRequestId() != null && getRequestId() != null &&
                getRequestId().equals(gr.getRequestId());
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // <Parcelable implementation>
    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mRequestId);
        // writeValue tags each value with its type and accepts null, so readValue can restore a
        // null field.
        dest.writeValue(this.mLatitude);
        dest.writeValue(this.mLongitude);
        dest.writeValue(this.mRadius);
        dest.writeValue(this.mType);
    }

    /**
     * The reads must follow writeToParcel's order: id, latitude, longitude, radius, type.
     */
    protected GeofenceRegion(Parcel in) {
        this.mRequestId = in.readString();
        this.mLatitude = (Double) in.readValue(Double.class.getClassLoader());
        this.mLongitude = (Double) in.readValue(Double.class.getClassLoader());
        this.mRadius = (Float) in.readValue(Float.class.getClassLoader());
        this.mType = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Android looks up this CREATOR to rebuild regions, for example in getParcelableArrayListExtra
     * in GeofencingManager.
     */
    public static final Parcelable.Creator<GeofenceRegion> CREATOR = new Parcelable.Creator<GeofenceRegion>() {
        @Override
        public GeofenceRegion createFromParcel(Parcel source) {
            return new GeofenceRegion(source);
        }

        @Override
        public GeofenceRegion[] newArray(int size) {
            return new GeofenceRegion[size];
        }
    };
    // </Parcelable implementation>
    ///////////////////////////////////////////////////////////////////////////////////////////////

}
