/*
 * Converts between a UUID and its 16-byte big-endian form. Bytes 0 to 7 hold the most significant
 * 64 bits and bytes 8 to 15 the least significant, so the two methods mirror each other.
 */
package com.galvolin.sdk.util;

import java.util.UUID;

public class UuidConverter {

    /**
     * Converts the byte array to UUID
     *
     * @param array
     * @param offset
     * @return UUID
     */
    public static UUID fromByteArray(byte[] array, int offset) {
        // Needs 16 bytes starting at offset. A null array, a negative offset or too few bytes give
        // null instead of an exception.
        if (array != null && offset >= 0
                && array.length > offset + 15 && offset <= Integer.MAX_VALUE - 15) {
            // Each byte is masked with 0xFF before widening to long, so a negative byte does not
            // sign-extend. For example, 0x80 contributes only 0x80 at its position, not a run of
            // high one-bits.
            return new UUID((long)(array[offset] & 0xFF) << 56 | (long)(array[offset + 1] & 0xFF) << 48 | (long)(array[offset + 2] & 0xFF) << 40 | (long)(array[offset + 3] & 0xFF) << 32 | (long)(array[offset + 4] & 0xFF) << 24 | (long)(array[offset + 5] & 0xFF) << 16 | (long)(array[offset + 6] & 0xFF) << 8 | (long)(array[offset + 7] & 0xFF) << 0, (long)(array[offset + 8] & 0xFF) << 56 | (long)(array[offset + 9] & 0xFF) << 48 | (long)(array[offset + 10] & 0xFF) << 40 | (long)(array[offset + 11] & 0xFF) << 32 | (long)(array[offset + 12] & 0xFF) << 24 | (long)(array[offset + 13] & 0xFF) << 16 | (long)(array[offset + 14] & 0xFF) << 8 | (long)(array[offset + 15] & 0xFF) << 0);
        } else {
            return null;
        }
    }

    /**
     * Writes a UUID to a byte array
     *
     * @param uuid
     * @return byte array
     */
    public static byte[] toByteArray(UUID uuid) {
        // A null uuid throws NullPointerException here.
        long msb = uuid.getMostSignificantBits();
        byte[] array = new byte[16];

        // Each step shifts right and keeps the low 8 bits, taking bytes from highest to lowest.
        // For example, msb 0x0123456789ABCDEF gives array[0] = 0x01 and array[7] = 0xEF.
        array[0] = (byte)(msb >> 56 & 255L);
        array[1] = (byte)(msb >> 48 & 255L);
        array[2] = (byte)(msb >> 40 & 255L);
        array[3] = (byte)(msb >> 32 & 255L);
        array[4] = (byte)(msb >> 24 & 255L);
        array[5] = (byte)(msb >> 16 & 255L);
        array[6] = (byte)(msb >> 8 & 255L);
        array[7] = (byte)(msb >> 0 & 255L);

        long lsb = uuid.getLeastSignificantBits();

        array[8] = (byte)(lsb >> 56 & 255L);
        array[9] = (byte)(lsb >> 48 & 255L);
        array[10] = (byte)(lsb >> 40 & 255L);
        array[11] = (byte)(lsb >> 32 & 255L);
        array[12] = (byte)(lsb >> 24 & 255L);
        array[13] = (byte)(lsb >> 16 & 255L);
        array[14] = (byte)(lsb >> 8 & 255L);
        array[15] = (byte)(lsb >> 0 & 255L);

        return array;
    }

}
