/*
 * Defines TapEvent, a protobuf-nano message with two string ids, an int destination code (0–5) and
 * an origin. The origin is either a panel id string (field 11) or an int source code (field 12).
 * It lives in one Object slot tagged by originCase_, so setting one side replaces the other, and
 * the getters fall back to "" or 0 when the other side is set. writeTo and computeSerializedSize
 * skip plain fields left at their defaults but write the origin whenever its case is set, even at
 * an empty or zero value. The two must stay in step because the size is cached. mergeFrom fills
 * fields from their tags and keeps unknown ones so they are written again.
 */
package com.galvolin.protobuf.analytics.event.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public interface TapEventFactory {

    public static final class TapEvent extends
            ExtendableMessageNano<TapEvent> {

        /**
         * Shared zero-length array created on the first call to emptyArray.
         */
        private static volatile TapEvent[] _emptyArray;
        /**
         * Source codes, used with setSource and getSource; parsing does not check that a source
         * value is one of them.
         */
        public static final int UNKNOWN_SOURCE = 0;
        public static final int VIDEO_ON_FINISH = 1;
        public static final int VIDEO_ON_CANCEL = 2;
        public static final int VIDEO_VIEW_MORE = 3;
        public static final int ACTION_CLOSE_BUTTON = 4;
        public static final int CHAT_HEAD = 5;
        public static final int LOCAL_NOTIFICATION = 6;
        public static final int IN_APP = 7;
        /**
         * Destination codes; mergeFrom only accepts 0–5 for destination.
         */
        public static final int UNKNOWN_DESTINATION = 0;
        public static final int ANDROID_PACKAGE = 1;
        public static final int ANDROID_URL = 2;
        public static final int IOS_URL = 3;
        public static final int FALLBACK_URL = 4;
        public static final int NONE = 5;
        public String actionId;
        public String triggerId;
        public int destination;

        /**
         * These field numbers double as the values originCase_ takes for each side of the origin.
         */
        public static final int PANEL_ID_FIELD_NUMBER = 11;
        public static final int SOURCE_FIELD_NUMBER = 12;
        // "origin" oneof: holds either the panel id (field 11) or the source (field 12).
        private int originCase_ = 0;
        /**
         * Holds a String when originCase_ is 11, a boxed Integer when it is 12, and null when it
         * is 0; the casts in the getters, writeTo and computeSerializedSize rely on this pairing.
         */
        private Object origin_;

        /**
         * Returns 0, 11 or 12 to say which origin side, if any, is set.
         */
        public int getOriginCase() {
            return originCase_;
        }

        public TapEvent clearOrigin() {
            originCase_ = 0;
            origin_ = null;
            return this;
        }

        public static TapEvent[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray =
                                new TapEvent[0];
                    }
                }
            }
            return _emptyArray;
        }

        public boolean hasPanelId() {
            return originCase_ == 11;
        }

        /**
         * Returns "" whenever the origin is unset or holds a source, so check hasPanelId to tell
         * an empty id from none.
         */
        public String getPanelId() {
            return originCase_ == 11
                    ? (String) origin_
                    : "";
        }

        public TapEvent setPanelId(String value) {
            originCase_ = 11;
            origin_ = value;
            return this;
        }

        public boolean hasSource() {
            return originCase_ == 12;
        }

        public int getSource() {
            // Unboxes the stored Integer; returns 0, the same as UNKNOWN_SOURCE, when no source is
            // set.
            return originCase_ == 12
                    ? (int) (Integer) origin_
                    : 0;
        }

        /**
         * Autoboxes value into origin_ and discards any panel id.
         */
        public TapEvent setSource(int value) {
            originCase_ = 12;
            origin_ = value;
            return this;
        }

        public TapEvent() {
            super();
            clear();
        }
        public TapEvent clear() {
            actionId = "";
            triggerId = "";
            destination = 0;
            // Resets the origin so no stale panel id or source outlives clear.
            clearOrigin();
            unknownFieldData = null;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws IOException {
            if (!actionId.equals("")) {
                output.writeString(1, actionId);
            }
            if (!triggerId.equals("")) {
                output.writeString(2, triggerId);
            }
            if (destination != 0) {
                output.writeInt32(3, destination);
            }
            // The origin is written whenever its case is set, even for "" or 0, so its presence
            // survives a round trip.
            if (originCase_ == 11) {
                output.writeString(
                        11, (String) origin_);
            }
            if (originCase_ == 12) {
                output.writeEnum(
                        12, (int) (Integer) origin_);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (!actionId.equals("")) {
                size += CodedOutputByteBufferNano
                        .computeStringSize(1, actionId);
            }
            if (!triggerId.equals("")) {
                size += CodedOutputByteBufferNano
                        .computeStringSize(2, triggerId);
            }
            if (destination != 0) {
                size += CodedOutputByteBufferNano
                        .computeInt32Size(3, destination);
            }
            // Mirrors writeTo; for example, setSource(0) adds 2 bytes: tag 96 and a one-byte
            // varint 0.
            if (originCase_ == 11) {
                size += CodedOutputByteBufferNano
                        .computeStringSize(
                                11, (String) origin_);
            }
            if (originCase_ == 12) {
                size += CodedOutputByteBufferNano
                        .computeEnumSize(
                                12, (int) (Integer) origin_);
            }
            return size;
        }

        @Override
        public TapEvent mergeFrom(
                CodedInputByteBufferNano input) throws IOException {
            while (true) {
                // 0 ends input. Tags are field << 3 | wire type: 90 is field 11 length-delimited,
                // and 96 is field 12 varint.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        // Unknown fields go to unknownFieldData; false stops the parse.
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
                    case 24: {
                        // Values outside 0–5 are consumed without changing destination.
                        int value = input.readInt32();
                        switch (value) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                destination = value;
                                break;
                        }
                        break;
                    }
                    case 90: {
                        // Either origin tag replaces any origin read before it, so whichever comes
                        // last in the input wins.
                        origin_ = input.readString();
                        originCase_ = 11;
                        break;
                    }
                    case 96: {
                        // The source is stored as read, without a range check.
                        origin_ = input.readEnum();
                        originCase_ = 12;
                        break;
                    }
                }
            }
        }

        public static TapEvent parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            // Malformed data raises InvalidProtocolBufferNanoException.
            return MessageNano.mergeFrom(new TapEvent(), data);
        }

        public static TapEvent parseFrom(
                CodedInputByteBufferNano input)
                throws IOException {
            // Uses a new instance, so missing fields keep their defaults and the origin stays
            // unset.
            return new TapEvent().mergeFrom(input);
        }
    }
}
