/*
 * Holds NotificationEvent, a protobuf-nano message with a trigger id plus two int codes: a type
 * and a state, each limited to 0–3 by its constants. clear, called by the constructor, sets the
 * defaults. writeTo and computeSerializedSize then omit defaults and must stay in step, since the
 * computed size is cached in cachedSize. mergeFrom overwrites the fields it finds, keeps unknown
 * ones for super.writeTo to write again, and ignores codes outside 0–3. The parseFrom methods run
 * mergeFrom on a new instance.
 */
package com.galvolin.protobuf.analytics.event.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public interface NotificationEventFactory {

    public static final class NotificationEvent extends
            ExtendableMessageNano<NotificationEvent> {

        /**
         * Lazily created shared empty array; volatile for the unlocked first read in emptyArray.
         */
        private static volatile NotificationEvent[] _emptyArray;
        /**
         * The two constant groups overlap in value (CHAT_HEAD and CREATED are both 1), so an int
         * only has meaning together with the field it came from.
         */
        public static final int UNKNOWN_NOTIFICATION_TYPE = 0;
        public static final int CHAT_HEAD = 1;
        public static final int LOCAL_NOTIFICATION = 2;
        public static final int IN_APP = 3;
        public static final int UNKNOWN_NOTIFICATION_STATE = 0;
        public static final int CREATED = 1;
        public static final int PRESENTED = 2;
        public static final int CLOSED = 3;
        public String triggerId;
        public int type;
        public int state;

        public static NotificationEvent[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray =
                                new NotificationEvent[0];
                    }
                }
            }
            return _emptyArray;
        }

        public NotificationEvent() {
            super();
            clear();
        }
        public NotificationEvent clear() {
            // Empty string, not null: writeTo calls triggerId.equals and would throw on null.
            triggerId = "";
            type = 0;
            state = 0;
            unknownFieldData = null;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws IOException {
            // Only non-default values are written; a message with all defaults and no unknown
            // fields serializes to zero bytes.
            if (!triggerId.equals("")) {
                output.writeString(1, triggerId);
            }
            if (type != 0) {
                output.writeInt32(2, type);
            }
            if (state != 0) {
                output.writeInt32(3, state);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Starts from the unknown-field size; for example, type 3 and state 1 add 2 bytes each
            // (one tag byte, one varint byte).
            int size = super.computeSerializedSize();
            if (!triggerId.equals("")) {
                size += CodedOutputByteBufferNano
                        .computeStringSize(1, triggerId);
            }
            if (type != 0) {
                size += CodedOutputByteBufferNano
                        .computeInt32Size(2, type);
            }
            if (state != 0) {
                size += CodedOutputByteBufferNano
                        .computeInt32Size(3, state);
            }
            return size;
        }

        @Override
        public NotificationEvent mergeFrom(
                CodedInputByteBufferNano input) throws IOException {
            while (true) {
                // 0 means no more input. Tags are field << 3 | wire type: 10 is field 1
                // length-delimited, 16 is field 2 varint, and 24 is field 3 varint.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        // Unrecognized fields are saved to unknownFieldData; false ends parsing at
                        // once.
                        if (!storeUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                    case 10: {
                        triggerId = input.readString();
                        break;
                    }
                    case 16: {
                        // An out-of-range code, say 7, is consumed and ignored, so type keeps its
                        // current value.
                        int value = input.readInt32();
                        switch (value) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                type = value;
                                break;
                        }
                        break;
                    }
                    case 24: {
                        // Same filtering as type: only 0–3 replace state.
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

        public static NotificationEvent parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            // Throws InvalidProtocolBufferNanoException on malformed data.
            return MessageNano.mergeFrom(new NotificationEvent(), data);
        }

        public static NotificationEvent parseFrom(
                CodedInputByteBufferNano input)
                throws IOException {
            // Merging into a fresh instance means absent fields stay at their defaults.
            return new NotificationEvent().mergeFrom(input);
        }
    }
}
