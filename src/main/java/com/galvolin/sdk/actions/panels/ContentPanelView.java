/*
 * Sends a content panel to the view builder for whichever kind it holds: button, image or text.
 * The kinds are checked in that order, so only the first kind present counts. getView returns that
 * builder's view and getZOrder reads the same kind's order field. A panel with no kind, or with a
 * null sub-panel, gives null from getView and 0 from getZOrder. Only the image builder receives
 * the Cloudinary endpoint.
 */
package com.galvolin.sdk.actions.panels;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.galvolin.protobuf.config.action.contentPanel.nano.ButtonContentPanelFactory;
import com.galvolin.protobuf.config.action.contentPanel.nano.ContentPanelFactory;
import com.galvolin.protobuf.config.action.contentPanel.nano.ImageContentPanelFactory;
import com.galvolin.protobuf.config.action.contentPanel.nano.TextContentPanelFactory;
import com.galvolin.protobuf.config.endpoints.nano.HttpEndpointFactory;
import com.galvolin.sdk.actions.TargetListener;

public class ContentPanelView {
    @Nullable
    public static View getView(
            @NonNull final Context context,
            @NonNull final HttpEndpointFactory.HttpEndpoint cloudinaryEndpoint,
            @NonNull final ContentPanelFactory.ContentPanel contentPanel,
            final int parentWidth,
            @Nullable final TargetListener tapListener,
            String triggerId, String actionId) {
        // Stays null when no branch builds a view, so callers get a null result in that case.
        View view = null;

        if (contentPanel.hasButton()) {
            ButtonContentPanelFactory.ButtonContentPanel buttonContentPanel = contentPanel.getButton();
            if (buttonContentPanel != null) {
                // Width, listener and ids are passed to the button builder unchanged.
                view = ButtonContentPanelView.getView(
                        context, buttonContentPanel, parentWidth, tapListener, triggerId, actionId
                );
            }
        } else if (contentPanel.hasImage()) {
            ImageContentPanelFactory.ImageContentPanel imageContentPanel = contentPanel.getImage();
            if (imageContentPanel != null) {
                // The endpoint is needed only here, to build URLs for image sources that are not
                // absolute.
                view = ImageContentPanelView.getView(
                        context, cloudinaryEndpoint, imageContentPanel, parentWidth, tapListener, triggerId, actionId
                );
            }
        } else if (contentPanel.hasText()) {
            TextContentPanelFactory.TextContentPanel textContentPanel = contentPanel.getText();
            if (textContentPanel != null) {
                view = TextContentPanelView.getView(
                        context, textContentPanel, parentWidth, tapListener, triggerId, actionId
                );
            }
        }

        return view;
    }

    /**
     * Uses the same button, image, text precedence as getView. For example, a panel holding only
     * an image with order 3 returns 3, and an empty panel returns 0.
     */
    @Deprecated
    public static int getZOrder(@NonNull ContentPanelFactory.ContentPanel contentPanel) {
        int order = 0;

        if (contentPanel.hasButton()) {
            ButtonContentPanelFactory.ButtonContentPanel buttonContentPanel = contentPanel.getButton();
            if (buttonContentPanel != null) {
                order = buttonContentPanel.order;
            }
        } else if (contentPanel.hasImage()) {
            ImageContentPanelFactory.ImageContentPanel imageContentPanel = contentPanel.getImage();
            if (imageContentPanel != null) {
                order = imageContentPanel.order;
            }
        } else if (contentPanel.hasText()) {
            TextContentPanelFactory.TextContentPanel textContentPanel = contentPanel.getText();
            if (textContentPanel != null) {
                order = textContentPanel.order;
            }
        }

        return order;
    }
}
