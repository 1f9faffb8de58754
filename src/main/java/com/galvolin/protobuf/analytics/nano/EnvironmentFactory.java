/*
 * Defines two protocol buffer nano messages for an analytics environment. AnalyticsSensorMoment
 * groups a list of sensor readings with one unsigned 64-bit moment. Environment carries an
 * optional application, an optional device and a list of those sensor moments. In both classes the
 * constructor calls clear to set defaults, and writeTo and computeSerializedSize walk the fields
 * in ascending field-number order and must stay in step. mergeFrom reads tags until end of input,
 * appending repeated entries and merging into sub-messages already present, and parseFrom runs
 * mergeFrom on a fresh instance.
 */
package com.galvolin.protobuf.analytics.nano;

import com.galvolin.protobuf.analytics.common.nano.AnalyticsSensorFactory;
import com.galvolin.protobuf.analytics.common.nano.ApplicationFactory;
import com.galvolin.protobuf.analytics.common.nano.DeviceFactory;
import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * The interface has no members of its own; it only groups the nested message classes under one
 * outer name.
 */
public interface EnvironmentFactory {
    public static final class AnalyticsSensorMoment extends
            ExtendableMessageNano<AnalyticsSensorMoment> {

        /**
         * Shared zero-length array created on first use; volatile so a thread reading it outside
         * the lock sees the fully assigned reference.
         */
        private static volatile AnalyticsSensorMoment[] _emptyArray;

        /**
         * Returns one shared empty array, which clear uses so that reset instances do not
         * allocate. The check is repeated under the library's lazy-init lock so that concurrent
         * first calls still create a single instance.
         */
        public static AnalyticsSensorMoment[] emptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new AnalyticsSensorMoment[0];
                    }
                }
            }
            return _emptyArray;
        }

        // `repeated AnalyticsSensor sensor = 1;`
        public AnalyticsSensorFactory.AnalyticsSensor[] sensor;
        // `optional uint64 moment = 99;`
        public long moment;

        public AnalyticsSensorMoment() {
            clear();
        }

        /**
         * Resets every field to its default and returns this for chaining. A cachedSize of -1
         * marks the cached serialized size as stale, so the next size request recomputes it. The
         * constructor relies on this method for the initial state.
         */
        public AnalyticsSensorMoment clear() {
            sensor = AnalyticsSensorFactory.AnalyticsSensor.emptyArray();
            moment = 0L;
            unknownFieldData = null;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Null elements are skipped here and in computeSerializedSize alike, so an array with
            // holes serializes as a shorter list.
            if (this.sensor != null && this.sensor.length > 0) {
                for (int i = 0; i < this.sensor.length; i++) {
                    AnalyticsSensorFactory.AnalyticsSensor element = this.sensor[i];
                    if (element != null) {
                        output.writeMessage(1, element);
                    }
                }
            }
            // A moment of zero is treated as unset and not written, so after a round trip zero and
            // absent look the same. A uint64 above Long.MAX_VALUE is held as a negative long and
            // is still written, because only zero is skipped.
            if (this.moment != 0L) {
                output.writeUInt64(99, this.moment);
            }
            // Unknown fields kept during parsing are written last, after all known fields.
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Must add exactly what writeTo emits, with the same skip rules, because the library
            // uses this size as the length prefix when the message is nested inside another.
            int size = super.computeSerializedSize();
            if (this.sensor != null && this.sensor.length > 0) {
                for (int i = 0; i < this.sensor.length; i++) {
                    AnalyticsSensorFactory.AnalyticsSensor element = this.sensor[i];
                    if (element != null) {
                        size += CodedOutputByteBufferNano
                                .computeMessageSize(1, element);
                    }
                }
            }
            if (this.moment != 0L) {
                size += CodedOutputByteBufferNano
                        .computeUInt64Size(99, this.moment);
            }
            return size;
        }

        @Override
        public AnalyticsSensorMoment mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                // A tag is the field number shifted left by three plus the wire type: 10 is field
                // 1 length-delimited (1 × 8 + 2), and 792 is field 99 as a varint (99 × 8 + 0). A
                // tag of 0 means the input, or the current nested-message limit, is used up.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        // Tags of fields this class does not know go to the base class; a false
                        // result ends parsing and returns the message as read so far.
                        if (!storeUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                    case 10: {
                        // Counts how many consecutive field-1 entries start here and then rewinds,
                        // so the array grows once per run rather than once per element. New
                        // entries go after any already present, so merging twice concatenates the
                        // lists.
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                        int i = this.sensor == null ? 0 : this.sensor.length;
                        AnalyticsSensorFactory.AnalyticsSensor[] newArray = new
                                AnalyticsSensorFactory.AnalyticsSensor[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.sensor, 0, newArray, 0, i);
                        }
                        // Each element except the last is followed by readTag, which consumes the
                        // repeated tag before the next element. The last element leaves the
                        // following tag to the outer loop. Example: 2 existing sensors and 3
                        // consecutive tags give a length-5 array; indexes 2 and 3 are read in this
                        // loop and index 4 after it.
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new AnalyticsSensorFactory.AnalyticsSensor();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        newArray[i] = new AnalyticsSensorFactory.AnalyticsSensor();
                        input.readMessage(newArray[i]);
                        this.sensor = newArray;
                        break;
                    }
                    case 792: {
                        this.moment = input.readUInt64();
                        break;
                    }
                }
            }
        }

        /**
         * Parses the whole byte array into a new instance and throws
         * InvalidProtocolBufferNanoException when the bytes are not a valid encoding.
         */
        public static AnalyticsSensorMoment parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new AnalyticsSensorMoment(), data);
        }

        /**
         * Reads until the input reports tag 0, so the caller must bound the input to one message.
         */
        public static AnalyticsSensorMoment parseFrom(CodedInputByteBufferNano input) throws IOException {
            return new AnalyticsSensorMoment().mergeFrom(input);
        }
    }

    public static final class Environment extends
            ExtendableMessageNano<Environment> {

        private static volatile Environment[] _emptyArray;

        public static Environment[] emptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new Environment[0];
                    }
                }
            }
            return _emptyArray;
        }

        // `optional Application application = 1;`
        public ApplicationFactory.Application application;
        // `optional Device device = 2;`
        public DeviceFactory.Device device;
        // `repeated AnalyticsSensorMoment sensors_moments = 3;`
        public AnalyticsSensorMoment[] sensorsMoments;

        public Environment() {
            clear();
        }

        /**
         * Sub-messages are reset to null rather than to empty instances, so writeTo omits them
         * until they are set or parsed.
         */
        public Environment clear() {
            application = null;
            device = null;
            sensorsMoments = AnalyticsSensorMoment.emptyArray();
            unknownFieldData = null;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Only non-null sub-messages are written; an empty but non-null Application still
            // produces a field-1 entry of length zero.
            if (this.application != null) {
                output.writeMessage(1, this.application);
            }
            if (this.device != null) {
                output.writeMessage(2, this.device);
            }
            if (this.sensorsMoments != null && this.sensorsMoments.length > 0) {
                for (int i = 0; i < this.sensorsMoments.length; i++) {
                    AnalyticsSensorMoment element = this.sensorsMoments[i];
                    if (element != null) {
                        output.writeMessage(3, element);
                    }
                }
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (this.application != null) {
                size += CodedOutputByteBufferNano
                        .computeMessageSize(1, this.application);
            }
            if (this.device != null) {
                size += CodedOutputByteBufferNano
                        .computeMessageSize(2, this.device);
            }
            if (this.sensorsMoments != null && this.sensorsMoments.length > 0) {
                for (int i = 0; i < this.sensorsMoments.length; i++) {
                    AnalyticsSensorMoment element = this.sensorsMoments[i];
                    if (element != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(3, element);
                    }
                }
            }
            return size;
        }

        @Override
        public Environment mergeFrom(CodedInputByteBufferNano input) throws IOException {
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
                        // A repeated field-1 entry merges into the existing Application instead of
                        // replacing it, as protobuf does for singular message fields. Tag 10 is
                        // field 1, 18 is field 2 and 26 is field 3, all length-delimited.
                        if (this.application == null) {
                            this.application = new ApplicationFactory.Application();
                        }
                        input.readMessage(this.application);
                        break;
                    }
                    case 18: {
                        if (this.device == null) {
                            this.device = new DeviceFactory.Device();
                        }
                        input.readMessage(this.device);
                        break;
                    }
                    case 26: {
                        // Same batched append as in AnalyticsSensorMoment.mergeFrom, here for tag
                        // 26 (field 3): existing moments are kept and new ones go after them.
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 26);
                        int i = this.sensorsMoments == null ? 0 : this.sensorsMoments.length;
                        AnalyticsSensorMoment[] newArray = new
                                AnalyticsSensorMoment[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.sensorsMoments, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new AnalyticsSensorMoment();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        newArray[i] = new AnalyticsSensorMoment();
                        input.readMessage(newArray[i]);
                        this.sensorsMoments = newArray;
                        break;
                    }
                }
            }
        }

        public static Environment parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new Environment(), data);
        }

        public static Environment parseFrom(CodedInputByteBufferNano input) throws IOException {
            return new Environment().mergeFrom(input);
        }
    }
}
