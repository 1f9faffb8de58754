package com.galvolin.sdk.actions.panels;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.percent.PercentLayoutHelper;
import android.support.percent.PercentRelativeLayout;
import android.view.View;

import com.galvolin.protobuf.config.action.contentPanel.nano.ImageContentPanelFactory;
import com.galvolin.protobuf.config.endpoints.nano.HttpEndpointFactory;
import com.galvolin.sdk.actions.CloudinaryUrlBuilder;
import com.galvolin.sdk.actions.TargetListener;
import com.galvolin.sdk.analytics.Analytics;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Builds an image panel whose width is a percentage of the parent, loaded through the shared
 * ImageLoader.
 */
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
        PercentLayoutHelper.PercentLayoutInfo pli = imageParams.getPercentLayoutInfo();
        // The configured width is a percentage, e.g. 50 becomes 0.5 of the parent width.
        pli.widthPercent = imageContentPanel.width * 0.01f;

        AspectRatioImageView imageView;
        String imageUrl;

        // Config values: 0 means centred, 1 means start, 2 means end. Any other value throws.
        switch (imageContentPanel.align) {
            case 0:
                imageParams.addRule(PercentRelativeLayout.CENTER_HORIZONTAL);
                break;
            case 1:
                imageParams.addRule(PercentRelativeLayout.ALIGN_PARENT_START);
                break;
            case 2:
                imageParams.addRule(PercentRelativeLayout.ALIGN_PARENT_END);
                break;
            default:
                throw new IllegalArgumentException("Unknown image horizontal alignment");
        }

        imageView = new AspectRatioImageView(context);

        view.addView(imageView, imageParams);

        if (imageContentPanel.onTap != null && tapListener != null) {
            imageView.setClickable(true);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tap is recorded before onTarget, because the listener may finish the
                    // hosting activity.
                    Analytics analytics = new Analytics(context);
                    if (imageContentPanel.onTap.androidUrl != null && imageContentPanel.onTap.androidUrl.length() > 0) {
                        analytics.putTapEvent(
                                imageContentPanel.id, triggerId, actionId, 0, 2
                        );
                    } else if (imageContentPanel.onTap.fallbackUrl != null && imageContentPanel.onTap.fallbackUrl.length() > 0) {
                        analytics.putTapEvent(
                                imageContentPanel.id, triggerId, actionId, 0, 4
                        );
                    } else {
                        analytics.putTapEvent(
                                imageContentPanel.id, triggerId, actionId, 0, 5
                        );
                    }

                    tapListener.onTarget(imageContentPanel.onTap);
                }
            });
        }

        // Setting image source.
        // An absolute http(s) source is used as is.
        // Otherwise the url is built with the Cloudinary Url builder.
        if (imageContentPanel.source.startsWith("http://") || imageContentPanel.source.startsWith("https://")) {
            imageUrl = imageContentPanel.source;
        } else {
            imageUrl = new CloudinaryUrlBuilder()
                    .setEndpoint(cloudinaryEndpoint)
                    .setImagePath(imageContentPanel.source)
                    .setFormat(0)
                    .setQuality(1)
                    .setWidth(parentWidth * imageContentPanel.width / 100)
                    .build();
        }

        // This needs ImageLoader to have been initialized first, which ActionActivity does in
        // onCreate.
        ImageLoader.getInstance().displayImage(imageUrl, imageView);

        return view;
    }
}
