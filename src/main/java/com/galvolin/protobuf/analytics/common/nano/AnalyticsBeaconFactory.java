/*
 * Defines two protocol buffer nano messages for a beacon's identity. AnalyticsBeacon holds a
 * one-of choice between a nested AnalyticsBeaconParams (field 1) and a string id (field 2), kept
 * as a case number plus one shared Object slot. AnalyticsBeaconParams carries a uuid string and
 * two int32 numbers. Each message writes itself in writeTo, predicts that byte count in
 * computeSerializedSize under the same conditions, and reads itself in mergeFrom, which loops over
 * wire tags until the input ends. The static parseFrom helpers create a fresh message and merge
 * into it.
 */
package com.galvolin.protobuf.analytics.common.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

/**
 * Holds the nested message classes and declares no methods of its own.
 */
public interface AnalyticsBeaconFactory {

    /**
     * The id and region setters share one storage slot, so setting either one replaces the other
     * and the serialized form carries at most one of fields 1 and 2.
     */
    final class AnalyticsBeacon
            extends ExtendableMessageNano<AnalyticsBeacon> {

        // Define mutual exclusive field
        private int beaconIdCase_ = 0;

        /**
         * Holds an AnalyticsBeaconParams when beaconIdCase_ is 1, a String when it is 2, and null
         * when it is 0. The getters, writeTo and computeSerializedSize cast by the case number, so
         * the two fields have to be changed together.
         */
        private Object beaconId_;

        /**
         * Returns 0 when neither member is set, otherwise the field number of the member that is
         * held (1 for region, 2 for id).
         */
        public int getBeaconIdCase() {
            return this.beaconIdCase_;
        }

        /**
         * Resetting both fields keeps an old value from surviving under a case number of 0.
         */
        public AnalyticsBeacon clearBeaconId() {
            this.beaconIdCase_ = 0;
            this.beaconId_ = null;
            return this;
        }

        /**
         * Volatile, so a thread that reads a non-null reference also sees the finished array.
         */
        private static volatile AnalyticsBeacon[] _emptyArray;

        /**
         * Returns one shared zero-length array. The second null check inside the lock stops two
         * threads that both saw null from each creating their own array.
         */
        public static AnalyticsBeacon[] emptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new AnalyticsBeacon[0];
                    }
                }
            }
            return _emptyArray;
        }

        // field 'region'
        public boolean hasRegion() {
            return beaconIdCase_ == 1;
        }

        /**
         * Returns null, not an empty message, when the id member or nothing is held.
         */
        public AnalyticsBeaconParams getRegion() {
            if (this.beaconIdCase_ == 1) {
                return (AnalyticsBeaconParams) this.beaconId_;
            }
            return null;
        }

        /**
         * Selecting region drops any id that was held, because both use beaconId_.
         */
        public AnalyticsBeacon setRegion(AnalyticsBeaconParams value) {
            if (value == null) {
                throw new NullPointerException();
            }
            beaconIdCase_ = 1;
            beaconId_ = value;
            return this;
        }

        // field 'id'
        public boolean hasId() {
            return beaconIdCase_ == 2;
        }

        /**
         * Returns "" whenever the id is not the active member, so an empty result cannot tell
         * "unset" from "set to empty"; hasId can.
         */
        public String getId() {
            if (this.beaconIdCase_ == 2) {
                return (String) this.beaconId_;
            }
            return "";
        }

        /**
         * Selecting id discards any region previously held in the shared slot.
         */
        public AnalyticsBeacon setId(String value) {
            this.beaconIdCase_ = 2;
            this.beaconId_ = value;
            return this;
        }

        public static final int REGION_FIELD_NUMBER = 1;

        public static final int ID_FIELD_NUMBER = 2;

        public AnalyticsBeacon() {
            this.clear();
        }

        public AnalyticsBeacon clear() {
            this.clearBeaconId();
            this.unknownFieldData = null;
            // A cachedSize of -1 marks the size as not yet computed, so the next size request
            // recomputes it instead of using a stale value.
            this.cachedSize = -1;
            return this;
        }


        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws java.io.IOException {
            // Only the active member is written. The case holds one value, so at most one of these
            // two branches runs.
            if (this.beaconIdCase_ == 1) {
                output.writeMessage(1, ((AnalyticsBeaconParams) this.beaconId_));
            }
            if (this.beaconIdCase_ == 2) {
                output.writeString(2, ((String) this.beaconId_));
            }

            // The base class appends stored unknown fields and extensions after the known fields.
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Starts from the base size so the total counts the same unknown and extension bytes
            // that writeTo emits.
            int size = super.computeSerializedSize();
            if (this.beaconIdCase_ == 1) {
                // The size is a tag byte, a length varint and the nested size. A params message
                // with every field at its default adds 1 + 1 + 0 = 2 bytes.
                size += CodedOutputByteBufferNano.computeMessageSize(1, ((AnalyticsBeaconParams) this.beaconId_));
            }
            if (this.beaconIdCase_ == 2) {
                size += CodedOutputByteBufferNano.computeStringSize(2, ((String) this.beaconId_));
            }
            return size;
        }

        @Override
        public AnalyticsBeacon mergeFrom(
                CodedInputByteBufferNano input)
                throws java.io.IOException {
            while (true) {
                // readTag yields 0 once the input is exhausted, which ends the loop through case
                // 0.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        // Unrecognized fields are kept in unknownFieldData so writeTo can emit
                        // them again. A false result stops parsing here and returns what has been
                        // read so far.
                        if (!storeUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                    // Tag 10 is (1 << 3) | 2: field 1 with the length-delimited wire type.
                    case 10: {
                        // If region is already active, the new bytes merge into the existing
                        // params. Otherwise a fresh object replaces whatever was held, such as a
                        // String id.
                        if (this.beaconIdCase_ != 1) {
                            this.beaconId_ = new AnalyticsBeaconParams();
                        }
                        input.readMessage((AnalyticsBeaconParams) this.beaconId_);
                        this.beaconIdCase_ = 1;
                        break;
                    }
                    // Tag 18 is (2 << 3) | 2. A later id replaces a region read earlier.
                    case 18: {
                        this.beaconId_ = input.readString();
                        this.beaconIdCase_ = 2;
                        break;
                    }
                }
            }
        }

        /**
         * Malformed bytes surface as InvalidProtocolBufferNanoException.
         */
        public static AnalyticsBeacon parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new AnalyticsBeacon(), data);
        }

        public static AnalyticsBeacon parseFrom(
                CodedInputByteBufferNano input)
                throws java.io.IOException {
            return new AnalyticsBeacon().mergeFrom(input);
        }
    }


    /**
     * A plain message with no one-of. Each field counts as absent when it equals its default.
     */
    final class AnalyticsBeaconParams
        extends ExtendableMessageNano<AnalyticsBeaconParams> {

        private static volatile AnalyticsBeaconParams[] _emptyArray;

        public static AnalyticsBeaconParams[] emptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new AnalyticsBeaconParams[0];
                    }
                }
            }
            return _emptyArray;
        }

        // field 'uuid'
        public String uuid;

        // field 'major'
        public int major;

        // field 'minor'
        public int minor;

        public AnalyticsBeaconParams() {
            this.clear();
        }

        /**
         * These defaults are the values writeTo skips, so a cleared message serializes to nothing
         * but its base-class data.
         */
        public AnalyticsBeaconParams clear() {
            this.uuid = "";
            this.major = 0;
            this.minor = 0;
            this.unknownFieldData = null;
            this.cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws java.io.IOException {
            // uuid has to be non-null here, because equals is called on it. An empty uuid is not
            // written.
            if (!this.uuid.equals("")) {
                output.writeString(1, this.uuid);
            }
            if (this.major != 0) {
                // For example, major = 5 is written as tag byte 16 followed by the varint 5.
                output.writeInt32(2, this.major);
            }
            if (this.minor != 0) {
                output.writeInt32(3, this.minor);
            }

            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (!this.uuid.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(1, this.uuid);
            }
            if (this.major != 0) {
                // Negative values are sign-extended to a 10-byte varint, so major = -1 adds 1 + 10
                // = 11 bytes.
                size += CodedOutputByteBufferNano.computeInt32Size(2, this.major);
            }
            if (this.minor != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(3, this.minor);
            }
            return size;
        }

        @Override
        public AnalyticsBeaconParams mergeFrom(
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
                    // Tag 10 is field 1, length-delimited, and carries the uuid string.
                    case 10: {
                        this.uuid = input.readString();
                        break;
                    }
                    // Tag 16 is (2 << 3) | 0: field 2 as a varint.
                    case 16: {
                        this.major = input.readInt32();
                        break;
                    }
                    // Tag 24 is (3 << 3) | 0: field 3 as a varint.
                    case 24: {
                        this.minor = input.readInt32();
                        break;
                    }
                }
            }
        }

        public static AnalyticsBeaconParams parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new AnalyticsBeaconParams(), data);
        }

        public static AnalyticsBeaconParams parseFrom(
                CodedInputByteBufferNano input)
                throws java.io.IOException {
            return new AnalyticsBeaconParams().mergeFrom(input);
        }
    }
}
