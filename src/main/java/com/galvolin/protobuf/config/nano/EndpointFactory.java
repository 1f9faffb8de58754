/*
 * Defines Endpoint, a protobuf nano message whose content is a single choice among four nested
 * endpoint messages, and Endpoints, which wraps a repeated list of them as field 1. Endpoint keeps
 * the choice as a case number in endpointKindCase_ and the chosen object in endpointKind_. The
 * getters, writeTo, computeSerializedSize and mergeFrom all test that number before casting or
 * touching the object. Three of the four choices carry the same HttpEndpoint type and are told
 * apart only by the case number, which is also the field number written on the wire.
 */
package com.galvolin.protobuf.config.nano;

import com.galvolin.protobuf.config.endpoints.nano.HttpEndpointFactory;
import com.galvolin.protobuf.config.endpoints.nano.MqttEndpointFactory;
import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Serves only as a namespace for Endpoint and Endpoints.
 */
public interface EndpointFactory {

    final class Endpoint extends ExtendableMessageNano<Endpoint> {
        /**
         * Field numbers of the four choices; they equal the values stored in endpointKindCase_,
         * where 0 means none is set.
         */
        public static final int MQTT_FIELD_NUMBER = 1;
        public static final int BASE_FIELD_NUMBER = 2;
        public static final int CONFIG_FIELD_NUMBER = 3;
        public static final int CLOUDINARY_FIELD_NUMBER = 4;

        /**
         * Which choice is held: 0 for none, otherwise 1 to 4. endpointKind_ is null when this is 0
         * after clearEndpointKind, and otherwise holds an object of the type for that case.
         */
        private int endpointKindCase_ = 0;
        private java.lang.Object endpointKind_;

        public int getEndpointKindCase() {
            return this.endpointKindCase_;
        }

        /**
         * Drops whichever choice was set; afterwards every has method returns false and every
         * getter returns null.
         */
        public Endpoint clearEndpointKind() {
            this.endpointKindCase_ = 0;
            this.endpointKind_ = null;
            return this;
        }

        private static volatile Endpoint[] _emptyArray;

        public static Endpoint[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new Endpoint[0];
                    }
                }
            }
            return _emptyArray;
        }

        public boolean hasMqtt() {
            return this.endpointKindCase_ == 1;
        }

        /**
         * A null result only means Mqtt is not the current choice, since the setter never stores
         * null.
         */
        public MqttEndpointFactory.MqttEndpoint getMqtt() {
            if (this.endpointKindCase_ == 1) {
                return (MqttEndpointFactory.MqttEndpoint) this.endpointKind_;
            }
            return null;
        }

        /**
         * Rejects null so a set case never holds a null object. Setting this replaces any other
         * choice: calling setBase and then setMqtt leaves hasBase false.
         */
        public Endpoint setMqtt(MqttEndpointFactory.MqttEndpoint value) {
            if (value == null) {
                throw new NullPointerException();
            }
            this.endpointKindCase_ = 1;
            this.endpointKind_ = value;
            return this;
        }

        public boolean hasBase() {
            return this.endpointKindCase_ == 2;
        }

        /**
         * Base, Config and Cloudinary share the HttpEndpoint type, so the cast is guarded by the
         * exact case number; an HttpEndpoint stored as Config is not returned here.
         */
        public HttpEndpointFactory.HttpEndpoint getBase() {
            if (this.endpointKindCase_ == 2) {
                return (HttpEndpointFactory.HttpEndpoint) this.endpointKind_;
            }
            return null;
        }

        public Endpoint setBase(HttpEndpointFactory.HttpEndpoint value) {
            if (value == null) {
                throw new NullPointerException();
            }
            this.endpointKindCase_ = 2;
            this.endpointKind_ = value;
            return this;
        }

        public boolean hasConfig() {
            return this.endpointKindCase_ == 3;
        }

        public HttpEndpointFactory.HttpEndpoint getConfig() {
            if (this.endpointKindCase_ == 3) {
                return (HttpEndpointFactory.HttpEndpoint) this.endpointKind_;
            }
            return null;
        }

        /**
         * Replaces any other choice; the same HttpEndpoint object could be stored here or as Base,
         * and only the case number records which.
         */
        public Endpoint setConfig(HttpEndpointFactory.HttpEndpoint value) {
            if (value == null) {
                throw new NullPointerException();
            }
            this.endpointKindCase_ = 3;
            this.endpointKind_ = value;
            return this;
        }

        public boolean hasCloudinary() {
            return this.endpointKindCase_ == 4;
        }

        public HttpEndpointFactory.HttpEndpoint getCloudinary() {
            if (this.endpointKindCase_ == 4) {
                return (HttpEndpointFactory.HttpEndpoint) this.endpointKind_;
            }
            return null;
        }

        /**
         * Replaces any other choice and marks the held HttpEndpoint as field 4.
         */
        public Endpoint setCloudinary(HttpEndpointFactory.HttpEndpoint value) {
            if (value == null) {
                throw new java.lang.NullPointerException();
            }
            this.endpointKindCase_ = 4;
            this.endpointKind_ = value;
            return this;
        }

        public Endpoint() {
            clear();
        }

        /**
         * Resets the choice and drops unknown fields; cachedSize -1 marks the size as not yet
         * computed.
         */
        public Endpoint clear() {
            clearEndpointKind();
            unknownFieldData = null;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // At most one branch matches because the case holds a single value; the object is
            // written under the field number equal to that case.
            if (this.endpointKindCase_ == 1) {
                output.writeMessage(1, (MessageNano) this.endpointKind_);
            }
            if (this.endpointKindCase_ == 2) {
                output.writeMessage(2, (MessageNano) this.endpointKind_);
            }
            if (this.endpointKindCase_ == 3) {
                output.writeMessage(3, (MessageNano) this.endpointKind_);
            }
            if (this.endpointKindCase_ == 4) {
                output.writeMessage(4, (MessageNano) this.endpointKind_);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Mirrors writeTo case by case, so the length prefix of a nested Endpoint matches the
            // bytes actually written.
            int size = super.computeSerializedSize();
            if (this.endpointKindCase_ == 1) {
                size += CodedOutputByteBufferNano
                        .computeMessageSize(1, (MessageNano) this.endpointKind_);
            }
            if (this.endpointKindCase_ == 2) {
                size += CodedOutputByteBufferNano
                        .computeMessageSize(2, (MessageNano) this.endpointKind_);
            }
            if (this.endpointKindCase_ == 3) {
                size += CodedOutputByteBufferNano
                        .computeMessageSize(3, (MessageNano) this.endpointKind_);
            }
            if (this.endpointKindCase_ == 4) {
                size += CodedOutputByteBufferNano
                        .computeMessageSize(4, (MessageNano) this.endpointKind_);
            }
            return size;
        }

        @Override
        public Endpoint mergeFrom(CodedInputByteBufferNano input) throws IOException {

            // Tags 10, 18, 26 and 34 are fields 1 to 4, each with the length-delimited wire type.
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        // Merges into the held object only when the same choice is already set; a
                        // different choice is discarded and replaced by a fresh instance, so input
                        // holding field 2 and then field 1 leaves only the Mqtt endpoint.
                        if (this.endpointKindCase_ != 1) {
                            this.endpointKind_ = new MqttEndpointFactory.MqttEndpoint();
                        }
                        input.readMessage((MessageNano) this.endpointKind_);
                        this.endpointKindCase_ = 1;
                        continue;
                    case 18:
                        if (this.endpointKindCase_ != 2) {
                            this.endpointKind_ = new HttpEndpointFactory.HttpEndpoint();
                        }
                        input.readMessage((MessageNano) this.endpointKind_);
                        this.endpointKindCase_ = 2;
                        continue;

                    case 26:
                        // Creates a new HttpEndpoint even when a Base or Cloudinary HttpEndpoint
                        // is held, so switching between these choices never merges their contents.
                        if (this.endpointKindCase_ != 3) {
                            this.endpointKind_ = new HttpEndpointFactory.HttpEndpoint();
                        }

                        input.readMessage((MessageNano) this.endpointKind_);
                        this.endpointKindCase_ = 3;
                        continue;

                    case 34:
                        if (this.endpointKindCase_ != 4) {
                            this.endpointKind_ = new HttpEndpointFactory.HttpEndpoint();
                        }
                        input.readMessage((MessageNano) this.endpointKind_);
                        this.endpointKindCase_ = 4;
                        continue;
                    // Unrecognised tags are kept as unknown fields; an end-group tag makes
                    // storeUnknownField return false and ends the message.
                    default:
                        if (!storeUnknownField(input, tag)) {
                            return this;
                        }
                        continue;
                }
            }
        }

        /**
         * Parses a complete buffer; malformed data raises InvalidProtocolBufferNanoException.
         */
        public static Endpoint parseFrom(byte[] data)
                throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new Endpoint(), data);
        }

        /**
         * Reads into a new Endpoint from the stream's current position until end of input or an
         * end-group tag.
         */
        public static Endpoint parseFrom(CodedInputByteBufferNano input)
                throws IOException {
            return new Endpoint().mergeFrom(input);
        }
    }

    /**
     * Holds a list of Endpoint messages as repeated field 1, each written as its own occurrence.
     */
    final class Endpoints extends ExtendableMessageNano<Endpoints> {

        /**
         * Defaults to the shared empty Endpoint array; null elements are skipped when writing and
         * sizing.
         */
        public Endpoint[] endpoints;

        private static volatile Endpoints[] _emptyArray;

        public static Endpoints[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new Endpoints[0];
                    }
                }
            }
            return _emptyArray;
        }

        public Endpoints() {
            clear();
        }

        public Endpoints clear() {
            endpoints = Endpoint.emptyArray();
            unknownFieldData = null;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (endpoints != null && endpoints.length > 0) {
                for (int i = 0; i < endpoints.length; i++) {
                    Endpoint element = endpoints[i];
                    if (element != null) {
                        output.writeMessage(1, element);
                    }
                }
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Adds one length-delimited entry per non-null element, matching the elements writeTo
            // emits.
            int size = super.computeSerializedSize();
            if (endpoints != null && endpoints.length > 0) {
                for (int i = 0; i < endpoints.length; i++) {
                    Endpoint element = endpoints[i];
                    if (element != null) {
                        size += CodedOutputByteBufferNano
                                .computeMessageSize(1, element);
                    }
                }
            }
            return size;
        }

        @Override
        public Endpoints mergeFrom(CodedInputByteBufferNano input) throws IOException {

            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    // Appends all consecutive field-1 entries in one allocation:
                    // getRepeatedFieldArrayLength counts them ahead, each entry but the last is
                    // followed by readTag to consume the next identical tag, and the last leaves
                    // the following tag for the outer loop. Merging the same bytes twice into one
                    // Endpoints doubles the list.
                    case 10:
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                        int index = endpoints == null ? 0 : endpoints.length;
                        Endpoint[] newArray = new Endpoint[index + arrayLength];
                        if (index != 0) {
                            System.arraycopy(endpoints, 0, newArray, 0, index);
                        }
                        for (; index < newArray.length - 1; index++) {
                            newArray[index] = new Endpoint();
                            input.readMessage(newArray[index]);
                            input.readTag();
                        }
                        newArray[index] = new Endpoint();
                        input.readMessage(newArray[index]);
                        endpoints = newArray;
                        continue;
                    default:
                        if (!storeUnknownField(input, tag)) {
                            return this;
                        }
                        continue;
                }
            }
        }

        /**
         * Parses a complete buffer into a new Endpoints; malformed data raises
         * InvalidProtocolBufferNanoException.
         */
        public static Endpoints parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new Endpoints(), data);
        }

        public static Endpoints parseFrom(CodedInputByteBufferNano input)
                throws IOException {
            return new Endpoints().mergeFrom(input);
        }
    }
}
