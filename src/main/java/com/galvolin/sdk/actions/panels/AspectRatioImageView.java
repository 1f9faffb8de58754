/*
 * ImageView subclass with no state of its own. Its measure pass lets ImageView measure as usual
 * and then replaces the height from the current drawable's proportions, so every layout pass
 * recomputes from whatever drawable is set at that moment.
 */
package com.galvolin.sdk.actions.panels;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.widget.ImageView;

/**
 * Image view for image panels. It keeps the width its parent gives it and sets its height from
 * the loaded image's aspect ratio, so the whole image shows without bars. Until an image with a
 * known size is set, the default measurement applies.
 */
public class AspectRatioImageView extends ImageView {

    public AspectRatioImageView(@NonNull Context context) {
        super(context);
    }

    /**
     * For example, a 600x300 image at a measured width of 864 px gives a height of 432 px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        final int intrinsicWidth = drawable.getIntrinsicWidth();
        final int intrinsicHeight = drawable.getIntrinsicHeight();
        // Drawables without a size report -1, e.g. a plain colour. Those keep the default size.
        if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
            return;
        }

        // The width stays as the superclass measured it, and only the height is derived. Integer
        // division truncates, so a width of 1000 px with a 300x700 image gives 2333 px.
        final int width = getMeasuredWidth();
        // Computed in long so large images can't overflow.
        final int height = (int) ((long) width * intrinsicHeight / intrinsicWidth);
        setMeasuredDimension(width, height);
    }
}
