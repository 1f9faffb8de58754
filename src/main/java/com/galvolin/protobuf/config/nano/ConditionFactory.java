/*
 * Defines a recursive condition message for the protobuf nano runtime. Each condition carries a
 * direction, a zone, a source id and a source type, plus two repeated lists, or and and, of nested
 * conditions. writeTo emits non-default scalars and each non-null list element,
 * computeSerializedSize counts the same bytes, and mergeFrom rebuilds the tree by parsing each
 * nested element with its own mergeFrom. Enumeration-like ints are accepted only when they match a
 * declared constant, and repeated elements read from the input are appended to the existing lists.
 */
package com.galvolin.protobuf.config.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

/**
 * Serves only to hold the Condition message class.
 */
public interface ConditionFactory {
    public final class Condition extends
            ExtendableMessageNano<Condition> {

        /**
         * clear() assigns this one shared instance to both or and and, so an empty list costs no
         * allocation.
         */
        private static volatile Condition[] _emptyArray;
        public static Condition[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new Condition[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * direction, zone and sourceType take values from the constant groups below; field numbers
         * 1 to 6 follow declaration order.
         */
        public int direction;

        public int zone;

        public String sourceId;

        public int sourceType;

        /**
         * Nested conditions written as repeated field 5; the array may be null, and null elements
         * are skipped on write.
         */
        public Condition[] or;

        /**
         * Nested conditions written as repeated field 6, handled the same way as or.
         */
        public Condition[] and;

        /**
         * Values mergeFrom accepts for direction.
         */
        public static final int UNKNOWN_DIRECTION = 0;
        public static final int IN = 1;
        public static final int OUT = 2;
        public static final int STAY = 3;

        /**
         * Values mergeFrom accepts for zone.
         */
        public static final int UNKNOWN_ZONE = 0;
        public static final int IMMEDIATE = 1;
        public static final int NEAR = 2;
        public static final int FAR = 3;
        public static final int UNKNOWN = 4;

        /**
         * Values mergeFrom accepts for sourceType.
         */
        public static final int UNKNOWN_SOURCE_TYPE = 0;
        public static final int GROUP = 1;
        public static final int BEACON = 2;

        public Condition() {
            clear();
        }

        /**
         * Resets the scalars, points both lists at the shared empty array, drops unknown data and
         * marks the cached size stale.
         */
        public Condition clear() {
            direction = 0;
            zone = 0;
            sourceId = "";
            sourceType = 0;
            or = Condition.emptyArray();
            and = Condition.emptyArray();
            unknownFieldData = null;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws java.io.IOException {
            if (this.direction != 0) {
                output.writeInt32(1, this.direction);
            }
            if (this.zone != 0) {
                output.writeInt32(2, this.zone);
            }
            if (!this.sourceId.equals("")) {
                output.writeString(3, this.sourceId);
            }
            if (this.sourceType != 0) {
                output.writeInt32(4, this.sourceType);
            }
            // Each element is written as its own length-prefixed field 5 entry, in array order,
            // which is how repeated messages appear on the wire.
            if (this.or != null && this.or.length > 0) {
                for (int i = 0; i < this.or.length; i++) {
                    Condition element = this.or[i];
                    if (element != null) {
                        output.writeMessage(5, element);
                    }
                }
            }
            if (this.and != null && this.and.length > 0) {
                for (int i = 0; i < this.and.length; i++) {
                    Condition element = this.and[i];
                    if (element != null) {
                        output.writeMessage(6, element);
                    }
                }
            }
            super.writeTo(output);
        }

        /**
         * Must count the same elements writeTo writes, including the skipped nulls; nested sizes
         * are computed recursively down the tree.
         */
        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (this.direction != 0) {
                size += CodedOutputByteBufferNano
                        .computeInt32Size(1, this.direction);
            }
            if (this.zone != 0) {
                size += CodedOutputByteBufferNano
                        .computeInt32Size(2, this.zone);
            }
            if (!this.sourceId.equals("")) {
                size += CodedOutputByteBufferNano
                        .computeStringSize(3, this.sourceId);
            }
            if (this.sourceType != 0) {
                size += CodedOutputByteBufferNano
                        .computeInt32Size(4, this.sourceType);
            }
            if (this.or != null && this.or.length > 0) {
                for (int i = 0; i < this.or.length; i++) {
                    Condition element = this.or[i];
                    if (element != null) {
                        size += CodedOutputByteBufferNano
                                .computeMessageSize(5, element);
                    }
                }
            }
            if (this.and != null && this.and.length > 0) {
                for (int i = 0; i < this.and.length; i++) {
                    Condition element = this.and[i];
                    if (element != null) {
                        size += CodedOutputByteBufferNano
                                .computeMessageSize(6, element);
                    }
                }
            }
            return size;
        }

        @Override
        public Condition mergeFrom(CodedInputByteBufferNano input)
                throws java.io.IOException {
            // Reads until readTag returns 0; unknown tags are stored, and a false result from
            // storeUnknownField stops parsing.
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
                    // An unmatched direction value is consumed and dropped, leaving direction
                    // unchanged; zone and sourceType below follow the same rule.
                    case 8: {
                        int value = input.readInt32();
                        switch (value) {
                            case UNKNOWN_DIRECTION:
                            case IN:
                            case OUT:
                            case STAY: {
                                this.direction = value;
                                break;
                            }
                        }
                        break;
                    }
                    case 16: {
                        int value = input.readInt32();
                        switch (value) {
                            case UNKNOWN_ZONE:
                            case IMMEDIATE:
                            case NEAR:
                            case FAR:
                            case UNKNOWN: {
                                this.zone = value;
                                break;
                            }
                        }
                        break;
                    }
                    case 26: {
                        this.sourceId = input.readString();
                        break;
                    }
                    case 32: {
                        int value = input.readInt32();
                        switch (value) {
                            case UNKNOWN_SOURCE_TYPE:
                            case GROUP:
                            case BEACON: {
                                this.sourceType = value;
                                break;
                            }
                        }
                        break;
                    }
                    // Tag 42 is field 5 with wire type 2. getRepeatedFieldArrayLength looks ahead
                    // to count how many tag-42 records follow back to back, including this one,
                    // and then rewinds the input.
                    case 42: {
                        int arrayLength = WireFormatNano
                                .getRepeatedFieldArrayLength(input, 42);
                        // New elements are appended after any already in the list.
                        int i = this.or == null ? 0 : this.or.length;
                        Condition[] newArray =
                                new Condition[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.or, 0, newArray, 0, i);
                        }
                        // Between elements, the next tag is read and discarded because it is known
                        // to be 42. For example, with 2 existing entries and 3 consecutive
                        // records, newArray has length 5, and the loop fills indexes 2 and 3,
                        // consuming the following tag each time.
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new Condition();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // The last element, index 4 in that example, is read outside the loop so
                        // the tag after it is left for the outer readTag, which dispatches it
                        // normally.
                        newArray[i] = new Condition();
                        input.readMessage(newArray[i]);
                        // The list is replaced with the grown array only after all its elements
                        // have been read.
                        this.or = newArray;
                        break;
                    }
                    // The same append logic for field 6, tag 50, into and.
                    case 50: {
                        int arrayLength = WireFormatNano
                                .getRepeatedFieldArrayLength(input, 50);
                        int i = this.and == null ? 0 : this.and.length;
                        Condition[] newArray =
                                new Condition[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.and, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new Condition();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        newArray[i] = new Condition();
                        input.readMessage(newArray[i]);
                        this.and = newArray;
                        break;
                    }
                }
            }
        }

        /**
         * Parses a full byte array into a fresh Condition tree; malformed input surfaces as
         * InvalidProtocolBufferNanoException.
         */
        public static Condition parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new Condition(), data);
        }

        /**
         * Parses from an open stream into a fresh Condition, reading until mergeFrom stops.
         */
        public static Condition parseFrom(CodedInputByteBufferNano input)
                throws java.io.IOException {
            return new Condition().mergeFrom(input);
        }
    }
}
