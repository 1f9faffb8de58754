/*
 * Adapts a list of action ID strings to RecyclerView rows, each showing the ID in one text view.
 * Each new ActionViewHolder reports taps to this adapter, which maps the position to an ID and
 * forwards it to the ActionClickListener. swap, onItemClick and setClickListener share the
 * adapter's monitor, so replacing the list and looking up a tapped ID do not interleave.
 */
package com.galvolin.sdk.debugscreen;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvolin.sdk.R;

import java.util.List;

public class ActionsRecyclerAdapter extends RecyclerView.Adapter<ActionViewHolder>
        implements ItemClickListener {
    private ActionClickListener mClickListener;
    private final List<String> mItems;

    /**
     * Keeps the caller's list by reference; swap clears and refills that same list instead of
     * replacing it.
     */
    public ActionsRecyclerAdapter(@NonNull List<String> items) {
        super();
        mItems = items;
    }

    @Override
    public ActionViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.action_list_item, viewGroup, false);
        ActionViewHolder holder = new ActionViewHolder(view);
        holder.setClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(ActionViewHolder viewHolder, int position) {
        String actionId = mItems.get(position);

        // Null IDs and rows without the text view get no new text.
        if (actionId != null) {
            if (viewHolder.textActionId != null) {
                viewHolder.textActionId.setText(actionId);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public synchronized void onItemClick(@NonNull View view, int position, boolean isLongClick) {
        if (mClickListener != null && position != RecyclerView.NO_POSITION) {
            // The position is looked up in the list as it stands at tap time; a tap between a
            // data change and the next layout has none.
            String actionId = mItems.get(position);
            mClickListener.onActionClick(view, actionId, isLongClick);
        }
    }

    public synchronized void setClickListener(@NonNull ActionClickListener clickListener) {
        mClickListener = clickListener;
    }

    public synchronized void swap(@NonNull List<String> items) {
        mItems.clear();
        mItems.addAll(items);
        // Needed because the list changed in place; RecyclerView is told of nothing otherwise, and
        // this call rebinds every row.
        notifyDataSetChanged();
    }
}
