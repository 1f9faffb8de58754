/*
 * Position-based click callback from view holders to their adapter.
 */
package com.galvolin.sdk.debugscreen;

import android.support.annotation.NonNull;
import android.view.View;

public interface ItemClickListener {
    void onItemClick(@NonNull View view, int position, boolean isLongClick);
}
