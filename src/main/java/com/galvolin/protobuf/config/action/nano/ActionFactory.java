/*
 * Holds Action, a protocol buffers nano message with a string id and at most one of three nested
 * payload messages: content, video or webhook. The payload sits in one Object slot, actionType_,
 * and its kind is recorded in actionTypeCase_ as that payload's field number, or as 0 when no
 * payload is set. The has, get and set methods and clearActionType all read or write this pair
 * together. writeTo and computeSerializedSize emit the fields under the same conditions, and
 * mergeFrom reads them back from tagged wire input.
 */
package com.galvolin.protobuf.config.action.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

public interface ActionFactory {

  public static final class Action extends
      ExtendableMessageNano<Action> {

    private static volatile Action[] _emptyArray;
    /**
     * Returns one shared zero-length array, created on the first call under the library's
     * lazy-init lock. The second null check inside the lock stops two racing threads from each
     * creating an instance, and the volatile field makes the stored array visible to other
     * threads.
     */
    public static Action[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new Action[0];
          }
        }
      }
      return _emptyArray;
    }

    // optional string id = 1;
    public String id;

    /**
     * Returns 0 when no payload is set; otherwise 3, 4 or 5, the field number of the payload held
     * in actionType_.
     */
    public int getActionTypeCase() {
      return actionTypeCase_;
    }

    public Action clearActionType() {
      actionTypeCase_ = 0;
      actionType_ = null;
      return this;
    }

    /**
     * actionTypeCase_ and actionType_ must change together, because each getter and the serializer
     * cast actionType_ to the type implied by the case.
     */
    private int actionTypeCase_ = 0;
    private java.lang.Object actionType_;
    public static final int CONTENT_FIELD_NUMBER = 3;
    /**
     * <code>optional ContentAction content = 3;</code>
     */
    public boolean hasContent() {
      return actionTypeCase_ == 3;
    }
    /**
     * <code>optional ContentAction content = 3;</code>
     */
    public ContentActionFactory.ContentAction getContent() {
      if (actionTypeCase_ == 3) {
        return (ContentActionFactory.ContentAction) actionType_;
      }
      return null;
    }
    /**
     * <code>optional ContentAction content = 3;</code>
     */
    public Action setContent(ContentActionFactory.ContentAction value) {
      if (value == null) {
        throw new java.lang.NullPointerException();
      }
      // Setting one payload replaces any other payload. For example, setContent after setVideo
      // leaves hasVideo false and getVideo returning null.
      actionTypeCase_ = 3;
      actionType_ = value;
      return this;
    }
    /**
     * <code>optional VideoAction video = 4;</code>
     */
    public static final int VIDEO_FIELD_NUMBER = 4;
    public boolean hasVideo() {
      return actionTypeCase_ == 4;
    }
    /**
     * <code>optional VideoAction video = 4;</code>
     */
    public VideoActionFactory.VideoAction getVideo() {
      if (actionTypeCase_ == 4) {
        return (VideoActionFactory.VideoAction) actionType_;
      }
      return null;
    }
    /**
     * <code>optional VideoAction video = 4;</code>
     */
    public Action setVideo(VideoActionFactory.VideoAction value) {
      if (value == null) {
        throw new java.lang.NullPointerException();
      }
      actionTypeCase_ = 4;
      actionType_ = value;
      return this;
    }
    /**
     * <code>optional WebhookAction webhook = 5;</code>
     */
    public static final int WEBHOOK_FIELD_NUMBER = 5;
    public boolean hasWebhook() {
      return actionTypeCase_ == 5;
    }
    /**
     * <code>optional WebhookAction webhook = 5;</code>
     */
    public WebhookActionFactory.WebhookAction getWebhook() {
      if (actionTypeCase_ == 5) {
        return (WebhookActionFactory.WebhookAction) actionType_;
      }
      return null;
    }
    /**
     * <code>optional WebhookAction webhook = 5;</code>
     */
    public Action setWebhook(WebhookActionFactory.WebhookAction value) {
      if (value == null) {
        throw new java.lang.NullPointerException();
      }
      actionTypeCase_ = 5;
      actionType_ = value;
      return this;
    }

    public Action() {
      clear();
    }

    /**
     * Resets every field to its default and drops fields kept from earlier parsing. A cachedSize
     * of -1 marks the stored size as unknown, so the next size request recomputes it.
     */
    public Action clear() {
      id = "";
      clearActionType();
      unknownFieldData = null;
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws java.io.IOException {
      // Fields at their default are skipped, so an empty id is not written; id must not be null,
      // since equals is called on it. Only the branch that matches actionTypeCase_ runs, so at
      // most one payload is written.
      if (!this.id.equals("")) {
        output.writeString(1, this.id);
      }
      if (actionTypeCase_ == 3) {
        output.writeMessage(3, (MessageNano) actionType_);
      }
      if (actionTypeCase_ == 4) {
        output.writeMessage(4, (MessageNano) actionType_);
      }
      if (actionTypeCase_ == 5) {
        output.writeMessage(5, (MessageNano) actionType_);
      }
      // Writes the unknown and extension fields held by the base class after the known fields.
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      // Must test the same conditions as writeTo, because this sum becomes the length prefix when
      // the message is nested; a mismatch would misframe the output.
      int size = super.computeSerializedSize();
      if (!this.id.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(1, this.id);
      }
      if (actionTypeCase_ == 3) {
        size += CodedOutputByteBufferNano
            .computeMessageSize(3, (MessageNano) actionType_);
      }
      if (actionTypeCase_ == 4) {
        size += CodedOutputByteBufferNano
            .computeMessageSize(4, (MessageNano) actionType_);
      }
      if (actionTypeCase_ == 5) {
        size += CodedOutputByteBufferNano
            .computeMessageSize(5, (MessageNano) actionType_);
      }
      return size;
    }

    @Override
    public Action mergeFrom(CodedInputByteBufferNano input)
        throws java.io.IOException {
      while (true) {
        // A tag is the field number shifted left three bits, ORed with the wire type. 10 is field
        // 1 with type 2 (length-delimited), and 26, 34 and 42 are fields 3, 4 and 5, for example 5
        // times 8 plus 2 gives 42. A tag of 0 means the input has ended.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            // Unrecognized fields are kept so they can be written out again; a false result ends
            // parsing of this message.
            if (!storeUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          case 10: {
            this.id = input.readString();
            break;
          }
          case 26: {
            // If the content payload is already held, the incoming bytes merge into it; any other
            // payload is dropped and replaced by a new ContentAction. The video and webhook cases
            // follow the same rule.
            if (actionTypeCase_ != 3) {
              actionType_ = new ContentActionFactory.ContentAction();
            }
            input.readMessage((MessageNano) actionType_);
            actionTypeCase_ = 3;
            break;
          }
          case 34: {
            if (actionTypeCase_ != 4) {
              actionType_ = new VideoActionFactory.VideoAction();
            }
            input.readMessage((MessageNano) actionType_);
            actionTypeCase_ = 4;
            break;
          }
          case 42: {
            if (actionTypeCase_ != 5) {
              actionType_ = new WebhookActionFactory.WebhookAction();
            }
            input.readMessage((MessageNano) actionType_);
            actionTypeCase_ = 5;
            break;
          }
        }
      }
    }

    public static Action parseFrom(byte[] data)
        throws InvalidProtocolBufferNanoException {
      // Parses a whole byte array into a new Action and throws InvalidProtocolBufferNanoException
      // on malformed data.
      return MessageNano.mergeFrom(new Action(), data);
    }

    public static Action parseFrom(CodedInputByteBufferNano input)
        throws java.io.IOException {
      // Reads fields until tag 0 or until storeUnknownField returns false, so the input must be
      // positioned at this message's first field.
      return new Action().mergeFrom(input);
    }
  }

}
