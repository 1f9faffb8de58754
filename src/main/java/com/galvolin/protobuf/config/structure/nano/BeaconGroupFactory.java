/*
 * Defines BeaconGroup, a protocol buffer nano message that holds a string id, repeated beacons,
 * repeated nested groups and an optional location, so groups can form a tree. writeTo and
 * computeSerializedSize walk the fields in the same order with the same skip rules, so the size
 * computed beforehand matches the bytes written. mergeFrom reads tags until the input ends,
 * filling or appending to fields and keeping unrecognised fields so they are written again. The
 * parseFrom helpers run mergeFrom on a fresh instance, and clear resets a message to the defaults
 * it starts with.
 */
package com.galvolin.protobuf.config.structure.nano;

import com.galvolin.protobuf.config.nano.BeaconFactory;
import com.galvolin.protobuf.config.nano.GeoLocationFactory;
import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public interface BeaconGroupFactory {

    public static final class BeaconGroup extends ExtendableMessageNano<BeaconGroup> {

        /**
         * One shared zero-length array is handed to every cleared message's groups field. It is
         * volatile so the double-checked creation below publishes it fully to other threads.
         */
        private static volatile BeaconGroup[] _emptyArray;

        public static BeaconGroup[] emptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    // The second check is needed because another thread may have created the array
                    // between the first check and taking the lock.
                    if (_emptyArray == null) {
                        _emptyArray = new BeaconGroup[0];
                    }
                }
            }
            return _emptyArray;
        }

        // string id = 1;
        public String id;

        // repeated Beacon beacons = 3;
        public BeaconFactory.Beacon[] beacons;

        // repeated BeaconGroup groups = 4;
        public BeaconGroup[] groups;

        // GeoLocation location = 5;
        public GeoLocationFactory.GeoLocation location;

        /**
         * A new message starts from the same defaults as clear, so it writes no bytes for its own
         * fields.
         */
        public BeaconGroup() {
            clear();
        }

        public BeaconGroup clear() {
            id = "";
            beacons = BeaconFactory.Beacon.emptyArray();
            groups = BeaconGroup.emptyArray();
            location = null;
            unknownFieldData = null;
            // The value -1 marks the serialized size as not yet computed, so a size cached before
            // the reset is not reused.
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws IOException {
            // An empty id is the field's default and is left off the wire, so a reader keeps id at
            // the empty string that clear sets.
            if (!this.id.equals(""))
                output.writeString(1, this.id);
            if (this.beacons != null && this.beacons.length > 0)
                for (int i = 0; i < this.beacons.length; i++) {
                    BeaconFactory.Beacon element = this.beacons[i];
                    // Null array slots are skipped rather than written, and computeSerializedSize
                    // skips exactly the same slots.
                    if (element != null)
                        output.writeMessage(3, element);
                }
            if (this.groups != null && this.groups.length > 0)
                for (int i = 0; i < this.groups.length; i++) {
                    BeaconGroup element = this.groups[i];
                    if (element != null)
                        output.writeMessage(4, element);
                }
            if (this.location != null)
                output.writeMessage(5, this.location);
            // Unknown fields kept by mergeFrom are written after the known ones.
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // The size must count exactly what writeTo emits; starting from the superclass size
            // covers the stored unknown field data.
            int size = super.computeSerializedSize();
            if (!this.id.equals(""))
                size += CodedOutputByteBufferNano.computeStringSize(1, this.id);
            if (this.beacons != null && this.beacons.length > 0)
                for (int i = 0; i < this.beacons.length; i++) {
                    BeaconFactory.Beacon element = this.beacons[i];
                    if (element != null)
                        size += CodedOutputByteBufferNano.computeMessageSize(3, element);
                }
            if (this.groups != null && this.groups.length > 0)
                for (int i = 0; i < this.groups.length; i++) {
                    BeaconGroup element = this.groups[i];
                    if (element != null)
                        size += CodedOutputByteBufferNano.computeMessageSize(4, element);
                }
            if (this.location != null)
                size += CodedOutputByteBufferNano.computeMessageSize(5, this.location);
            return size;
        }

        @Override
        public BeaconGroup mergeFrom(
                CodedInputByteBufferNano input)
                throws IOException {
            while (true) {
                // Each tag is the field number times 8 plus the wire type, so 10, 26, 34 and 42
                // are fields 1, 3, 4 and 5 with length-delimited type 2, and 0 means the input is
                // exhausted.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        // Unrecognised tags are stored so they survive a round trip. A false
                        // result ends parsing and returns the message as read so far.
                        if (!storeUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                    case 10: {
                        this.id = input.readString();
                        break;
                    }
                    case 26: {
                        // This counts how many consecutive entries with tag 26 start here, so the
                        // whole run is read into one allocation; the position is left at the first
                        // entry.
                        int arrayLength = WireFormatNano
                                .getRepeatedFieldArrayLength(input, 26);
                        int i = this.beacons == null ? 0 : this.beacons.length;
                        // Existing beacons are kept and new ones are appended: for example, 2
                        // existing beacons and a run of 3 give an array of 5, with slots 2 to 4
                        // filled here.
                        BeaconFactory.Beacon[] newArray = new BeaconFactory.Beacon[i + arrayLength];
                        if (i != 0)
                            System.arraycopy(this.beacons, 0, newArray, 0, i);
                        // Every entry except the last is followed by readTag, which consumes the
                        // next repeated tag 26. The last entry is read without it, so the outer
                        // loop's readTag sees the tag of the following field.
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new BeaconFactory.Beacon();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        newArray[i] = new BeaconFactory.Beacon();
                        input.readMessage(newArray[i]);
                        this.beacons = newArray;
                        break;
                    }
                    case 34: {
                        int arrayLength = WireFormatNano
                                .getRepeatedFieldArrayLength(input, 34);
                        int i = this.groups == null ? 0 : this.groups.length;
                        // Groups use the same append-and-read-run scheme as beacons, with tag 34,
                        // and each nested BeaconGroup is parsed recursively by its own mergeFrom.
                        BeaconGroup[] newArray = new BeaconGroup[i + arrayLength];
                        if (i != 0)
                            System.arraycopy(this.groups, 0, newArray, 0, i);
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new BeaconGroup();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        newArray[i] = new BeaconGroup();
                        input.readMessage(newArray[i]);
                        this.groups = newArray;
                        break;
                    }
                    case 42: {
                        // A repeated location field merges into the existing message instead of
                        // replacing it.
                        if (this.location == null) {
                            this.location = new GeoLocationFactory.GeoLocation();
                        }
                        input.readMessage(this.location);
                        break;
                    }
                }
            }
        }

        public static BeaconGroup parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            // Parses a complete byte array into a new message.
            return MessageNano.mergeFrom(new BeaconGroup(), data);
        }

        public static BeaconGroup parseFrom(
                CodedInputByteBufferNano input)
                throws IOException {
            // Reads the stream into a new message until mergeFrom stops.
            return new BeaconGroup().mergeFrom(input);
        }
    }
}
