/*
 * Shows a background image at a position chosen by a Background type, always measuring to the full
 * spec width and height once a drawable is set. setImagePositionType picks the scale type and
 * forces a new measure. onMeasure then turns the position type and the drawable's intrinsic size
 * into a scale and an offset, stored in a reused matrix. For TILED the offset goes to a
 * BackgroundTiledDrawable instead, which draws the repeating pattern itself.
 */
package com.galvolin.sdk.actions;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galvolin.protobuf.config.action.nano.BackgroundFactory;

/**
 * <code>BackgroundImageView</code>
 */
public class BackgroundImageView extends ImageView {

    /**
     * Reused on every measure and reset before each use, so no earlier scale or offset carries
     * over.
     */
    private final Matrix mMatrix = new Matrix();
    /** No position is -1, so setImagePositionType applies the first one, 0 included. */
    private int mImagePosition = -1;

    public BackgroundImageView(@NonNull Context context) {
        this(context, null, 0);
    }

    public BackgroundImageView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public BackgroundImageView(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAdjustViewBounds(false);
    }

    /**
     * The view takes the full spec sizes and builds the image matrix from the position type. The
     * vertical offset stays 0 except in CENTERED, so in every other type the image is top-aligned.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float scale;
        float dx;
        float dy = 0;

        final Drawable drawable = getDrawable();
        if (null == drawable) {
            // Without a drawable there is no size to place, so the default ImageView measuring
            // applies and no matrix is set.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int vwidth = MeasureSpec.getSize(widthMeasureSpec);
        int vheight = MeasureSpec.getSize(heightMeasureSpec);

        final int dwidth = drawable.getIntrinsicWidth();
        final int dheight = drawable.getIntrinsicHeight();

        switch(mImagePosition) {
            // Comparing cross products compares aspect ratios without dividing. For a 200x100
            // image in a 100x100 view, 20000 > 10000, so the image is relatively wider and scale =
            // 100/100 = 1. Then dx = (100 - 200) * 0.5 = -50, cropping 50 px from each side.
            case BackgroundFactory.Background.FILL:
                // scale to cover the view
                if (dwidth * vheight > vwidth * dheight) {
                    scale = (float) vheight / (float) dheight;
                } else {
                    scale = (float) vwidth / (float) dwidth;
                }
                dx = (vwidth - dwidth * scale) * 0.5f;
                break;

            // The same ratio test picks the opposite side. The 200x100 image in a 100x100 view
            // gets scale 100/200 = 0.5 and dx = 0, and the 100x50 result sits at the top.
            case BackgroundFactory.Background.FIT:
                // scale to fit inside the view
                if (dwidth * vheight > vwidth * dheight) {
                    scale = (float) vwidth / (float) dwidth;
                } else {
                    scale = (float) vheight / (float) dheight;
                }
                dx = (vwidth - dwidth * scale) * 0.5f;
                break;

            // The matrix is not used here. The horizontal offset reaches the drawable only if it
            // is a BackgroundTiledDrawable, and measuring falls back to ImageView.
            case BackgroundFactory.Background.TILED:
                // tiled, pattern centered horizontally
                if (drawable instanceof BackgroundTiledDrawable) {
                    dx = (vwidth - dwidth) * 0.5f;
                    ((BackgroundTiledDrawable) drawable).setTranslate(dx, 0);
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;

            case BackgroundFactory.Background.CENTERED:
                // no scaling, centered
                dx = (vwidth - dwidth) * 0.5f;
                dy = (vheight - dheight) * 0.5f;
                scale = 1;
                break;

            // Reached by the initial -1 and by any value not matched above.
            default:
                // no scaling, centered horizontally
                dx = (vwidth - dwidth) * 0.5f;
                scale = 1;
                break;
        }

        // setScale followed by postTranslate applies the offset in view pixels after scaling,
        // rounded to whole pixels.
        mMatrix.reset();
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate(Math.round(dx), Math.round(dy));

        setMeasuredDimension(vwidth, vheight);
        setImageMatrix(mMatrix);
    }

    /**
     * Set image position
     * @param position Image position
     */
    public void setImagePositionType(int position) {
        if (mImagePosition != position) {
            mImagePosition = position;

            // FIT_XY stretches the tiled drawable's bounds over the whole view so its shader
            // repeats across it. MATRIX makes the matrix set in onMeasure take effect.
            if(mImagePosition == BackgroundFactory.Background.TILED) {
                setScaleType(ScaleType.FIT_XY);
            } else {
                setScaleType(ScaleType.MATRIX);
            }
            // Requesting layout reruns onMeasure, so the matrix is rebuilt for the new type.
            requestLayout();
            invalidate();
        }
    }

}
