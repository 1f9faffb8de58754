/*
 * Callback for a target picked from a view; closing sends null.
 */
package com.galvolin.sdk.actions;

import android.support.annotation.Nullable;

import com.galvolin.protobuf.config.action.nano.TargetFactory;

public interface TargetListener {
    void onTarget(@Nullable TargetFactory.Target target);
}
