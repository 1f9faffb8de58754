/*
 * Builds one styled button for a button content panel and wraps it in a RelativeLayout that
 * positions it. Alignment, size, colors and style come from the config. Sizes and margins are
 * multiplied by ContentScale factors and applied as pixel values. An unknown alignment or size
 * throws IllegalArgumentException, while a bad or missing color falls back to a default with a
 * warning. When both an onTap target and a listener exist, a click records a tap event and hands
 * the target to the listener.
 */
package com.galvolin.sdk.actions.panels;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvolin.protobuf.analytics.event.nano.TapEventFactory;
import com.galvolin.protobuf.config.action.contentPanel.nano.ButtonContentPanelFactory;
import com.galvolin.protobuf.config.action.contentPanel.nano.ButtonSizeFactory;
import com.galvolin.protobuf.config.action.contentPanel.nano.ButtonStyleFactory;
import com.galvolin.protobuf.config.action.contentPanel.nano.HorizontalAlignmentFactory;
import com.galvolin.sdk.actions.ContentScale;
import com.galvolin.sdk.actions.TargetListener;
import com.galvolin.sdk.analytics.Analytics;

public class ButtonContentPanelView {
    private static final String TAG = "ButtonContentPanelView";

    /**
     * Base text sizes before ContentScale.getTextScale is applied. The product is then used as a
     * pixel size.
     */
    private static final float TEXT_SIZE_SMALL = 16f;
    private static final float TEXT_SIZE_MEDIUM = 24f;
    private static final float TEXT_SIZE_LARGE = 32f;

    /**
     * Margin around the button before it is multiplied by ContentScale.getScale.
     */
    private static final float MARGIN = 8f;
    /**
     * Padding is this fraction of the final text size, so larger buttons get proportionally more
     * padding.
     */
    private static final float PADDING_MULTIPLY = 0.5f;

    /**
     * Defaults used when a color string is missing, empty or fails to parse.
     */
    private static final int DEFAULT_BUTTON_COLOR = Color.BLACK;
    private static final int DEFAULT_TEXT_COLOR = Color.WHITE;

    @Nullable
    public static View getView(
            @NonNull final Context context,
            @NonNull final ButtonContentPanelFactory.ButtonContentPanel buttonContentPanel,
            int parentWidth,
            @Nullable final TargetListener tapListener,
            final String triggerId, final String actionId) {
        RelativeLayout.LayoutParams buttonViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        // Setting position for button in parent view.
        // Parent view is a RelativeLayout, thus RelativeLayout rules are used.
        switch (buttonContentPanel.align) {
            // LEFT and RIGHT mean start and end, which follow the layout direction.
            case HorizontalAlignmentFactory.CENTER:
                buttonViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                break;
            case HorizontalAlignmentFactory.LEFT:
                buttonViewParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                break;
            case HorizontalAlignmentFactory.RIGHT:
                buttonViewParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                break;
            default:
                throw new IllegalArgumentException("Unknown button horizontal alignment");
        }

        // Setting button text size.
        // Size is taken from config and scaled by the text scale.
        float buttonSize;
        switch (buttonContentPanel.size) {
            case ButtonSizeFactory.MEDIUM:
                buttonSize = TEXT_SIZE_MEDIUM;
                break;
            case ButtonSizeFactory.LARGE:
                buttonSize = TEXT_SIZE_LARGE;
                break;
            case ButtonSizeFactory.SMALL:
                buttonSize = TEXT_SIZE_SMALL;
                break;
            default:
                throw new IllegalArgumentException("Unknown button size");
        }

        float textScale = ContentScale.getTextScale(context);
        // For example, MEDIUM with a text scale of 1.5 gives 24 * 1.5 = 36 px.
        buttonSize = buttonSize * textScale;

        // Setting margins for button.
        float scale = ContentScale.getScale(context);
        // Cast to whole pixels: a scale of 1.5 gives 12 px and a scale of 2 gives 16 px.
        int margin = (int) (MARGIN * scale);
        buttonViewParams.setMargins(margin, margin, margin, margin);

        // Creating Buttons.
        // AppCompatButton used for proper theme and backward compatibility.
        AppCompatButton buttonView = new AppCompatButton(context);
        int buttonColor = DEFAULT_BUTTON_COLOR;
        // Color.parseColor accepts forms such as "#RRGGBB". Either caught exception keeps the
        // default color instead of failing the whole panel.
        if (buttonContentPanel.buttonColor != null && buttonContentPanel.buttonColor.length() > 0) {
            try {
                buttonColor = Color.parseColor(buttonContentPanel.buttonColor);
            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                Log.w(TAG, "Invalid button color. Using default. [" + e.getMessage() + "]");
            }
        } else {
            Log.w(TAG, "Button color is not set. Using default.");
        }

        int textColor = DEFAULT_TEXT_COLOR;
        if (buttonContentPanel.textColor != null && buttonContentPanel.textColor.length() > 0) {
            try {
                textColor = Color.parseColor(buttonContentPanel.textColor);
            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                Log.w(TAG, "Invalid text color. Using default. [" + e.getMessage() + "]");
            }
        } else {
            Log.w(TAG, "Text color is not set. Using default.");
        }

        // With the 36 px text size from the example above, the padding is 18 px on every side.
        int padding = (int) (PADDING_MULTIPLY * buttonSize);
        // A minimum height of 1 lets the button's height follow its text plus padding instead of a
        // taller default minimum.
        buttonView.setMinHeight(1);
        buttonView.setPadding(padding, padding, padding, padding);
        // The tint keeps the button's background drawable and only colors it, through
        // AppCompatButton's support tinting.
        buttonView.setSupportBackgroundTintList(ColorStateList.valueOf(buttonColor));
        buttonView.setTextColor(textColor);
        // Pixel units are used because the size was already scaled above.
        buttonView.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonSize);
        buttonView.setText(buttonContentPanel.text);
        // With font padding and all caps turned off, the text shows exactly as configured within
        // tighter vertical bounds.
        buttonView.setIncludeFontPadding(false);
        buttonView.setSupportAllCaps(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only the flat style removes the press animation. Other styles keep the default
            // behavior.
            if (buttonContentPanel.style == ButtonStyleFactory.FLAT) {
                // Disable elevation animation which occurs on pressing Button on 5.0+ SDK
                buttonView.setStateListAnimator(null);
            }
        }

        // Configuring Button tap listener.
        if (buttonContentPanel.onTap != null && tapListener != null) {
            // Without both a target and a listener, the button gets no click listener and only
            // displays.
            buttonView.setClickable(true);
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Analytics analytics = new Analytics(context);
                    // The tap event is written before the target is handed on. It carries the
                    // panel, trigger and action ids and a destination derived from onTap.
                    analytics.putTapEvent(buttonContentPanel.id, triggerId, actionId, TapEventFactory.TapEvent.UNKNOWN_SOURCE, Analytics.getTapDestination(buttonContentPanel.onTap));

                    tapListener.onTarget(buttonContentPanel.onTap);
                }
            });
        }

        // Creating parent view for button.
        // Used for convenience of centering button in parent view.
        RelativeLayout parentView = new RelativeLayout(context);

        // The wrapper is what the alignment rules above position the button within.
        parentView.addView(buttonView, buttonViewParams);

        return parentView;
    }
}
