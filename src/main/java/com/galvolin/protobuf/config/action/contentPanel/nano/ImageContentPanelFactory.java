/*
 * Defines a nano message for an image panel: an id and image source string, an alignment code, a
 * width, an optional Target run on tap, an order, pixel dimensions and a predominant color string.
 * Serialization skips default-valued fields in number order, and mergeFrom reads them back,
 * keeping tags it does not know in unknownFieldData. String fields start as empty strings from
 * clear and must stay non-null, because writing calls equals on them.
 */
package com.galvolin.protobuf.config.action.contentPanel.nano;

import com.galvolin.protobuf.config.action.nano.TargetFactory;

public interface ImageContentPanelFactory {
  final class ImageContentPanel extends
      com.google.protobuf.nano.ExtendableMessageNano<ImageContentPanel> {

    /**
     * Lazily created shared empty array; the double null check inside the library lock creates it
     * once.
     */
    private static volatile ImageContentPanel[] _emptyArray;

    public static ImageContentPanel[] emptyArray() {
      if (_emptyArray == null) {
        synchronized (com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new ImageContentPanel[0];
          }
        }
      }
      return _emptyArray;
    }

    public String id;
    public String source;
    /**
     * Parsing keeps only 0, 1 or 2 here, the values HorizontalAlignmentFactory names; width and
     * the image sizes take any int.
     */
    public int align;
    public int width;
    public TargetFactory.Target onTap;
    public int order;
    public int imgWidth;
    public int imgHeight;
    public String imgPredominantColor;

    public ImageContentPanel() {
      clear();
    }

    /**
     * Resets to defaults; cachedSize -1 forces the size to be recomputed before the next write.
     */
    public ImageContentPanel clear() {
      this.id = "";
      this.source = "";
      this.align = 0;
      this.width = 0;
      this.onTap = null;
      this.order = 0;
      this.imgWidth = 0;
      this.imgHeight = 0;
      this.imgPredominantColor = "";
      this.unknownFieldData = null;
      this.cachedSize = -1;
      return this;
    }

    /**
     * For example, a message with only source and imgWidth set writes just fields 2 and 7, then
     * any retained unknown fields.
     */
    public void writeTo(final com.google.protobuf.nano.CodedOutputByteBufferNano output)
        throws java.io.IOException {
      if (!this.id.equals("")) {
        output.writeString(1, this.id);
      }
      if (!this.source.equals("")) {
        output.writeString(2, this.source);
      }
      if (this.align != 0) {
        output.writeInt32(3, this.align);
      }
      if (this.width != 0) {
        output.writeInt32(4, this.width);
      }
      if (this.onTap != null) {
        output.writeMessage(5, this.onTap);
      }
      if (this.order != 0) {
        output.writeInt32(6, this.order);
      }
      if (this.imgWidth != 0) {
        output.writeInt32(7, this.imgWidth);
      }
      if (this.imgHeight != 0) {
        output.writeInt32(8, this.imgHeight);
      }
      if (!this.imgPredominantColor.equals("")) {
        output.writeString(9, this.imgPredominantColor);
      }
      super.writeTo(output);
    }

    /**
     * Must apply the same skip conditions as writeTo, or an enclosing message would write a wrong
     * length prefix for this one.
     */
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (!this.id.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(1, this.id);
      }
      if (!this.source.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(2, this.source);
      }
      if (this.align != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(3, this.align);
      }
      if (this.width != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(4, this.width);
      }
      if (this.onTap != null) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeMessageSize(5, this.onTap);
      }
      if (this.order != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(6, this.order);
      }
      if (this.imgWidth != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(7, this.imgWidth);
      }
      if (this.imgHeight != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(8, this.imgHeight);
      }
      if (!this.imgPredominantColor.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeStringSize(9, this.imgPredominantColor);
      }
      return size;
    }

    /**
     * Merges into existing values; later occurrences of a scalar or string field overwrite earlier
     * ones.
     */
    public ImageContentPanel mergeFrom(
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
            this.source = input.readString();
            break;
          }
          // Field 3 as a varint gives 3*8 = 24; an out-of-range code such as 5 is read and
          // dropped, keeping the previous align.
          case 24: {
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
          case 32: {
            this.width = input.readInt32();
            break;
          }
          // Field 5 as a message gives 5*8 + 2 = 42; an existing onTap is merged into rather than
          // replaced.
          case 42: {
            if (this.onTap == null) {
              this.onTap = new TargetFactory.Target();
            }
            input.readMessage(this.onTap);
            break;
          }
          case 48: {
            this.order = input.readInt32();
            break;
          }
          case 56: {
            this.imgWidth = input.readInt32();
            break;
          }
          case 64: {
            this.imgHeight = input.readInt32();
            break;
          }
          // Field 9 as a string gives 9*8 + 2 = 74.
          case 74: {
            this.imgPredominantColor = input.readString();
            break;
          }
        }
      }
    }

    /**
     * Malformed bytes raise InvalidProtocolBufferNanoException.
     */
    public static ImageContentPanel parseFrom(final byte[] data)
        throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
      return com.google.protobuf.nano.MessageNano.mergeFrom(new ImageContentPanel(), data);
    }

    /**
     * Reads into a new instance until readTag returns 0 or an unknown tag stops the read.
     */
    public static ImageContentPanel parseFrom(
            final com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      return new ImageContentPanel().mergeFrom(input);
    }
  }
}
