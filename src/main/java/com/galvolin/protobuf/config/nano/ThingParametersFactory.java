/*
 * Holds four integer settings as a protocol buffer message. The constructor clears them to zero,
 * writeTo and computeSerializedSize emit only the non-zero ones as varints under field numbers 1
 * to 4, and mergeFrom reads them back by tag until the input ends.
 */
package com.galvolin.protobuf.config.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public interface ThingParametersFactory {
    
  public static final class ThingParameters extends
      ExtendableMessageNano<ThingParameters> {

    /**
     * Lazily builds one shared zero-length array under the runtime's lock. It re-checks the
     * volatile field inside the lock, so only one array is ever assigned.
     */
    public static ThingParameters[] emptyArray() {
      if (_emptyArray == null) {
        synchronized (
            InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new ThingParameters[0];
          }
        }
      }
      return _emptyArray;
    }
    private volatile static ThingParameters[] _emptyArray;
    
    // message fields
    public int beaconmomentDuration;
    public int neighborhoodInterval;
    public int filterWindow;
    public int dataRetention;
    
    public ThingParameters() {
      clear();
    }

    /**
     * Zero doubles as absent, so a value explicitly set to 0 is not written and reads back as
     * unset. Setting cachedSize to -1 makes the next size request recompute.
     */
    public ThingParameters clear() {
      beaconmomentDuration = 0;
      neighborhoodInterval = 0;
      filterWindow = 0;
      dataRetention = 0;
      unknownFieldData = null;
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws IOException {
      if (this.beaconmomentDuration != 0) {
          output.writeInt32(1, this.beaconmomentDuration);
      }
      if (this.neighborhoodInterval != 0) {
          output.writeInt32(2, this.neighborhoodInterval);
      }
      if (this.filterWindow != 0) {
          output.writeInt32(3, this.filterWindow);
      }
      if (this.dataRetention != 0) {
          output.writeInt32(4, this.dataRetention);
      }
      super.writeTo(output);
    }

    /**
     * Must mirror writeTo field for field. For instance, filterWindow = 300 adds 1 tag byte plus 2
     * varint bytes, while any negative value adds 1 plus 10.
     */
    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (this.beaconmomentDuration != 0) {
          size += CodedOutputByteBufferNano.computeInt32Size(1, this.beaconmomentDuration);
      }
      if (this.neighborhoodInterval != 0) {
          size += CodedOutputByteBufferNano.computeInt32Size(2, this.neighborhoodInterval);
      }
      if (this.filterWindow != 0) {
          size += CodedOutputByteBufferNano.computeInt32Size(3, this.filterWindow);
      }
      if (this.dataRetention != 0) {
          size += CodedOutputByteBufferNano.computeInt32Size(4, this.dataRetention);
      }
      return size;
    }

    /**
     * Tags 8, 16, 24 and 32 are fields 1 to 4 with wire type 0 (8 = 1 << 3 | 0). A field seen
     * twice keeps its last value, and unknown tags go to storeUnknownField, whose false result
     * ends the loop.
     */
    @Override
    public ThingParameters mergeFrom(
            CodedInputByteBufferNano input)
        throws IOException {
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
          case 8: {
            this.beaconmomentDuration = input.readInt32();
            break;
          }
          case 16: {
            this.neighborhoodInterval = input.readInt32();
            break;
          }
          case 24: {
            this.filterWindow = input.readInt32();
            break;
          }
          case 32: {
            this.dataRetention = input.readInt32();
            break;
          }
        }
      }
    }

    /**
     * Builds a fresh instance and merges the whole array into it, so fields missing from the data
     * stay zero.
     */
    public static ThingParameters parseFrom(
        byte[] data) throws InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new ThingParameters(), data);
    }
    
    public static ThingParameters parseFrom(
            CodedInputByteBufferNano input) throws IOException {
        return new ThingParameters().mergeFrom(input);
    }

  }
  
}
