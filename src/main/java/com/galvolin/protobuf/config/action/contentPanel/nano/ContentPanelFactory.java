/*
 * Defines a nano message that wraps exactly one of three panel kinds, button, image or text, plus
 * an order value. The chosen kind lives in content_, and contentCase_ records which one it is: 0
 * for none, 1 to 3 matching the field numbers. Every accessor, writeTo, computeSerializedSize and
 * mergeFrom branch on that number, so the two fields must change together. Setting one kind
 * replaces any other.
 */
package com.galvolin.protobuf.config.action.contentPanel.nano;

public interface ContentPanelFactory {
  final class ContentPanel extends
      com.google.protobuf.nano.ExtendableMessageNano<ContentPanel> {

    private static volatile ContentPanel[] _emptyArray;

    public static ContentPanel[] emptyArray() {
      if (_emptyArray == null) {
        synchronized (com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new ContentPanel[0];
          }
        }
      }
      return _emptyArray;
    }

    public int order;

    public ContentPanel() {
      clear();
    }

    /**
     * 0 means no content; 1, 2 and 3 mean content_ holds a button, image or text panel
     * respectively.
     */
    private int contentCase_ = 0;
    private Object content_;

    public int getContentCase() {
        return this.contentCase_;
    }

    public ContentPanel clearContent() {
      this.contentCase_ = 0;
      this.content_ = null;
      return this;
    }

    public boolean hasButton() {
      return this.contentCase_ == 1;
    }

    /**
     * Returns null whenever another kind, or none, is held, so callers should check hasButton
     * first.
     */
    public ButtonContentPanelFactory.ButtonContentPanel getButton() {
      if (this.contentCase_ == 1) {
        return (ButtonContentPanelFactory.ButtonContentPanel) this.content_;
      }
      return null;
    }

    /**
     * Rejects null so that a nonzero case always comes with an object; replaces any image or text
     * content already set.
     */
    public ContentPanel setButton(ButtonContentPanelFactory.ButtonContentPanel value) {
      if (value == null) {
        throw new NullPointerException();
      }
      this.contentCase_ = 1;
      this.content_ = value;
      return this;
    }    
    
    public boolean hasImage() {
      return this.contentCase_ == 2;
    }

    public ImageContentPanelFactory.ImageContentPanel getImage() {
      if (this.contentCase_ == 2) {
        return (ImageContentPanelFactory.ImageContentPanel) this.content_;
      }
      return null;
    }

    public ContentPanel setImage(ImageContentPanelFactory.ImageContentPanel value) {
      if (value == null) {
        throw new NullPointerException();
      }
      this.contentCase_ = 2;
      this.content_ = value;
      return this;
    }    
    
    public boolean hasText() {
      return this.contentCase_ == 3;
    }

    public TextContentPanelFactory.TextContentPanel getText() {
      if (this.contentCase_ == 3) {
        return (TextContentPanelFactory.TextContentPanel) this.content_;
      }
      return null;
    }

    public ContentPanel setText(TextContentPanelFactory.TextContentPanel value) {
      if (value == null) {
        throw new NullPointerException();
      }
      this.contentCase_ = 3;
      this.content_ = value;
      return this;
    }

    /**
     * These equal the case numbers stored in contentCase_ and the field numbers used on the wire.
     */
    public static final int BUTTON_FIELD_NUMBER = 1;
    public static final int IMAGE_FIELD_NUMBER = 2;
    public static final int TEXT_FIELD_NUMBER = 3;

    /**
     * Unlike the leaf panels, clearing drops the held content object through clearContent rather
     * than clearing it in place.
     */
    public ContentPanel clear() {
      this.order = 0;
      clearContent();
      this.unknownFieldData = null;
      this.cachedSize = -1;
      return this;
    }

    /**
     * At most one of the three content branches fires, since contentCase_ holds a single value;
     * order is written last as field 4.
     */
    public void writeTo(final com.google.protobuf.nano.CodedOutputByteBufferNano output)
        throws java.io.IOException {
      if (this.contentCase_ == 1) {
        output.writeMessage(1, (ButtonContentPanelFactory.ButtonContentPanel) this.content_);
      }
      if (this.contentCase_ == 2) {
        output.writeMessage(2, (ImageContentPanelFactory.ImageContentPanel) this.content_);
      }
      if (this.contentCase_ == 3) {
        output.writeMessage(3, (TextContentPanelFactory.TextContentPanel) this.content_);
      }
      if (this.order != 0) {
        output.writeInt32(4, this.order);
      }
      super.writeTo(output);
    }

    /**
     * Mirrors writeTo branch for branch so that nested length prefixes stay correct.
     */
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (this.contentCase_ == 1) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeMessageSize(1, (ButtonContentPanelFactory.ButtonContentPanel) this.content_);
      }
      if (this.contentCase_ == 2) {
          size += com.google.protobuf.nano.CodedOutputByteBufferNano
              .computeMessageSize(2, (ImageContentPanelFactory.ImageContentPanel) this.content_);
        }
      if (this.contentCase_ == 3) {
          size += com.google.protobuf.nano.CodedOutputByteBufferNano
              .computeMessageSize(3, (TextContentPanelFactory.TextContentPanel) this.content_);
        }
      if (this.order != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano
            .computeInt32Size(4, this.order);
      }
      return size;
    }

    /**
     * When two content fields appear in one input, the later kind wins: a button (tag 10) followed
     * by an image (tag 18) leaves only the image, while two button entries merge into one button.
     */
    public ContentPanel mergeFrom(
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
            // Only a change of kind allocates a new panel; a repeated button is read into the
            // existing object, merging with it.
            if (this.contentCase_ != 1) {
              this.content_ = new ButtonContentPanelFactory.ButtonContentPanel();
            }
            input.readMessage((ButtonContentPanelFactory.ButtonContentPanel) this.content_);
            this.contentCase_ = 1;
            break;
          }
          case 18: {
            if (this.contentCase_ != 2) {
              this.content_ = new ImageContentPanelFactory.ImageContentPanel();
            }
            input.readMessage((ImageContentPanelFactory.ImageContentPanel) this.content_);
            this.contentCase_ = 2;
            break;
          }
          case 26: {
            if (this.contentCase_ != 3) {
              this.content_ = new TextContentPanelFactory.TextContentPanel();
            }
            input.readMessage((TextContentPanelFactory.TextContentPanel) this.content_);
            this.contentCase_ = 3;
            break;
          }
          // Field 4 as a varint gives 4*8 = 32; any int is accepted.
          case 32: {
            this.order = input.readInt32();
            break;
          }
        }
      }
    }

    /**
     * Parses a whole byte array into a fresh wrapper.
     */
    public static ContentPanel parseFrom(final byte[] data)
        throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
      return com.google.protobuf.nano.MessageNano.mergeFrom(new ContentPanel(), data);
    }

    public static ContentPanel parseFrom(
            final com.google.protobuf.nano.CodedInputByteBufferNano input)
        throws java.io.IOException {
      return new ContentPanel().mergeFrom(input);
    }
  }
}
