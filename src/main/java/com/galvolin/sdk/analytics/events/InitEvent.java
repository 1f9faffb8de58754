/*
 * Event subtype with no data beyond the timestamp, so only its class sets it apart from other
 * events.
 */
package com.galvolin.sdk.analytics.events;

public class InitEvent extends Event {

    public InitEvent(long timestamp) {
        super(timestamp);
    }
}
