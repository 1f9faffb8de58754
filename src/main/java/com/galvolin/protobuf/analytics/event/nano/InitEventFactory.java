/*
 * Defines InitEvent, a protobuf-nano message with no fields of its own, so it carries only unknown
 * fields. Its writeTo and size computation are inherited, so its output is whatever
 * unknownFieldData holds. mergeFrom stores every nonzero tag there until input ends or
 * storeUnknownField declines.
 */
package com.galvolin.protobuf.analytics.event.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public interface InitEventFactory {

    public static final class InitEvent extends
            ExtendableMessageNano<InitEvent> {

        /**
         * Shared zero-length array, created lazily under the library-wide lock with a double
         * check.
         */
        private static volatile InitEvent[] _emptyArray;

        public static InitEvent[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray =
                                new InitEvent[0];
                    }
                }
            }
            return _emptyArray;
        }

        public InitEvent() {
            super();
            clear();
        }
        public InitEvent clear() {
            // Dropping unknownFieldData empties the message entirely; -1 forces the next size
            // query to recompute.
            unknownFieldData = null;
            cachedSize = -1;
            return this;
        }

        @Override
        public InitEvent mergeFrom(
                CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        // Every field lands here because none is declared; parsing stops when
                        // storeUnknownField returns false.
                        if (!storeUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                }
            }
        }

        public static InitEvent parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            // Uses a fresh instance, so the result holds only the fields found in data; malformed
            // input raises InvalidProtocolBufferNanoException.
            return MessageNano.mergeFrom(new InitEvent(), data);
        }

        public static InitEvent parseFrom(
                CodedInputByteBufferNano input)
                throws IOException {
            // Reads from the current stream position until tag 0 or a rejected tag.
            return new InitEvent().mergeFrom(input);
        }
    }
}
