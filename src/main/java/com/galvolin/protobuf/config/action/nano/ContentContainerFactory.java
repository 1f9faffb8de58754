/*
 * Defines ContentContainer, a nano protocol buffers message for margins, two optional Background
 * messages, a blur flag, repeated header and footer ContentPanel lists, an id and a centering
 * flag. clear sets the defaults, and the two lists point at ContentPanel's shared empty array
 * rather than null. writeTo and computeSerializedSize walk the fields in the same order with the
 * same skip rules. mergeFrom reads wire data back, merging nested messages into existing instances
 * and appending to the lists.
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

public interface ContentContainerFactory {

  public static final class ContentContainer extends
      ExtendableMessageNano<ContentContainer> {

    private static volatile ContentContainer[] _emptyArray;
    /**
     * Returns one shared zero-length array, created once under the library lock; the second check
     * inside the lock keeps racing callers on a single instance.
     */
    public static ContentContainer[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new ContentContainer[0];
          }
        }
      }
      return _emptyArray;
    }

    // optional int32 verticalMargin = 1;
    public int verticalMargin;
    // optional int32 horizontalMargin = 2;
    public int horizontalMargin;
    // optional Background contentBackground = 3;
    public BackgroundFactory.Background contentBackground;
    // optional Background actionBackground = 4;
    public BackgroundFactory.Background actionBackground;
    // optional bool actionBackgroundBlur = 5;
    public boolean actionBackgroundBlur;
    // repeated ContentPanel header = 6;
    public ContentPanelFactory.ContentPanel[] header;
    // repeated ContentPanel footer = 7;
    public ContentPanelFactory.ContentPanel[] footer;
    // optional string id = 8;
    public String id;
    // optional bool verticallyCentered = 9;
    public boolean verticallyCentered;

    public ContentContainer() {
      clear();
    }

    public ContentContainer clear() {
      verticalMargin = 0;
      horizontalMargin = 0;
      contentBackground = null;
      actionBackground = null;
      actionBackgroundBlur = false;
      // Both lists share the same zero-length array. Parsing never writes into it, because
      // mergeFrom always builds a new array for each list.
      header = ContentPanelFactory.ContentPanel.emptyArray();
      footer = ContentPanelFactory.ContentPanel.emptyArray();
      id = "";
      verticallyCentered = false;
      unknownFieldData = null;
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws java.io.IOException {
      // Zero margins, false flags, null backgrounds and an empty id are left out of the output, so
      // a reader sees them as defaults.
      if (this.verticalMargin != 0) {
        output.writeInt32(1, this.verticalMargin);
      }
      if (this.horizontalMargin != 0) {
        output.writeInt32(2, this.horizontalMargin);
      }
      if (this.contentBackground != null) {
        output.writeMessage(3, this.contentBackground);
      }
      if (this.actionBackground != null) {
        output.writeMessage(4, this.actionBackground);
      }
      if (this.actionBackgroundBlur != false) {
        output.writeBool(5, this.actionBackgroundBlur);
      }
      // Each panel becomes its own field 6 entry, in array order. Null slots are skipped, so an
      // array of length 3 holding one null writes two entries.
      if (this.header != null && this.header.length > 0) {
        for (int i = 0; i < this.header.length; i++) {
          ContentPanelFactory.ContentPanel element = this.header[i];
          if (element != null) {
            output.writeMessage(6, element);
          }
        }
      }
      if (this.footer != null && this.footer.length > 0) {
        for (int i = 0; i < this.footer.length; i++) {
          ContentPanelFactory.ContentPanel element = this.footer[i];
          if (element != null) {
            output.writeMessage(7, element);
          }
        }
      }
      if (!this.id.equals("")) {
        output.writeString(8, this.id);
      }
      if (this.verticallyCentered != false) {
        output.writeBool(9, this.verticallyCentered);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      // Mirrors writeTo check for check, because the sum becomes this message's length prefix when
      // it is nested. Any field added to one method must be added to the other.
      int size = super.computeSerializedSize();
      if (this.verticalMargin != 0) {
        size += CodedOutputByteBufferNano
            .computeInt32Size(1, this.verticalMargin);
      }
      if (this.horizontalMargin != 0) {
        size += CodedOutputByteBufferNano
            .computeInt32Size(2, this.horizontalMargin);
      }
      if (this.contentBackground != null) {
        size += CodedOutputByteBufferNano
            .computeMessageSize(3, this.contentBackground);
      }
      if (this.actionBackground != null) {
        size += CodedOutputByteBufferNano
            .computeMessageSize(4, this.actionBackground);
      }
      if (this.actionBackgroundBlur != false) {
        size += CodedOutputByteBufferNano
            .computeBoolSize(5, this.actionBackgroundBlur);
      }
      if (this.header != null && this.header.length > 0) {
        for (int i = 0; i < this.header.length; i++) {
          ContentPanelFactory.ContentPanel element = this.header[i];
          if (element != null) {
            size += CodedOutputByteBufferNano
                .computeMessageSize(6, element);
          }
        }
      }
      if (this.footer != null && this.footer.length > 0) {
        for (int i = 0; i < this.footer.length; i++) {
          ContentPanelFactory.ContentPanel element = this.footer[i];
          if (element != null) {
            size += CodedOutputByteBufferNano
                .computeMessageSize(7, element);
          }
        }
      }
      if (!this.id.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(8, this.id);
      }
      if (this.verticallyCentered != false) {
        size += CodedOutputByteBufferNano
            .computeBoolSize(9, this.verticallyCentered);
      }
      return size;
    }

    @Override
    public ContentContainer mergeFrom(CodedInputByteBufferNano input)
        throws java.io.IOException {
      while (true) {
        int tag = input.readTag();
        // Varint fields use tags 8, 16, 40 and 72 (fields 1, 2, 5 and 9 with wire type 0). Message
        // and string fields use 26, 34, 50, 58 and 66 (fields 3, 4, 6, 7 and 8 with wire type 2).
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
            this.verticalMargin = input.readInt32();
            break;
          }
          case 16: {
            this.horizontalMargin = input.readInt32();
            break;
          }
          case 26: {
            // A second occurrence of field 3 merges into the background already held instead of
            // replacing it; field 4 below works the same way.
            if (this.contentBackground == null) {
              this.contentBackground = new BackgroundFactory.Background();
            }
            input.readMessage(this.contentBackground);
            break;
          }
          case 34: {
            if (this.actionBackground == null) {
              this.actionBackground = new BackgroundFactory.Background();
            }
            input.readMessage(this.actionBackground);
            break;
          }
          case 40: {
            this.actionBackgroundBlur = input.readBool();
            break;
          }
          case 50: {
            // Counts how many field 6 entries follow back to back, starting with the one whose tag
            // was just read, without consuming input.
            int arrayLength = WireFormatNano
                .getRepeatedFieldArrayLength(input, 50);
            // New entries are appended after any panels already held, so merging twice accumulates
            // panels. For example, with 2 existing panels and 3 consecutive entries the new array
            // has length 5: slots 0 and 1 are copied, and slots 2 to 4 are read.
            int i = this.header == null ? 0 : this.header.length;
            ContentPanelFactory.ContentPanel[] newArray =
                new ContentPanelFactory.ContentPanel[i + arrayLength];
            if (i != 0) {
              System.arraycopy(this.header, 0, newArray, 0, i);
            }
            // Every entry except the last is followed by its repeat tag, which readTag consumes.
            // The last entry is read alone, so the outer loop reads the next, different tag
            // itself.
            for (; i < newArray.length - 1; i++) {
              newArray[i] = new ContentPanelFactory.ContentPanel();
              input.readMessage(newArray[i]);
              input.readTag();
            }
            newArray[i] = new ContentPanelFactory.ContentPanel();
            input.readMessage(newArray[i]);
            // The field is switched to the new array only after all entries have been read.
            this.header = newArray;
            break;
          }
          case 58: {
            int arrayLength = WireFormatNano
                .getRepeatedFieldArrayLength(input, 58);
            // Uses the same count, append and read steps as header, for field 7.
            int i = this.footer == null ? 0 : this.footer.length;
            ContentPanelFactory.ContentPanel[] newArray =
                new ContentPanelFactory.ContentPanel[i + arrayLength];
            if (i != 0) {
              System.arraycopy(this.footer, 0, newArray, 0, i);
            }
            for (; i < newArray.length - 1; i++) {
              newArray[i] = new ContentPanelFactory.ContentPanel();
              input.readMessage(newArray[i]);
              input.readTag();
            }
            newArray[i] = new ContentPanelFactory.ContentPanel();
            input.readMessage(newArray[i]);
            this.footer = newArray;
            break;
          }
          case 66: {
            this.id = input.readString();
            break;
          }
          case 72: {
            this.verticallyCentered = input.readBool();
            break;
          }
        }
      }
    }

    /**
     * Parses a whole byte array into a new ContentContainer and throws
     * InvalidProtocolBufferNanoException on malformed data.
     */
    public static ContentContainer parseFrom(byte[] data)
        throws InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new ContentContainer(), data);
    }

    public static ContentContainer parseFrom(CodedInputByteBufferNano input)
        throws java.io.IOException {
      return new ContentContainer().mergeFrom(input);
    }
  }
}
