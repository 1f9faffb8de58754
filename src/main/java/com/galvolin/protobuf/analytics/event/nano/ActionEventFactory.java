/*
 * Holds ActionEvent, a protobuf-nano message with two string ids and an int state taken from the
 * four constants. The constructor calls clear, so every field starts at its default. writeTo and
 * computeSerializedSize then skip any field still at that default, and they must agree field by
 * field because the computed size is cached in cachedSize. mergeFrom overwrites the fields it
 * finds and hands the rest to storeUnknownField, so super.writeTo can write them out again. The
 * static parseFrom methods run mergeFrom on a fresh instance.
 */
package com.galvolin.protobuf.analytics.event.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public interface ActionEventFactory {

    public static final class ActionEvent extends
            ExtendableMessageNano<ActionEvent> {

        /**
         * Shared zero-length array, built lazily by emptyArray; volatile so the unlocked first
         * check sees a fully published array.
         */
        private static volatile ActionEvent[] _emptyArray;
        public static final int UNKNOWN_ACTION_STATE = 0;
        public static final int CREATED = 1;
        public static final int PRESENTED = 2;
        public static final int CLOSED = 3;
        public String actionId;
        public String triggerId;
        public int state;

        public static ActionEvent[] emptyArray() {
            // Double-checked locking: the outer test skips the lock once the array exists, and the
            // inner test stops two threads that both saw null from creating two arrays.
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray =
                                new ActionEvent[0];
                    }
                }
            }
            return _emptyArray;
        }

        public ActionEvent() {
            super();
            // Sets the strings to "" rather than leaving them null; writeTo and
            // computeSerializedSize call equals on them and would throw on null.
            clear();
        }
        public ActionEvent clear() {
            actionId = "";
            triggerId = "";
            state = 0;
            unknownFieldData = null;
            // -1 marks the size as not yet computed, so the next size query recomputes it instead
            // of reusing a stale value.
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws IOException {
            // Fields equal to their default are not written, so a reader gets the same default
            // back; for example, state 0 adds no bytes.
            if (!actionId.equals("")) {
                output.writeString(1, actionId);
            }
            if (!triggerId.equals("")) {
                output.writeString(2, triggerId);
            }
            if (state != 0) {
                output.writeInt32(3, state);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            // Each check must match writeTo. For example, actionId "abc" counts 1 tag byte + 1
            // length byte + 3 = 5 bytes, and state 2 counts 2 bytes.
            if (!actionId.equals("")) {
                size += CodedOutputByteBufferNano
                        .computeStringSize(1, actionId);
            }
            if (!triggerId.equals("")) {
                size += CodedOutputByteBufferNano
                        .computeStringSize(2, triggerId);
            }
            if (state != 0) {
                size += CodedOutputByteBufferNano
                        .computeInt32Size(3, state);
            }
            return size;
        }

        @Override
        public ActionEvent mergeFrom(
                CodedInputByteBufferNano input) throws IOException {
            while (true) {
                // readTag yields 0 at the end of input, which ends the loop. Each tag packs field
                // number and wire type as field << 3 | type, so 10 is field 1 as length-delimited.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        // Unrecognized tags are kept in unknownFieldData; a false result ends the
                        // parse early.
                        if (!storeUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                    case 10: {
                        actionId = input.readString();
                        break;
                    }
                    case 18: {
                        triggerId = input.readString();
                        break;
                    }
                    // 24 is field 3 as a varint. Values outside 0–3 are read and dropped, leaving
                    // state as it was.
                    case 24: {
                        int value = input.readInt32();
                        switch (value) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                state = value;
                                break;
                        }
                        break;
                    }
                }
            }
        }

        public static ActionEvent parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            // Parses a whole byte array; malformed or truncated data raises
            // InvalidProtocolBufferNanoException.
            return MessageNano.mergeFrom(new ActionEvent(), data);
        }

        public static ActionEvent parseFrom(
                CodedInputByteBufferNano input)
                throws IOException {
            // Reads until the stream ends or until storeUnknownField rejects a tag.
            return new ActionEvent().mergeFrom(input);
        }
    }
}
