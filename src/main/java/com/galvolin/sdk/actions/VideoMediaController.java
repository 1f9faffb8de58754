/*
 * Subclasses MediaController to keep an attached view-more panel clear of the controller bar: show
 * adds the bar's height to the panel's bottom margin, and hide restores all four margins to the
 * left margin. The cast requires the panel to sit in a RelativeLayout, and the panel must start
 * with equal margins.
 */
package com.galvolin.sdk.actions;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;

public class VideoMediaController extends MediaController {

    private View mViewMore;

    public VideoMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoMediaController(Context context, boolean useFastForward) {
        super(context, useFastForward);
    }

    public VideoMediaController(Context context) {
        super(context);
    }

    /**
     * Null turns the margin adjustments off.
     */
    public void setViewMore(@Nullable View viewMore) {
        mViewMore = viewMore;
    }

    @Override
    public void show(final int timeout) {
        super.show(timeout);

        // Posted so the controller's height is read after show has laid it out; for example, a 12
        // px margin and a 48 px bar give a 60 px bottom margin.
        post(new Runnable() {
            @Override
            public void run() {
                if (null != mViewMore) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mViewMore.getLayoutParams();
                    int leftMargin = layoutParams.leftMargin;
                    layoutParams.setMargins(leftMargin, leftMargin, leftMargin, leftMargin + VideoMediaController.this.getHeight());
                    mViewMore.setLayoutParams(layoutParams);
                    mViewMore.requestLayout();
                }
            }
        });
    }

    @Override
    public void hide() {
        super.hide();

        if (null != mViewMore) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mViewMore.getLayoutParams();
            int leftMargin = layoutParams.leftMargin;
            // Sets every side back to the left margin, the equal value addViewMore assigned.
            layoutParams.setMargins(leftMargin, leftMargin, leftMargin, leftMargin);
            mViewMore.setLayoutParams(layoutParams);
            mViewMore.requestLayout();
        }
    }

}
