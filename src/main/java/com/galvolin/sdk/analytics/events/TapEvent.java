/*
 * Immutable trigger event that carries a panel id, an action id and integer source and destination
 * codes alongside the timestamp and trigger id from TriggerEvent.
 */
package com.galvolin.sdk.analytics.events;

import android.support.annotation.NonNull;

public class TapEvent extends TriggerEvent {

    private final String mPanelId;
    private final String mActionId;
    private final int mSource;
    private final int mDestination;

    /**
     * Unlike triggerId, panelId and actionId have no non-null annotation, so callers of their
     * getters should allow for null.
     */
    public TapEvent(long timestamp,
                    @NonNull String triggerId,
                    String panelId,
                    String actionId,
                    int source,
                    int destination) {
        super(timestamp, triggerId);
        mPanelId = panelId;
        mActionId = actionId;
        mSource = source;
        mDestination = destination;
    }

    public String getPanelId() {
        return mPanelId;
    }

    public String getActionId() {
        return mActionId;
    }

    public int getSource() {
        return mSource;
    }

    public int getDestination() {
        return mDestination;
    }
}
