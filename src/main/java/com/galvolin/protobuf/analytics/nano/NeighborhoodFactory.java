/*
 * Defines three protobuf nano messages that nest into one another: a Neighborhood holds an
 * application, a device and two repeated lists of timestamped groups, and each group holds a
 * repeated list of beacon ranges or geofence transitions plus a moment value. Each class follows
 * the same cycle: clear() sets defaults, writeTo() emits the fields that are set in field-number
 * order, computeSerializedSize() adds up the same bytes, and mergeFrom() reads tags until the
 * input ends. Fields that are not recognised are kept by ExtendableMessageNano and written back
 * out after the known fields. As a result, a parse followed by a write keeps data this code does
 * not model.
 */
package com.galvolin.protobuf.analytics.nano;

import com.galvolin.protobuf.analytics.common.nano.AnalyticsBeaconRangeFactory;
import com.galvolin.protobuf.analytics.common.nano.AnalyticsGeofenceTransitionFactory;
import com.galvolin.protobuf.analytics.common.nano.ApplicationFactory;
import com.galvolin.protobuf.analytics.common.nano.DeviceFactory;
import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

/**
 * The interface only groups the nested message classes under one outer name and has no members of
 * its own.
 */
public interface NeighborhoodFactory {

    /**
     * Top-level message: fields 1 and 2 are single submessages, and fields 3 and 4 are repeated
     * submessages whose arrays grow as mergeFrom appends to them.
     */
    public static final class Neighborhood extends ExtendableMessageNano<Neighborhood> {

        private static volatile Neighborhood[] _emptyArray;
        /**
         * Returns one zero-length array that every caller and every cleared instance shares, so a
         * default message allocates nothing for its repeated fields. Sharing is safe because a
         * zero-length array has no slots to write, and mergeFrom always builds a new array rather
         * than changing the old one.
         */
        public static Neighborhood[] emptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                // Double-checked locking on the library-wide lock: the volatile field lets later
                // callers skip the lock, and the second null test stops two racing threads from
                // each assigning their own array.
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new Neighborhood[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * Field 1; null means absent, and a null value is not written out.
         */
        public ApplicationFactory.Application application;

        public DeviceFactory.Device device;

        /**
         * Field 3; null entries inside the array are skipped when writing and sizing, so they
         * never reach the wire.
         */
        public BeaconsRangeMoment[] beaconsMoments;

        public GeofenceTransitionMoment[] geofenceTransitions;

        public Neighborhood() {
            clear();
        }

        /**
         * Resets every field to its default and drops any retained unknown fields, then returns
         * this so calls can be chained.
         */
        public Neighborhood clear() {
            application = null;
            device = null;
            beaconsMoments = BeaconsRangeMoment.emptyArray();
            geofenceTransitions = GeofenceTransitionMoment.emptyArray();
            unknownFieldData = null;
            // -1 marks the cached size as stale, so the next size query recomputes it instead of
            // reusing a value from before the reset.
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws java.io.IOException {
            // Fields are emitted in ascending field-number order, and this method must skip
            // exactly the same null or empty cases as computeSerializedSize. Otherwise the length
            // prefix a parent writes for this message would not match the bytes produced.
            if (this.application != null) {
                output.writeMessage(1, this.application);
            }
            if (this.device != null) {
                output.writeMessage(2, this.device);
            }
            if (this.beaconsMoments != null && this.beaconsMoments.length > 0) {
                for (int i = 0; i < this.beaconsMoments.length; i++) {
                    BeaconsRangeMoment element = this.beaconsMoments[i];
                    if (element != null) {
                        output.writeMessage(3, element);
                    }
                }
            }
            if (this.geofenceTransitions != null && this.geofenceTransitions.length > 0) {
                for (int i = 0; i < this.geofenceTransitions.length; i++) {
                    GeofenceTransitionMoment element = this.geofenceTransitions[i];
                    if (element != null) {
                        output.writeMessage(4, element);
                    }
                }
            }
            // Appends the unknown fields kept from an earlier parse, so they come out after every
            // known field.
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Starts from the size of the retained unknown fields and adds the tag, length and
            // body of each submessage that writeTo would emit.
            int size = super.computeSerializedSize();
            if (this.application != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(1, this.application);
            }
            if (this.device != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(2, this.device);
            }
            if (this.beaconsMoments != null && this.beaconsMoments.length > 0) {
                for (int i = 0; i < this.beaconsMoments.length; i++) {
                    BeaconsRangeMoment element = this.beaconsMoments[i];
                    if (element != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(3, element);
                    }
                }
            }
            if (this.geofenceTransitions != null && this.geofenceTransitions.length > 0) {
                for (int i = 0; i < this.geofenceTransitions.length; i++) {
                    GeofenceTransitionMoment element = this.geofenceTransitions[i];
                    if (element != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(4, element);
                    }
                }
            }
            return size;
        }

        @Override
        public Neighborhood mergeFrom(CodedInputByteBufferNano input)
                throws java.io.IOException {
            // Reads one tag per turn until the stream ends or an end-group tag is met. Each tag is
            // field number times 8 plus wire type, so 10, 18, 26 and 34 are fields 1 to 4 encoded
            // as length-delimited.
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    // A tag of 0 means the input has run out, which ends this message normally.
                    case 0:
                        return this;
                    default: {
                        // Unrecognised tags are saved for writeTo to emit again. A false result
                        // signals an end-group tag, which also closes this message.
                        if (!storeUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                    case 10: {
                        // When the field is already set, the new bytes are merged into the
                        // existing submessage rather than replacing it, as protobuf requires when
                        // a singular message field appears more than once.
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
                        // Counts how many consecutive field-3 entries begin here without using up
                        // the input. If the array already holds 2 elements and 3 entries follow
                        // back to back, the new array gets 5 slots, the 2 old ones are copied
                        // across, and slots 2 to 4 are filled from the input.
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 26);
                        int i = this.beaconsMoments == null ? 0 : this.beaconsMoments.length;
                        BeaconsRangeMoment[] newArray = new BeaconsRangeMoment[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.beaconsMoments, 0, newArray, 0, i);
                        }
                        // Each element except the last is followed by reading the next tag. That
                        // tag is already known to be 26, because the count above covered only
                        // consecutive entries, so it can be discarded.
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new BeaconsRangeMoment();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // The last element is read without taking the tag after it, so the outer
                        // loop's readTag sees whatever field comes next.
                        newArray[i] = new BeaconsRangeMoment();
                        input.readMessage(newArray[i]);
                        this.beaconsMoments = newArray;
                        break;
                    }
                    // Same appending scheme as field 3, applied to the geofence-transition list.
                    case 34: {
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 34);
                        int i = this.geofenceTransitions == null ? 0 : this.geofenceTransitions.length;
                        GeofenceTransitionMoment[] newArray = new GeofenceTransitionMoment[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.geofenceTransitions, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new GeofenceTransitionMoment();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        newArray[i] = new GeofenceTransitionMoment();
                        input.readMessage(newArray[i]);
                        this.geofenceTransitions = newArray;
                        break;
                    }
                }
            }
        }

        /**
         * Parses a complete byte array into a fresh message and throws
         * InvalidProtocolBufferNanoException when the bytes are not valid.
         */
        public static Neighborhood parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new Neighborhood(), data);
        }

        /**
         * Reads from a stream that is already positioned and stops at its end or at an end-group
         * tag; a new instance is created, so earlier state is never merged in.
         */
        public static Neighborhood parseFrom(CodedInputByteBufferNano input)
                throws java.io.IOException {
            return new Neighborhood().mergeFrom(input);
        }
    }

    /**
     * Groups a list of beacon ranges, as field 1, with one moment value, as field 99.
     */
    public static final class BeaconsRangeMoment extends ExtendableMessageNano<BeaconsRangeMoment> {

        private static volatile BeaconsRangeMoment[] _emptyArray;
        public static BeaconsRangeMoment[] emptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new BeaconsRangeMoment[0];
                    }
                }
            }
            return _emptyArray;
        }

        public AnalyticsBeaconRangeFactory.AnalyticsBeaconRange[] beacons;

        /**
         * Field 99, stored as an unsigned 64-bit varint. Zero is the default, so a zero value is
         * indistinguishable from an absent one.
         */
        public long moment;

        public BeaconsRangeMoment() {
            clear();
        }

        public BeaconsRangeMoment clear() {
            beacons = AnalyticsBeaconRangeFactory.AnalyticsBeaconRange.emptyArray();
            moment = 0L;
            unknownFieldData = null;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws java.io.IOException {
            if (this.beacons != null && this.beacons.length > 0) {
                for (int i = 0; i < this.beacons.length; i++) {
                    AnalyticsBeaconRangeFactory.AnalyticsBeaconRange element = this.beacons[i];
                    if (element != null) {
                        output.writeMessage(1, element);
                    }
                }
            }
            // A zero moment is left out of the output, which keeps writeTo in step with the size
            // computation below.
            if (this.moment != 0L) {
                output.writeUInt64(99, this.moment);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (this.beacons != null && this.beacons.length > 0) {
                for (int i = 0; i < this.beacons.length; i++) {
                    AnalyticsBeaconRangeFactory.AnalyticsBeaconRange element = this.beacons[i];
                    if (element != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(1, element);
                    }
                }
            }
            if (this.moment != 0L) {
                size += CodedOutputByteBufferNano.computeUInt64Size(99, this.moment);
            }
            return size;
        }

        @Override
        public BeaconsRangeMoment mergeFrom(CodedInputByteBufferNano input)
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
                        // Tag 10 is field 1 length-delimited here. Entries are appended in the
                        // same way as Neighborhood's repeated fields, so repeated parses
                        // accumulate beacons instead of replacing them.
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                        int i = this.beacons == null ? 0 : this.beacons.length;
                        AnalyticsBeaconRangeFactory.AnalyticsBeaconRange[] newArray = new AnalyticsBeaconRangeFactory.AnalyticsBeaconRange[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.beacons, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new AnalyticsBeaconRangeFactory.AnalyticsBeaconRange();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        newArray[i] = new AnalyticsBeaconRangeFactory.AnalyticsBeaconRange();
                        input.readMessage(newArray[i]);
                        this.beacons = newArray;
                        break;
                    }
                    // 792 is field 99 with varint wire type (99 times 8). A later occurrence
                    // overwrites an earlier one.
                    case 792: {
                        this.moment = input.readUInt64();
                        break;
                    }
                }
            }
        }

        public static BeaconsRangeMoment parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new BeaconsRangeMoment(), data);
        }

        public static BeaconsRangeMoment parseFrom(CodedInputByteBufferNano input)
                throws java.io.IOException {
            return new BeaconsRangeMoment().mergeFrom(input);
        }
    }

    /**
     * Same layout as BeaconsRangeMoment, but field 1 holds geofence transitions instead of beacon
     * ranges.
     */
    public static final class GeofenceTransitionMoment extends ExtendableMessageNano<GeofenceTransitionMoment> {

        private static volatile GeofenceTransitionMoment[] _emptyArray;
        public static GeofenceTransitionMoment[] emptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new GeofenceTransitionMoment[0];
                    }
                }
            }
            return _emptyArray;
        }

        public AnalyticsGeofenceTransitionFactory.AnalyticsGeofenceTransition[] transitions;

        public long moment;

        public GeofenceTransitionMoment() {
            clear();
        }

        public GeofenceTransitionMoment clear() {
            transitions = AnalyticsGeofenceTransitionFactory.AnalyticsGeofenceTransition.emptyArray();
            moment = 0L;
            // Dropping unknown fields here keeps a cleared instance from writing bytes left over
            // from an earlier parse.
            unknownFieldData = null;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws java.io.IOException {
            if (this.transitions != null && this.transitions.length > 0) {
                for (int i = 0; i < this.transitions.length; i++) {
                    AnalyticsGeofenceTransitionFactory.AnalyticsGeofenceTransition element = this.transitions[i];
                    if (element != null) {
                        output.writeMessage(1, element);
                    }
                }
            }
            if (this.moment != 0L) {
                // Only a nonzero moment is written; any change to this test must be matched in
                // computeSerializedSize.
                output.writeUInt64(99, this.moment);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (this.transitions != null && this.transitions.length > 0) {
                for (int i = 0; i < this.transitions.length; i++) {
                    AnalyticsGeofenceTransitionFactory.AnalyticsGeofenceTransition element = this.transitions[i];
                    if (element != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(1, element);
                    }
                }
            }
            if (this.moment != 0L) {
                size += CodedOutputByteBufferNano.computeUInt64Size(99, this.moment);
            }
            return size;
        }

        @Override
        public GeofenceTransitionMoment mergeFrom(CodedInputByteBufferNano input)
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
                    // Appends the consecutive field-1 entries to the existing transitions array,
                    // using the count-then-read pattern described for Neighborhood.
                    case 10: {
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                        int i = this.transitions == null ? 0 : this.transitions.length;
                        AnalyticsGeofenceTransitionFactory.AnalyticsGeofenceTransition[] newArray = new AnalyticsGeofenceTransitionFactory.AnalyticsGeofenceTransition[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.transitions, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new AnalyticsGeofenceTransitionFactory.AnalyticsGeofenceTransition();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        newArray[i] = new AnalyticsGeofenceTransitionFactory.AnalyticsGeofenceTransition();
                        input.readMessage(newArray[i]);
                        this.transitions = newArray;
                        break;
                    }
                    // Tag for field 99 as a varint; the last value read wins.
                    case 792: {
                        this.moment = input.readUInt64();
                        break;
                    }
                }
            }
        }

        /**
         * Whole-array entry point; the array must hold exactly one encoded
         * GeofenceTransitionMoment.
         */
        public static GeofenceTransitionMoment parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new GeofenceTransitionMoment(), data);
        }

        /**
         * Stream entry point, for a caller that has already positioned the input, for example at a
         * nested message.
         */
        public static GeofenceTransitionMoment parseFrom(CodedInputByteBufferNano input)
                throws java.io.IOException {
            return new GeofenceTransitionMoment().mergeFrom(input);
        }
    }
}
