/*
 * Base analytics event holding one immutable timestamp, which each subclass passes up through its
 * constructor.
 */
package com.galvolin.sdk.analytics.events;

public class Event {

    private final long mTimestamp;

    public Event(long timestamp) {
        mTimestamp = timestamp;
    }

    public long getTimestamp() {
        return mTimestamp;
    }
}
