/*
 * Defines a nano message for a text panel: an id, font, size, alignment code, color, style code,
 * optional tap Target, order and the text itself. writeTo and computeSerializedSize cover the same
 * nine fields with the same default-skipping tests, and mergeFrom maps each tag back to its field.
 * Here size is stored as read, while align and style are filtered to their known ranges.
 */
package com.galvolin.protobuf.config.action.contentPanel.nano;

import com.galvolin.protobuf.config.action.nano.TargetFactory;

public interface TextContentPanelFactory {
  final class TextContentPanel extends
      com.google.protobuf.nano.ExtendableMessageNano<TextContentPanel> {

    /**
     * Zero-length array shared by callers, created once under the library lock.
     */
    private static volatile TextContentPanel[] _emptyArray;

    public static TextContentPanel[] emptyArray() {
      if (_emptyArray == null) {
        synchronized (com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new TextContentPanel[0];
          }
        }
      }
      return _emptyArray;
    }

    public String id;
    public String font;
    public int size;
    public int align;
    public String color;
    /**
     * Parsing keeps only 0 to 4, the five codes TextStyleFactory names; anything else is ignored.
     */
    public int style;
    public TargetFactory.Target onTap;
    public int order;
    public String text;

    public TextContentPanel() {
      clear();
    }

    /**
     * Strings reset to empty rather than null because writeTo and computeSerializedSize call
     * equals on them.
     */
    public TextContentPanel clear() {
      this.id = "";
      this.font = "";
      this.size = 0;
      this.align = 0;
      this.color = "";
      this.style = 0;
      this.onTap = null;
      this.order = 0;
      this.text = "";
      this.unknownFieldData = null;
      this.cachedSize = -1;
      return this;
    }

    /**
     * A zero size, align, style or order is indistinguishable from absent: it is not written and
     * reads back as zero.
     */
    public void writeTo(final com.google.protobuf.nano.CodedOutputByteBufferNano output)
        throws java.io.IOException {
      if (!this.id.equals("")) {
        output.writeString(1, this.id);
      }
      if (!this.font.equals("")) {
        output.writeString(2, this.font);
      }
      if (this.size != 0) {
        output.writeInt32(3, this.size);
      }
      if (this.align != 0) {
        output.writeInt32(4, this.align);
      }
      if (!this.color.equals("")) {
        output.writeString(5, this.color);
      }
      if (this.style != 0) {
        output.writeInt32(6, this.style);
      }
      if (this.onTap != null) {
        output.writeMessage(7, this.onTap);
      }
      if (this.order != 0) {
        output.writeInt32(8, this.order);
      }
      if (!this.text.equals("")) {
        output.writeString(9, this.text);
      }
      super.writeTo(output);
    }

    /**
     * Kept in step with writeTo; a mismatch would corrupt length prefixes when this panel is
     * nested in a ContentPanel.
     */
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (!this.id.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(1, this.id);
      }
      if (!this.font.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(2, this.font);
      }
      if (this.size != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(3, this.size);
      }
      if (this.align != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(4, this.align);
      }
      if (!this.color.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(5, this.color);
      }
      if (this.style != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(6, this.style);
      }
      if (this.onTap != null) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeMessageSize(7, this.onTap);
      }
      if (this.order != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(8, this.order);
      }
      if (!this.text.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(9, this.text);
      }
      return size;
    }

    /**
     * Unknown tags go to unknownFieldData; a false result from storeUnknownField ends the read
     * early.
     */
    public TextContentPanel mergeFrom(
            final com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      while (true) {
        final int tag = input.readTag();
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
            this.font = input.readString();
            break;
          }
          // Field 3 as a varint gives 3*8 = 24; unlike align and style, any size value is kept.
          case 24: {
            this.size = input.readInt32();
            break;
          }
          case 32: {
            // Codes outside 0 to 2 are consumed and dropped, so align keeps its earlier value.
            final int value = input.readInt32();
            switch (value) {
              case 0:
              case 1:
              case 2:
                this.align = value;
                break;
            }
            break;
          }
          case 42: {
            this.color = input.readString();
            break;
          }
          case 48: {
            // Field 6 as a varint gives 6*8 = 48; a code of 7, for example, is skipped and style
            // is unchanged.
            final int value = input.readInt32();
            switch (value) {
              case 0:
              case 1:
              case 2:
              case 3:
              case 4:
                this.style = value;
                break;
            }
            break;
          }
          // Field 7 as a message gives 7*8 + 2 = 58; merges into an existing onTap when one is
          // present.
          case 58: {
            if (this.onTap == null) {
              this.onTap = new TargetFactory.Target();
            }
            input.readMessage(this.onTap);
            break;
          }
          case 64: {
            this.order = input.readInt32();
            break;
          }
          // Field 9 as a string gives 9*8 + 2 = 74, the last field written.
          case 74: {
            this.text = input.readString();
            break;
          }
        }
      }
    }

    /**
     * Parses a complete byte array into a new panel.
     */
    public static TextContentPanel parseFrom(final byte[] data)
        throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
      return com.google.protobuf.nano.MessageNano.mergeFrom(new TextContentPanel(), data);
    }

    /**
     * Reads from the input's current position into a new panel.
     */
    public static TextContentPanel parseFrom(
            final com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      return new TextContentPanel().mergeFrom(input);
    }
  }
}
