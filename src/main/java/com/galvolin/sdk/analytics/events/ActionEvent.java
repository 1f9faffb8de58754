/*
 * Analytics event for an action tied to a trigger: it adds an action id and an integer state to
 * the timestamp and trigger id kept by TriggerEvent.
 */
package com.galvolin.sdk.analytics.events;

import android.support.annotation.NonNull;

public class ActionEvent extends TriggerEvent {

    private final String mActionId;
    private final int mActionState;

    public ActionEvent(long timestamp, @NonNull String triggerId, @NonNull String actionId, int actionState) {
        super(timestamp, triggerId);
        mActionId = actionId;
        mActionState = actionState;
    }

    @NonNull
    public String getActionId() {
        return mActionId;
    }

    /**
     * Reads the protected field inherited from TriggerEvent, so it returns the same value as the
     * base getter.
     */
    @Override
    public String getTriggerId() {
        return mTriggerId;
    }

    public int getActionState() {
        return mActionState;
    }
}
