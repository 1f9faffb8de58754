/*
 * Callback that reports a tapped action's ID, its row view and the long-press flag.
 */
package com.galvolin.sdk.debugscreen;

import android.view.View;

public interface ActionClickListener {
    void onActionClick(View view, String actionId, boolean isLongClick);
}
