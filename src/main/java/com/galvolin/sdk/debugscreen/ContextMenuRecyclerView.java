/*
 * RecyclerView subclass that ties a long-press on a row to the context menu.
 * showContextMenuForChild stores the row's adapter position in a field before handing off to the
 * superclass, and getContextMenuInfo returns that field. The menu callbacks therefore see the
 * position of the row pressed last.
 */
package com.galvolin.sdk.debugscreen;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

/**
 * RecyclerView whose context menu info carries the adapter position of the long-pressed row.
 */
public class ContextMenuRecyclerView extends RecyclerView {
    /**
     * Replaced on every menu request and only there, so it keeps the last value after the menu
     * closes.
     */
    private RecyclerContextMenuInfo mContextMenuInfo;

    public ContextMenuRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ContextMenuRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return mContextMenuInfo;
    }

    /**
     * Records the position of the row holding originalView. No menu is shown when that row has no
     * adapter position.
     */
    @Override
    public boolean showContextMenuForChild(View originalView) {
        View itemView = findContainingItemView(originalView);
        // A view outside any row and a row without an adapter position both end as NO_POSITION,
        // which clears any stale info and returns false without showing a menu.
        int position = itemView != null ? getChildAdapterPosition(itemView) : NO_POSITION;
        if (position == NO_POSITION) {
            mContextMenuInfo = null;
            return false;
        }
        mContextMenuInfo = new RecyclerContextMenuInfo(position);
        return super.showContextMenuForChild(originalView);
    }

    /**
     * Context menu info holding the adapter position of the long-pressed row.
     */
    public static class RecyclerContextMenuInfo implements ContextMenu.ContextMenuInfo {
        public final int position;

        public RecyclerContextMenuInfo(int position) {
            this.position = position;
        }
    }
}
