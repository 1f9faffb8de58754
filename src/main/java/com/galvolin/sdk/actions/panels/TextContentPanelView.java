/*
 * Builds a TextView for a text content panel from its config: alignment through gravity, one text
 * style, a color, padding and a size scaled by ContentScale. An unknown alignment throws
 * IllegalArgumentException. An unknown style gives plain text, and a missing or unparseable color
 * falls back to white with a warning. When both an onTap target and a listener exist, a click
 * records a tap event and passes the target to the listener.
 */
package com.galvolin.sdk.actions.panels;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.galvolin.protobuf.analytics.event.nano.TapEventFactory;
import com.galvolin.protobuf.config.action.contentPanel.nano.HorizontalAlignmentFactory;
import com.galvolin.protobuf.config.action.contentPanel.nano.TextContentPanelFactory;
import com.galvolin.protobuf.config.action.contentPanel.nano.TextStyleFactory;
import com.galvolin.sdk.actions.ContentScale;
import com.galvolin.sdk.actions.TargetListener;
import com.galvolin.sdk.analytics.Analytics;

public class TextContentPanelView {
    private static final String TAG = "TextContentPanelView";

    /**
     * Padding on every side before it is multiplied by ContentScale.getScale.
     */
    private static final float PADDING = 8f;

    /**
     * Used when the color string is null, empty or cannot be parsed.
     */
    private static final int DEFAULT_TEXT_COLOR = Color.WHITE;

    @Nullable
    public static View getView(
            @NonNull final Context context,
            @NonNull final TextContentPanelFactory.TextContentPanel textContentPanel,
            int parentWidth,
            @Nullable final TargetListener tapListener,
            final String triggerId, final String actionId) {
        TextView view = new TextView(context);

        // Setting text horizontal alignment.
        switch (textContentPanel.align) {
            case HorizontalAlignmentFactory.CENTER:
                view.setGravity(Gravity.CENTER_HORIZONTAL);
                break;
            case HorizontalAlignmentFactory.LEFT:
                view.setGravity(8388615);
                break;
            case HorizontalAlignmentFactory.RIGHT:
                view.setGravity(Gravity.END);
                break;
            default:
                throw new IllegalArgumentException("Unknown text horizontal alignment");
        }

        // Bold and italic are held as a Typeface style, and underline and strikethrough as a paint
        // flag. A config value sets at most one of the two.
        int style = Typeface.NORMAL;
        int paintFlag = 0;

        // Setting text style.
        // Handling text styles from config.
        // If some oddity, using normal text style without any styles.
        switch (textContentPanel.style) {
            case TextStyleFactory.BOLD:
                style = Typeface.BOLD;
                break;
            case TextStyleFactory.ITALIC:
                style = Typeface.ITALIC;
                break;
            case TextStyleFactory.UNDERLINE:
                paintFlag = Paint.UNDERLINE_TEXT_FLAG;
                break;
            case TextStyleFactory.STRIKETHROUGH:
                paintFlag = Paint.STRIKE_THRU_TEXT_FLAG;
                break;
            default:
                break;
        }

        // Setting text padding.
        // Default padding for convenience and better view.
        float scale = ContentScale.getScale(context);
        // Cast to whole pixels; for example, a scale of 1.5 gives 12 px.
        int padding = (int) (PADDING * scale);

        int textColor = DEFAULT_TEXT_COLOR;
        if (textContentPanel.color != null && textContentPanel.color.length() > 0) {
            try {
                textColor = Color.parseColor(textContentPanel.color);
            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                Log.w(TAG, "Invalid text color. Using default. [" + e.getMessage() + "]");
            }
        } else {
            Log.w(TAG, "Empty text color. Using default.");
        }

        float textSize = textContentPanel.size;
        float textScale = ContentScale.getTextScale(context);
        // The config size times the text scale; for example, 20 at 1.5 gives 30, which is applied
        // below as pixels.
        textSize = textSize * textScale;

        view.setPadding(padding, padding, padding, padding);
        // No extra spacing is added; lines are spaced at 1.4 times the normal line height.
        view.setLineSpacing(0f, 1.4f);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // Keeps the view's current typeface and applies only the chosen style.
        view.setTypeface(view.getTypeface(), style);
        // OR-ing keeps the existing paint flags, so a flag of 0 leaves them unchanged.
        view.setPaintFlags(view.getPaintFlags() | paintFlag);
        view.setTextColor(textColor);
        view.setText(textContentPanel.text);

        // Setting text click listener which reports the tap and passes the target on.
        if (textContentPanel.onTap != null && tapListener != null) {
            // Without both a target and a listener, the text only displays and reports no taps.
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Analytics analytics = new Analytics(context);
                    analytics.putTapEvent(textContentPanel.id, triggerId, actionId, TapEventFactory.TapEvent.UNKNOWN_SOURCE, Analytics.getTapDestination(textContentPanel.onTap));

                    tapListener.onTarget(textContentPanel.onTap);
                }
            });
        }

        return view;
    }
}
