/*
 * Defines analytics event messages in protobuf nano form. Events is a list wrapper around Event.
 * Event carries optional application and device sub-messages, a moment value, and at most one of
 * five event payloads kept as a oneof. The oneof is a pair of private fields: eventTypeCase_ holds
 * the field number of the payload that is set, or 0 for none, and eventType_ holds the payload
 * object. The setters, clear, writeTo, computeSerializedSize and mergeFrom all read or update that
 * pair, and the size calculation must mirror writeTo field by field.
 */
package com.galvolin.protobuf.analytics.nano;

import com.galvolin.protobuf.analytics.common.nano.ApplicationFactory;
import com.galvolin.protobuf.analytics.common.nano.DeviceFactory;
import com.galvolin.protobuf.analytics.event.nano.ActionEventFactory;
import com.galvolin.protobuf.analytics.event.nano.InitEventFactory;
import com.galvolin.protobuf.analytics.event.nano.NotificationEventFactory;
import com.galvolin.protobuf.analytics.event.nano.TapEventFactory;
import com.galvolin.protobuf.analytics.event.nano.TriggerEventFactory;
import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Only a namespace for the two nested message classes; it declares nothing itself.
 */
public interface EventFactory {
    /**
     * Container for a batch of events, carried as the repeated field 1.
     */
    public static final class Events extends ExtendableMessageNano<Events> {

        /**
         * Shared zero-length array created once under the library lock; volatile so unlocked
         * readers see the finished reference.
         */
        private static volatile Events[] _emptyArray;

        public static Events[] emptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new Events[0];
                    }
                }
            }
            return _emptyArray;
        }

        // `repeated Event events = 1;`
        public Event[] events;

        public Events() {
            clear();
        }

        /**
         * Resets the list to the shared empty array, drops unknown fields and marks the cached
         * size stale with -1; the constructor calls this.
         */
        public Events clear() {
            events = Event.emptyArray();
            unknownFieldData = null;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Each non-null Event is written as its own field-1 entry; null slots are dropped here
            // and in computeSerializedSize alike.
            if (this.events != null && this.events.length > 0) {
                for (int i = 0; i < this.events.length; i++) {
                    Event element = this.events[i];
                    if (element != null) {
                        output.writeMessage(1, element);
                    }
                }
            }
            // Unknown fields collected by mergeFrom are written after the known ones.
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Must add the same entries writeTo writes, since this size becomes the length prefix
            // when Events is nested in another message.
            int size = super.computeSerializedSize();
            if (this.events != null && this.events.length > 0) {
                for (int i = 0; i < this.events.length; i++) {
                    Event element = this.events[i];
                    if (element != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(1, element);
                    }
                }
            }
            return size;
        }

        @Override
        public Events mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                // Tag 0 signals end of input. Tag 10 is field 1 with wire type 2, because 1 × 8 +
                // 2 = 10.
                int tag = input.readTag();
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
                        // Reads ahead to count consecutive field-1 entries and rewinds, then grows
                        // the array once. Events already present are kept, and parsed ones are
                        // appended after them.
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                        int i = this.events == null ? 0 : this.events.length;
                        Event[] newArray = new Event[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.events, 0, newArray, 0, i);
                        }
                        // This loop reads every entry except the last and consumes the tag between
                        // entries. The last entry is read after the loop so that the outer readTag
                        // sees the next field. For 0 existing events and 4 tagged entries, indexes
                        // 0 to 2 are read here and index 3 below.
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new Event();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        newArray[i] = new Event();
                        input.readMessage(newArray[i]);
                        this.events = newArray;
                        break;
                    }
                }
            }
        }

        /**
         * Throws InvalidProtocolBufferNanoException for malformed bytes.
         */
        public static Events parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new Events(), data);
        }

        /**
         * Consumes input until tag 0, so the input must hold exactly one Events message or be
         * limited to it.
         */
        public static Events parseFrom(CodedInputByteBufferNano input) throws IOException {
            return new Events().mergeFrom(input);
        }
    }

    public static final class Event extends ExtendableMessageNano<Event> {

        /**
         * The payload field numbers double as the values of eventTypeCase_, so the case value is
         * also the number used when writing the payload.
         */
        public static final int ACTION_FIELD_NUMBER = 11;
        public static final int INITIALISE_FIELD_NUMBER = 12;
        public static final int TRIGGER_FIELD_NUMBER = 13;
        public static final int TAP_FIELD_NUMBER = 14;
        public static final int NOTIFICATION_FIELD_NUMBER = 15;
        /**
         * 0 means no payload is set; otherwise it is one of the five field numbers above. Whenever
         * the case is non-zero, eventType_ must hold an object of the matching payload class,
         * because the getters and writeTo cast it on that basis.
         */
        private int eventTypeCase_ = 0;
        private Object eventType_;
        private static volatile Event[] _emptyArray;

        /**
         * Returns 0 or one of ACTION_FIELD_NUMBER to NOTIFICATION_FIELD_NUMBER, which tells the
         * caller which getter will return non-null.
         */
        public int getEventTypeCase() {
            return this.eventTypeCase_;
        }

        /**
         * Drops whichever payload is set by resetting both halves of the pair together;
         * application, device and moment are left unchanged.
         */
        public Event clearEventType() {
            this.eventTypeCase_ = 0;
            this.eventType_ = null;
            return this;
        }

        public static Event[] emptyArray() {
            if (_emptyArray == null) {
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new Event[0];
                    }
                }
            }
            return _emptyArray;
        }

        // `optional ActionEvent action = 11;`
        public boolean hasAction() {
            return this.eventTypeCase_ == ACTION_FIELD_NUMBER;
        }

        /**
         * Returns null unless the action payload is the one set, so a null result does not tell
         * "unset" apart from "another payload is set"; use getEventTypeCase for that.
         */
        public ActionEventFactory.ActionEvent getAction() {
            if (this.eventTypeCase_ == ACTION_FIELD_NUMBER) {
                return (ActionEventFactory.ActionEvent) this.eventType_;
            }
            return null;
        }

        /**
         * Overwrites the case and object pair, so setting this payload discards any other payload.
         * Null is rejected with NullPointerException rather than read as clearing; clearEventType
         * does that.
         */
        public Event setAction(ActionEventFactory.ActionEvent value) {
            if (value == null) {
                throw new NullPointerException();
            }
            this.eventTypeCase_ = ACTION_FIELD_NUMBER;
            this.eventType_ = value;
            return this;
        }
        // `optional InitEvent initialise = 12;`

        public boolean hasInitialise() {
            return this.eventTypeCase_ == INITIALISE_FIELD_NUMBER;
        }

        public InitEventFactory.InitEvent getInitialise() {
            if (this.eventTypeCase_ == INITIALISE_FIELD_NUMBER) {
                return (InitEventFactory.InitEvent) this.eventType_;
            }
            return null;
        }

        /**
         * Like setAction, this replaces any other payload and rejects null.
         */
        public Event setInitialise(InitEventFactory.InitEvent value) {
            if (value == null) {
                throw new NullPointerException();
            }
            this.eventTypeCase_ = INITIALISE_FIELD_NUMBER;
            this.eventType_ = value;
            return this;
        }
        // `optional TriggerEvent trigger = 13;`

        public boolean hasTrigger() {
            return this.eventTypeCase_ == TRIGGER_FIELD_NUMBER;
        }

        public TriggerEventFactory.TriggerEvent getTrigger() {
            if (this.eventTypeCase_ == TRIGGER_FIELD_NUMBER) {
                return (TriggerEventFactory.TriggerEvent) this.eventType_;
            }
            return null;
        }

        public Event setTrigger(TriggerEventFactory.TriggerEvent value) {
            if (value == null) {
                throw new NullPointerException();
            }
            this.eventTypeCase_ = TRIGGER_FIELD_NUMBER;
            this.eventType_ = value;
            return this;
        }
        // `optional TapEvent tap = 14;`

        public boolean hasTap() {
            return this.eventTypeCase_ == TAP_FIELD_NUMBER;
        }

        public TapEventFactory.TapEvent getTap() {
            if (this.eventTypeCase_ == TAP_FIELD_NUMBER) {
                return (TapEventFactory.TapEvent) this.eventType_;
            }
            return null;
        }

        /**
         * Same replace-and-reject-null rule as the other payload setters, for field 14.
         */
        public Event setTap(TapEventFactory.TapEvent value) {
            if (value == null) {
                throw new NullPointerException();
            }
            this.eventTypeCase_ = TAP_FIELD_NUMBER;
            this.eventType_ = value;
            return this;
        }
        // `optional NotificationEvent notification = 15;`

        public boolean hasNotification() {
            return this.eventTypeCase_ == NOTIFICATION_FIELD_NUMBER;
        }

        public NotificationEventFactory.NotificationEvent getNotification() {
            if (this.eventTypeCase_ == NOTIFICATION_FIELD_NUMBER) {
                return (NotificationEventFactory.NotificationEvent) this.eventType_;
            }
            return null;
        }

        /**
         * Last of the five payload setters; after it, only getNotification returns non-null.
         */
        public Event setNotification(NotificationEventFactory.NotificationEvent value) {
            if (value == null) {
                throw new NullPointerException();
            }
            this.eventTypeCase_ = NOTIFICATION_FIELD_NUMBER;
            this.eventType_ = value;
            return this;
        }
        // `optional Application application = 1;`
        public ApplicationFactory.Application application;
        // `optional Device device = 2;`
        public DeviceFactory.Device device;
        // `optional uint64 moment = 99;`
        public long moment;

        public Event() {
            clear();
        }

        /**
         * Resets the plain fields, then clears the oneof through clearEventType so that both
         * halves of the pair go back to none.
         */
        public Event clear() {
            application = null;
            device = null;
            moment = 0L;
            clearEventType();
            unknownFieldData = null;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Fields are written in ascending field-number order: 1, 2, then the payload among 11
            // to 15, then 99, then unknown fields.
            if (this.application != null) {
                output.writeMessage(1, this.application);
            }
            if (this.device != null) {
                output.writeMessage(2, this.device);
            }
            // At most one of these five branches runs, because eventTypeCase_ holds a single
            // value; with 0, no payload is written.
            if (this.eventTypeCase_ == ACTION_FIELD_NUMBER) {
                output.writeMessage(ACTION_FIELD_NUMBER, (ActionEventFactory.ActionEvent) this.eventType_);
            }
            if (this.eventTypeCase_ == INITIALISE_FIELD_NUMBER) {
                output.writeMessage(INITIALISE_FIELD_NUMBER, (InitEventFactory.InitEvent) this.eventType_);
            }
            if (this.eventTypeCase_ == TRIGGER_FIELD_NUMBER) {
                output.writeMessage(TRIGGER_FIELD_NUMBER, (TriggerEventFactory.TriggerEvent) this.eventType_);
            }
            if (this.eventTypeCase_ == TAP_FIELD_NUMBER) {
                output.writeMessage(TAP_FIELD_NUMBER, (TapEventFactory.TapEvent) this.eventType_);
            }
            if (this.eventTypeCase_ == NOTIFICATION_FIELD_NUMBER) {
                output.writeMessage(NOTIFICATION_FIELD_NUMBER, (NotificationEventFactory.NotificationEvent) this.eventType_);
            }
            // A zero moment counts as unset and is omitted, so zero and absent cannot be told
            // apart after parsing.
            if (this.moment != 0L) {
                output.writeUInt64(99, this.moment);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Must follow writeTo exactly, since the total is used as the length prefix when an
            // Event is nested in Events.
            int size = super.computeSerializedSize();
            if (this.application != null) {
                size += CodedOutputByteBufferNano
                        .computeMessageSize(1, this.application);
            }
            if (this.device != null) {
                size += CodedOutputByteBufferNano
                        .computeMessageSize(2, this.device);
            }
            // Same single-branch rule as in writeTo; a payload counted here but not written there,
            // or the reverse, would give an enclosing message a wrong length prefix.
            if (this.eventTypeCase_ == ACTION_FIELD_NUMBER) {
                size += CodedOutputByteBufferNano.computeMessageSize(ACTION_FIELD_NUMBER, (ActionEventFactory.ActionEvent) this.eventType_);
            }
            if (this.eventTypeCase_ == INITIALISE_FIELD_NUMBER) {
                size += CodedOutputByteBufferNano.computeMessageSize(INITIALISE_FIELD_NUMBER, (InitEventFactory.InitEvent) this.eventType_);
            }
            if (this.eventTypeCase_ == TRIGGER_FIELD_NUMBER) {
                size += CodedOutputByteBufferNano.computeMessageSize(TRIGGER_FIELD_NUMBER, (TriggerEventFactory.TriggerEvent) this.eventType_);
            }
            if (this.eventTypeCase_ == TAP_FIELD_NUMBER) {
                size += CodedOutputByteBufferNano.computeMessageSize(TAP_FIELD_NUMBER, (TapEventFactory.TapEvent) this.eventType_);
            }
            if (this.eventTypeCase_ == NOTIFICATION_FIELD_NUMBER) {
                size += CodedOutputByteBufferNano.computeMessageSize(NOTIFICATION_FIELD_NUMBER, (NotificationEventFactory.NotificationEvent) this.eventType_);
            }
            if (this.moment != 0L) {
                size += CodedOutputByteBufferNano
                        .computeUInt64Size(99, this.moment);
            }
            return size;
        }

        @Override
        public Event mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                // Tags 90, 98, 106, 114 and 122 are fields 11 to 15 with wire type 2 (for example
                // 11 × 8 + 2 = 90), and 792 is field 99 as a varint.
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
                        // A repeated application entry merges into the existing object rather than
                        // replacing it; the same holds for device below.
                        if (this.application == null) {
                            this.application = new ApplicationFactory.Application();
                        }
                        input.readMessage(this.application);
                        break;
                    }
                    case 18: {
                        if (this.device == null) {
                            this.device = new DeviceFactory.Device();
                        }
                        input.readMessage(this.device);
                        break;
                    }
                    case 90: {
                        // If the action payload is already set, the incoming bytes merge into it.
                        // If another payload or none is set, a new ActionEvent replaces it, so
                        // when several payload fields appear, the last one on the wire wins.
                        if (this.eventTypeCase_ != ACTION_FIELD_NUMBER) {
                            this.eventType_ = new ActionEventFactory.ActionEvent();
                        }
                        input.readMessage(
                                (MessageNano) this.eventType_);
                        this.eventTypeCase_ = ACTION_FIELD_NUMBER;
                        break;
                    }
                    case 98: {
                        // Same rule as for the action payload, with InitEvent for field 12.
                        if (this.eventTypeCase_ != INITIALISE_FIELD_NUMBER) {
                            this.eventType_ = new InitEventFactory.InitEvent();
                        }
                        input.readMessage(
                                (MessageNano) this.eventType_);
                        this.eventTypeCase_ = INITIALISE_FIELD_NUMBER;
                        break;
                    }
                    case 106: {
                        if (this.eventTypeCase_ != TRIGGER_FIELD_NUMBER) {
                            this.eventType_ = new TriggerEventFactory.TriggerEvent();
                        }
                        input.readMessage(
                                (MessageNano) this.eventType_);
                        this.eventTypeCase_ = TRIGGER_FIELD_NUMBER;
                        break;
                    }
                    case 114: {
                        // Same merge-or-replace rule, with TapEvent for field 14.
                        if (this.eventTypeCase_ != TAP_FIELD_NUMBER) {
                            this.eventType_ = new TapEventFactory.TapEvent();
                        }
                        input.readMessage(
                                (MessageNano) this.eventType_);
                        this.eventTypeCase_ = TAP_FIELD_NUMBER;
                        break;
                    }
                    case 122: {
                        // Same merge-or-replace rule, with NotificationEvent for field 15.
                        if (this.eventTypeCase_ != NOTIFICATION_FIELD_NUMBER) {
                            this.eventType_ = new NotificationEventFactory.NotificationEvent();
                        }
                        input.readMessage(
                                (MessageNano) this.eventType_);
                        this.eventTypeCase_ = NOTIFICATION_FIELD_NUMBER;
                        break;
                    }
                    case 792: {
                        // Reads an unsigned varint into a signed long; values above Long.MAX_VALUE
                        // come out negative.
                        this.moment = input.readUInt64();
                        break;
                    }
                }
            }
        }

        /**
         * Parses a complete byte array into a new Event and throws
         * InvalidProtocolBufferNanoException for malformed bytes.
         */
        public static Event parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new Event(), data);
        }

        /**
         * Reads until tag 0, so the input must contain only this Event or be limited to it.
         */
        public static Event parseFrom(CodedInputByteBufferNano input) throws IOException {
            return new Event().mergeFrom(input);
        }
    }
}
