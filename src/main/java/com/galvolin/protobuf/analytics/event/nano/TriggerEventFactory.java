/*
 * Defines TriggerEvent, a protobuf-nano message that carries a single trigger id string as field
 * 1. clear, run by the constructor, sets it to "", so writeTo and computeSerializedSize can skip
 * it and call equals on it safely. Both must agree because the computed size is cached in
 * cachedSize. mergeFrom reads field 1 and keeps every other field as unknown data, which
 * super.writeTo writes out again.
 */
package com.galvolin.protobuf.analytics.event.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public interface TriggerEventFactory {

    public static final class TriggerEvent extends
            ExtendableMessageNano<TriggerEvent> {

        /**
         * Lazily built shared empty array, guarded by double-checked locking on the library-wide
         * lock.
         */
        private static volatile TriggerEvent[] _emptyArray;
        public String triggerId;

        public static TriggerEvent[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray =
                                new TriggerEvent[0];
                    }
                }
            }
            return _emptyArray;
        }

        public TriggerEvent() {
            super();
            clear();
        }
        public TriggerEvent clear() {
            // Must stay non-null, because writeTo and computeSerializedSize call equals on it.
            triggerId = "";
            unknownFieldData = null;
            // -1 marks the cached size as stale, so it is recomputed on the next query.
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws IOException {
            // An empty id is not written, so a reader sees the same default "".
            if (!triggerId.equals("")) {
                output.writeString(1, triggerId);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            // Worked case: triggerId "t1" counts 1 tag byte, 1 length byte and 2 bytes of text, 4
            // bytes in all.
            if (!triggerId.equals("")) {
                size += CodedOutputByteBufferNano
                        .computeStringSize(1, triggerId);
            }
            return size;
        }

        @Override
        public TriggerEvent mergeFrom(
                CodedInputByteBufferNano input) throws IOException {
            while (true) {
                // 0 signals end of input; 10 is field 1 as length-delimited (1 << 3 | 2).
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        // A false result from storeUnknownField ends the parse; otherwise the
                        // field is kept in unknownFieldData.
                        if (!storeUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                    case 10: {
                        triggerId = input.readString();
                        break;
                    }
                }
            }
        }

        public static TriggerEvent parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            // Throws InvalidProtocolBufferNanoException on bad data.
            return MessageNano.mergeFrom(new TriggerEvent(), data);
        }

        public static TriggerEvent parseFrom(
                CodedInputByteBufferNano input)
                throws IOException {
            // A fresh instance, so a stream without field 1 yields an empty trigger id.
            return new TriggerEvent().mergeFrom(input);
        }
    }
}
