/*
 * Item decoration added to each debug list. getItemOffsets leaves outRect unchanged, so rows get
 * no extra spacing, and the context is not used.
 */
package com.galvolin.sdk.debugscreen;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecyclerItemDecoration extends RecyclerView.ItemDecoration {
    public RecyclerItemDecoration(@NonNull Context context) {
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    }
}
