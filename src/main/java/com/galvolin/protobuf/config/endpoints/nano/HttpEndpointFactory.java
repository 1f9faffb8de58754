/*
 * Describes where an HTTP endpoint lives, either as a single URL string or as a structured Uri
 * message, and converts it to and from the protocol buffer wire format. The two choices share one
 * slot: urlKind_ holds the value and urlKindCase_ records which one it is (0 none, 1 url, 2 uri),
 * so setting one discards the other. The nested Uri carries server, port, path, query, a protocol
 * type, certificate material and a certificate format, with the enum values declared as int
 * constants. Serialization writes only the active choice, and when parsing, the last choice seen
 * in the input wins.
 */
package com.galvolin.protobuf.config.endpoints.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public interface HttpEndpointFactory {

  public static final class HttpEndpoint extends
      ExtendableMessageNano<HttpEndpoint> {

    /**
     * Field numbers of the two choices; they match the values urlKindCase_ takes for each one.
     */
    public static final int URL_FIELD_NUMBER = 1;
    public static final int URI_FIELD_NUMBER = 2;

    /**
     * Which choice is set: 0 for none, 1 for url, 2 for uri. Code that reads urlKind_ checks this
     * value before casting.
     */
    private int urlKindCase_ = 0;
    private Object urlKind_;

    public int getUrlKindCase() {
      return this.urlKindCase_;
    }

    /**
     * Resets to no choice, after which getUrl returns "" and getUri returns null.
     */
    public HttpEndpoint clearUrlKind() {
      this.urlKindCase_ = 0;
      this.urlKind_ = null;
      return this;
    }

    private static volatile HttpEndpoint[] _emptyArray;

    /**
     * Builds the zero-length array once under the library's lazy-init lock and returns that
     * instance on every call.
     */
    public static HttpEndpoint[] emptyArray() {
      if (_emptyArray == null) {
        synchronized (
            InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new HttpEndpoint[0];
          }
        }
      }
      return _emptyArray;
    }

    /**
     * <code>string url = 1;</code>
     */
    public boolean hasUrl() {
      return this.urlKindCase_ == 1;
    }

    /**
     * Returns "" rather than null when the uri choice or no choice is set, so an empty url looks
     * the same as an absent one unless the caller checks hasUrl.
     */
    public String getUrl() {
      if (this.urlKindCase_ == 1) {
        return (String) this.urlKind_;
      }
      return "";
    }

    /**
     * Replaces any Uri held before; the value is stored as given.
     */
    public HttpEndpoint setUrl(String value) {
      this.urlKindCase_ = 1;
      this.urlKind_ = value;
      return this;
    }

    /**
     * <code>Uri uri = 2;</code>
     */
    public boolean hasUri() {
      return this.urlKindCase_ == 2;
    }

    public Uri getUri() {
      if (this.urlKindCase_ == 2) {
        return (Uri) this.urlKind_;
      }
      return null;
    }

    /**
     * Rejects null up front, then replaces any url string held before.
     */
    public HttpEndpoint setUri(Uri value) {
      if (value == null) {
        throw new NullPointerException();
      }
      this.urlKindCase_ = 2;
      this.urlKind_ = value;
      return this;
    }

    public static final class Uri extends
        ExtendableMessageNano<Uri> {

      /**
       * <pre>
       * All valid possible protocol types that are currently supported
       * </pre>
       *
       * <code>enum ProtocolType</code>
       */
      public static final int HTTP = 0;
      public static final int HTTPS = 1;
      public static final int HTTPS_MUTUAL_AUTH = 2;
      /**
       * <code>enum KeysType</code>
       */
      public static final int UNKNOWN_KEYS_TYPE = 0;
      public static final int PEM = 1;
      public static final int DER = 2;
      /**
       * <code>string server = 1;</code>
       */
      public String server;
      /**
       * <code>int32 port = 2;</code>
       */
      public int port;
      /**
       * <code>string path = 3;</code>
       */
      public String path;
      /**
       * <code>string query = 4;</code>
       */
      public String query;
      /**
       * <code>ProtocolType protocol_type = 5;</code>
       */
      public int protocolType;
      /**
       * <code>string ca = 6;</code>
       */
      public String ca;
      /**
       * <code>string cert = 7;</code>
       */
      public String cert;
      /**
       * <code>string key = 8;</code>
       */
      public String key;
      /**
       * <code>KeysType cert_format = 9;</code>
       */
      public int certFormat;

      private static volatile Uri[] _emptyArray;

      public static Uri[] emptyArray() {
        if (_emptyArray == null) {
          synchronized (
              InternalNano.LAZY_INIT_LOCK) {
            if (_emptyArray == null) {
              _emptyArray = new Uri[0];
            }
          }
        }
        return _emptyArray;
      }

      public Uri() {
        clear();
      }

      public Uri clear() {
        server = "";
        port = 0;
        path = "";
        query = "";
        protocolType = 0;
        ca = "";
        cert = "";
        key = "";
        certFormat = 0;
        unknownFieldData = null;
        // -1 marks the size as not yet computed.
        cachedSize = -1;
        return this;
      }

      @Override
      public void writeTo(CodedOutputByteBufferNano output)
          throws IOException {
        if (!this.server.equals("")) {
          output.writeString(1, this.server);
        }
        // Zero values for port, protocolType and certFormat are left out, so HTTP and
        // UNKNOWN_KEYS_TYPE, both 0, are never written; a reader gets them back as defaults.
        if (this.port != 0) {
          output.writeInt32(2, this.port);
        }
        if (!this.path.equals("")) {
          output.writeString(3, this.path);
        }
        if (!this.query.equals("")) {
          output.writeString(4, this.query);
        }
        if (this.protocolType != 0) {
          output.writeInt32(5, this.protocolType);
        }
        if (!this.ca.equals("")) {
          output.writeString(6, this.ca);
        }
        if (!this.cert.equals("")) {
          output.writeString(7, this.cert);
        }
        if (!this.key.equals("")) {
          output.writeString(8, this.key);
        }
        if (this.certFormat != 0) {
          output.writeInt32(9, this.certFormat);
        }
        super.writeTo(output);
      }

      @Override
      protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (!this.server.equals("")) {
          size += CodedOutputByteBufferNano
              .computeStringSize(1, this.server);
        }
        // A port of 8080 takes three bytes: one tag byte and two varint bytes. A negative int32
        // takes ten varint bytes.
        if (this.port != 0) {
          size += CodedOutputByteBufferNano
              .computeInt32Size(2, this.port);
        }
        if (!this.path.equals("")) {
          size += CodedOutputByteBufferNano
              .computeStringSize(3, this.path);
        }
        if (!this.query.equals("")) {
          size += CodedOutputByteBufferNano
              .computeStringSize(4, this.query);
        }
        if (this.protocolType != 0) {
          size += CodedOutputByteBufferNano
              .computeInt32Size(5, this.protocolType);
        }
        if (!this.ca.equals("")) {
          size += CodedOutputByteBufferNano
              .computeStringSize(6, this.ca);
        }
        if (!this.cert.equals("")) {
          size += CodedOutputByteBufferNano
              .computeStringSize(7, this.cert);
        }
        if (!this.key.equals("")) {
          size += CodedOutputByteBufferNano
              .computeStringSize(8, this.key);
        }
        if (this.certFormat != 0) {
          size += CodedOutputByteBufferNano
              .computeInt32Size(9, this.certFormat);
        }
        return size;
      }

      @Override
      public Uri mergeFrom(
              CodedInputByteBufferNano input)
          throws IOException {
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              return this;
            case 10: {
              this.server = input.readString();
              break;
            }
            case 16: {
              this.port = input.readInt32();
              break;
            }
            case 26: {
              this.path = input.readString();
              break;
            }
            case 34: {
              this.query = input.readString();
              break;
            }
            // Tag 40 is field 5 as a varint. A value other than HTTP, HTTPS or HTTPS_MUTUAL_AUTH
            // is read and dropped, leaving protocolType as it was; for example, reading 7 leaves a
            // fresh Uri at HTTP.
            case 40: {
              int value = input.readInt32();
              switch (value) {
                case Uri.HTTP:
                case Uri.HTTPS:
                case Uri.HTTPS_MUTUAL_AUTH:
                  this.protocolType = value;
                  break;
              }
              break;
            }
            case 50: {
              this.ca = input.readString();
              break;
            }
            case 58: {
              this.cert = input.readString();
              break;
            }
            case 66: {
              this.key = input.readString();
              break;
            }
            // Field 9 follows the same rule: only 0, 1 or 2 are accepted into certFormat, and any
            // other value is discarded.
            case 72: {
              int value = input.readInt32();
              switch (value) {
                case Uri.UNKNOWN_KEYS_TYPE:
                case Uri.PEM:
                case Uri.DER:
                  this.certFormat = value;
                  break;
              }
              break;
            }
            default: {
              if (!storeUnknownField(input, tag)) {
                return this;
              }
              break;
            }
          }
        }
      }

      public static Uri parseFrom(
              byte[] data)
          throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new Uri(), data);
      }

      public static Uri parseFrom(
              CodedInputByteBufferNano input)
          throws IOException {
        return new Uri().mergeFrom(input);
      }
    }

    public HttpEndpoint() {
      clear();
    }

    public HttpEndpoint clear() {
      // Clears the choice first, then the unknown fields and the cached size, so a reused object
      // starts with neither a url nor a uri.
      clearUrlKind();
      unknownFieldData = null;
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output)
        throws IOException {
      // Only the active choice is written; the cast matches the type stored by setUrl, setUri or
      // mergeFrom.
      if (this.urlKindCase_ == 1) {
        output.writeString(1, (String) this.urlKind_);
      }
      if (this.urlKindCase_ == 2) {
        output.writeMessage(2, (MessageNano) this.urlKind_);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      // Sizes only the active choice, using the same case checks as writeTo.
      int size = super.computeSerializedSize();
      if (this.urlKindCase_ == 1) {
        size += CodedOutputByteBufferNano
            .computeStringSize(1, (String) this.urlKind_);
      }
      if (this.urlKindCase_ == 2) {
        size += CodedOutputByteBufferNano
            .computeMessageSize(2, (MessageNano) this.urlKind_);
      }
      return size;
    }

    @Override
    public HttpEndpoint mergeFrom(
            CodedInputByteBufferNano input)
        throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          // Tag 10 is field 1, length-delimited; a string read here replaces whatever Uri was
          // held.
          case 10: {
            this.urlKind_ = input.readString();
            this.urlKindCase_ = 1;
            break;
          }
          // Tag 18 is field 2, length-delimited. If a Uri is already active, the new data merges
          // into its fields; otherwise a fresh Uri replaces any string held before.
          case 18: {
            if (this.urlKindCase_ != 2) {
              this.urlKind_ = new Uri();
            }
            input.readMessage((MessageNano) this.urlKind_);
            this.urlKindCase_ = 2;
            break;
          }
          default: {
            // Unknown tags are stored for re-serialization; a false result ends parsing early.
            if (!storeUnknownField(input, tag)) {
              return this;
            }
            break;
          }
        }
      }
    }

    public static HttpEndpoint parseFrom(
            byte[] data)
        throws InvalidProtocolBufferNanoException {
      // Parses a full byte array into a new endpoint; invalid data raises
      // InvalidProtocolBufferNanoException.
      return MessageNano.mergeFrom(new HttpEndpoint(), data);
    }

    public static HttpEndpoint parseFrom(
            CodedInputByteBufferNano input)
        throws IOException {
      return new HttpEndpoint().mergeFrom(input);
    }
  }
}
