/*
 * Chooses the view for an action by its payload: a video action goes to VideoActionView, a content
 * action goes to ContentActionView, and any other action yields null. Before choosing, it records
 * a PRESENTED analytics event for the action when a target id is given.
 */
package com.galvolin.sdk.actions;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.galvolin.protobuf.analytics.event.nano.ActionEventFactory;
import com.galvolin.protobuf.config.action.nano.ActionFactory;
import com.galvolin.protobuf.config.action.nano.ContentActionFactory;
import com.galvolin.protobuf.config.action.nano.VideoActionFactory;
import com.galvolin.sdk.analytics.Analytics;

/**
 * <code>ActionView</code>
 */
public class ActionView {

    /** Close button size */
    public static final int CLOSE_BUTTON_SIZE_DP = 32;
    /** Close button margin */
    public static final int CLOSE_BUTTON_MARGIN_DP = 8;

    /**
     * Get the Action view.
     * @param context Application Context
     * @param action Action
     * @param tapListener Tap listener
     * @param closeListener Close listener
     * @param targetId Target id
     * @return Action view
     */
    public static @Nullable View getView(@NonNull Context context, @NonNull ActionFactory.Action action, @NonNull TargetListener tapListener,
            @NonNull TargetListener closeListener, @Nullable String targetId) {

        // The event is sent only with a target id, so a view built without one leaves no PRESENTED
        // event behind.
        if (targetId != null) {
            Analytics analytics = new Analytics(context);
            analytics.putActionEvent(targetId, action.id, ActionEventFactory.ActionEvent.PRESENTED);
        }

        // Video is checked first. When hasVideo is true the content branch is skipped, even if
        // getVideo then returns null, and the method falls through to null.
        if (action.hasVideo()) {
            VideoActionFactory.VideoAction video = action.getVideo();
            if (video != null) {
                return VideoActionView.getView(context, video, tapListener, tapListener, closeListener, targetId, action.id);
            }
        } else if (action.hasContent()) {
            ContentActionFactory.ContentAction content = action.getContent();
            if (content != null) {
                return ContentActionView.getView(context, content, tapListener, closeListener, targetId, action.id);
            }
        }

        // Reached when the action carries neither payload, or when its flagged payload object is
        // null.
        return null;
    }

}
