/*
 * Defines Notification, a nano protocol buffers message with an id, an optional Target message for
 * taps and four text strings: local, in-app, chathead and title. clear sets empty strings and a
 * null target. writeTo and computeSerializedSize emit only non-empty strings and a present target,
 * in field-number order. mergeFrom reads them back, reusing an existing Target when that field
 * appears again.
 */
package com.galvolin.protobuf.config.action.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

public interface NotificationFactory {

  public static final class Notification extends
      ExtendableMessageNano<Notification> {

    private static volatile Notification[] _emptyArray;
    /**
     * Returns one shared zero-length array, created once under the library lock; the inner null
     * check keeps racing callers on a single instance.
     */
    public static Notification[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new Notification[0];
          }
        }
      }
      return _emptyArray;
    }

    // optional string id = 1;
    public String id;
    // optional Target onTap = 2;
    public TargetFactory.Target onTap;

    // optional string localText = 3;
    public String localText;

    // optional string inAppText = 4;
    public String inAppText;
    // optional string chatheadText = 5;
    public String chatheadText;
    // optional string title = 6;
    public String title;

    public Notification() {
      clear();
    }

    /**
     * Strings start empty rather than null because writeTo and computeSerializedSize call equals
     * on each; a string set to null makes those calls throw NullPointerException.
     */
    public Notification clear() {
      id = "";
      onTap = null;
      localText = "";
      inAppText = "";
      chatheadText = "";
      title = "";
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
      // onTap is written as a length-delimited nested message, and its length comes from the
      // Target's own size computation.
      if (this.onTap != null) {
        output.writeMessage(2, this.onTap);
      }
      if (!this.localText.equals("")) {
        output.writeString(3, this.localText);
      }
      if (!this.inAppText.equals("")) {
        output.writeString(4, this.inAppText);
      }
      if (!this.chatheadText.equals("")) {
        output.writeString(5, this.chatheadText);
      }
      if (!this.title.equals("")) {
        output.writeString(6, this.title);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      // Must test the same conditions as writeTo so the computed length matches the bytes
      // produced.
      int size = super.computeSerializedSize();
      if (!this.id.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(1, this.id);
      }
      if (this.onTap != null) {
        size += CodedOutputByteBufferNano
            .computeMessageSize(2, this.onTap);
      }
      if (!this.localText.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(3, this.localText);
      }
      if (!this.inAppText.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(4, this.inAppText);
      }
      if (!this.chatheadText.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(5, this.chatheadText);
      }
      if (!this.title.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(6, this.title);
      }
      return size;
    }

    @Override
    public Notification mergeFrom(CodedInputByteBufferNano input)
        throws java.io.IOException {
      while (true) {
        int tag = input.readTag();
        // All six fields are length-delimited (wire type 2), which gives tags 10, 18, 26, 34, 42
        // and 50 for fields 1 to 6. For example, 34 is 4 shifted left three bits (32) plus 2.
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
          case 18: {
            // A repeated field 2 merges into the existing Target, while each string field takes
            // the last value read.
            if (this.onTap == null) {
              this.onTap = new TargetFactory.Target();
            }
            input.readMessage(this.onTap);
            break;
          }
          case 26: {
            this.localText = input.readString();
            break;
          }
          case 34: {
            this.inAppText = input.readString();
            break;
          }
          case 42: {
            this.chatheadText = input.readString();
            break;
          }
          case 50: {
            this.title = input.readString();
            break;
          }
        }
      }
    }

    /**
     * Builds a new Notification from a whole byte array and throws
     * InvalidProtocolBufferNanoException on malformed data.
     */
    public static Notification parseFrom(byte[] data)
        throws InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new Notification(), data);
    }

    /**
     * Reads from the input's current position until tag 0 or until an unknown field ends parsing.
     */
    public static Notification parseFrom(CodedInputByteBufferNano input)
        throws java.io.IOException {
      return new Notification().mergeFrom(input);
    }
  }
}
