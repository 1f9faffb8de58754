/*
 * Immutable, parcelable snapshot of a beacon's identity and proximity zone. Beacon.getInfo and
 * fromBeacon both build it from a Beacon's current fields. Beacon.fromBeaconInfo turns it back
 * into a Beacon, and a list of them can seed a BeaconManager.
 */
package com.galvolin.sdk.scanner;

import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.UUID;

public class BeaconInfo implements Parcelable {
    private final String mMacAddress;
    private final UUID mUuid;
    private final int mMajor;
    private final int mMinor;
    /**
     * A ProximityZone constant. Beacon.fromBeaconInfo copies it into the restored beacon, and
     * BeaconManager's constructor also uses it as that beacon's starting tracked zone.
     */
    private final int mZone;


    public static BeaconInfo fromBeacon(@NonNull Beacon beacon) {
        return new BeaconInfo(beacon.getMacAddress(), beacon.getUuid(), beacon.getMajor(), beacon.getMinor(),
                beacon.getProximityZone());
    }

    /**
     * The zone defaults to UNKNOWN, matching Beacon's initial zone.
     */
    public BeaconInfo(@NonNull String macAddress, @NonNull UUID uuid, int major, int minor) {
        this(macAddress, uuid, major, minor, ProximityZone.UNKNOWN);
    }

    public BeaconInfo(@NonNull String macAddress, @NonNull UUID uuid, int major, int minor, int zone) {
        mMacAddress = macAddress;
        mUuid = uuid;
        mMajor = major;
        mMinor = minor;
        mZone = zone;
    }

    /**
     * Reads in the same order writeToParcel writes: address, UUID, major, minor, zone; the two
     * must change together.
     */
    private BeaconInfo(@NonNull Parcel in) {
        mMacAddress = in.readString();
        ParcelUuid parceluuid= in.readParcelable(ParcelUuid.class.getClassLoader());

        mUuid = parceluuid.getUuid();
        mMajor = in.readInt();
        mMinor = in.readInt();
        mZone = in.readInt();
    }

    public String getMacAddress() {
        return this.mMacAddress;
    }

    public UUID getUuid() {
        return this.mUuid;
    }

    public int getMajor() {
        return this.mMajor;
    }

    public int getZone() {
        return this.mZone;
    }

    public int getMinor() {
        return mMinor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(mMacAddress);
        dest.writeParcelable(new ParcelUuid(mUuid), flags);
        dest.writeInt(mMajor);
        dest.writeInt(mMinor);
        dest.writeInt(mZone);
    }

    public static final Parcelable.Creator<BeaconInfo> CREATOR
            = new Parcelable.Creator<BeaconInfo>() {
        @Override
        public BeaconInfo createFromParcel(Parcel source) {
            return new BeaconInfo(source);
        }

        @Override
        public BeaconInfo[] newArray(int size) {
            return new BeaconInfo[size];
        }
    };
}
