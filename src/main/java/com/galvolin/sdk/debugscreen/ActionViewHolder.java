/*
 * Holds one action row's ID text view and turns a tap on the row into an ItemClickListener call
 * carrying the holder's current adapter position. Only a click listener is installed, so
 * isLongClick is always false. The position can be RecyclerView.NO_POSITION, which the adapter
 * filters out.
 */
package com.galvolin.sdk.debugscreen;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galvolin.sdk.R;

public class ActionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final TextView textActionId;

    private ItemClickListener mClickListener;

    public ActionViewHolder(@NonNull View view) {
        super(view);
        textActionId = (TextView) view.findViewById(R.id.text_action_id);
        view.setTag(view);
        view.setOnClickListener(this);
    }

    public synchronized void setClickListener(@NonNull ItemClickListener clickListener) {
        mClickListener = clickListener;
    }

    @Override
    public synchronized void onClick(@NonNull View view) {
        if (mClickListener != null) {
            mClickListener.onItemClick(view, getAdapterPosition(), false);
        }
    }
}
