/*
 * Models a trigger as nested protocol buffer messages. Trigger carries an id, a repeat time, two
 * repeated string lists, an optional Time and an optional condition message. Time in turn holds a
 * weekdays integer and a repeated list of Hours pairs. In each class, clear sets defaults, writeTo
 * and computeSerializedSize emit only non-default fields in field-number order, and mergeFrom
 * dispatches on tags until the input ends. Repeated fields are read in runs of equal consecutive
 * tags and appended to whatever the array already holds.
 */
package com.galvolin.protobuf.config.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public interface TriggerFactory {
    
  public static final class Trigger extends
      ExtendableMessageNano<Trigger> {

    /**
     * Shared zero-length array built once under the runtime's lock; the volatile field makes the
     * unlocked check see a finished array.
     */
    public static Trigger[] emptyArray() {
      if (_emptyArray == null) {
        synchronized (
            InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new Trigger[0];
          }
        }
      }
      return _emptyArray;
    }
    private volatile static Trigger[] _emptyArray;
    
    // message fields
    public String id;
    public int repeatTime;
    /**
     * Never null after clear; null elements inside these arrays are skipped both when writing and
     * when sizing.
     */
    public String[] triggeredNotifications;
    public String[] triggeredWebhooks;
    public Time time;
    public ConditionFactory.Condition condition;
    
    public Trigger() {
      clear();
    }

    /**
     * Repeated fields are reset to a shared empty array rather than null, so a later mergeFrom
     * appends starting from length 0.
     */
    public Trigger clear() {
      id = "";
      repeatTime = 0;
      triggeredNotifications = WireFormatNano.EMPTY_STRING_ARRAY;
      triggeredWebhooks = WireFormatNano.EMPTY_STRING_ARRAY;
      time = null;
      condition = null;
      unknownFieldData = null;
      cachedSize = -1;
      return this;
    }

    /**
     * The id must be non-null, since equals is called on it. Each list element is written as its
     * own tagged field rather than packed, so array order is wire order.
     */
    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws IOException {
      if (!this.id.equals("")) {
          output.writeString(1, this.id);
      }
      if (this.repeatTime != 0) {
          output.writeInt32(2, this.repeatTime);
      }
      if (this.triggeredNotifications != null && this.triggeredNotifications.length > 0) {
        for (int i = 0; i < this.triggeredNotifications.length; i++) {
          String element = this.triggeredNotifications[i];
          if (element != null) {
              output.writeString(3, element);
          }
        }
      }
      if (this.triggeredWebhooks != null && this.triggeredWebhooks.length > 0) {
        for (int i = 0; i < this.triggeredWebhooks.length; i++) {
          String element = this.triggeredWebhooks[i];
          if (element != null) {
              output.writeString(4, element);
          }
        }
      }
      if (this.time != null) {
          output.writeMessage(5, this.time);
      }
      if (this.condition != null) {
          output.writeMessage(6, this.condition);
      }
      // Writes whatever the base class holds, such as unknown fields kept by mergeFrom, after the
      // known fields.
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (!this.id.equals("")) {
          size += CodedOutputByteBufferNano.computeStringSize(1, this.id);
      }
      if (this.repeatTime != 0) {
          size += CodedOutputByteBufferNano.computeInt32Size(2, this.repeatTime);
      }
      // Counts only non-null elements, and each adds one tag byte because tag 26 (3 << 3 | 2) fits
      // in a single varint byte. For example, "a" and "bc" give dataSize (1+1)+(1+2)=5 plus 2 tag
      // bytes, 7 in all.
      if (this.triggeredNotifications != null && this.triggeredNotifications.length > 0) {
        int dataCount = 0;
        int dataSize = 0;
        for (int i = 0; i < this.triggeredNotifications.length; i++) {
          String element = this.triggeredNotifications[i];
          if (element != null) {
              dataCount++;
              dataSize += CodedOutputByteBufferNano
                  .computeStringSizeNoTag(element);
          }
        }
        size += dataSize;
        size += 1 * dataCount;
      }
      // Same rule for field 4, whose tag 34 is also a single byte.
      if (this.triggeredWebhooks != null && this.triggeredWebhooks.length > 0) {
        int dataCount = 0;
        int dataSize = 0;
        for (int i = 0; i < this.triggeredWebhooks.length; i++) {
          String element = this.triggeredWebhooks[i];
          if (element != null) {
              dataCount++;
              dataSize += CodedOutputByteBufferNano
                  .computeStringSizeNoTag(element);
          }
        }
        size += dataSize;
        size += 1 * dataCount;
      }
      if (this.time != null) {
          size += CodedOutputByteBufferNano.computeMessageSize(5, this.time);
      }
      if (this.condition != null) {
          size += CodedOutputByteBufferNano.computeMessageSize(6, this.condition);
      }
      return size;
    }

    @Override
    public Trigger mergeFrom(
            CodedInputByteBufferNano input)
        throws IOException {
      // A scalar or nested field seen twice keeps or merges the later data. Unknown tags go to
      // storeUnknownField, and a false result returns the message as read so far.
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
          case 16: {
            this.repeatTime = input.readInt32();
            break;
          }
          case 26: {
            // getRepeatedFieldArrayLength counts how many fields with tag 26 follow one another
            // from here, then rewinds the input, so the array is resized once per run instead of
            // once per element.
            int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 26);
            int i = this.triggeredNotifications == null ? 0 : this.triggeredNotifications.length;
            String[] newArray = new String[i + arrayLength];
            if (i != 0) {
              System.arraycopy(this.triggeredNotifications, 0, newArray, 0, i);
            }
            // Every element but the last is followed by readTag, which consumes the next tag-26
            // header. The last element is read alone so the outer loop reads whatever tag follows.
            // With 2 existing entries and a run of 3, newArray has 5 slots, the loop fills indexes
            // 2 and 3, and the statement after it fills index 4.
            for (; i < newArray.length - 1; i++) {
              newArray[i] = input.readString();
              input.readTag();
            }
            newArray[i] = input.readString();
            this.triggeredNotifications = newArray;
            break;
          }
          case 34: {
            // Same batching and appending for field 4 under tag 34.
            int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 34);
            int i = this.triggeredWebhooks == null ? 0 : this.triggeredWebhooks.length;
            String[] newArray = new String[i + arrayLength];
            if (i != 0) {
              System.arraycopy(this.triggeredWebhooks, 0, newArray, 0, i);
            }
            for (; i < newArray.length - 1; i++) {
              newArray[i] = input.readString();
              input.readTag();
            }
            newArray[i] = input.readString();
            this.triggeredWebhooks = newArray;
            break;
          }
          // Field 5 merges into an existing Time instead of replacing it, so its hours from two
          // occurrences accumulate.
          case 42: {
            if (this.time == null) {
                this.time = new Time();
            }
            input.readMessage(this.time);
            break;
          }
          // Field 6 is handled the same way: created on first sight, then merged in place.
          case 50: {
            if (this.condition == null) {
              this.condition = new ConditionFactory.Condition();
            }
            input.readMessage(this.condition);
            break;
          }
        }
      }
    }

    /**
     * Malformed bytes surface as InvalidProtocolBufferNanoException.
     */
    public static Trigger parseFrom(
        byte[] data) throws InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new Trigger(), data);
    }
    
    public static Trigger parseFrom(
            CodedInputByteBufferNano input) throws IOException {
        return new Trigger().mergeFrom(input);
    }

    /**
     * Schedule part of a trigger. weekdays travels as a plain int32 under field 1, and hours as
     * repeated Hours messages under field 2.
     */
    public static final class Time extends
        ExtendableMessageNano<Time> {

      public static Time[] emptyArray() {
        if (_emptyArray == null) {
          synchronized (
              InternalNano.LAZY_INIT_LOCK) {
            if (_emptyArray == null) {
              _emptyArray = new Time[0];
            }
          }
        }
        return _emptyArray;
      }
      private volatile static Time[] _emptyArray;
      
      // message fields
      public int weekdays;
      public Hours[] hours;
      
      public Time() {
        clear();
      }

      /**
       * hours is reset to the shared empty Hours array so that mergeFrom can append to it.
       */
      public Time clear() {
        weekdays = 0;
        hours = Hours.emptyArray();
        unknownFieldData = null;
        cachedSize = -1;
        return this;
      }

      @Override
      public void writeTo(CodedOutputByteBufferNano output)
          throws IOException {
        if (this.weekdays != 0) {
            output.writeInt32(1, this.weekdays);
        }
        // Each non-null Hours is written as its own length-delimited field 2, whose length prefix
        // is that element's own serialized size.
        if (this.hours != null && this.hours.length > 0) {
          for (int i = 0; i < this.hours.length; i++) {
            Hours element = this.hours[i];
            if (element != null) {
                output.writeMessage(2, element);
            }
          }
        }
        super.writeTo(output);
      }

      @Override
      protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.weekdays != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.weekdays);
        }
        // Each element's cost includes its tag, length prefix and body, matching what writeTo
        // emits; null entries add nothing.
        if (this.hours != null && this.hours.length > 0) {
          for (int i = 0; i < this.hours.length; i++) {
            Hours element = this.hours[i];
            if (element != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(2, element);
            }
          }
        }
        return size;
      }

      @Override
      public Time mergeFrom(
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
              this.weekdays = input.readInt32();
              break;
            }
            case 18: {
              // Tag 18 is 2 << 3 | 2. The run of equal tags is sized first, then each slot gets a
              // new Hours filled by readMessage and appended after existing entries. readTag
              // consumes the header between elements, and the last element is read without it.
              int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
              int i = this.hours == null ? 0 : this.hours.length;
              Hours[] newArray = new Hours[i + arrayLength];
              if (i != 0) {
                System.arraycopy(this.hours, 0, newArray, 0, i);
              }
              for (; i < newArray.length - 1; i++) {
                newArray[i] = new Hours();
                input.readMessage(newArray[i]);
                input.readTag();
              }
              newArray[i] = new Hours();
              input.readMessage(newArray[i]);
              this.hours = newArray;
              break;
            }
          }
        }
      }

      public static Time parseFrom(
          byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new Time(), data);
      }
      
      public static Time parseFrom(
              CodedInputByteBufferNano input) throws IOException {
          return new Time().mergeFrom(input);
      }

      /**
       * A pair of ints written as varints under fields 1 and 2. A zero from is omitted, so a pair
       * starting at 0 carries only its to value on the wire.
       */
      public static final class Hours extends
          ExtendableMessageNano<Hours> {

        public static Hours[] emptyArray() {
          if (_emptyArray == null) {
            synchronized (
                InternalNano.LAZY_INIT_LOCK) {
              if (_emptyArray == null) {
                _emptyArray = new Hours[0];
              }
            }
          }
          return _emptyArray;
        }
        private volatile static Hours[] _emptyArray;
        
        // message fields
        public int from;
        public int to;
        
        public Hours() {
          clear();
        }

        public Hours clear() {
          from = 0;
          to = 0;
          unknownFieldData = null;
          cachedSize = -1;
          return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
          if (this.from != 0) {
              output.writeInt32(1, this.from);
          }
          if (this.to != 0) {
              output.writeInt32(2, this.to);
          }
          super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
          int size = super.computeSerializedSize();
          if (this.from != 0) {
              size += CodedOutputByteBufferNano.computeInt32Size(1, this.from);
          }
          if (this.to != 0) {
              size += CodedOutputByteBufferNano.computeInt32Size(2, this.to);
          }
          return size;
        }

        /**
         * Tag 8 sets from and tag 16 sets to, and a repeated tag keeps the last value. Reading
         * ends at tag 0 or when storeUnknownField returns false.
         */
        @Override
        public Hours mergeFrom(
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
                this.from = input.readInt32();
                break;
              }
              case 16: {
                this.to = input.readInt32();
                break;
              }
            }
          }
        }

        /**
         * Builds a fresh Hours and merges the whole array into it; fields missing from the data
         * stay 0.
         */
        public static Hours parseFrom(
            byte[] data) throws InvalidProtocolBufferNanoException {
          return MessageNano.mergeFrom(new Hours(), data);
        }
        
        public static Hours parseFrom(
                CodedInputByteBufferNano input) throws IOException {
            return new Hours().mergeFrom(input);
        }

      }
    }

  }
  
}
