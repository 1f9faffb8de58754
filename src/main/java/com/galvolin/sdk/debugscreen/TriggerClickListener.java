/*
 * Callback that reports a tapped trigger's ID, its row view and the long-press flag.
 */
package com.galvolin.sdk.debugscreen;

import android.view.View;

public interface TriggerClickListener {
    void onTriggerClick(View view, String triggerId, boolean isLongClick);
}
