/*
 * Defines a beacon record message for the protobuf nano runtime, made of three string fields and
 * two int fields that convert to and from the protobuf wire format. writeTo emits only fields that
 * differ from their defaults, computeSerializedSize counts the bytes for the same fields, and
 * mergeFrom reads tags until the input ends, keeping unrecognised fields as unknown data.
 */
package com.galvolin.protobuf.config.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

/**
 * Serves only to hold the Beacon message class.
 */
public interface BeaconFactory {
    /**
     * All fields are public and mutable; minor and major are plain ints stored exactly as read,
     * with no filter against a set of accepted values.
     */
    public final class Beacon extends ExtendableMessageNano<Beacon> {

        /**
         * Lazily created shared zero-length array, guarded by double-checked locking on the
         * library lock.
         */
        private static volatile Beacon[] _emptyArray;
        public static Beacon[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new Beacon[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * Field numbers follow declaration order, id as 1 through macAddress as 5; empty strings
         * and zero ints are treated as unset.
         */
        public String id;

        public String uuid;

        public int minor;

        public int major;

        public String macAddress;

        public Beacon() {
            clear();
        }

        /**
         * Resets the fields, discards unknown data and sets cachedSize to -1 so the size is
         * recomputed on the next request.
         */
        public Beacon clear() {
            id = "";
            uuid = "";
            minor = 0;
            major = 0;
            macAddress = "";
            unknownFieldData = null;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws java.io.IOException {
            // equals is called on each string field, so every string field must be non-null when
            // writing.
            if (!this.id.equals("")) {
                output.writeString(1, this.id);
            }
            if (!this.uuid.equals("")) {
                output.writeString(2, this.uuid);
            }
            // A minor of 0 cannot be told apart from unset and is not written; for example, minor
            // 0 with major 5 emits only field 4.
            if (this.minor != 0) {
                output.writeInt32(3, this.minor);
            }
            if (this.major != 0) {
                output.writeInt32(4, this.major);
            }
            if (!this.macAddress.equals("")) {
                output.writeString(5, this.macAddress);
            }
            super.writeTo(output);
        }

        /**
         * Must match the conditions in writeTo. For example, a uuid of 36 ASCII characters costs
         * one tag byte, one length byte and 36 data bytes, 38 in total.
         */
        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (!this.id.equals("")) {
                size += CodedOutputByteBufferNano
                        .computeStringSize(1, this.id);
            }
            if (!this.uuid.equals("")) {
                size += CodedOutputByteBufferNano
                        .computeStringSize(2, this.uuid);
            }
            if (this.minor != 0) {
                size += CodedOutputByteBufferNano
                        .computeInt32Size(3, this.minor);
            }
            if (this.major != 0) {
                size += CodedOutputByteBufferNano
                        .computeInt32Size(4, this.major);
            }
            if (!this.macAddress.equals("")) {
                size += CodedOutputByteBufferNano
                        .computeStringSize(5, this.macAddress);
            }
            return size;
        }

        @Override
        public Beacon mergeFrom(CodedInputByteBufferNano input)
                throws java.io.IOException {
            // Reads until readTag returns 0; a later occurrence of a field replaces the earlier
            // value.
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        if (!super.storeUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                    case 10: {
                        this.id = input.readString();
                        break;
                    }
                    // Tag 18 is field 2 shifted left by three bits, with wire type 2.
                    case 18: {
                        this.uuid = input.readString();
                        break;
                    }
                    case 24: {
                        this.minor = input.readInt32();
                        break;
                    }
                    case 32: {
                        this.major = input.readInt32();
                        break;
                    }
                    case 42: {
                        this.macAddress = input.readString();
                        break;
                    }
                }
            }
        }

        /**
         * Parses a full byte array into a fresh Beacon; malformed input surfaces as
         * InvalidProtocolBufferNanoException.
         */
        public static Beacon parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new Beacon(), data);
        }

        public static Beacon parseFrom(CodedInputByteBufferNano input)
                throws java.io.IOException {
            return new Beacon()
                    .mergeFrom(input);
        }
    }
}
