/*
 * Callback that reports a tapped beacon, its row view and the long-press flag.
 */
package com.galvolin.sdk.debugscreen;

import android.view.View;

import com.galvolin.sdk.scanner.Beacon;

public interface BeaconClickListener {
    void onBeaconClick(View view, Beacon beacon, boolean isLongClick);
}
