/*
 * Event tied to a trigger id, which ActionEvent, NotificationEvent and TapEvent extend.
 */
package com.galvolin.sdk.analytics.events;

import android.support.annotation.NonNull;

public class TriggerEvent extends Event {

    /**
     * Protected so that subclasses such as ActionEvent can read it directly.
     */
    protected final String mTriggerId;

    public TriggerEvent(long timestamp, @NonNull String triggerId) {
        super(timestamp);
        mTriggerId = triggerId;
    }

    @NonNull
    public String getTriggerId() {
        return mTriggerId;
    }
}
