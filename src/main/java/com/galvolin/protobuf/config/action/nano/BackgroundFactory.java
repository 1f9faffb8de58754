/*
 * Defines Background, a nano protocol buffers message with a color string, an image string and an
 * imagePosition stored as an int enum whose accepted values are the constants NONE through
 * CENTERED (0 to 4). clear supplies the defaults. writeTo and computeSerializedSize emit only
 * non-default fields under matching conditions, and mergeFrom reads them back from wire input.
 */
package com.galvolin.protobuf.config.action.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

public interface BackgroundFactory {

  public static final class Background extends
      ExtendableMessageNano<Background> {

    // Values of imagePosition
    public static final int NONE = 0;
    public static final int FILL = 1;
    public static final int FIT = 2;
    public static final int TILED = 3;
    public static final int CENTERED = 4;

    private static volatile Background[] _emptyArray;
    /**
     * Returns one shared zero-length array. It is created once under the library lock, with a
     * second check inside the lock so that racing callers get the same instance.
     */
    public static Background[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new Background[0];
          }
        }
      }
      return _emptyArray;
    }

    // optional string color = 1;
    public String color;
    // optional string image = 2;
    public String image;
    // optional enum imagePosition = 3;
    public int imagePosition;

    public Background() {
      clear();
    }

    /**
     * Restores the defaults, so a reused instance encodes to no bytes. A cachedSize of -1 forces
     * the size to be recomputed.
     */
    public Background clear() {
      color = "";
      image = "";
      imagePosition = 0;
      unknownFieldData = null;
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws java.io.IOException {
      if (!this.color.equals("")) {
        output.writeString(1, this.color);
      }
      if (!this.image.equals("")) {
        output.writeString(2, this.image);
      }
      // Written as an int32 varint under field number 3.
      if (this.imagePosition != 0) {
        output.writeInt32(3, this.imagePosition);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      // Must skip exactly the fields that writeTo skips, so the computed length matches the bytes
      // produced.
      if (!this.color.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(1, this.color);
      }
      if (!this.image.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(2, this.image);
      }
      if (this.imagePosition != 0) {
        size += CodedOutputByteBufferNano
            .computeInt32Size(3, this.imagePosition);
      }
      return size;
    }

    @Override
    public Background mergeFrom(CodedInputByteBufferNano input)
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
          // Tags 10 and 18 are fields 1 and 2, sent as length-delimited strings. A later
          // occurrence of either field replaces the earlier string.
          case 10: {
            this.color = input.readString();
            break;
          }
          case 18: {
            this.image = input.readString();
            break;
          }
          // Tag 24 is field 3 with wire type 0 (varint). Only values 0 to 4 are stored; any other
          // number, such as 7, is read and discarded, and imagePosition keeps its previous value.
          case 24: {
            int value = input.readInt32();
            switch (value) {
              case 0:
              case 1:
              case 2:
              case 3:
              case 4:
                this.imagePosition = value;
                break;
            }
            break;
          }
        }
      }
    }

    public static Background parseFrom(byte[] data)
        throws InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new Background(), data);
    }

    public static Background parseFrom(CodedInputByteBufferNano input)
        throws java.io.IOException {
      return new Background().mergeFrom(input);
    }
  }
}
