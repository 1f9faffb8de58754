/*
 * Defines GeoLocation, a protobuf nano message holding a latitude and longitude as doubles and an
 * integer radius. writeTo and computeSerializedSize skip any field equal to zero. mergeFrom reads
 * fields 1 and 2 as fixed 64-bit doubles and field 3 as a varint, keeping other tags as unknown
 * fields.
 */
package com.galvolin.protobuf.config.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public interface GeoLocationFactory {

    final class GeoLocation extends ExtendableMessageNano<GeoLocation> {

        /**
         * No unit or range is enforced; any double or int value is accepted and serialized.
         */
        public double latitude;
        public double longitude;
        public int radius;

        private static volatile GeoLocation[] _emptyArray;

        public static GeoLocation[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new GeoLocation[0];
                    }
                }
            }
            return _emptyArray;
        }

        public GeoLocation() {
            clear();
        }

        public GeoLocation clear() {
            latitude = 0D;
            longitude = 0D;
            radius = 0;
            unknownFieldData = null;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Compares bit patterns instead of using ==, so -0.0 and NaN count as non-default and
            // are written; only positive zero is omitted.
            if (Double.doubleToLongBits(latitude) != Double.doubleToLongBits(0D)) {
                output.writeDouble(1, latitude);
            }
            if (Double.doubleToLongBits(longitude) != Double.doubleToLongBits(0D)) {
                output.writeDouble(2, longitude);
            }
            if (radius != 0) {
                output.writeInt32(3, radius);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Each double present adds 9 bytes, one tag byte and eight fixed bytes, and the same
            // fields are counted as writeTo emits.
            int size = super.computeSerializedSize();
            if (Double.doubleToLongBits(latitude) != Double.doubleToLongBits(0D)) {
                size += CodedOutputByteBufferNano
                        .computeDoubleSize(1, latitude);
            }
            if (Double.doubleToLongBits(longitude) != Double.doubleToLongBits(0D)) {
                size += CodedOutputByteBufferNano
                        .computeDoubleSize(2, longitude);
            }
            // A negative radius is sign-extended as an int32 varint and takes 10 bytes plus the
            // tag byte.
            if (radius != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(3, radius);
            }
            return size;
        }

        @Override
        public GeoLocation mergeFrom(CodedInputByteBufferNano input) throws IOException {

            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    // Tag 9 is field 1 with the 64-bit wire type, 17 is field 2 likewise, and 24
                    // is field 3 as a varint; a later occurrence of a field overwrites the earlier
                    // value.
                    case 9:
                        latitude = input.readDouble();
                        continue;
                    case 17:
                        longitude = input.readDouble();
                        continue;
                    case 24:
                        radius = input.readInt32();
                        continue;
                    default:
                        if (!storeUnknownField(input, tag)) {
                            return this;
                        }
                        continue;
                }
            }
        }

        /**
         * Wraps a byte buffer; malformed bytes raise InvalidProtocolBufferNanoException.
         */
        public static GeoLocation parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new GeoLocation(), data);
        }

        public static GeoLocation parseFrom(CodedInputByteBufferNano input) throws IOException {
            return new GeoLocation().mergeFrom(input);
        }
    }
}
