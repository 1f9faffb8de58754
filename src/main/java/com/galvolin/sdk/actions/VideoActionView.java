/*
 * Builds a full-screen video player for a video action as a black RelativeLayout that stacks the
 * video, a black placeholder, an indeterminate progress bar, an optional view-more panel and a
 * close button, later children drawing on top. getView wires the playback callbacks, and once the
 * player is prepared it starts playback and polls until the position passes 50 ms. It then hides
 * the spinner and placeholder, slides the panel in and attaches a VideoMediaController when
 * seeking or pausing is allowed. The close button, completion and view-more taps record a tap
 * event when both ids are set and pass the action's matching target to the caller's listener,
 * while the back key only calls the close listener.
 */
package com.galvolin.sdk.actions;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.galvolin.protobuf.analytics.event.nano.TapEventFactory;
import com.galvolin.protobuf.config.action.contentPanel.nano.HorizontalAlignmentFactory;
import com.galvolin.protobuf.config.action.contentPanel.nano.TextContentPanelFactory;
import com.galvolin.protobuf.config.action.nano.TargetFactory;
import com.galvolin.protobuf.config.action.nano.VideoActionFactory;
import com.galvolin.sdk.R;
import com.galvolin.sdk.actions.panels.TextContentPanelView;
import com.galvolin.sdk.analytics.Analytics;
import com.galvolin.sdk.util.DpiConverter;
import com.galvolin.sdk.util.SystemUtils;

/**
 * Holds only static builders and constants, so each getView call yields an independent view tree.
 */
public class VideoActionView {
    
    private static final String TAG = "VideoActionView";
    
    /**
     * Fill of the view-more panel's border drawable, drawn behind its text.
     */
    private static final int VIEW_MORE_BORDER_BACKGROUND_COLOR = 0xB2000000; // 70% Black
    private static final int DEFAULT_VIEW_MORE_COLOR = 0xFFFFFFFF; // 100% White
    /**
     * Base margin before ContentScale scaling, also the unit for the panel's padding.
     */
    private static final int VIEW_MORE_MARGIN_PX = 8;
    /**
     * Horizontal padding factor: with scale 1.5 the margin is 12 px, so padding is 36 px left and
     * right and 12 px top and bottom.
     */
    private static final int VIEW_MORE_PADDING_MULTIPLY = 3;
    
    /**
     * Returns the root layout; the body shown always returns it, never null. Nothing plays until
     * the prepared callback fires after setVideoURI at the end.
     */
    @Nullable
    public static View getView(@NonNull final android.content.Context context,
            @NonNull final VideoActionFactory.VideoAction videoAction,
            @Nullable final TargetListener finishListener,
            @Nullable final TargetListener viewMoreListener,
            @Nullable final TargetListener closeListener,
            final String triggerId,
            final String actionId) {
        
        // Black background shows around the video when its aspect ratio leaves bars.
        final RelativeLayout rootLayout = new RelativeLayout(context);
        rootLayout.setBackgroundColor(Color.BLACK);
        
        final ProgressBar progressBar = new ProgressBar(context);
        
        RelativeLayout.LayoutParams pbLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        pbLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setClickable(false);
        progressBar.setIndeterminate(true);
        
        // Covers the video surface until the polling below sees playback advance.
        final FrameLayout placeholder = new FrameLayout(context);
        placeholder.setBackgroundColor(Color.BLACK);
        
        final VideoView videoView = new VideoView(context);
        
        LinearLayout.LayoutParams videoLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        // Centers the video within its wrapper when it does not fill the whole area.
        videoLayoutParams.gravity = Gravity.CENTER;
        
        LinearLayout videoViewLayout = new LinearLayout(context);
        videoViewLayout.addView(videoView, videoLayoutParams);
        
        RelativeLayout.LayoutParams videoViewLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        // Pinning all four edges makes the wrapper fill the root regardless of content size.
        videoViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        videoViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        videoViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        videoViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        
        // Added first, so every later child draws above the video.
        rootLayout.addView(videoViewLayout, videoViewLayoutParams);
        
        // Keep behind progress bar
        RelativeLayout.LayoutParams placeholderLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        
        // Added after the video wrapper and before the progress bar, so it hides the video but not
        // the spinner.
        rootLayout.addView(placeholder, placeholderLayoutParams);
        
        // Bring to front
        rootLayout.addView(progressBar, pbLayoutParams);
        
        // View more
        final View viewMore = addViewMore(context, videoAction, viewMoreListener, rootLayout, triggerId, actionId);
        
        /**
         * Close button
         */
        Button closeButton = new Button(context);
        // Set image source
        closeButton.setBackgroundResource(R.drawable.close_button_selector);
        // Set click listener
        closeButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Analytics needs both ids; the listener below is called either way.
                if (null != triggerId && null != actionId) {
                    Analytics analytics = new Analytics(context);
                    
                    // Store analytics for the tap
                    analytics.putTapEvent(null, triggerId, actionId, TapEventFactory.TapEvent.VIDEO_ON_CANCEL, Analytics.getTapDestination(videoAction.onCancel));
                }
                
                // With no close listener, a tap only records analytics and the view stays up.
                if (closeListener != null)
                    closeListener.onTarget(videoAction.onCancel);
            }
        });
        
        // A square close button inset from the top-right corner.
        final int closeButtonSizePx = (int) DpiConverter.convertDpToPixel(context, ActionView.CLOSE_BUTTON_SIZE_DP);
        // Both sizes come from ActionView constants in dp, converted so the button keeps its
        // physical size across densities.
        final int closeButtonMarginPx = (int) DpiConverter.convertDpToPixel(context, ActionView.CLOSE_BUTTON_MARGIN_DP);
        
        // Build the view params and add the view
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                closeButtonSizePx, closeButtonSizePx);
        // Only the top and right margins are set, matching the top-right alignment rules below.
        params.setMargins(0, closeButtonMarginPx, closeButtonMarginPx, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rootLayout.addView(closeButton, params);
        
        // on video completed - store analytics and call finish listener
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Same id check as the close button; the finish listener still runs without ids.
                if (null != triggerId && null != actionId) {
                    Analytics analytics = new Analytics(context);
                    
                    // Store analytics for the tap
                    analytics.putTapEvent(null, triggerId, actionId, TapEventFactory.TapEvent.VIDEO_ON_FINISH, Analytics.getTapDestination(videoAction.onFinish));
                }
                
                // The finish target is passed on unchanged; acting on it is up to the listener.
                if (finishListener != null)
                    finishListener.onTarget(videoAction.onFinish);
            }
        });
        
        // Receives keys only while the VideoView has focus, which requestFocus below provides.
        videoView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed even when no close listener is set, so it never reaches the
                // host's default back handling.
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    if (closeListener != null)
                        closeListener.onTarget(videoAction.onCancel);
                    return true;
                }
                
                // Other keys are left unhandled so a media controller or the host can process
                // them.
                return false;
            }
        });
        
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback starts as soon as the player is prepared, with no user action.
                videoView.start();
                
                // Poll until playback has advanced before removing the progress bar
                videoView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Position is in milliseconds; for example, if frames first advance at 120
                        // ms, the checks at about 0, 50 and 100 ms fail and the one near 150 ms
                        // succeeds.
                        if (videoView.getCurrentPosition() > 50) {
                            progressBar.setVisibility(View.GONE);
                            placeholder.setVisibility(View.GONE);
                            
                            // Null when addViewMore declined to create a panel.
                            if (null != viewMore)
                                showViewMore(context, viewMore);
                            
                            // Setup media controller
                            if (videoAction.canSeek || videoAction.canPause) {
                                // The true argument turns on the fast-forward and rewind buttons
                                // of the standard MediaController.
                                VideoMediaController mediaController = new VideoMediaController(context, true);
                                mediaController.setAnchorView(videoView);
                                // Lets the controller lift the panel above its bar while showing.
                                mediaController.setViewMore(viewMore);
                                videoView.setMediaController(mediaController);
                            }
                        } else {
                            // Reposts this same Runnable, so polling repeats every 50 ms until the
                            // position passes the threshold.
                            videoView.postDelayed(this, 50);
                        }
                    }
                });
            }
        });
        
        // VideoView init
        videoView.setVideoURI(Uri.parse(videoAction.source));
        // Focus is what routes the back key to the key listener above.
        videoView.requestFocus();
        return rootLayout;
    }
    
    /**
     * Reads videoAction.viewMore without a null check, so it relies on addViewMore having rejected
     * a missing panel. Returns null when the text panel cannot be built.
     */
    @Nullable
    private static View createViewMore(@NonNull final android.content.Context context,
            @NonNull final VideoActionFactory.VideoAction videoAction,
            @Nullable final TargetListener viewMoreListener,
            final String triggerId,
            final String actionId) {
        
        Point point = SystemUtils.getScreenSize(context);
        
        // Use the largest screen dimension as width for text
        int maxScreenSide = Math.max(point.x, point.y);
        
        View viewMore = TextContentPanelView.getView(context, videoAction.viewMore, maxScreenSide, viewMoreListener,
                triggerId, actionId);
        if (null == viewMore)
            return null;
        
        // White is used for the border whenever the configured color is missing or unparsable.
        int viewMoreColor = DEFAULT_VIEW_MORE_COLOR;
        
        //Get the viewMore text color
        if (null != videoAction.viewMore.color && 0 < videoAction.viewMore.color.length()) {
            try {
                // Color.parseColor throws IllegalArgumentException on unknown formats; both listed
                // exceptions fall back to white.
                viewMoreColor = Color.parseColor(videoAction.viewMore.color);
            } catch (IllegalArgumentException | StringIndexOutOfBoundsException ex) {
                Log.w(TAG, "Invalid viewMore color. Using default. [" + ex.getMessage() + "]");
            }
        } else {
            Log.w(TAG, "ViewMore color is empty. Using default.");
        }
        
        // Build the border drawable
        GradientDrawable gd = new GradientDrawable();
        // Set semi-transparent black background
        gd.setColor(VIEW_MORE_BORDER_BACKGROUND_COLOR);
        // Set border width
        gd.setStroke(1, viewMoreColor);
        
        // Replaces any background the text panel set, so the border drawable wins.
        viewMore.setBackground(gd);
        
        // The click handler is attached only when both a listener and a target exist; otherwise
        // taps on the panel do nothing here.
        if (null != viewMoreListener && null != videoAction.viewMore.onTap) {
            viewMore.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    if (null != triggerId && null != actionId) {
                        Analytics analytics = new Analytics(context);
                        
                        // Store analytics for the tap
                        analytics.putTapEvent(null, triggerId, actionId, TapEventFactory.TapEvent.VIDEO_VIEW_MORE, Analytics.getTapDestination(videoAction.viewMore.onTap));
                    }
                    viewMoreListener.onTarget(videoAction.viewMore.onTap);
                }
            });
        }
        
        return viewMore;
    }
    
    /**
     * Returns the panel already added to the layout but invisible, or null when there is no panel
     * config, no tap target, both URLs are empty, or the panel could not be built.
     */
    @Nullable
    private static View addViewMore(@NonNull Context context,
            @NonNull VideoActionFactory.VideoAction videoAction,
            @Nullable TargetListener viewMoreListener,
            @NonNull RelativeLayout layout,
            String triggerId,
            String actionId) {
        
        if (null == videoAction.viewMore)
            return null;
        
        TargetFactory.Target viewMoreAction = videoAction.viewMore.onTap;
        
        // No tap target, or neither an Android URL nor a fallback URL is set
        if (null == viewMoreAction ||
                (null == viewMoreAction.androidUrl || 0 == viewMoreAction.androidUrl.length())
                        && (null == viewMoreAction.fallbackUrl || 0 == viewMoreAction.fallbackUrl.length())) {
            return null;
        }
        
        TextContentPanelFactory.TextContentPanel viewMoreData = videoAction.viewMore;
        
        // Scale the margin by the content scale
        int marginPixel = (int) (VIEW_MORE_MARGIN_PX * ContentScale.getScale(context));
        
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        
        // All four margins are equal; VideoMediaController takes leftMargin as the base for every
        // side.
        layoutParams.setMargins(marginPixel, marginPixel, marginPixel, marginPixel);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        
        // Any other value keeps only the bottom rule, so the layout's default horizontal position
        // applies.
        switch (viewMoreData.align) {
            case HorizontalAlignmentFactory.CENTER:
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                break;
            case HorizontalAlignmentFactory.LEFT:
                // START and END follow layout direction, so in right-to-left layouts LEFT maps to
                // the right edge.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                break;
            case HorizontalAlignmentFactory.RIGHT:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                break;
            default:
                Log.w(TAG, "Unknown view-more horizontal alignment");
                break;
        }
        
        // Layout params are prepared before the panel exists, so a null result discards them
        // unused.
        View viewMoreView = createViewMore(context, videoAction, viewMoreListener, triggerId, actionId);
        
        if (null == viewMoreView)
            return null;
        
        viewMoreView.setPadding(
                marginPixel * VIEW_MORE_PADDING_MULTIPLY, //left
                marginPixel, //top
                marginPixel * VIEW_MORE_PADDING_MULTIPLY, //right
                marginPixel //bottom
        );
        // Kept invisible until playback is confirmed; showViewMore reveals it.
        viewMoreView.setVisibility(View.INVISIBLE);
        
        // Added after the placeholder and spinner but before the close button, so it draws above
        // them and below the button.
        layout.addView(viewMoreView, layoutParams);
        return viewMoreView;
    }
    
    /**
     * The animation starts before the panel becomes visible, so it is seen entering rather than
     * popping in.
     */
    private static void showViewMore(@NonNull Context context, @NonNull View viewMore) {
        Animation slideUpAnimation = AnimationUtils.loadAnimation(context, R.anim.viewmore_enter);
        viewMore.startAnimation(slideUpAnimation);
        viewMore.setVisibility(View.VISIBLE);
    }
}
