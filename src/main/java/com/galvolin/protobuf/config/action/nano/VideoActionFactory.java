/*
 * Holds the settings of a video action: a source string, three playback flags, two Target messages
 * and a TextContentPanel. It converts them to and from the protocol buffer wire format. The
 * constructor runs clear(), so a new object starts with every field at its default. writeTo and
 * computeSerializedSize each skip fields that hold their default, and they must keep the same
 * conditions, because the library uses the computed size to frame this message when it is nested
 * in a parent. mergeFrom reads tags until the input ends and fills the fields, and the static
 * parseFrom methods run it on a fresh instance.
 */
package com.galvolin.protobuf.config.action.nano;

import com.galvolin.protobuf.config.action.contentPanel.nano.TextContentPanelFactory;
import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public interface VideoActionFactory {

  /**
   * Fields are public and are read or written directly. clear() leaves source as an empty string,
   * and writeTo calls equals on it, so source must not be set to null before serializing. The
   * three message fields are null when absent.
   */
  public static final class VideoAction extends
      ExtendableMessageNano<VideoAction> {

    /**
     * <code>string source = 1;</code>
     */
    public String source;
    /**
     * <code>bool autoplay = 2;</code>
     */
    public boolean autoplay;
    /**
     * <code>bool can_pause = 3;</code>
     */
    public boolean canPause;
    /**
     * <code>bool can_seek = 4;</code>
     */
    public boolean canSeek;
    /**
     * <pre>
     * A target to trigger when the user has finished the video
     * </pre>
     *
     * <code>Target on_finish = 5;</code>
     */
    public TargetFactory.Target onFinish;
    /**
     * <pre>
     * A target to trigger when the user cancels the video
     * </pre>
     *
     * <code>Target on_cancel = 6;</code>
     */
    public TargetFactory.Target onCancel;
    /**
     * <code>TextContentPanel view_more = 7;</code>
     */
    public TextContentPanelFactory.TextContentPanel viewMore;

    /**
     * Shared zero-length array handed out by emptyArray(); it is volatile so that a thread that
     * sees it non-null also sees it fully built.
     */
    private static volatile VideoAction[] _emptyArray;

    /**
     * Creates the array once with double-checked locking on the library's shared lazy-init lock;
     * every caller then gets the same instance.
     */
    public static VideoAction[] emptyArray() {
      if (_emptyArray == null) {
        synchronized (
            InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new VideoAction[0];
          }
        }
      }
      return _emptyArray;
    }

    public VideoAction() {
      clear();
    }

    public VideoAction clear() {
      source = "";
      autoplay = false;
      canPause = false;
      canSeek = false;
      onFinish = null;
      onCancel = null;
      viewMore = null;
      unknownFieldData = null;
      // -1 marks the cached size as unknown, so the next size request recomputes it instead of
      // reusing a stale value.
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws IOException {
      // A field equal to its default (empty string, false or null) is left out of the output, so a
      // reader gets the same default back after parsing.
      if (!this.source.equals("")) {
        output.writeString(1, this.source);
      }
      if (this.autoplay != false) {
        output.writeBool(2, this.autoplay);
      }
      if (this.canPause != false) {
        output.writeBool(3, this.canPause);
      }
      if (this.canSeek != false) {
        output.writeBool(4, this.canSeek);
      }
      if (this.onFinish != null) {
        output.writeMessage(5, this.onFinish);
      }
      if (this.onCancel != null) {
        output.writeMessage(6, this.onCancel);
      }
      if (this.viewMore != null) {
        output.writeMessage(7, this.viewMore);
      }
      // Writes any unknown fields kept by mergeFrom after the known ones, so they survive a parse
      // and re-serialize round trip.
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      // Starts from the size of the stored unknown fields, then adds each field under exactly the
      // condition writeTo uses to write it.
      int size = super.computeSerializedSize();
      if (!this.source.equals("")) {
        size += CodedOutputByteBufferNano
            .computeStringSize(1, this.source);
      }
      // A true flag costs two bytes: one for the tag (field 2, varint) and one for the value.
      if (this.autoplay != false) {
        size += CodedOutputByteBufferNano
            .computeBoolSize(2, this.autoplay);
      }
      if (this.canPause != false) {
        size += CodedOutputByteBufferNano
            .computeBoolSize(3, this.canPause);
      }
      if (this.canSeek != false) {
        size += CodedOutputByteBufferNano
            .computeBoolSize(4, this.canSeek);
      }
      if (this.onFinish != null) {
        size += CodedOutputByteBufferNano
            .computeMessageSize(5, this.onFinish);
      }
      if (this.onCancel != null) {
        size += CodedOutputByteBufferNano
            .computeMessageSize(6, this.onCancel);
      }
      if (this.viewMore != null) {
        size += CodedOutputByteBufferNano
            .computeMessageSize(7, this.viewMore);
      }
      return size;
    }

    @Override
    public VideoAction mergeFrom(
            CodedInputByteBufferNano input)
        throws IOException {
      while (true) {
        // Each tag is the field number shifted left three bits plus the wire type, and readTag
        // returns 0 at end of input.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          // 10 is field 1 with wire type 2 (1 << 3 | 2); a later occurrence of the same field
          // overwrites the earlier value.
          case 10: {
            this.source = input.readString();
            break;
          }
          // 16 is field 2 as a varint (2 << 3 | 0); 24 and 32 follow the same rule for fields 3
          // and 4.
          case 16: {
            this.autoplay = input.readBool();
            break;
          }
          case 24: {
            this.canPause = input.readBool();
            break;
          }
          case 32: {
            this.canSeek = input.readBool();
            break;
          }
          // 42 is field 5 as a length-delimited message. An existing Target is reused, so repeated
          // occurrences merge into one object instead of replacing it.
          case 42: {
            if (this.onFinish == null) {
              this.onFinish = new TargetFactory.Target();
            }
            input.readMessage(this.onFinish);
            break;
          }
          case 50: {
            if (this.onCancel == null) {
              this.onCancel = new TargetFactory.Target();
            }
            input.readMessage(this.onCancel);
            break;
          }
          case 58: {
            if (this.viewMore == null) {
              this.viewMore = new TextContentPanelFactory.TextContentPanel();
            }
            input.readMessage(this.viewMore);
            break;
          }
          default: {
            // Unrecognized tags are kept in unknownFieldData; a false result ends parsing and
            // returns what has been read so far.
            if (!storeUnknownField(input, tag)) {
              return this;
            }
            break;
          }
        }
      }
    }

    public static VideoAction parseFrom(
            byte[] data)
        throws InvalidProtocolBufferNanoException {
      // Parses a whole byte array into a new object; malformed data raises
      // InvalidProtocolBufferNanoException.
      return MessageNano.mergeFrom(new VideoAction(), data);
    }

    public static VideoAction parseFrom(
            CodedInputByteBufferNano input)
        throws IOException {
      return new VideoAction().mergeFrom(input);
    }
  }
}
