package com.galvolin.sdk.util;

import android.support.annotation.NonNull;

import com.galvolin.sdk.scanner.BeaconInfo;

import java.util.UUID;

public class BeaconUtils {
    /**
     * Fixed 9-byte prefix copied to the start of every advertisement built by createAdData.
     */
    private static final byte[] IBEACON_AD_HEADER = {2, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00,
        0x02, 0x15};

    /**
     * Weight of the new sample. For example, new -60 and previous -70 give -15 + -52.5 = -67.5.
     */
    private static final double FILTER_FACTOR = 0.25;

    public static double calculateAccuracy(int txPower, double rssi) {
        // An rssi of 0 means no reading and yields -1. txPower must be nonzero, or the ratio
        // becomes infinite.
        if (rssi == 0) {
            return -1.0; // if we cannot determine accuracy, return -1.
        }

        double ratio = rssi*1.0/txPower;
        // For example, rssi -50 with txPower -59 gives a ratio of 0.847 and about 0.19; rssi -60
        // gives a ratio above 1 and takes the second formula.
        if (ratio < 1.0) {
            return Math.pow(ratio, 10);
        } else {
            return (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
        }
    }

    /**
     * Low pass filter
     * @param newValue
     * @param previousValue
     * @return
     */
    public static double lowPassFilter(double newValue, double previousValue) {
        return newValue*FILTER_FACTOR + previousValue*(1 - FILTER_FACTOR);
    }

    /**
     * 0x02 0x01 0x06 0x1A 0xFF 0x4C 0x00 0x02 0x15 [16 UUID bytes] [2 MAJOR bytes] [2 MINOR bytes]
     * [1 TxPower byte]
     * @param uuid
     * @param major
     * @param minor
     * @param txPower
     * @return
     */
    public static byte[] createAdData(@NonNull UUID uuid, int major, int minor, int txPower) {
        // 9 header + 16 UUID + 2 major + 2 minor + 1 tx power = 30 bytes.
        byte[] adData = new byte[30];

        int i = 0;
        System.arraycopy(IBEACON_AD_HEADER, 0, adData, i, IBEACON_AD_HEADER.length);
        i += IBEACON_AD_HEADER.length;

        // UUID
        byte[] uuidByteArray = UuidConverter.toByteArray(uuid);
        System.arraycopy(uuidByteArray, 0, adData, i, uuidByteArray.length);
        i += uuidByteArray.length;

        // Major
        adData[i++] = (byte) ((major >> 8) & 0xff);
        adData[i++] = (byte) (major & 0xff);

        // Minor
        adData[i++] = (byte) ((minor >> 8) & 0xff);
        adData[i++] = (byte) (minor & 0xff);

        // Tx power
        adData[i] = (byte) (txPower);

        return adData;
    }

    /**
     * Calculate beacon hash
     * @param bi
     * @return
     */
    public static int calculateHash(@NonNull BeaconInfo bi) {
        return calculateHash(bi.getMacAddress(), bi.getUuid(), bi.getMajor(), bi.getMinor());
    }

    /**
     * Calculate beacon hash
     * @param macAddress
     * @param uuid
     * @param major
     * @param minor
     * @return
     */
    public static int calculateHash(@NonNull String macAddress, UUID uuid, int major, int minor) {
        // macAddress is not part of the result, so beacons differing only by MAC address hash
        // equally.
        int result = 17;
        result = 31 * result + (uuid != null ? uuid.hashCode() : 0);
        result = 31 * result + major;
        result = 31 * result + minor;
        return result;
    }

}
