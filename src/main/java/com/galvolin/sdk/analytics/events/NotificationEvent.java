/*
 * Trigger event that adds two integers, a notification type and a notification state, to the
 * timestamp and trigger id. All four values are fixed at construction and read through getters.
 */
package com.galvolin.sdk.analytics.events;

import android.support.annotation.NonNull;

public class NotificationEvent extends TriggerEvent {

    private final int mNotificationType;
    private final int mNotificationState;

    public NotificationEvent(long timestamp, @NonNull String triggerId, int notificationType, int notificationState) {
        super(timestamp, triggerId);
        mNotificationType = notificationType;
        mNotificationState = notificationState;
    }

    public int getNotificationType() {
        return mNotificationType;
    }

    public int getNotificationState() {
        return mNotificationState;
    }
}
