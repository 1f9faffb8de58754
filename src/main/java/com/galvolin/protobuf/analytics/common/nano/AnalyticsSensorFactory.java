/*
 * Defines two nano protobuf messages: a sensor with a string id and a repeated list of readings,
 * and a reading with an id plus one value that is a string, int, double or bool. Each message
 * resets itself with clear and writes its non-default fields in field-number order with writeTo.
 * computeSerializedSize reports the matching byte count, and mergeFrom rebuilds the message by
 * dispatching on wire tags until the input ends. Unrecognised tags are kept by the base class and
 * written back out after the known fields. A sensor writes and reads each reading as a nested
 * length-delimited message through the reading's own methods.
 */
package com.galvolin.protobuf.analytics.common.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

/**
 * Contain information about sensor
 */
public interface AnalyticsSensorFactory {

  final class AnalyticsSensor
      extends ExtendableMessageNano<AnalyticsSensor> {

    /**
     * A single zero-length array is shared, built once under the library's lazy-init lock; the
     * volatile field and the second null check inside the lock keep two threads from publishing
     * separate instances.
     */
    private static volatile AnalyticsSensor[] _emptyArray;
    public static AnalyticsSensor[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new AnalyticsSensor[0];
          }
        }
      }
      return _emptyArray;
    }

    // Sensor ID
    public String id;

    // reading
    public AnalyticsSensorRead[] readings;

    public AnalyticsSensor() {
      clear();
    }

    /**
     * Resets each field to its protobuf default and sets the cached size to -1 so the next size
     * query recomputes it; the constructor relies on this to leave id non-null for the equals
     * checks in writeTo and computeSerializedSize.
     */
    public AnalyticsSensor clear() {
      id = "";
      readings = AnalyticsSensorRead.emptyArray();
      unknownFieldData = null;
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws java.io.IOException {
      // An empty id is the default and is left off the wire, so a sensor with no id and no
      // readings writes nothing beyond any stored unknown fields.
      if (!this.id.equals("")) {
        output.writeString(1, this.id);
      }
      if (this.readings != null && this.readings.length > 0) {
        for (int i = 0; i < this.readings.length; i++) {
          AnalyticsSensorRead element = this.readings[i];
          // Null slots in the array are skipped, and computeSerializedSize skips the same slots,
          // so the two stay in agreement.
          if (element != null) {
            output.writeMessage(2, element);
          }
        }
      }
      super.writeTo(output);
    }

    /**
     * This must apply exactly the same conditions as writeTo, or the length prefix written for an
     * enclosing message would not match the bytes that follow.
     */
    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (!this.id.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(1, this.id);
      }
      if (this.readings != null && this.readings.length > 0) {
        for (int i = 0; i < this.readings.length; i++) {
          AnalyticsSensorRead element = this.readings[i];
          if (element != null) {
            size += CodedOutputByteBufferNano
                .computeMessageSize(2, element);
          }
        }
      }
      return size;
    }

    @Override
    public AnalyticsSensor mergeFrom(
            CodedInputByteBufferNano input)
        throws java.io.IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            // Unknown tags are stored by the base class; a false result stops parsing and returns
            // what has been read so far.
            if (!storeUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          case 10: {
            this.id = input.readString();
            break;
          }
          // Tag 18 is field 2 (field number shifted left three bits) with length-delimited wire
          // type 2. Consecutive field-2 entries are counted without being consumed, and the array
          // grows once: with 2 readings already present and 3 entries following, the new array has
          // length 5, the first 2 are copied and 3 are parsed. A later, separate run of field-2
          // tags is appended the same way.
          case 18: {
            int arrayLength = WireFormatNano
                .getRepeatedFieldArrayLength(input, 18);
            int i = this.readings == null ? 0 : this.readings.length;
            AnalyticsSensorRead[] newArray =
                new AnalyticsSensorRead[i + arrayLength];
            if (i != 0) {
              java.lang.System.arraycopy(this.readings, 0, newArray, 0, i);
            }
            for (; i < newArray.length - 1; i++) {
              newArray[i] = new AnalyticsSensorRead();
              input.readMessage(newArray[i]);
              // Consumes the tag of the next entry, already known to be 18; the last entry skips
              // this so the outer loop reads the following tag itself.
              input.readTag();
            }
            // Last one without readTag.
            newArray[i] = new AnalyticsSensorRead();
            input.readMessage(newArray[i]);
            this.readings = newArray;
            break;
          }
        }
      }
    }

    /**
     * Malformed bytes surface as InvalidProtocolBufferNanoException instead of a general
     * IOException.
     */
    public static AnalyticsSensor parseFrom(byte[] data)
        throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new AnalyticsSensor(), data);
    }

    public static AnalyticsSensor parseFrom(
            CodedInputByteBufferNano input)
        throws java.io.IOException {
      return new AnalyticsSensor().mergeFrom(input);
    }
  }

  final class AnalyticsSensorRead
      extends ExtendableMessageNano<AnalyticsSensorRead> {

    /**
     * Records which member of the value group is set: 0 for none, otherwise the field number 2 to
     * 5 whose boxed value is held in value. Any setter or parsed value field replaces the previous
     * member, so at most one is held.
     */
    private int valueCase_ = 0;
    private Object value;
    public int getValueCase() {
      return this.valueCase_;
    }

    public AnalyticsSensorRead clearValue() {
      this.valueCase_ = 0;
      this.value = null;
      return this;
    }
    private static volatile AnalyticsSensorRead[] _emptyArray;
    public static AnalyticsSensorRead[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new AnalyticsSensorRead[0];
          }
        }
      }
      return _emptyArray;
    }

    public String id;

    // string value
    public static final int STRING_VAL_FIELD_NUMBER = 2;
    public boolean hasStringVal() {
      return this.valueCase_ == 2;
    }
    /**
     * Returns the type's default when another member or none is set, so hasStringVal is the only
     * way to tell an explicitly set empty string from an absent one.
     */
    public String getStringVal() {
      if (this.valueCase_ == 2) {
        return (String) this.value;
      }
      return "";
    }
    public AnalyticsSensorRead setStringVal(String value) {
      this.valueCase_ = 2;
      this.value = value;
      return this;
    }

    public static final int INT_VAL_FIELD_NUMBER = 3;
    public boolean hasIntVal() {
      return this.valueCase_ == 3;
    }
    public int getIntVal() {
      if (this.valueCase_ == 3) {
        return (Integer) this.value;
      }
      return 0;
    }
    public AnalyticsSensorRead setIntVal(int value) {
      this.valueCase_ = 3;
      this.value = value;
      return this;
    }

    public static final int DOUBLE_VAL_FIELD_NUMBER = 4;
    public boolean hasDoubleVal() {
      return this.valueCase_ == 4;
    }
    public double getDoubleVal() {
      if (this.valueCase_ == 4) {
        return (Double) this.value;
      }
      return 0D;
    }
    public AnalyticsSensorRead setDoubleVal(double value) {
      this.valueCase_ = 4;
      this.value = value;
      return this;
    }

    public static final int BOOL_VAL_FIELD_NUMBER = 5;
    public boolean hasBoolVal() {
      return this.valueCase_ == 5;
    }
    public boolean getBoolVal() {
      if (this.valueCase_ == 5) {
        return (Boolean) this.value;
      }
      return false;
    }
    public AnalyticsSensorRead setBoolVal(boolean value) {
      this.valueCase_ = 5;
      this.value = value;
      return this;
    }

    public AnalyticsSensorRead() {
      clear();
    }

    public AnalyticsSensorRead clear() {
      id = "";
      clearValue();
      unknownFieldData = null;
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws java.io.IOException {
      if (!this.id.equals("")) {
        output.writeString(1, this.id);
      }
      // The presence test is on valueCase_, not on the value, so an explicitly set empty string,
      // 0, 0.0 or false is still written.
      if (this.valueCase_ == 2) {
        output.writeString(2, (String) this.value);
      }
      if (this.valueCase_ == 3) {
        output.writeInt32(3, (Integer) this.value);
      }
      if (this.valueCase_ == 4) {
        output.writeDouble(4, (Double) this.value);
      }
      if (this.valueCase_ == 5) {
        output.writeBool(5, (Boolean) this.value);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (!this.id.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(1, this.id);
      }
      if (this.valueCase_ == 2) {
        size += CodedOutputByteBufferNano
            .computeStringSize(2, (String) this.value);
      }
      if (this.valueCase_ == 3) {
        size += CodedOutputByteBufferNano
            .computeInt32Size(3, (Integer) this.value);
      }
      if (this.valueCase_ == 4) {
        size += CodedOutputByteBufferNano
            .computeDoubleSize(4, (Double) this.value);
      }
      if (this.valueCase_ == 5) {
        size += CodedOutputByteBufferNano
            .computeBoolSize(5, (Boolean) this.value);
      }
      return size;
    }

    @Override
    public AnalyticsSensorRead mergeFrom(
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
            this.id = input.readString();
            break;
          }
          // The last value field on the wire wins, since each case overwrites both value and
          // valueCase_; input carrying an int and then a bool ends up holding only the bool.
          case 18: {
            this.value = input.readString();
            this.valueCase_ = 2;
            break;
          }
          case 24: {
            this.value = input.readInt32();
            this.valueCase_ = 3;
            break;
          }
          // Tag 33 is field 4 with wire type 1, the fixed eight-byte encoding of a double.
          case 33: {
            this.value = input.readDouble();
            this.valueCase_ = 4;
            break;
          }
          case 40: {
            this.value = input.readBool();
            this.valueCase_ = 5;
            break;
          }
        }
      }
    }

    public static AnalyticsSensorRead parseFrom(byte[] data)
        throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new AnalyticsSensorRead(), data);
    }

    public static AnalyticsSensorRead parseFrom(
            CodedInputByteBufferNano input)
        throws java.io.IOException {
      return new AnalyticsSensorRead().mergeFrom(input);
    }
  }
}
