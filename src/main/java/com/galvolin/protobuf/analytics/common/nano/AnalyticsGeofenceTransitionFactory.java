/*
 * Defines the AnalyticsGeofenceTransition nano message, which pairs an optional AnalyticsGeofence
 * (field 1) with a transition type (field 2) limited to UNKNOWN, ENTER or EXIT. clear resets both
 * fields to their defaults. writeTo and computeSerializedSize omit defaults under identical tests
 * so the cached size stays accurate. mergeFrom loops over tags until the input ends, merging a
 * repeated geofence into the existing object and ignoring type codes it does not declare.
 */
package com.galvolin.protobuf.analytics.common.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

public interface AnalyticsGeofenceTransitionFactory {

    /**
     * The transition type uses plain int constants rather than a Java enum, so any int can be
     * assigned directly.
     */
    final class AnalyticsGeofenceTransition
            extends ExtendableMessageNano<AnalyticsGeofenceTransition> {

        private static volatile AnalyticsGeofenceTransition[] _emptyArray;

        public static AnalyticsGeofenceTransition[] emptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new AnalyticsGeofenceTransition[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * UNKNOWN, ENTER and EXIT (0, 1 and 2) are the only type values that mergeFrom stores.
         */
        public static final int UNKNOWN = 0;

        public static final int ENTER = 1;

        public static final int EXIT = 2;

        // field 'geofence'
        public AnalyticsGeofenceFactory.AnalyticsGeofence geofence;

        // field 'type'
        public int type;

        public AnalyticsGeofenceTransition() {
            this.clear();
        }

        public AnalyticsGeofenceTransition clear() {
            this.geofence = null;
            // UNKNOWN is 0, so a cleared type is left out of the output.
            this.type = AnalyticsGeofenceTransition.UNKNOWN;
            this.unknownFieldData = null;
            // Resetting cachedSize to -1 forces the size to be recomputed after the fields change.
            this.cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws java.io.IOException {
            if (this.geofence != null) {
                output.writeMessage(1, this.geofence);
            }
            // For example, an EXIT type is written as tag byte 16 followed by the varint 2, which
            // is 2 bytes in all.
            if (this.type != 0) {
                output.writeInt32(2, this.type);
            }

            // Stored unknown fields and extensions are written after the known fields.
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // The base size covers unknown fields and extensions, so it has to be included to
            // match writeTo.
            int size = super.computeSerializedSize();
            if (this.geofence != null) {
                // The size is a tag byte, a length varint and the nested geofence's own size.
                size += CodedOutputByteBufferNano.computeMessageSize(1, this.geofence);
            }
            if (this.type != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(2, this.type);
            }
            return size;
        }

        @Override
        public AnalyticsGeofenceTransition mergeFrom(
                CodedInputByteBufferNano input)
                throws java.io.IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        // Unknown tags are stored for re-serialization. A false result stops the
                        // loop and returns what was read.
                        if (!storeUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                    // Tag 10 is field 1, length-delimited.
                    case 10: {
                        // An existing geofence is reused, so a repeated field 1 merges its fields
                        // into the same object.
                        if (this.geofence == null) {
                            this.geofence = new AnalyticsGeofenceFactory.AnalyticsGeofence();
                        }
                        input.readMessage(this.geofence);
                        break;
                    }
                    // Tag 16 is (2 << 3) | 0: field 2 as a varint.
                    case 16: {
                        int value = input.readInt32();
                        // Values other than 0, 1 or 2 are read and discarded, and type keeps its
                        // earlier value. For example, a 5 after an ENTER leaves ENTER.
                        switch (value) {
                            case AnalyticsGeofenceTransition.UNKNOWN:
                            case AnalyticsGeofenceTransition.ENTER:
                            case AnalyticsGeofenceTransition.EXIT:
                                this.type = value;
                                break;
                        }
                        break;
                    }
                }
            }
        }

        /**
         * Throws InvalidProtocolBufferNanoException if the bytes are not a well-formed message.
         */
        public static AnalyticsGeofenceTransition parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new AnalyticsGeofenceTransition(),
                    data);
        }

        /**
         * Reads from the stream until readTag returns 0 or an unknown-field store returns false.
         */
        public static AnalyticsGeofenceTransition parseFrom(
                CodedInputByteBufferNano input)
                throws java.io.IOException {
            return new AnalyticsGeofenceTransition().mergeFrom(input);
        }
    }
}
