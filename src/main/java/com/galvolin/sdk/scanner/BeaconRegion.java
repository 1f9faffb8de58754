package com.galvolin.sdk.scanner;

import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.UUID;

/**
 * A region of beacons, described by proximity UUID, major and minor values.
 *
 * These objects are immutable.
 */
public final class BeaconRegion implements Parcelable {

    public static class Builder {
        private UUID mProximityUuid;
        private Integer mMajor;
        private Integer mMinor;

        public Builder() {

        }

        public Builder setProximityUuid(UUID proximityUuid) {
            mProximityUuid = proximityUuid;
            return this;
        }

        public Builder setMajor(int major) {
            mMajor = major;
            return this;
        }

        public Builder setMinor(int minor) {
            mMinor = minor;
            return this;
        }

        public BeaconRegion build() {
            return new BeaconRegion(this);
        }
    }

    private final UUID mId;
    private final UUID mProximityUuid;
    private final Integer mMajor;
    private final Integer mMinor;
    private final int mHash;

    /**
     * Create a Region object from the builder's values. Fields left null act as wildcards.
     *
     * @param builder the builder holding the proximity UUID, major and minor values
     */
    private BeaconRegion(@NonNull Builder builder) {
        // The id is random on every build, so two regions built from the same values still differ
        // in hash and are not equal.
        mId = UUID.randomUUID();
        mProximityUuid = builder.mProximityUuid;
        mMajor = builder.mMajor;
        mMinor = builder.mMinor;
        // The hash is fixed here because equals compares hashes only; it also covers the random
        // id.
        mHash = calculateHash(mId, mProximityUuid, mMajor, mMinor);
    }


    public BeaconRegion(@NonNull Parcel in) {
        // The read order must match writeToParcel: id, then a flag and value for the proximity
        // UUID, major and minor, then the hash.
        ParcelUuid id = in.readParcelable(ParcelUuid.class.getClassLoader());
        mId = id.getUuid();
        // A flag of 0 means the field was null when written, and nothing follows it for that
        // field.
        if (in.readInt() != 0) {
            ParcelUuid proximityUuid = in.readParcelable(ParcelUuid.class.getClassLoader());
            mProximityUuid = proximityUuid.getUuid();
        } else {
            mProximityUuid = null;
        }
        if (in.readInt() != 0) {
            mMajor = in.readInt();
        } else {
            mMajor = null;
        }
        if (in.readInt() != 0) {
            mMinor = in.readInt();
        } else {
            mMinor = null;
        }
        // The hash is read rather than recomputed, so an unparcelled copy stays equal to the
        // region it came from.
        mHash = in.readInt();
    }

    /**
     * Returns the unique identifier of this region.
     * It is automatically generated and is set in the constructor.
     */
    @NonNull
    public UUID getId() {
        return mId;
    }


    /**
     * Returns the proximity UUID of this region.
     */
    @Nullable
    public UUID getProximityUuid() {
        return mProximityUuid;
    }


    /**
     * Returns the major number value of this region.
     */
    @Nullable
    public Integer getMajor() {
        return mMajor;
    }

    /**
     * Returns the minor number value of this region.
     */
    @Nullable
    public Integer getMinor() {
        return mMinor;
    }

    /**
     * Returns whether the beacon lies in this region. A null beacon never matches.
     */
    public boolean matchesBeacon(@Nullable Beacon beacon) {
        // The beacon's own UUID, major and minor are checked against the same wildcard rules.
        return beacon != null && matchesBeacon(beacon.getUuid(), beacon.getMajor(),
                beacon.getMinor());
    }


    /**
     * Returns whether the given values lie in this region.
     * Null fields of this region match any value.
     */
    public boolean matchesBeacon(@NonNull UUID proximityUuid, int major, int minor) {
        // The proximityUuid argument is only read when this region has a UUID set.
        if (mProximityUuid != null && !proximityUuid.equals(mProximityUuid))  {
            return false;
        }

        // mMajor is unboxed here, so the comparison is by value, not by reference.
        if (mMajor != null && major != mMajor) {
            return false;
        }

        if (mMinor != null && minor != mMinor) {
            return false;
        }

        return true;
    }

    private static int calculateHash(@NonNull UUID id, @Nullable UUID proximityUuid, @Nullable Integer major, @Nullable Integer minor) {
        int result = 17;
        result = 31 * result + id.hashCode();
        result = 31 * result + (proximityUuid != null ? proximityUuid.hashCode() : 0);
        // A null major or minor adds 0, the same as a value of 0; the random id still keeps such
        // regions apart.
        result = 31 * result + (major != null ? major : 0);
        result = 31 * result + (minor != null ? minor : 0);
        return result;
    }

    /**
     * For debugging purposes
     */
    @Override
    public String toString() {
        String ret = "[";
        ret += "id:" + mId.toString();
        ret += ",uuid:" + (mProximityUuid != null ? mProximityUuid.toString() : "null");
        ret += ",major:" + (mMajor != null ? mMajor : "null");
        ret += ",minor:" + (mMinor != null ? mMinor : "null");
        ret += ",hash:" + mHash;
        ret += "]";
        return ret;
    }

    /**
     * Comparison function optimized for fast operation.
     * Do not attempt to do deep equality comparisons of the objects.
     */
    @Override
    public boolean equals(Object that) {
        // Equality rests on the hash alone, so only a parcelled copy or the same instance is
        // expected to match.
        return this == that
            || (that != null
            && that instanceof BeaconRegion
            && mHash == ((BeaconRegion) that).mHash);
    }

    /**
     * We need to override this because we overrode equals.
     */
    @Override
    public int hashCode() {
        return mHash;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(new ParcelUuid(mId), i);
        // Each nullable field is preceded by an int flag, 1 for present and 0 for null, which the
        // Parcel constructor reads back.
        if (mProximityUuid != null) {
            parcel.writeInt(1);
            parcel.writeParcelable(new ParcelUuid(mProximityUuid), i);
        } else {
            parcel.writeInt(0);
        }
        if (mMajor != null) {
            parcel.writeInt(1);
            parcel.writeInt(mMajor);
        } else {
            parcel.writeInt(0);
        }
        if (mMinor != null) {
            parcel.writeInt(1);
            parcel.writeInt(mMinor);
        } else {
            parcel.writeInt(0);
        }
        parcel.writeInt(mHash);
    }

    public static final Creator<BeaconRegion> CREATOR = new Creator<BeaconRegion>() {

        @Override
        public BeaconRegion createFromParcel(Parcel source) {
            return new BeaconRegion(source);
        }

        @Override
        public BeaconRegion[] newArray(int size) {
            return new BeaconRegion[size];
        }
    };
}
