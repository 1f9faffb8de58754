/*
 * Defines a nano protobuf message describing a device: advertising id, manufacturer, model,
 * platform code and OS version. clear sets each string to "" and platform to 0, writeTo and
 * computeSerializedSize both skip those defaults, and mergeFrom reads fields by wire tag until the
 * input ends, keeping unrecognised tags for re-serialization.
 */
package com.galvolin.protobuf.analytics.common.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;

/**
 * Contain "hardware" information about analysed device
 */
public interface DeviceFactory {

  final class Device
      extends ExtendableMessageNano<Device> {

    private static volatile Device[] _emptyArray;
    public static Device[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new Device[0];
          }
        }
      }
      return _emptyArray;
    }

    // Android advertisement id, iOS advertisement id, id of device if there is no way
    public String advertisingId;

    // Manufacturer of device
    public String manufacturer;

    // Model of device
    public String model;

    // Platform
    public int platform;

    /**
     * These are the platform codes mergeFrom accepts; 0 is the default, which writeTo omits.
     */
    public static final int UNKNOWN_PLATFORM = 0;
    public static final int MOBILE_ADROID = 1;
    // IOS
    public static final int MOBILE_IOS = 2;
    public static final int GALVOLIN_THING = 3;

    // os version
    public String osVersion;

    public Device() {
      clear();
    }

    /**
     * Leaving each string as "" rather than null is what lets the equals checks in writeTo and
     * computeSerializedSize run; a cachedSize of -1 forces a fresh size computation.
     */
    public Device clear() {
      advertisingId = "";
      manufacturer = "";
      model = "";
      platform = 0;
      osVersion = "";
      unknownFieldData = null;
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws java.io.IOException {
      if (!this.advertisingId.equals("")) {
        output.writeString(1, this.advertisingId);
      }
      if (!this.manufacturer.equals("")) {
        output.writeString(2, this.manufacturer);
      }
      if (!this.model.equals("")) {
        output.writeString(3, this.model);
      }
      // Codes 1 to 3 are written as a varint under field 4; UNKNOWN_PLATFORM is left off the wire
      // and reads back as the default.
      if (this.platform != 0) {
        output.writeInt32(4, this.platform);
      }
      if (!this.osVersion.equals("")) {
        output.writeString(5, this.osVersion);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (!this.advertisingId.equals("")) {
        size += CodedOutputByteBufferNano
            .computeStringSize(1, this.advertisingId);
      }
      if (!this.manufacturer.equals("")) {
        size += CodedOutputByteBufferNano
            .computeStringSize(2, this.manufacturer);
      }
      if (!this.model.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(3, this.model);
      }
      if (this.platform != 0) {
        size += CodedOutputByteBufferNano.computeInt32Size(4, this.platform);
      }
      if (!this.osVersion.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(5, this.osVersion);
      }
      return size;
    }

    @Override
    public Device mergeFrom(
            CodedInputByteBufferNano input)
        throws java.io.IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!storeUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          case 10: {
            this.advertisingId = input.readString();
            break;
          }
          case 18: {
            this.manufacturer = input.readString();
            break;
          }
          case 26: {
            this.model = input.readString();
            break;
          }
          // Tag 32 is field 4 with varint wire type 0.
          case 32: {
            int value = input.readInt32();
            // A platform code outside 0 to 3 is read and then discarded, leaving platform at
            // whatever it held before; a value of 7 on a freshly cleared device leaves platform at
            // 0.
            switch (value) {
              case 0:
              case 1:
              case 2:
              case 3:
                this.platform = value;
                break;
            }
            break;
          }
          case 42: {
            this.osVersion = input.readString();
            break;
          }
        }
      }
    }

    /**
     * Parses a complete byte array into a new device; filling an existing instance through
     * mergeFrom instead keeps any fields the input does not mention.
     */
    public static Device parseFrom(byte[] data)
        throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new Device(), data);
    }

    public static Device parseFrom(
            CodedInputByteBufferNano input)
        throws java.io.IOException {
      return new Device().mergeFrom(input);
    }
  }
}
