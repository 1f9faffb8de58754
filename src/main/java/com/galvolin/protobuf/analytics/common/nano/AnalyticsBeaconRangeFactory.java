/*
 * Defines the AnalyticsBeaconRange nano message. It pairs an optional AnalyticsBeacon (field 1)
 * with a zone code (field 3) and two floats, range (field 4) and accuracy (field 5). writeTo and
 * computeSerializedSize skip fields that are at their defaults under the same tests, so the
 * predicted size matches the bytes written. mergeFrom reads tags until the input ends, merges a
 * repeated beacon into the existing one and keeps only the zone codes declared here.
 */
package com.galvolin.protobuf.analytics.common.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

public interface AnalyticsBeaconRangeFactory {

    /**
     * No field 2 is read or written. A field-2 tag in the input falls to the unknown-field branch
     * of mergeFrom.
     */
    final class AnalyticsBeaconRange
        extends ExtendableMessageNano<AnalyticsBeaconRange> {

        private static volatile AnalyticsBeaconRange[] _emptyArray;

        /**
         * Uses the same double-checked lazy creation as the other messages, and shares
         * InternalNano's lock with them.
         */
        public static AnalyticsBeaconRange[] emptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new AnalyticsBeaconRange[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * UNKNOWN through IMMEDIATE (0 to 3) are the only zone values that mergeFrom stores.
         */
        public static final int UNKNOWN = 0;

        public static final int FAR = 1;

        public static final int NEAR = 2;

        public static final int IMMEDIATE = 3;

        // field 'beacon'
        public AnalyticsBeaconFactory.AnalyticsBeacon beacon;

        // field 'zone'
        public int zone;

        // field 'range'
        public float range;

        // field 'accuracy'
        public float accuracy;

        public AnalyticsBeaconRange() {
            this.clear();
        }

        public AnalyticsBeaconRange clear() {
            this.beacon = null;
            // UNKNOWN is 0, so a cleared zone is never written.
            this.zone = AnalyticsBeaconRange.UNKNOWN;
            this.range = 0F;
            this.accuracy = 0F;
            this.unknownFieldData = null;
            this.cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws java.io.IOException {
            if (this.beacon != null) {
                output.writeMessage(1, this.beacon);
            }
            if (this.zone != 0) {
                output.writeInt32(3, this.zone);
            }
            // The comparison uses bit patterns, not ==. -0F has the bits 0x80000000, which differ
            // from those of 0F, so negative zero is written. NaN also has non-zero bits and is
            // written.
            if (Float.floatToIntBits(this.range)
                    != Float.floatToIntBits(0F)) {
                output.writeFloat(4, this.range);
            }
            if (Float.floatToIntBits(this.accuracy)
                    != Float.floatToIntBits(0F)) {
                output.writeFloat(5, this.accuracy);
            }

            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (this.beacon != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(1, this.beacon);
            }
            // For example, zone NEAR (2) costs one tag byte plus one value byte, so 2 bytes.
            if (this.zone != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(3, this.zone);
            }
            if (Float.floatToIntBits(this.range)
                    != Float.floatToIntBits(0F)) {
                // A float field always takes a 1-byte tag plus 4 fixed bytes, so 5 bytes.
                size += CodedOutputByteBufferNano.computeFloatSize(4, this.range);
            }
            if (Float.floatToIntBits(this.accuracy)
                    != Float.floatToIntBits(0F)) {
                size += CodedOutputByteBufferNano.computeFloatSize(5, this.accuracy);
            }
            return size;
        }

        @Override
        public AnalyticsBeaconRange mergeFrom(
                CodedInputByteBufferNano input)
                throws java.io.IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        if (!storeUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                    case 10: {
                        // Reusing an existing beacon makes a repeated field 1 merge into it
                        // instead of replacing it.
                        if (this.beacon == null) {
                            this.beacon = new AnalyticsBeaconFactory.AnalyticsBeacon();
                        }
                        input.readMessage(this.beacon);
                        break;
                    }
                    case 24: {
                        int value = input.readInt32();
                        // Codes outside 0 to 3 are consumed and dropped, and zone keeps its
                        // previous value. For example, 7 leaves a zone of FAR in place.
                        switch (value) {
                            case AnalyticsBeaconRange.UNKNOWN:
                            case AnalyticsBeaconRange.FAR:
                            case AnalyticsBeaconRange.NEAR:
                            case AnalyticsBeaconRange.IMMEDIATE:
                                this.zone = value;
                                break;
                        }
                        break;
                    }
                    // Tag 37 is (4 << 3) | 5: field 4 with the 32-bit fixed wire type.
                    case 37: {
                        this.range = input.readFloat();
                        break;
                    }
                    // Tag 45 is (5 << 3) | 5: field 5, fixed 32-bit.
                    case 45: {
                        this.accuracy = input.readFloat();
                        break;
                    }
                }
            }
        }

        public static AnalyticsBeaconRange parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new AnalyticsBeaconRange(), data);
        }

        public static AnalyticsBeaconRange parseFrom(
                CodedInputByteBufferNano input)
                throws java.io.IOException {
            return new AnalyticsBeaconRange().mergeFrom(input);
        }
    }
}
