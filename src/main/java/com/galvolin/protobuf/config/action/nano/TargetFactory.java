/*
 * Protocol buffer nano message with four optional string fields for where an action leads: an
 * Android package and URL, a fallback URL and an iOS URL. The constructor and clear set every
 * field to an empty string, and that value also means absent: writeTo and computeSerializedSize
 * both skip empty strings, in the same field order. A freshly built Target therefore serializes to
 * nothing beyond the unknown fields kept by the base class. Parsing goes through parseFrom, which
 * fills a fresh instance by way of mergeFrom.
 */
package com.galvolin.protobuf.config.action.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

public interface TargetFactory {

  /**
   * Where a tap, a finished or a cancelled action leads: an app package with its URL, a fallback
   * URL, and the iOS URL. Strings default to empty, and defaults are not written.
   */
  public static final class Target extends
      ExtendableMessageNano<Target> {

    /**
     * Zero-length array shared by every caller. It is built lazily under the library lock, with a
     * second check inside it, so concurrent first calls create only one.
     */
    private static volatile Target[] _emptyArray;
    public static Target[] emptyArray() {
      if (_emptyArray == null) {
        synchronized (
            InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new Target[0];
          }
        }
      }
      return _emptyArray;
    }

    // optional string androidPackage = 1;
    public String androidPackage;
    // optional string androidUrl = 2;
    public String androidUrl;
    // optional string fallbackUrl = 3;
    public String fallbackUrl;
    // optional string iosUrl = 4;
    public String iosUrl;

    public Target() {
      clear();
    }

    public Target clear() {
      androidPackage = "";
      androidUrl = "";
      fallbackUrl = "";
      iosUrl = "";
      // Dropping unknownFieldData on clear means fields kept from an earlier parse are not written
      // again after the object is reused.
      unknownFieldData = null;
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws java.io.IOException {
      if (!this.androidPackage.equals("")) {
        output.writeString(1, this.androidPackage);
      }
      if (!this.androidUrl.equals("")) {
        output.writeString(2, this.androidUrl);
      }
      if (!this.fallbackUrl.equals("")) {
        output.writeString(3, this.fallbackUrl);
      }
      if (!this.iosUrl.equals("")) {
        output.writeString(4, this.iosUrl);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (!this.androidPackage.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(1, this.androidPackage);
      }
      if (!this.androidUrl.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(2, this.androidUrl);
      }
      if (!this.fallbackUrl.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(3, this.fallbackUrl);
      }
      if (!this.iosUrl.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(4, this.iosUrl);
      }
      return size;
    }

    @Override
    public Target mergeFrom(CodedInputByteBufferNano input)
        throws java.io.IOException {
      // Tags 10, 18, 26 and 34 are fields 1 to 4 with wire type 2, the field number times eight
      // plus two. Tag 0 marks the end of input. An unrecognised tag is stored for rewriting, and
      // the loop ends when storeUnknownField returns false. If a field repeats, its last value
      // wins.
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
            this.androidPackage = input.readString();
            break;
          }
          case 18: {
            this.androidUrl = input.readString();
            break;
          }
          case 26: {
            this.fallbackUrl = input.readString();
            break;
          }
          case 34: {
            this.iosUrl = input.readString();
            break;
          }
        }
      }
    }

    public static Target parseFrom(byte[] data)
        throws InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new Target(), data);
    }

    public static Target parseFrom(CodedInputByteBufferNano input)
        throws java.io.IOException {
      return new Target().mergeFrom(input);
    }
  }
}
