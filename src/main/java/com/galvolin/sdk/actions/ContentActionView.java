/*
 * Builds the on-screen view for a content action. getView loads the content container named by the
 * action, or the default one, and turns its margin percentages into pixels taken from the smaller
 * screen dimension. createContentView stacks the container's header panels, the action's own
 * panels and the container's footer panels in one column. getView then wraps that column in a
 * scroll view with spacer views above and below, and places it in a background layout with a close
 * button in the top-right corner. Panel taps go to tapListener, the close button calls
 * closeListener, and a failed build returns null.
 */
package com.galvolin.sdk.actions;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.galvolin.protobuf.config.action.contentPanel.nano.ContentPanelFactory;
import com.galvolin.protobuf.config.action.nano.ContentActionFactory;
import com.galvolin.protobuf.config.action.nano.ContentContainerFactory;
import com.galvolin.protobuf.config.endpoints.nano.HttpEndpointFactory;
import com.galvolin.sdk.R;
import com.galvolin.sdk.actions.panels.ContentPanelView;
import com.galvolin.sdk.config.datastore.ActionDatastore;
import com.galvolin.sdk.config.datastore.EndpointsDatastore;
import com.galvolin.sdk.config.datastore.EndpointsHelper;
import com.galvolin.sdk.util.DpiConverter;
import com.galvolin.sdk.util.SystemUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class ContentActionView {
    private static final String TAG = ContentActionView.class.getSimpleName();

    @Nullable
    public static View getView(@NonNull Context context, @NonNull ContentActionFactory.ContentAction action,
                               @Nullable final TargetListener tapListener,
                               @Nullable final TargetListener closeListener,
                               final String notificationTriggerId,
                               final String notificationActionId) {
        // Stays null if loading fails; every later use treats a null container as zero margins, no
        // backgrounds and no header or footer panels.
        ContentContainerFactory.ContentContainer container;
        try {
            // A null or empty contentContainerId selects the default container.
            if (action.contentContainerId != null && !action.contentContainerId.isEmpty()) {
                container = ActionDatastore.loadContentContainer(context, action.contentContainerId);
            } else {
                container = ActionDatastore.loadDefaultContentContainer(context);
            }
        } catch (IOException e) {
            // A load failure is not fatal here: the view is still built, only without container
            // styling.
            Log.e(TAG, "Failed to load content container. " + e.getMessage());
            container = null;

        }

        try {
            // Any exception from loading endpoints, or from anything else in this block, reaches
            // the catch at the end and makes getView return null.
            HttpEndpointFactory.HttpEndpoint cloudinaryEndpoint = EndpointsHelper.getCloudinaryEndpoint(EndpointsDatastore.load(context));

            final Point screenSize = SystemUtils.getScreenSize(context);
            // Margins are percentages of the smaller screen side, so they match in portrait and
            // landscape; e.g. 1080x1920 with horizontalMargin 5 gives 5*1080/100 = 54 px per side
            // (multiplying before dividing keeps the integer result from truncating to 0).
            final int minScreenSize = Math.min(screenSize.x, screenSize.y);
            final int horizontalPadding = container != null ? container.horizontalMargin * minScreenSize / 100 : 0;

            // Panels are laid out for this width; with 1080 and 54 px padding it is 1080 - 108 =
            // 972 px, derived from the smaller side even when the screen is wider.
            int contentViewWidth = minScreenSize - 2*horizontalPadding;
            final View contentView = createContentView(context, cloudinaryEndpoint, container, action, contentViewWidth,
                    tapListener, notificationTriggerId, notificationActionId);
            // createContentView returns null as soon as a single panel fails, so one bad panel
            // drops the whole action view.
            if (contentView == null) {
                return null;
            }

            ScrollView scrollView = new ScrollView(context);
            scrollView.setHorizontalScrollBarEnabled(false);
            scrollView.setVerticalScrollBarEnabled(false);
            scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            // Only the horizontal margins are padding; the vertical ones become spacer views
            // inside the scrolled column, so they scroll together with the content.
            scrollView.setPadding(horizontalPadding, 0, horizontalPadding, 0);

            LinearLayout scrollViewContentLayout = new LinearLayout(context);
            scrollViewContentLayout.setOrientation(LinearLayout.VERTICAL);

            // Also a percentage of the smaller side, not of the height: verticalMargin 10 on a
            // 1080 px side gives 108 px above and below.
            final int verticalPadding = container != null ? container.verticalMargin * minScreenSize / 100 : 0;

            FrameLayout paddingTopView = new FrameLayout(context);
            LinearLayout.LayoutParams paddingTopParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, verticalPadding);
            scrollViewContentLayout.addView(paddingTopView, paddingTopParams);

            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            scrollViewContentLayout.addView(contentView, contentParams);

            FrameLayout paddingBottomView = new FrameLayout(context);
            LinearLayout.LayoutParams paddingBottomParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, verticalPadding);
            scrollViewContentLayout.addView(paddingBottomView, paddingBottomParams);

            scrollView.addView(scrollViewContentLayout);

            // The outer background, optionally blurred, is applied only when a container was
            // loaded.
            BackgroundLayout actionView = new BackgroundLayout(context);
            if (container != null) {
                actionView.setBackground(cloudinaryEndpoint, container.actionBackground, container.actionBackgroundBlur);
            }

            RelativeLayout.LayoutParams scrollViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Vertical centering is applied only when the container asks for it.
            if (container != null && container.verticallyCentered) {
                scrollViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
            }
            // The scroll view is added before the close button, so the button is drawn above the
            // content.
            actionView.addView(scrollView, scrollViewParams);

            Button closeButton = new Button(context);
            closeButton.setBackgroundResource(R.drawable.close_button_selector);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (closeListener != null) {
                        // Closing passes a null target, so listeners must accept null.
                        closeListener.onTarget(null);
                    }
                }
            });

            // Sizes are in dp and converted to pixels, truncated to whole pixels by the cast.
            int closeButtonSizePx = (int)DpiConverter.convertDpToPixel(context, ActionView.CLOSE_BUTTON_SIZE_DP);
            int closeButtonMarginPx = (int)DpiConverter.convertDpToPixel(context, ActionView.CLOSE_BUTTON_MARGIN_DP);

            RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(closeButtonSizePx, closeButtonSizePx);
            // Margins only on top and right, matching the top-right alignment rules below.
            closeButtonParams.setMargins(0, closeButtonMarginPx, closeButtonMarginPx, 0);
            closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            actionView.addView(closeButton, closeButtonParams);

            return actionView;
        } catch (Exception e) {
            // Any exception while building is logged and turned into a null result, like a failed
            // panel.
            Log.e(TAG, "Could not build the action view. " + e.getMessage());
            return null;
        }
    }

    /**
     * Adds panels in the fixed sequence header, content, footer, each group sorted ascending by
     * order, into one vertical LinearLayout; every panel gets the same width and listener and the
     * two notification ids. The column is wrapped in a BackgroundLayout carrying the container's
     * content background. If any ContentPanelView.getView returns null, the method returns null at
     * once and panels already built are discarded.
     */
    @Nullable
    private static View createContentView(@NonNull Context context,
                                          @NonNull HttpEndpointFactory.HttpEndpoint endpoint,
                                          @Nullable ContentContainerFactory.ContentContainer container, @NonNull ContentActionFactory.ContentAction action,
                                          int width,
                                          @Nullable final TargetListener listener, String notificationTriggerId, String notificationActionId) {
        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // One params object, full width with wrapped height, is reused for every panel added
        // below.
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        if (container != null) {
            // Arrays.sort reorders the container's own header array in place; the sort is stable,
            // so panels with equal order keep their configured sequence.
            Arrays.sort(container.header, sPanelComparator);
            for (ContentPanelFactory.ContentPanel header : container.header) {
                View headerView = ContentPanelView.getView(context, endpoint, header, width, listener, notificationTriggerId, notificationActionId);
                if (headerView == null) {
                    Log.e(TAG, "Could not create header view.");
                    return null;
                }
                contentLayout.addView(headerView, contentParams);
            }
        }

        // The action's contents array is sorted in place as well, so the caller's action object
        // ends up reordered.
        Arrays.sort(action.contents, sPanelComparator);
        for (ContentPanelFactory.ContentPanel content : action.contents) {
            View contentView = ContentPanelView.getView(context, endpoint, content, width, listener, notificationTriggerId, notificationActionId);
            if (contentView == null) {
                Log.e(TAG, "Could not create content panel view.");
                return null;
            }
            contentLayout.addView(contentView, contentParams);
        }

        if (container != null) {
            Arrays.sort(container.footer, sPanelComparator);
            for (ContentPanelFactory.ContentPanel footer : container.footer) {
                View footerView = ContentPanelView.getView(context, endpoint, footer, width, listener, notificationTriggerId, notificationActionId);
                if (footerView == null) {
                    Log.e(TAG, "Could not create footer view.");
                    return null;
                }
                contentLayout.addView(footerView, contentParams);
            }
        }

        // The inner content background, unlike the outer action background in getView, is set
        // without a blur parameter.
        final BackgroundLayout backgroundLayout = new BackgroundLayout(context);
        if (container != null) {
            backgroundLayout.setBackground(endpoint, container.contentBackground);
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        backgroundLayout.addView(contentLayout, layoutParams);

        return backgroundLayout;
    }

    /**
     * Sorts ascending by order: orders 5 and 2 give 5 - 2 = 3, a positive result, so the panel
     * with order 2 comes first.
     */
    private final static Comparator<ContentPanelFactory.ContentPanel> sPanelComparator = new Comparator<ContentPanelFactory.ContentPanel>() {
        @Override
        public int compare(ContentPanelFactory.ContentPanel lhs, ContentPanelFactory.ContentPanel rhs) {
            return lhs.order - rhs.order;
        }
    };

}
