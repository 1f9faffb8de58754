/*
 * Builds an image panel: an AspectRatioImageView inside a PercentRelativeLayout, with the image's
 * width set as a percentage of the layout. The configured width percent sets the on-screen width
 * and, for sources that are not absolute, the pixel width requested from the Cloudinary URL
 * builder. Alignment chooses a center, start or end rule. ImageLoader loads the image into the
 * view, and a tap records an event before the target is handed to the listener.
 */
package com.galvolin.sdk.actions.panels;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.percent.PercentLayoutHelper;
import android.support.percent.PercentRelativeLayout;
import android.view.View;

import com.galvolin.protobuf.analytics.event.nano.TapEventFactory;
import com.galvolin.protobuf.config.action.contentPanel.nano.HorizontalAlignmentFactory;
import com.galvolin.protobuf.config.action.contentPanel.nano.ImageContentPanelFactory;
import com.galvolin.protobuf.config.endpoints.nano.HttpEndpointFactory;
import com.galvolin.sdk.actions.CloudinaryUrlBuilder;
import com.galvolin.sdk.actions.TargetListener;
import com.galvolin.sdk.analytics.Analytics;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageContentPanelView {
    @Nullable
    public static View getView(
            @NonNull final Context context,
            @NonNull HttpEndpointFactory.HttpEndpoint cloudinaryEndpoint,
            @NonNull final ImageContentPanelFactory.ImageContentPanel imageContentPanel,
            int parentWidth,
            @Nullable final TargetListener tapListener,
            final String triggerId, final String actionId) {

        PercentRelativeLayout view = new PercentRelativeLayout(context);

        PercentRelativeLayout.LayoutParams imageParams = new PercentRelativeLayout.LayoutParams(
                PercentRelativeLayout.LayoutParams.WRAP_CONTENT,
                PercentRelativeLayout.LayoutParams.WRAP_CONTENT
        );
        PercentLayoutHelper.PercentLayoutInfo percentLayoutInfo = imageParams.getPercentLayoutInfo();
        // The config width is a whole percent; for example, 50 becomes 0.5, which is half the
        // layout's width.
        percentLayoutInfo.widthPercent = imageContentPanel.width * 0.01f;

        AspectRatioImageView imageView;
        String imageUrl;

        // LEFT and RIGHT mean start and end. Any other value throws.
        switch (imageContentPanel.align) {
            case HorizontalAlignmentFactory.CENTER:
                imageParams.addRule(PercentRelativeLayout.CENTER_HORIZONTAL);
                break;
            case HorizontalAlignmentFactory.LEFT:
                imageParams.addRule(PercentRelativeLayout.ALIGN_PARENT_START);
                break;
            case HorizontalAlignmentFactory.RIGHT:
                imageParams.addRule(PercentRelativeLayout.ALIGN_PARENT_END);
                break;
            default:
                throw new IllegalArgumentException("Unknown image horizontal alignment");
        }

        // The view is added with the completed params before any image is loaded into it.
        imageView = new AspectRatioImageView(context);

        view.addView(imageView, imageParams);

        // The image is clickable only when both an onTap target and a listener exist.
        if (imageContentPanel.onTap != null && tapListener != null) {
            imageView.setClickable(true);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Analytics analytics = new Analytics(context);
                    // The tap event carries the panel id, the trigger and action ids, and a
                    // destination derived from onTap.
                    analytics.putTapEvent(imageContentPanel.id, triggerId, actionId, TapEventFactory.TapEvent.UNKNOWN_SOURCE, Analytics.getTapDestination(imageContentPanel.onTap));

                    tapListener.onTarget(imageContentPanel.onTap);
                }
            });
        }

        // Setting image source.
        // An absolute http(s) source is used as is.
        // Otherwise the url is built with the Cloudinary Url builder.
        if (imageContentPanel.source.startsWith("http://") || imageContentPanel.source.startsWith("https://")) {
            // Absolute URLs skip the Cloudinary builder, so no width, format or quality is
            // requested for them.
            imageUrl = imageContentPanel.source;
        } else {
            // With integer math, a parent width of 1080 at width 50 requests 1080 * 50 / 100 = 540
            // px.
            imageUrl = new CloudinaryUrlBuilder()
                    .setEndpoint(cloudinaryEndpoint)
                    .setImagePath(imageContentPanel.source)
                    .setFormat(CloudinaryUrlBuilder.FORMAT_AUTO)
                    .setQuality(CloudinaryUrlBuilder.QUALITY_AUTO_BEST)
                    .setWidth(parentWidth * imageContentPanel.width / 100)
                    .build();
        }

        // Uses the ImageLoader singleton, which ActionActivity.onCreate initializes.
        ImageLoader.getInstance().displayImage(imageUrl, imageView);

        return view;
    }
}
