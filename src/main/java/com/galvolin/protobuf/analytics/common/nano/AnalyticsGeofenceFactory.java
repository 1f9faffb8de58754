/*
 * Defines the AnalyticsGeofence nano message: an optional nested GeoLocationFactory.GeoLocation in
 * field 1 and a string id in field 2. clear sets the defaults (null location, empty id), and
 * writeTo and computeSerializedSize skip those defaults under matching tests. mergeFrom reads tags
 * until the input ends and merges repeated location fields into one object. parseFrom builds a
 * fresh message and merges a byte array or a stream into it.
 */
package com.galvolin.protobuf.analytics.common.nano;

import com.galvolin.protobuf.config.nano.GeoLocationFactory;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;

public interface AnalyticsGeofenceFactory {

    /**
     * Holds the geofence a transition refers to.
     */
    final class AnalyticsGeofence
            extends ExtendableMessageNano<AnalyticsGeofence> {

        private static volatile AnalyticsGeofence[] _emptyArray;

        public static AnalyticsGeofence[] emptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new AnalyticsGeofence[0];
                    }
                }
            }
            return _emptyArray;
        }

        // field 'geoLocation'
        public GeoLocationFactory.GeoLocation geoLocation;

        // field 'id'
        public String id;

        public AnalyticsGeofence() {
            this.clear();
        }

        /**
         * A null geoLocation means the field is absent, and an empty id means the same for field
         * 2.
         */
        public AnalyticsGeofence clear() {
            this.geoLocation = null;
            this.id = "";
            this.unknownFieldData = null;
            this.cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
                throws java.io.IOException {
            if (this.geoLocation != null) {
                output.writeMessage(1, this.geoLocation);
            }
            // id has to be non-null here, because equals is called on it. An empty id is not
            // written.
            if (!this.id.equals("")) {
                output.writeString(2, this.id);
            }

            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Uses the same null and empty tests as writeTo, so the cached size matches the bytes
            // written.
            int size = super.computeSerializedSize();
            if (this.geoLocation != null) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeMessageSize(1, this.geoLocation);
            }
            if (!this.id.equals("")) {
                size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(2, this.id);
            }
            return size;
        }

        @Override
        public AnalyticsGeofence mergeFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        // Unknown fields are kept for re-serialization. A false result ends
                        // parsing early and returns the partial message.
                        if (!storeUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                    // Tag 10 is field 1, length-delimited.
                    case 10: {
                        // An existing location is reused, so a repeated field 1 merges into it
                        // instead of replacing it.
                        if (this.geoLocation == null) {
                            this.geoLocation = new GeoLocationFactory.GeoLocation();
                        }
                        input.readMessage(this.geoLocation);
                        break;
                    }
                    // Tag 18 is field 2, length-delimited. A later id overwrites an earlier one.
                    case 18: {
                        this.id = input.readString();
                        break;
                    }
                }
            }
        }

        public static AnalyticsGeofence parseFrom(byte[] data)
                throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new AnalyticsGeofence(), data);
        }

        public static AnalyticsGeofence parseFrom(
                com.google.protobuf.nano.CodedInputByteBufferNano input)
                throws java.io.IOException {
            return new AnalyticsGeofence().mergeFrom(input);
        }
    }
}
