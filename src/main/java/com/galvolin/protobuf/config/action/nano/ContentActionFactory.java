/*
 * Protocol buffer nano message for a content action: a container id string and a repeated list of
 * ContentPanel messages. New and cleared instances hold an empty string and the shared empty panel
 * array, so writeTo and computeSerializedSize can loop without null setup. Both skip the empty id
 * and null array entries in the same way, which keeps the computed size equal to the bytes
 * written. parseFrom runs mergeFrom on a fresh instance, and a later mergeFrom on the same object
 * adds panels to those already held.
 */
package com.galvolin.protobuf.config.action.nano;

import com.galvolin.protobuf.config.action.contentPanel.nano.ContentPanelFactory;
import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

public interface ContentActionFactory {

  /**
   * A content action: the id of the container it is shown in, and its panels. The id defaults to
   * empty and the panels to an empty array, and defaults are not written.
   */
  public static final class ContentAction extends
      ExtendableMessageNano<ContentAction> {

    private static volatile ContentAction[] _emptyArray;
    public static ContentAction[] emptyArray() {
      if (_emptyArray == null) {
        synchronized (
            InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new ContentAction[0];
          }
        }
      }
      return _emptyArray;
    }

    // optional string contentContainerId = 1;
    public String contentContainerId;
    // repeated ContentPanel contents = 2;
    public ContentPanelFactory.ContentPanel[] contents;

    public ContentAction() {
      clear();
    }

    public ContentAction clear() {
      contentContainerId = "";
      // The shared empty array from the panel class is used here, and mergeFrom always builds a
      // new array rather than writing into the old one, so the shared instance is not changed.
      contents = ContentPanelFactory.ContentPanel.emptyArray();
      unknownFieldData = null;
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws java.io.IOException {
      if (!this.contentContainerId.equals("")) {
        output.writeString(1, this.contentContainerId);
      }
      // Each non-null panel is written as its own field-2 entry and null slots are skipped, so
      // three slots with one null give two entries.
      if (this.contents != null && this.contents.length > 0) {
        for (int i = 0; i < this.contents.length; i++) {
          ContentPanelFactory.ContentPanel element = this.contents[i];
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
      if (!this.contentContainerId.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(1, this.contentContainerId);
      }
      if (this.contents != null && this.contents.length > 0) {
        for (int i = 0; i < this.contents.length; i++) {
          ContentPanelFactory.ContentPanel element = this.contents[i];
          if (element != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, element);
          }
        }
      }
      return size;
    }

    @Override
    public ContentAction mergeFrom(CodedInputByteBufferNano input)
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
            this.contentContainerId = input.readString();
            break;
          }
          case 18: {
            // A run of panels is appended to those already read.
            int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
            int i = this.contents == null ? 0 : this.contents.length;
            ContentPanelFactory.ContentPanel[] newArray = new ContentPanelFactory.ContentPanel[i + arrayLength];
            if (i != 0) {
              System.arraycopy(this.contents, 0, newArray, 0, i);
            }
            // Every panel but the last is read here, and so is the tag in front of the next one.
            // The last panel is read after the loop so that the tag following the run is left for
            // the outer readTag.
            for (; i < newArray.length - 1; i++) {
              newArray[i] = new ContentPanelFactory.ContentPanel();
              input.readMessage(newArray[i]);
              input.readTag();
            }
            newArray[i] = new ContentPanelFactory.ContentPanel();
            input.readMessage(newArray[i]);
            this.contents = newArray;
            break;
          }
        }
      }
    }

    public static ContentAction parseFrom(byte[] data)
        throws InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new ContentAction(), data);
    }

    public static ContentAction parseFrom(CodedInputByteBufferNano input)
        throws java.io.IOException {
      return new ContentAction().mergeFrom(input);
    }
  }
}
