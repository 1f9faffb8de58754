/*
 * Defines a nano protocol buffer message for a button panel: id, label text, colors, font, style,
 * size and alignment codes, a nested Target run on tap, and an order. writeTo and
 * computeSerializedSize walk the fields in number order and skip any field at its default, while
 * mergeFrom reads tagged fields back and keeps unknown ones for re-emission.
 */
package com.galvolin.protobuf.config.action.contentPanel.nano;

import com.galvolin.protobuf.config.action.nano.TargetFactory;

public interface ButtonContentPanelFactory {
  final class ButtonContentPanel extends
      com.google.protobuf.nano.ExtendableMessageNano<ButtonContentPanel> {

    /**
     * Zero-length array shared by callers and created lazily; volatile plus the second null check
     * inside the library lock ensure it is built once and seen only when fully built.
     */
    private static volatile ButtonContentPanel[] _emptyArray;

    public static ButtonContentPanel[] emptyArray() {
      if (_emptyArray == null) {
        synchronized (com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new ButtonContentPanel[0];
          }
        }
      }
      return _emptyArray;
    }

    public String id;
    public String text;
    public String buttonColor;
    public String textColor;
    public int style;
    public String font;
    /**
     * Parsing keeps only 0, 1 or 2 for size and align, the codes ButtonSizeFactory and
     * HorizontalAlignmentFactory name.
     */
    public int size;
    public int align;
    public TargetFactory.Target onTap;
    public int order;

    public ButtonContentPanel() {
      clear();
    }

    /**
     * Called by the constructor, so strings start empty rather than null, which matters because
     * writeTo calls equals on them; cachedSize -1 marks the size as not yet computed.
     */
    public ButtonContentPanel clear() {
      this.id = "";
      this.text = "";
      this.buttonColor = "";
      this.textColor = "";
      this.style = 0;
      this.font = "";
      this.size = 0;
      this.align = 0;
      this.onTap = null;
      this.order = 0;
      this.unknownFieldData = null;
      this.cachedSize = -1;
      return this;
    }

    /**
     * A cleared message writes nothing of its own, only the unknown fields that super.writeTo
     * emits.
     */
    public void writeTo(final com.google.protobuf.nano.CodedOutputByteBufferNano output)
        throws java.io.IOException {
      if (!this.id.equals("")) {
        output.writeString(1, this.id);
      }
      if (!this.text.equals("")) {
        output.writeString(2, this.text);
      }
      if (!this.buttonColor.equals("")) {
        output.writeString(3, this.buttonColor);
      }
      if (!this.textColor.equals("")) {
        output.writeString(4, this.textColor);
      }
      if (this.style != 0) {
        output.writeInt32(5, this.style);
      }
      if (!this.font.equals("")) {
        output.writeString(6, this.font);
      }
      if (this.size != 0) {
        output.writeInt32(7, this.size);
      }
      if (this.align != 0) {
        output.writeInt32(8, this.align);
      }
      if (this.onTap != null) {
        output.writeMessage(9, this.onTap);
      }
      if (this.order != 0) {
        output.writeInt32(10, this.order);
      }
      super.writeTo(output);
    }

    /**
     * Must test the same conditions as writeTo, or a length prefix written for this message when
     * it is nested would not match its bytes.
     */
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (!this.id.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(1, this.id);
      }
      if (!this.text.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(2, this.text);
      }
      if (!this.buttonColor.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(3, this.buttonColor);
      }
      if (!this.textColor.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(4, this.textColor);
      }
      if (this.style != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(5, this.style);
      }
      if (!this.font.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(6, this.font);
      }
      if (this.size != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(7, this.size);
      }
      if (this.align != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(8, this.align);
      }
      if (this.onTap != null) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeMessageSize(9, this.onTap);
      }
      if (this.order != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(10, this.order);
      }
      return size;
    }

    /**
     * Merges into the current values instead of clearing them, so a repeated string field ends
     * with its last value.
     */
    public ButtonContentPanel mergeFrom(
            final com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      while (true) {
        // A tag is the field number times 8 plus the wire type; text, field 2 with
        // length-delimited type 2, gives 18.
        final int tag = input.readTag();
        switch (tag) {
          // Tag 0 means the input is used up.
          case 0:
            return this;
          default: {
            // Unknown tags are kept in unknownFieldData; a false result stops parsing and returns
            // what was read so far.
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
            this.text = input.readString();
            break;
          }
          case 26: {
            this.buttonColor = input.readString();
            break;
          }
          case 34: {
            this.textColor = input.readString();
            break;
          }
          // Field 5 as a varint gives 40; values other than 0 or 1 are consumed and dropped,
          // leaving style unchanged.
          case 40: {
            final int value = input.readInt32();
            switch (value) {
              case 0:
              case 1:
                this.style = value;
                break;
            }
            break;
          }
          case 50: {
            this.font = input.readString();
            break;
          }
          case 56: {
            final int value = input.readInt32();
            switch (value) {
              case 0:
              case 1:
              case 2:
                this.size = value;
                break;
            }
            break;
          }
          case 64: {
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
          // Field 9 as a message gives 74; an existing Target is reused so the new data merges
          // into it.
          case 74: {
            if (this.onTap == null) {
              this.onTap = new TargetFactory.Target();
            }
            input.readMessage(this.onTap);
            break;
          }
          // Field 10 as a varint gives 80; order takes any int.
          case 80: {
            this.order = input.readInt32();
            break;
          }
        }
      }
    }

    /**
     * Malformed bytes raise InvalidProtocolBufferNanoException.
     */
    public static ButtonContentPanel parseFrom(final byte[] data)
        throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
      return com.google.protobuf.nano.MessageNano.mergeFrom(new ButtonContentPanel(), data);
    }

    /**
     * Reads tags into a new instance until readTag returns 0 or an unknown tag stops the read.
     */
    public static ButtonContentPanel parseFrom(
            final com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      return new ButtonContentPanel().mergeFrom(input);
    }
  }
}
