/*
 * Defines an MQTT endpoint configuration message and its nested connection-properties message for
 * the protobuf nano runtime, each converting itself to and from the protobuf wire format.
 * Serialization runs through writeTo, which emits only fields that differ from their defaults,
 * while computeSerializedSize adds up the bytes for exactly the same fields, so the two methods
 * must stay in step. Parsing runs mergeFrom over a stream of tags, assigning recognised fields,
 * filtering enumeration-like integers against their declared constants and keeping unrecognised
 * fields as unknown data. An endpoint owns at most one MqttProperties instance, written and read
 * as the embedded message in field 9.
 */
package com.galvolin.protobuf.config.endpoints.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

/**
 * Serves only as a namespace for the message class below and declares no methods of its own.
 */
public interface MqttEndpointFactory {
    /**
     * One endpoint record whose fields are all public and mutable; secure, protocolType and
     * certFormat hold values from the constant groups declared below.
     */
    public static final class MqttEndpoint extends
            ExtendableMessageNano<MqttEndpoint> {

        /**
         * Volatile, so a thread that sees a non-null reference also sees the fully built array.
         */
        private static volatile MqttEndpoint[] _emptyArray;
        /**
         * Returns one shared zero-length array to all callers; the second null check inside the
         * lock stops two threads that both saw null from each allocating an array.
         */
        public static MqttEndpoint[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new MqttEndpoint[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * Field numbers follow declaration order, uri as 1 through properties as 9; strings equal
         * to "" and ints equal to 0 count as unset and are not written.
         */
        public String uri;

        public int port;

        public int secure;

        public int protocolType;

        public String ca;

        public String cert;

        public String key;

        public int certFormat;

        /**
         * Embedded message in field 9; null means absent, and mergeFrom creates it when the field
         * first appears.
         */
        public MqttProperties properties;
        /**
         * Values mergeFrom accepts for secure.
         */
        public static final int NONE = 0;
        public static final int SELF_SIGNED_MUTUAL_AUTH = 1;
        public static final int SELF_SIGNED_CA_ONLY = 2;
        public static final int CA_SIGNED_SERVER_CERT = 3;

        /**
         * Values mergeFrom accepts for protocolType.
         */
        public static final int SSLv3 = 0;
        public static final int TLSv1 = 1;
        public static final int TLSv1_1 = 2;
        public static final int TLSv1_2 = 3;
        public static final int SSL_TLS = 4;
        /**
         * Values mergeFrom accepts for certFormat.
         */
        public static final int UNKNOWN_KEYS_TYPE = 0;
        public static final int PEM = 1;
        public static final int DER = 2;
        public static final int PKCS12 = 3;

        /**
         * Starts from the cleared defaults, so the string fields begin as empty strings rather
         * than null.
         */
        public MqttEndpoint() {
            clear();
        }

        /**
         * Resets every field and discards unknown field data; a cachedSize of -1 marks the
         * serialized size as not yet computed, so getCachedSize recomputes it instead of returning
         * a stale value.
         */
        public MqttEndpoint clear() {
            uri = "";
            port = 0;
            secure = 0;
            protocolType = 0;
            ca = "";
            cert = "";
            key = "";
            certFormat = 0;
            properties = null;
            unknownFieldData = null;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws java.io.IOException {
            // The string fields must be non-null here because equals is called on them; clear()
            // leaves them as empty strings.
            if (!this.uri.equals("")) {
                // Emits tag 10, which is field 1 shifted left by three bits plus wire type 2 for
                // length-delimited data, followed by the length and the UTF-8 bytes.
                output.writeString(1, this.uri);
            }
            if (this.port != 0) {
                output.writeInt32(2, this.port);
            }
            // No range check is made here, so a value outside the secure constants is written but
            // dropped when mergeFrom reads it back.
            if (this.secure != 0) {
                output.writeInt32(3, this.secure);
            }
            if (this.protocolType != 0) {
                output.writeInt32(4, this.protocolType);
            }
            if (!this.ca.equals("")) {
                output.writeString(5, this.ca);
            }
            if (!this.cert.equals("")) {
                output.writeString(6, this.cert);
            }
            if (!this.key.equals("")) {
                output.writeString(7, this.key);
            }
            if (this.certFormat != 0) {
                output.writeInt32(8, this.certFormat);
            }
            if (this.properties != null) {
                // The nested message is written length-prefixed under tag 74, which is field 9
                // with wire type 2.
                output.writeMessage(9, this.properties);
            }
            // Extension and stored unknown field data are written after the known fields.
            super.writeTo(output);
        }

        /**
         * Must add exactly the bytes writeTo emits, under the same skip conditions. For example, a
         * port of 1883 costs one tag byte plus a two-byte varint, three bytes in total.
         */
        @Override
        protected int computeSerializedSize() {
            // Starts from the size of the extensions and unknown fields that super.writeTo emits.
            int size = super.computeSerializedSize();
            if (!this.uri.equals("")) {
                size += CodedOutputByteBufferNano
                        .computeStringSize(1, this.uri);
            }
            if (this.port != 0) {
                size += CodedOutputByteBufferNano
                        .computeInt32Size(2, this.port);
            }
            if (this.secure != 0) {
                size += CodedOutputByteBufferNano
                        .computeInt32Size(3, this.secure);
            }
            if (this.protocolType != 0) {
                size += CodedOutputByteBufferNano
                        .computeInt32Size(4, this.protocolType);
            }
            if (!this.ca.equals("")) {
                size += CodedOutputByteBufferNano
                        .computeStringSize(5, this.ca);
            }
            if (!this.cert.equals("")) {
                size += CodedOutputByteBufferNano
                        .computeStringSize(6, this.cert);
            }
            if (!this.key.equals("")) {
                size += CodedOutputByteBufferNano
                        .computeStringSize(7, this.key);
            }
            if (this.certFormat != 0) {
                size += CodedOutputByteBufferNano
                        .computeInt32Size(8, this.certFormat);
            }
            if (this.properties != null) {
                size += CodedOutputByteBufferNano
                        .computeMessageSize(9, this.properties);
            }
            return size;
        }

        /**
         * Reads tag after tag, overwriting scalar fields so that a later occurrence of a field
         * wins, and returns this.
         */
        @Override
        public MqttEndpoint mergeFrom(CodedInputByteBufferNano input)
                throws java.io.IOException {
            while (true) {
                // readTag returns 0 at the end of the input, which ends the loop.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    // Tags not listed below are kept in unknownFieldData so they survive a round
                    // trip; a false result from storeUnknownField ends parsing of this message.
                    default: {
                        if (!super.storeUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                    case 10: {
                        this.uri = input.readString();
                        break;
                    }
                    // Tag 16 is field 2 with wire type 0, a varint.
                    case 16: {
                        this.port = input.readInt32();
                        break;
                    }
                    // The enumeration-like fields read the varint first and assign it only when it
                    // matches a declared constant. Any other value, such as 9 here, is consumed
                    // and lost, and secure keeps its previous value.
                    case 24: {
                        int value = input.readInt32();
                        switch (value) {
                            case NONE:
                            case SELF_SIGNED_MUTUAL_AUTH:
                            case SELF_SIGNED_CA_ONLY:
                            case CA_SIGNED_SERVER_CERT: {
                                this.secure = value;
                                break;
                            }
                        }
                        break;
                    }
                    case 32: {
                        int value = input.readInt32();
                        switch (value) {
                            case SSLv3:
                            case TLSv1:
                            case TLSv1_1:
                            case TLSv1_2:
                            case SSL_TLS: {
                                this.protocolType = value;
                                break;
                            }
                        }
                        break;
                    }
                    case 42: {
                        this.ca = input.readString();
                        break;
                    }
                    case 50: {
                        this.cert = input.readString();
                        break;
                    }
                    case 58: {
                        this.key = input.readString();
                        break;
                    }
                    case 64: {
                        int value = input.readInt32();
                        switch (value) {
                            case UNKNOWN_KEYS_TYPE:
                            case PEM:
                            case DER:
                            case PKCS12: {
                                this.certFormat = value;
                                break;
                            }
                        }
                        break;
                    }
                    // A repeated field 9 merges into the existing properties instead of replacing
                    // them: fields present in the new data overwrite old ones, and the rest keep
                    // their values.
                    case 74: {
                        if (this.properties == null) {
                            this.properties = new MqttProperties();
                        }
                        input.readMessage(this.properties);
                        break;
                    }
                }
            }
        }

        /**
         * Parses a complete byte array into a fresh endpoint; malformed input surfaces as
         * InvalidProtocolBufferNanoException.
         */
        public static MqttEndpoint parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new MqttEndpoint(), data);
        }

        /**
         * Parses from an already open stream into a fresh endpoint, reading until mergeFrom stops.
         */
        public static MqttEndpoint parseFrom(
                CodedInputByteBufferNano input)
                throws java.io.IOException {
            return new MqttEndpoint().mergeFrom(input);
        }


        /**
         * Connection options carried inside an endpoint as field 9; it follows the same write,
         * size and merge pattern as the enclosing class, with field numbers 1 to 7 in declaration
         * order.
         */
        public static final class MqttProperties extends
                ExtendableMessageNano<MqttProperties> {

            /**
             * A separate lazily created shared empty array for this type, built under the same
             * library lock.
             */
            private static volatile MqttProperties[] _emptyArray;
            public static MqttProperties[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (
                            InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new MqttProperties[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public boolean reuseSession;

            public int keepAliveInterval;

            public int connectionTimeout;

            public int qos;

            public String user;

            public String password;

            public int clientId;

            /**
             * Values mergeFrom accepts for qos.
             */
            public static final int QOS_0 = 0;
            public static final int QOS_1 = 1;
            public static final int QOS_2 = 2;

            /**
             * Values mergeFrom accepts for clientId, which is stored as one of these ints.
             */
            public static final int STATIC_RANDOM = 0;
            public static final int STATIC_ADVERT_ID = 1;
            public static final int RANDOM = 2;

            public MqttProperties() {
                clear();
            }

            /**
             * Resets all seven fields, drops unknown data and marks the cached size stale.
             */
            public MqttProperties clear() {
                reuseSession = false;
                keepAliveInterval = 0;
                connectionTimeout = 0;
                qos = 0;
                user = "";
                password = "";
                clientId = 0;
                unknownFieldData = null;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output)
                    throws java.io.IOException {
                // A false reuseSession is the default and is left out of the output.
                if (this.reuseSession != false) {
                    output.writeBool(1, this.reuseSession);
                }
                if (this.keepAliveInterval != 0) {
                    output.writeInt32(2, this.keepAliveInterval);
                }
                if (this.connectionTimeout != 0) {
                    output.writeInt32(3, this.connectionTimeout);
                }
                if (this.qos != 0) {
                    output.writeInt32(4, this.qos);
                }
                if (!this.user.equals("")) {
                    output.writeString(5, this.user);
                }
                if (!this.password.equals("")) {
                    output.writeString(6, this.password);
                }
                if (this.clientId != 0) {
                    output.writeInt32(7, this.clientId);
                }
                super.writeTo(output);
            }

            /**
             * A true reuseSession adds two bytes, the tag 8 and the value byte; the conditions
             * here must match those in writeTo.
             */
            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (this.reuseSession != false) {
                    size += CodedOutputByteBufferNano
                            .computeBoolSize(1, this.reuseSession);
                }
                if (this.keepAliveInterval != 0) {
                    size += CodedOutputByteBufferNano
                            .computeInt32Size(2, this.keepAliveInterval);
                }
                if (this.connectionTimeout != 0) {
                    size += CodedOutputByteBufferNano
                            .computeInt32Size(3, this.connectionTimeout);
                }
                if (this.qos != 0) {
                    size += CodedOutputByteBufferNano
                            .computeInt32Size(4, this.qos);
                }
                if (!this.user.equals("")) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(5, this.user);
                }
                if (!this.password.equals("")) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(6, this.password);
                }
                if (this.clientId != 0) {
                    size += CodedOutputByteBufferNano
                            .computeInt32Size(7, this.clientId);
                }
                return size;
            }

            @Override
            public MqttProperties mergeFrom(
                    CodedInputByteBufferNano input)
                    throws IOException {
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
                        // Tag 8 is field 1 with wire type 0, read as a boolean.
                        case 8: {
                            this.reuseSession = input.readBool();
                            break;
                        }
                        case 16: {
                            this.keepAliveInterval = input.readInt32();
                            break;
                        }
                        case 24: {
                            this.connectionTimeout = input.readInt32();
                            break;
                        }
                        case 32: {
                            int value = input.readInt32();
                            switch (value) {
                                // Other values are dropped and qos keeps its previous value.
                                case QOS_0:
                                case QOS_1:
                                case QOS_2: {
                                    this.qos = value;
                                    break;
                                }
                            }
                            break;
                        }
                        case 42: {
                            this.user = input.readString();
                            break;
                        }
                        case 50: {
                            this.password = input.readString();
                            break;
                        }
                        // Tag 56 is field 7 as a varint; any value other than the three clientId
                        // constants leaves clientId unchanged.
                        case 56: {
                            int value = input.readInt32();
                            switch (value) {
                                case STATIC_RANDOM:
                                case STATIC_ADVERT_ID:
                                case RANDOM: {
                                    this.clientId = value;
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
            }

            /**
             * Parses a whole byte array into fresh properties, with the same error behaviour as
             * the endpoint parser.
             */
            public static MqttProperties parseFrom(byte[] data)
                    throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new MqttProperties(), data);
            }

            public static MqttProperties parseFrom(
                    CodedInputByteBufferNano input)
                    throws java.io.IOException {
                return new MqttProperties().mergeFrom(input);
            }
        }

    }
}
