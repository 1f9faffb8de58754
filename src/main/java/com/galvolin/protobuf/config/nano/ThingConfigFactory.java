/*
 * Holds one configuration record as a protocol buffer message and converts it to and from the wire
 * format with the protobuf nano runtime. The constructor calls clear to set every field to its
 * default. writeTo and computeSerializedSize walk the same eleven fields in field-number order and
 * skip any field still at its default. mergeFrom reads tags until the input ends and assigns each
 * known field by its tag. The nested params and endpoints messages are written length-delimited
 * and merged in place when read.
 */
package com.galvolin.protobuf.config.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public interface ThingConfigFactory {
    
  public static final class ThingConfig extends
      ExtendableMessageNano<ThingConfig> {

    /**
     * Returns one shared zero-length array, built on first use with double-checked locking on the
     * runtime's shared lock. The volatile field lets the unlocked first check see an array
     * published by another thread.
     */
    public static ThingConfig[] emptyArray() {
      if (_emptyArray == null) {
        synchronized (
            InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new ThingConfig[0];
          }
        }
      }
      return _emptyArray;
    }
    private volatile static ThingConfig[] _emptyArray;
    
    // message fields
    public String id;
    public int configRefresh;
    public String name;
    public String description;
    public String clientName;
    public String projectName;
    /**
     * Null means absent: writeTo and computeSerializedSize skip it, and mergeFrom creates it the
     * first time field 7 appears.
     */
    public com.galvolin.protobuf.config.nano.ThingParametersFactory.ThingParameters params;
    public com.galvolin.protobuf.config.nano.EndpointFactory.Endpoints endpoints;
    public String password;
    public String fwVersion;
    public String fwUrl;
    
    public ThingConfig() {
      clear();
    }

    /**
     * Resets every field to the value that writeTo treats as absent. Setting cachedSize to -1
     * marks the serialized size as not yet computed.
     */
    public ThingConfig clear() {
      id = "";
      configRefresh = 0;
      name = "";
      description = "";
      clientName = "";
      projectName = "";
      params = null;
      endpoints = null;
      password = "";
      fwVersion = "";
      fwUrl = "";
      unknownFieldData = null;
      cachedSize = -1;
      return this;
    }

    /**
     * Writes only fields that differ from their defaults, so an empty string or zero is never sent
     * and reads back the same as unset. Every String field must be non-null here, because equals
     * is called on each one. The fields and conditions must stay in step with
     * computeSerializedSize, which supplies the length prefix when this message is nested.
     */
    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws IOException {
      if (!this.id.equals("")) {
          output.writeString(1, this.id);
      }
      if (this.configRefresh != 0) {
          output.writeInt32(2, this.configRefresh);
      }
      if (!this.name.equals("")) {
          output.writeString(3, this.name);
      }
      if (!this.description.equals("")) {
          output.writeString(4, this.description);
      }
      if (!this.clientName.equals("")) {
          output.writeString(5, this.clientName);
      }
      if (!this.projectName.equals("")) {
          output.writeString(6, this.projectName);
      }
      if (this.params != null) {
          output.writeMessage(7, this.params);
      }
      if (this.endpoints != null) {
          output.writeMessage(8, this.endpoints);
      }
      if (!this.password.equals("")) {
          output.writeString(9, this.password);
      }
      if (!this.fwVersion.equals("")) {
          output.writeString(10, this.fwVersion);
      }
      if (!this.fwUrl.equals("")) {
          output.writeString(11, this.fwUrl);
      }
      // Writes whatever the base class holds, such as unknown fields kept by mergeFrom, after the
      // known fields.
      super.writeTo(output);
    }

    /**
     * Sums tag and payload bytes for exactly the fields writeTo emits. For example, a name of
     * "abc" adds 1 tag byte, 1 length byte and 3 data bytes, and a negative configRefresh costs 10
     * payload bytes because int32 values are sign-extended to 64-bit varints.
     */
    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (!this.id.equals("")) {
          size += CodedOutputByteBufferNano.computeStringSize(1, this.id);
      }
      if (this.configRefresh != 0) {
          size += CodedOutputByteBufferNano.computeInt32Size(2, this.configRefresh);
      }
      if (!this.name.equals("")) {
          size += CodedOutputByteBufferNano.computeStringSize(3, this.name);
      }
      if (!this.description.equals("")) {
          size += CodedOutputByteBufferNano.computeStringSize(4, this.description);
      }
      if (!this.clientName.equals("")) {
          size += CodedOutputByteBufferNano.computeStringSize(5, this.clientName);
      }
      if (!this.projectName.equals("")) {
          size += CodedOutputByteBufferNano.computeStringSize(6, this.projectName);
      }
      if (this.params != null) {
        size += CodedOutputByteBufferNano.computeMessageSize(7, this.params);
      }
      if (this.endpoints != null) {
        size += CodedOutputByteBufferNano.computeMessageSize(8, this.endpoints);
      }
      if (!this.password.equals("")) {
          size += CodedOutputByteBufferNano.computeStringSize(9, this.password);
      }
      if (!this.fwVersion.equals("")) {
          size += CodedOutputByteBufferNano.computeStringSize(10, this.fwVersion);
      }
      if (!this.fwUrl.equals("")) {
          size += CodedOutputByteBufferNano.computeStringSize(11, this.fwUrl);
      }
      return size;
    }

    /**
     * Dispatches on the full tag, which is the field number shifted left three bits plus the wire
     * type. Tag 10 is field 1 with type 2 (length-delimited), and tag 16 is field 2 with type 0
     * (varint). When a scalar field appears twice, the later value wins.
     */
    @Override
    public ThingConfig mergeFrom(
            CodedInputByteBufferNano input)
        throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          // Unrecognized tags go to storeUnknownField; a false result stops reading and returns
          // the message as read so far.
          default: {
            if (!storeUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          case 10: {
            this.id = input.readString();
            break;
          }
          case 16: {
            this.configRefresh = input.readInt32();
            break;
          }
          case 26: {
            this.name = input.readString();
            break;
          }
          case 34: {
            this.description = input.readString();
            break;
          }
          case 42: {
            this.clientName = input.readString();
            break;
          }
          case 50: {
            this.projectName = input.readString();
            break;
          }
          // Field 7 (58 = 7 << 3 | 2) merges into an existing params object instead of replacing
          // it, so two occurrences combine their fields.
          case 58: {
            if (this.params == null) {
              this.params = new com.galvolin.protobuf.config.nano.ThingParametersFactory.ThingParameters();
            }
            input.readMessage(this.params);
            break;
          }
          case 66: {
            if(this.endpoints == null){
              this.endpoints = new com.galvolin.protobuf.config.nano.EndpointFactory.Endpoints();
            }
            input.readMessage(this.endpoints);
            break;
          }
          case 74: {
            this.password = input.readString();
            break;
          }
          case 82: {
            this.fwVersion = input.readString();
            break;
          }
          case 90: {
            this.fwUrl = input.readString();
            break;
          }
        }
      }
    }

    /**
     * Malformed bytes surface as InvalidProtocolBufferNanoException rather than a plain
     * IOException.
     */
    public static ThingConfig parseFrom(
        byte[] data) throws InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new ThingConfig(), data);
    }
    
    public static ThingConfig parseFrom(
            CodedInputByteBufferNano input) throws IOException {
        return new ThingConfig().mergeFrom(input);
    }

  }
  
}
