/*
 * Represents one detected iBeacon: its identity (MAC address, UUID, major, minor), its calibrated
 * transmit power, and the raw and smoothed RSSI with the distance estimate and proximity zone
 * derived from them. fromAdData parses a raw advertisement, and fromBeaconInfo rebuilds a beacon
 * from a stored BeaconInfo. calculateAccuracy feeds the raw RSSI through an RssiFilter to update
 * accuracy and zone. Equality and hashing use only mHash, which both factories compute from the
 * four identity fields, so two readings of the same beacon compare equal whatever their RSSI.
 */
package com.galvolin.sdk.scanner;

import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.galvolin.sdk.util.BeaconUtils;
import com.galvolin.sdk.util.UuidConverter;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * An iBeacon that can be detected and ranged by the beacon manager.
 */
public class Beacon implements Parcelable {
    private static final String TAG = Beacon.class.getSimpleName();
    private static final int ADTYPE_IBEACON = 0xFF;

    private String mMacAddress;
    private UUID mUuid;
    private int mMajor;
    private int mMinor;

    /**
     * Calibrated transmit power taken from the last payload byte; beacons built by fromBeaconInfo
     * keep 0.
     */
    private int mTxPowerLevel;
    private int mRssi;
    /**
     * Raw RSSI after passing through the caller's filter in calculateAccuracy; until then it
     * equals mRssi.
     */
    private double mFilteredRssi;
    private double mAccuracy = 0.0d;
    /**
     * Starts at UNKNOWN, the same zone BeaconManager gives unseen or lost beacons.
     */
    private int mProximityZone = ProximityZone.UNKNOWN;

    private int mHash;
    /**
     * Wall-clock ms when this object was built from a scan or a BeaconInfo; BeaconManager compares
     * it against its staleness limit.
     */
    private long mScanTimecode;

    private Beacon() {
        // Empty for instantiating a new object
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other misreads every later field.
     */
    private Beacon(@NonNull Parcel in) {
        mMacAddress = in.readString();
        ParcelUuid parceluuid= in.readParcelable(ParcelUuid.class.getClassLoader());

        mUuid = parceluuid.getUuid();
        mMajor = in.readInt();
        mMinor = in.readInt();
        mTxPowerLevel = in.readInt();
        mRssi = in.readInt();
        mFilteredRssi = in.readDouble();
        mAccuracy = in.readDouble();
        mProximityZone = in.readInt();
        mHash = in.readInt();
        mScanTimecode = in.readLong();
    }

    @NonNull
    public static Beacon fromBeaconInfo(@NonNull BeaconInfo bi) {
        Beacon beacon = new Beacon();
        beacon.mMacAddress = bi.getMacAddress();
        beacon.mUuid = bi.getUuid();
        beacon.mMajor = bi.getMajor();
        beacon.mMinor = bi.getMinor();

        // Stamped with the current time, so a restored beacon counts as freshly seen; its transmit
        // power and RSSI stay 0.
        beacon.mScanTimecode = System.currentTimeMillis();
        beacon.mHash = BeaconUtils.calculateHash(beacon.mMacAddress, beacon.mUuid, beacon.mMajor, beacon.mMinor);
        beacon.mProximityZone = bi.getZone();
        return beacon;
    }

    @Nullable
    public static Beacon fromAdData(@NonNull String macAddress, int rssi, @NonNull byte[] scanRecord) {
        Beacon beacon = null;
        // Walks the advertisement's length-type-data structures. Each starts with a length byte
        // covering the type byte and the data, so the next structure begins structLen+1 bytes on.
        for (int i = 0; i < scanRecord.length; ) {
            int structLen = scanRecord[i] & 0xFF;
            // A zero length ends the used data. A structure running to or past the array end also
            // stops parsing, e.g. a 30-byte record with i=0 and structLen=30.
            if (structLen == 0 || i + structLen >= scanRecord.length) {
                break;
            }
            int structType = scanRecord[i + 1] & 0xFF;
            if (ADTYPE_IBEACON == structType) {
                // The payload starts after the length and type bytes. If several structures have
                // this type, the last one wins. create throws IllegalArgumentException for a
                // payload that is not iBeacon data, and that exception propagates out of
                // fromAdData.
                beacon = create(macAddress, scanRecord, i+2);
                beacon.mRssi = rssi;
                beacon.mFilteredRssi = rssi;
            }
            i += structLen + 1;
        }
        // beacon is still null when no structure of the iBeacon type was found.
        if (beacon != null) {
            beacon.mScanTimecode = System.currentTimeMillis();
            beacon.mHash = BeaconUtils.calculateHash(macAddress, beacon.mUuid, beacon.mMajor, beacon.mMinor);
        }
        return beacon;
    }

    @NonNull
    public BeaconInfo getInfo() {
        return new BeaconInfo(mMacAddress, mUuid, mMajor, mMinor, mProximityZone);
    }

    @NonNull
    public String getMacAddress() {
        return this.mMacAddress;
    }

    @NonNull
    public UUID getUuid() {
        return this.mUuid;
    }

    public int getMajor() {
        return this.mMajor;
    }

    public int getMinor() {
        return this.mMinor;
    }

    public int getTxPowerLevel() {
        return mTxPowerLevel;
    }

    public double getAccuracy() {
        return this.mAccuracy;
    }

    public int getProximityZone() {
        return this.mProximityZone;
    }

    public long getScanTimecode() {
        return mScanTimecode;
    }

    /**
     * The filter keeps state, so each call adds mRssi as a new sample; calling twice for one
     * reading counts it twice. Without a filter the raw RSSI is used directly.
     */
    public void calculateAccuracy(@Nullable RssiFilter filter) {
        if (filter != null) {
            filter.addSample(mRssi);
             mFilteredRssi = filter.calculateRssi();
        }
        else {
            mFilteredRssi = mRssi;
        }
        mAccuracy = BeaconUtils.calculateAccuracy(mTxPowerLevel, mFilteredRssi);
        mProximityZone = ProximityZone.fromAccuracy(mAccuracy);
    }

    public int getRssi() {
        return mRssi;
    }

    public double getFilteredRssi() {
        return mFilteredRssi;
    }

    public boolean matchesRegion(@NonNull BeaconRegion region) {
        return region.matchesBeacon(this);
    }

    /**
     * Each matchesRegion overload returns true at the first matching region and false for an empty
     * collection.
     */
    public boolean matchesRegion(@NonNull BeaconRegion[] regions) {
        for (BeaconRegion region : regions) {
            if (region.matchesBeacon(this)) {
                return true;
            }
        }
        return false;
    }

    public boolean matchesRegion(@NonNull Set<BeaconRegion> regions) {
        for (BeaconRegion region : regions) {
            if (region.matchesBeacon(this)) {
                return true;
            }
        }
        return false;
    }

    public boolean matchesRegion(@NonNull List<BeaconRegion> regions) {
        for (BeaconRegion region : regions) {
            if (region.matchesBeacon(this)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (obj instanceof Beacon)
            return mHash == ((Beacon)obj).mHash;
        return false;
    }

    @Override
    public int hashCode() {
        return mHash;
    }

    @Override
    @NonNull
    public String toString() {
        return "[address:" + mMacAddress + ",uuid:" + mUuid.toString() + ",major:" + mMajor + ",minor:" + mMinor
                + ",txpower:" + mTxPowerLevel + ",rssi:" + mRssi + "]";
    }

    private static Beacon create(String macAddress, byte[] data, int offset) {
        // Needs 25 bytes from offset: four prefix bytes, the UUID from offset+4, the two-byte
        // major and minor at offset+20 and offset+22, and the power byte at offset+24.
        if (data == null || offset < 0 || data.length < 25 || data.length - offset < 25) {
            throw new IllegalArgumentException("The byte sequence cannot be parsed as an iBeacon");
        }
        if (((data[offset + 0]&0xFF) != 0x4c) ||
            ((data[offset + 1]&0xFF) != 0) ||
            ((data[offset + 2]&0xFF) != 2) ||
            ((data[offset + 3]&0xFF) != 0x15))
        {
            throw new IllegalArgumentException("The byte sequence is not valid iBeacon. Required Apple, Inc. iBeacon format");
        }
        UUID uuid = UuidConverter.fromByteArray(data, offset + 4);
        if (uuid == null) {
            throw new IllegalArgumentException("Invalid iBeacon UUID value");
        }
        Beacon beacon = new Beacon();
        beacon.mMacAddress = macAddress;
        beacon.mUuid = uuid;
        // Big-endian unsigned 16-bit values: bytes 0x01 0x02 give 1*256+2 = 258.
        beacon.mMajor = (data[offset + 20]&0xFF)*256 + (data[offset + 21]&0xFF);
        beacon.mMinor = (data[offset + 22]&0xFF)*256 + (data[offset + 23]&0xFF);
        // Java bytes are signed, so a negative power level such as -59 is kept as negative by this
        // assignment.
        beacon.mTxPowerLevel = data[offset + 24];
        if (beacon.mTxPowerLevel > 127) {
            beacon.mTxPowerLevel -= 256;
        }
        return beacon;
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
        dest.writeInt(mTxPowerLevel);
        dest.writeInt(mRssi);
        dest.writeDouble(mFilteredRssi);
        dest.writeDouble(mAccuracy);
        dest.writeInt(mProximityZone);
        dest.writeInt(mHash);
        dest.writeLong(mScanTimecode);
    }

    public static final Parcelable.Creator<Beacon> CREATOR
            = new Parcelable.Creator<Beacon>() {
        @Override
        public Beacon createFromParcel(Parcel source) {
            return new Beacon(source);
        }

        @Override
        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };
}
