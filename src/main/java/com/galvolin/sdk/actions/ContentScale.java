/*
 * Gives a scale factor equal to the smaller screen side divided by a 365 reference width; text
 * uses that same factor.
 */
package com.galvolin.sdk.actions;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;

import com.galvolin.sdk.util.SystemUtils;

public class ContentScale {

    private final static float IDENTITY_WIDTH = 365.f;

    public static float getScale(@NonNull Context context) {
        Point screenSize = SystemUtils.getScreenSize(context);
        int minScreenSize = Math.min(screenSize.x, screenSize.y);
        // For example, a smaller side of 1080 px gives 1080 / 365 ≈ 2.96.
        return minScreenSize / IDENTITY_WIDTH;
    }

    public static float getTextScale(@NonNull Context context) {
        return getScale(context);
    }

}
