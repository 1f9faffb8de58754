/*
 * Carries the settings for triggering a webhook, a URL and two flags, and converts them to and
 * from the protocol buffer wire format. The constructor runs clear(), so url starts as an empty
 * string and both flags start as false. writeTo and computeSerializedSize skip fields at those
 * defaults under matching conditions. mergeFrom fills the fields tag by tag until the input ends.
 */
package com.galvolin.protobuf.config.action.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public interface WebhookActionFactory {

  /**
   * <pre>
   * Define what happens when we trigger a webhook
   * </pre>
   */
  public static final class WebhookAction extends
      ExtendableMessageNano<WebhookAction> {

    /**
     * <pre>
     * The location of our webhook
     * </pre>
     *
     * <code>string url = 1;</code>
     */
    public String url;
    /**
     * <pre>
     * Whether to send the webhook asynchronously
     * </pre>
     *
     * <code>bool async = 2;</code>
     */
    public boolean async;
    /**
     * <pre>
     * Whether to use the server for this request
     * </pre>
     *
     * <code>bool server = 3;</code>
     */
    public boolean server;

    private static volatile WebhookAction[] _emptyArray;

    /**
     * Lazily creates one zero-length array under the library's shared lock and returns that same
     * instance to all callers.
     */
    public static WebhookAction[] emptyArray() {
      if (_emptyArray == null) {
        synchronized (
            InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new WebhookAction[0];
          }
        }
      }
      return _emptyArray;
    }

    public WebhookAction() {
      clear();
    }

    public WebhookAction clear() {
      url = "";
      async = false;
      server = false;
      unknownFieldData = null;
      // -1 forces the next size request to recompute instead of reusing a size from before
      // clear().
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws IOException {
      // url is compared with equals, so it must not be null when writing; an empty url is omitted
      // entirely.
      if (!this.url.equals("")) {
        output.writeString(1, this.url);
      }
      if (this.async != false) {
        output.writeBool(2, this.async);
      }
      if (this.server != false) {
        output.writeBool(3, this.server);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      // Each addition mirrors a write in writeTo. For example, a url of "abc" adds 5 bytes: one
      // tag byte, one length byte and three characters.
      int size = super.computeSerializedSize();
      if (!this.url.equals("")) {
        size += CodedOutputByteBufferNano
            .computeStringSize(1, this.url);
      }
      if (this.async != false) {
        size += CodedOutputByteBufferNano
            .computeBoolSize(2, this.async);
      }
      if (this.server != false) {
        size += CodedOutputByteBufferNano
            .computeBoolSize(3, this.server);
      }
      return size;
    }

    @Override
    public WebhookAction mergeFrom(
            CodedInputByteBufferNano input)
        throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          case 10: {
            this.url = input.readString();
            break;
          }
          case 16: {
            // Tag 16 is field 2 as a varint; if the flag appears more than once, the last value
            // read wins.
            this.async = input.readBool();
            break;
          }
          case 24: {
            this.server = input.readBool();
            break;
          }
          default: {
            // Unknown tags are stored so that super.writeTo writes them back; a false result stops
            // parsing early.
            if (!storeUnknownField(input, tag)) {
              return this;
            }
            break;
          }
        }
      }
    }

    public static WebhookAction parseFrom(
            byte[] data)
        throws InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new WebhookAction(), data);
    }

    public static WebhookAction parseFrom(
            CodedInputByteBufferNano input)
        throws IOException {
      return new WebhookAction().mergeFrom(input);
    }
  }
}
