/*
 * Protocol buffer nano message with two optional string fields for the app that sends analytics.
 * The constructor clears every field to its default. To serialize, fill the public fields and
 * write; computeSerializedSize and writeTo skip empty strings in the same way. To parse, parseFrom
 * runs mergeFrom over a fresh instance, and unknown fields kept by the base class are written
 * after the known ones.
 */
package com.galvolin.protobuf.analytics.common.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

public interface ApplicationFactory {

  /**
   * The app that sends the analytics: its package id and the SDK subdomain. Strings default to
   * empty, and defaults are not written.
   */
  public static final class Application extends
      ExtendableMessageNano<Application> {

    /**
     * Zero-length array shared by all callers, created once under the library's lazy-init lock;
     * the second null check inside the lock stops two threads from each creating one.
     */
    private static volatile Application[] _emptyArray;
    public static Application[] emptyArray() {
      if (_emptyArray == null) {
        synchronized (
            InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new Application[0];
          }
        }
      }
      return _emptyArray;
    }

    // optional string id = 1;
    public String id;
    // optional string subdomain = 2;
    public String subdomain;

    public Application() {
      clear();
    }

    public Application clear() {
      id = "";
      subdomain = "";
      unknownFieldData = null;
      // A cachedSize of -1 marks the stored size as stale, so the next size query recomputes it
      // from the cleared fields.
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws java.io.IOException {
      if (!this.id.equals("")) {
        output.writeString(1, this.id);
      }
      if (!this.subdomain.equals("")) {
        output.writeString(2, this.subdomain);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (!this.id.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(1, this.id);
      }
      if (!this.subdomain.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(2, this.subdomain);
      }
      return size;
    }

    @Override
    public Application mergeFrom(CodedInputByteBufferNano input)
        throws java.io.IOException {
      // Each tag is the field number times eight plus the wire type, 2 for strings, so 10 is field
      // 1 and 18 is field 2. Tag 0 ends the input, and reading also stops when storeUnknownField
      // returns false. A field that appears twice keeps its last value.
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
          case 18: {
            this.subdomain = input.readString();
            break;
          }
        }
      }
    }

    public static Application parseFrom(byte[] data)
        throws InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new Application(), data);
    }

    public static Application parseFrom(CodedInputByteBufferNano input)
        throws java.io.IOException {
      return new Application().mergeFrom(input);
    }
  }
}
