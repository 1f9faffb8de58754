/*
 * Defines the Config message and its protobuf nano wire code: scalar fields plus repeated and
 * single nested messages from other factories. clear() resets every field to its default.
 * writeTo() and computeSerializedSize() emit or measure only non-default fields, in field-number
 * order. mergeFrom() reads tags until end of input, appending repeated entries and merging single
 * messages into any already present. Both parseFrom methods build a fresh Config and merge into
 * it, and the size pass must agree with writeTo because a nested message is written after a length
 * taken from its computed size.
 */
package com.galvolin.protobuf.config.nano;

import com.galvolin.protobuf.config.action.nano.ActionFactory;
import com.galvolin.protobuf.config.action.nano.ContentContainerFactory;
import com.galvolin.protobuf.config.action.nano.NotificationFactory;
import com.galvolin.protobuf.config.structure.nano.BeaconGroupFactory;
import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Serves only as a namespace for the nested Config class.
 */
public interface ConfigFactory {

    /**
     * Callers read and assign the public fields directly; extensions and unrecognised fields are
     * carried by the base class and are written after the known fields.
     */
    final class Config extends ExtendableMessageNano<Config> {

        public String defaultUuid;
        /**
         * Holds one of the StatusFactory codes; mergeFrom stores only 0, 1 or 2 and keeps the
         * previous value for any other number it reads.
         */
        public int status;
        public String marker;
        /**
         * Repeated fields default to shared zero-length arrays rather than null, but the write and
         * size passes still skip a null array or a null element.
         */
        public TriggerFactory.Trigger[] triggers;
        /**
         * Single nested messages default to null, which means the field is absent and nothing is
         * written for it.
         */
        public BeaconGroupFactory.BeaconGroup structure;
        public ActionFactory.Action[] actions;
        public NotificationFactory.Notification[] notifications;
        public ContentContainerFactory.ContentContainer[] containers;
        public ContentContainerFactory.ContentContainer defaultContainer;

        /**
         * Created on first request and then shared by every caller; volatile lets the
         * double-checked initialisation in emptyArray publish the array correctly to other
         * threads.
         */
        private static volatile Config[] _emptyArray;

        /**
         * The unsynchronized first test avoids taking the shared lock once the array exists, and
         * the second test inside the lock stops two racing threads from each creating one.
         */
        public static Config[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new Config[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * Starts from the default state, so every array field is non-null and both strings are
         * empty.
         */
        public Config() {
            clear();
        }

        /**
         * Resets in place and returns this for chaining; cachedSize -1 marks the serialized size
         * as not yet computed, and nulling unknownFieldData drops fields kept from earlier parses.
         */
        public Config clear() {
            defaultUuid = "";
            status = 0;
            marker = "";
            triggers = TriggerFactory.Trigger.emptyArray();
            structure = null;
            actions = ActionFactory.Action.emptyArray();
            notifications = NotificationFactory.Notification.emptyArray();
            containers = ContentContainerFactory.ContentContainer.emptyArray();
            defaultContainer = null;
            unknownFieldData = null;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Default values are omitted: an empty string, a zero status or a null message
            // produces no bytes, and a reader that starts from clear() ends up with the same
            // default.
            if (!defaultUuid.equals("")) {
                output.writeString(1, defaultUuid);
            }
            if (status != 0) {
                output.writeInt32(2, status);
            }
            if (!marker.equals("")) {
                output.writeString(3, marker);
            }
            // Each non-null element is written as its own occurrence of field 4, and null slots
            // are skipped, so an array {a, null, b} serializes as two entries.
            if (triggers != null && triggers.length > 0) {
                for (int i = 0; i < triggers.length; i++) {
                    TriggerFactory.Trigger element = triggers[i];
                    if (element != null) {
                        output.writeMessage(4, element);
                    }
                }
            }
            if (structure != null) {
                output.writeMessage(5, structure);
            }
            if (actions != null && actions.length > 0) {
                for (int i = 0; i < actions.length; i++) {
                    ActionFactory.Action element = actions[i];
                    if (element != null) {
                        output.writeMessage(6, element);
                    }
                }
            }
            if (notifications != null && notifications.length > 0) {
                for (int i = 0; i < notifications.length; i++) {
                    NotificationFactory.Notification element = notifications[i];
                    if (element != null) {
                        output.writeMessage(7, element);
                    }
                }
            }
            if (containers != null && containers.length > 0) {
                for (int i = 0; i < containers.length; i++) {
                    ContentContainerFactory.ContentContainer element = containers[i];
                    if (element != null) {
                        output.writeMessage(8, element);
                    }
                }
            }
            if (defaultContainer != null) {
                output.writeMessage(9, defaultContainer);
            }
            // Extensions and stored unknown fields go last, after all known fields.
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Starts from the size of extensions and unknown fields, then adds a term for exactly
            // the fields writeTo emits; any mismatch would make the length prefix written before
            // this message wrong when it is nested.
            int size = super.computeSerializedSize();
            if (!defaultUuid.equals("")) {
                size += CodedOutputByteBufferNano
                        .computeStringSize(1, defaultUuid);
            }
            if (status != 0) {
                size += CodedOutputByteBufferNano
                        .computeInt32Size(2, status);
            }
            if (!marker.equals("")) {
                size += CodedOutputByteBufferNano.computeStringSize(3, marker);
            }
            if (triggers != null && triggers.length > 0) {
                for (int i = 0; i < triggers.length; i++) {
                    TriggerFactory.Trigger element = triggers[i];
                    if (element != null) {
                        size += CodedOutputByteBufferNano
                                .computeMessageSize(4, element);
                    }
                }
            }
            if (structure != null) {
                size += CodedOutputByteBufferNano
                        .computeMessageSize(5, structure);
            }
            if (actions != null && actions.length > 0) {
                for (int i = 0; i < actions.length; i++) {
                    ActionFactory.Action element = actions[i];
                    if (element != null) {
                        size += CodedOutputByteBufferNano
                                .computeMessageSize(6, element);
                    }
                }
            }
            if (notifications != null && notifications.length > 0) {
                for (int i = 0; i < notifications.length; i++) {
                    NotificationFactory.Notification element = notifications[i];
                    if (element != null) {
                        size += CodedOutputByteBufferNano
                                .computeMessageSize(7, element);
                    }
                }
            }
            if (containers != null && containers.length > 0) {
                for (int i = 0; i < containers.length; i++) {
                    ContentContainerFactory.ContentContainer element = containers[i];
                    if (element != null) {
                        size += CodedOutputByteBufferNano
                                .computeMessageSize(8, element);
                    }
                }
            }
            if (defaultContainer != null) {
                size += CodedOutputByteBufferNano
                        .computeMessageSize(9, defaultContainer);
            }
            return size;
        }

        @Override
        public Config mergeFrom(CodedInputByteBufferNano input) throws IOException {

            // Each tag is the field number shifted left three bits plus the wire type, so 10 is
            // field 1 as a length-delimited string and 16 is field 2 as a varint; readTag returns
            // 0 at end of input.
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        defaultUuid = input.readString();
                        continue;
                    // Unrecognised status numbers are read and discarded: a raw value of 7, for
                    // example, leaves status at whatever it held before and is not kept as an
                    // unknown field.
                    case 16:
                        int rawValue = input.readInt32();
                        switch (rawValue) {
                            case StatusFactory.UNKNOWN_STATUS:
                            case StatusFactory.NOT_MODIFIED:
                            case StatusFactory.OUTDATED:
                                status = rawValue;
                                break;
                        }
                        continue;
                    case 26:
                        marker = input.readString();
                        continue;
                    // getRepeatedFieldArrayLength looks ahead and counts consecutive tag-34
                    // entries without consuming them, and the new array holds the old entries plus
                    // these, so merging appends. With 2 existing triggers and 3 incoming, the
                    // array has length 5. Slots 2 and 3 are each read and followed by readTag to
                    // consume the next tag 34. Slot 4 is read last with no trailing readTag, so
                    // the outer loop reads whatever tag follows.
                    case 34:
                        int arrayLength34 = WireFormatNano.getRepeatedFieldArrayLength(input, 34);
                        int index34 = triggers == null ? 0 : triggers.length;
                        TriggerFactory.Trigger[] newArray34 = new TriggerFactory.Trigger[index34 + arrayLength34];
                        if (index34 != 0) {
                            System.arraycopy(triggers, 0, newArray34, 0, index34);
                        }
                        for (; index34 < newArray34.length - 1; index34++) {
                            newArray34[index34] = new TriggerFactory.Trigger();
                            input.readMessage(newArray34[index34]);
                            input.readTag();
                        }
                        newArray34[index34] = new TriggerFactory.Trigger();
                        input.readMessage(newArray34[index34]);
                        triggers = newArray34;
                        continue;
                    // A second occurrence of field 5 merges into the existing BeaconGroup instead
                    // of replacing it, following protobuf merge rules for singular messages.
                    case 42:
                        if (structure == null) {
                            structure = new BeaconGroupFactory.BeaconGroup();
                        }
                        input.readMessage(structure);
                        continue;
                    // Same look-ahead append as triggers, for field 6.
                    case 50:
                        int arrayLength50 = WireFormatNano.getRepeatedFieldArrayLength(input, 50);
                        int index50 = actions == null ? 0 : actions.length;
                        ActionFactory.Action[] newArray50 = new ActionFactory.Action[index50 + arrayLength50];
                        if (index50 != 0) {
                            System.arraycopy(actions, 0, newArray50, 0, index50);
                        }
                        for (; index50 < newArray50.length - 1; index50++) {
                            newArray50[index50] = new ActionFactory.Action();
                            input.readMessage(newArray50[index50]);
                            input.readTag();
                        }
                        newArray50[index50] = new ActionFactory.Action();
                        input.readMessage(newArray50[index50]);
                        actions = newArray50;
                        continue;
                    // Same look-ahead append, for field 7.
                    case 58:
                        int arrayLength58 = WireFormatNano.getRepeatedFieldArrayLength(input, 58);
                        int index58 = notifications == null ? 0 : notifications.length;
                        NotificationFactory.Notification[] newArray58 = new NotificationFactory.Notification[index58 + arrayLength58];
                        if (index58 != 0) {
                            System.arraycopy(notifications, 0, newArray58, 0, index58);
                        }
                        for (; index58 < newArray58.length - 1; index58++) {
                            newArray58[index58] = new NotificationFactory.Notification();
                            input.readMessage(newArray58[index58]);
                            input.readTag();
                        }
                        newArray58[index58] = new NotificationFactory.Notification();
                        input.readMessage(newArray58[index58]);
                        notifications = newArray58;
                        continue;
                    // Same look-ahead append, for field 8.
                    case 66:
                        int arrayLength66 = WireFormatNano.getRepeatedFieldArrayLength(input, 66);
                        int index66 = containers == null ? 0 : containers.length;
                        ContentContainerFactory.ContentContainer[] newArray66 = new ContentContainerFactory.ContentContainer[index66 + arrayLength66];
                        if (index66 != 0) {
                            System.arraycopy(containers, 0, newArray66, 0, index66);
                        }
                        for (; index66 < newArray66.length - 1; index66++) {
                            newArray66[index66] = new ContentContainerFactory.ContentContainer();
                            input.readMessage(newArray66[index66]);
                            input.readTag();
                        }
                        newArray66[index66] = new ContentContainerFactory.ContentContainer();
                        input.readMessage(newArray66[index66]);
                        containers = newArray66;
                        continue;
                    // Like structure, repeated occurrences of field 9 merge into one
                    // ContentContainer.
                    case 74:
                        if (defaultContainer == null) {
                            defaultContainer = new ContentContainerFactory.ContentContainer();
                        }
                        input.readMessage(defaultContainer);
                        continue;
                    // storeUnknownField keeps the bytes of any other tag for re-serialization; it
                    // returns false on an end-group tag, which ends this message.
                    default:
                        if (!storeUnknownField(input, tag)) {
                            return this;
                        }
                        continue;
                }
            }
        }

        /**
         * Parses a complete buffer; the library's mergeFrom wraps the bytes and reports malformed
         * data as InvalidProtocolBufferNanoException.
         */
        public static Config parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new Config(), data);
        }

        /**
         * Reads from the stream's current position into a new Config until end of input or an
         * end-group tag.
         */
        public static Config parseFrom(CodedInputByteBufferNano input)
                throws IOException {
            return new Config().mergeFrom(input);
        }
    }
}
