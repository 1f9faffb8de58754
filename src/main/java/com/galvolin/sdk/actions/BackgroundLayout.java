/*
 * Builds a layered background from a Background proto: an optional blur layer, an optional color
 * layer, and an optional full-size BackgroundImageView whose bitmap loads asynchronously. A new
 * setBackground call removes the previous image view. Each load listener remembers the view it was
 * started for and drops its result if that view is no longer current. onLayout keeps the image
 * view's layout params equal to this layout's size, because BackgroundImageView measures from the
 * spec sizes it receives.
 */
package com.galvolin.sdk.actions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvolin.protobuf.config.action.nano.BackgroundFactory;
import com.galvolin.protobuf.config.endpoints.nano.HttpEndpointFactory;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * <code>BackgroundLayout</code>
 */
public class BackgroundLayout extends RelativeLayout {

    private static final int BLUR_COLOR = 0xa6000000;
    /**
     * An invalid color falls back to this value, and a parsed color equal to it adds no layer, so
     * both cases end with no color layer.
     */
    private static final int DEFAULT_BACKGROUND_COLOR = Color.TRANSPARENT;

    private static final String TAG = "BackgroundLayout";

    private BackgroundImageView mImageView;

    public BackgroundLayout(@NonNull Context context) {
        this(context, null);
    }

    public BackgroundLayout(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BackgroundLayout(@NonNull Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
    }

    /**
     * Set background from Background proto
     * @param cloudinaryEndpoint Cloudinary base endpoint
     * @param background Background proto
     */
    public void setBackground(@NonNull HttpEndpointFactory.HttpEndpoint cloudinaryEndpoint, @NonNull BackgroundFactory.Background background) {
        setBackground(cloudinaryEndpoint, background, false);
    }

    /**
     * Set background from Background proto
     * @param cloudinaryEndpoint Cloudinary base endpoint
     * @param background Background proto
     * @param blur Use blur overlay
     */
    public synchronized void setBackground(@NonNull HttpEndpointFactory.HttpEndpoint cloudinaryEndpoint, @NonNull BackgroundFactory.Background background, boolean blur) {
        // Remove image view
        if (mImageView != null) {
            // Nulling the field makes any load still pending for the old view stale, because its
            // listener compares its target with mImageView.
            removeView(mImageView);
            mImageView = null;
        }

        List<Drawable> drawablesList = new ArrayList<>();

        // Add blur overlay
        if (blur) {
            drawablesList.add(new ColorDrawable(BLUR_COLOR));
        }

        // A null or empty color string skips color handling entirely, leaving only the blur layer
        // if one was requested.
        if ((background.color != null) && (!background.color.isEmpty())) {
            int color;
            try {
                color = Color.parseColor(background.color);
            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                Log.w(TAG, "Invalid background color. Using default. [" + e.getMessage() + "]");
                color = DEFAULT_BACKGROUND_COLOR;
            }

            if (DEFAULT_BACKGROUND_COLOR != color) {
                drawablesList.add(new ColorDrawable(color));
            }
        }

        // With no layers, the view's current background drawable is left as it was rather than
        // cleared.
        if (!drawablesList.isEmpty()) {
            Drawable[] drawablesArray = new Drawable[drawablesList.size()];
            drawablesList.toArray(drawablesArray);

            // LayerDrawable draws in array order, so the blur layer added first lies under the
            // color layer.
            setBackground(new LayerDrawable(drawablesArray));
        }

        // An image gets its own child view so that it can be positioned and scaled by type. The
        // position type is set before the bitmap arrives.
        if ((background.image != null) && (!background.image.isEmpty())) {
            mImageView = new BackgroundImageView(getContext());
            mImageView.setImagePositionType(background.imagePosition);
            addView(mImageView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            String imageUrl;
            // Absolute http or https URLs are used as given. Any other value is treated as a path
            // under the Cloudinary endpoint. For example, "bg/a.png" becomes the endpoint URL
            // followed by "/f_auto,q_auto:best/bg/a.png", because no width is set.
            if (background.image.startsWith("http://") || background.image.startsWith("https://")) {
                imageUrl = background.image;
            } else {
                imageUrl = (new CloudinaryUrlBuilder())
                        .setEndpoint(cloudinaryEndpoint)
                        .setImagePath(background.image)
                        .setFormat(CloudinaryUrlBuilder.FORMAT_AUTO)
                        .setQuality(CloudinaryUrlBuilder.QUALITY_AUTO_BEST)
                        .build();
            }
            // The listener is created after mImageView holds the new view, so that view is the
            // listener's captured target.
            ImageLoader.getInstance().loadImage(imageUrl, new BackgroundImageLoadingListener(background));
        }
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int width = (right - left);
        int height = (bottom - top);

        if (mImageView != null) {
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mImageView.getLayoutParams();
            // The size is only updated when it differs. Requesting layout on every pass would
            // re-layout the image view on each layout of this one.
            if ((width != layoutParams.width) || (height != layoutParams.height)) {
                layoutParams.width = width;
                layoutParams.height = height;
                mImageView.setLayoutParams(layoutParams);
                mImageView.requestLayout();
            }
        }
    }

    /**
     * Inner class, so it reads the current mImageView of the enclosing layout when a load
     * completes.
     */
    private final class BackgroundImageLoadingListener implements ImageLoadingListener {

        private final BackgroundFactory.Background mBackground;
        /**
         * The image view this load is for; a later setBackground replaces it.
         */
        private final BackgroundImageView mTargetView = mImageView;

        public BackgroundImageLoadingListener(@NonNull BackgroundFactory.Background background) {
            mBackground = background;
        }

        @Override public void onLoadingStarted(String imageUri, View view) {
            // nothing to do here
        }

        @Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // nothing to do here
        }

        @Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // The image view may have been removed or replaced by a later setBackground call
            if (mImageView != mTargetView) {
                return;
            }
            // TILED wraps the bitmap in a repeating drawable. Other types set the bitmap directly
            // and rely on the matrix built during measuring.
            if (BackgroundFactory.Background.TILED == mBackground.imagePosition) {
                // The tiled drawable repeats the bitmap itself, and BackgroundImageView sets its
                // horizontal offset while measuring.
                BackgroundTiledDrawable drawable = new BackgroundTiledDrawable(getResources(), loadedImage);
                mImageView.setImageDrawable(drawable);
            } else {
                mImageView.setImageBitmap(loadedImage);
            }
            // A new drawable size changes the scale and offset, so measuring has to run again.
            mImageView.requestLayout();
        }

        @Override public void onLoadingCancelled(String imageUri, View view) {
            // nothing to do here
        }
    }

}
