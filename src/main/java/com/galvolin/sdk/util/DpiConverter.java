/*
 * Converts a dp length to pixels by multiplying it by the display density; at a density of 2.0, 16
 * dp gives 32 px.
 */
package com.galvolin.sdk.util;

import android.content.Context;
import android.support.annotation.NonNull;

public class DpiConverter {

    /**
     * Pixels for the given dp at the display's density.
     */
    public static float convertDpToPixel(@NonNull Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
