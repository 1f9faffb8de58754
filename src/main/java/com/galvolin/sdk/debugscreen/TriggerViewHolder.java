/*
 * Holds one trigger row's views: text for the ID and the notification count, and images for the
 * weekday, hours and repeat-time checks. A tap on the row is forwarded to an ItemClickListener
 * with the holder's current adapter position. The row is also registered to build a context menu
 * through onCreateContextMenu.
 */
package com.galvolin.sdk.debugscreen;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvolin.sdk.R;

public class TriggerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
        View.OnCreateContextMenuListener {
    public final TextView textTriggerId;
    public final TextView textNotificationCount;
    public final ImageView imageWeekday;
    public final ImageView imageHours;
    public final ImageView imageRepeatTime;

    private ItemClickListener mClickListener;

    public TriggerViewHolder(@NonNull View view) {
        super(view);
        // findViewById returns null for ids missing from the layout, so binding code has to check
        // each field.
        textTriggerId = (TextView) view.findViewById(R.id.text_trigger_id);
        textNotificationCount = (TextView) view.findViewById(R.id.text_notification_count);
        imageWeekday = (ImageView) view.findViewById(R.id.image_weekday);
        imageHours = (ImageView) view.findViewById(R.id.image_hours);
        imageRepeatTime = (ImageView) view.findViewById(R.id.image_repeattime);
        view.setTag(view);
        view.setOnClickListener(this);
        view.setOnCreateContextMenuListener(this);
    }

    public synchronized void setClickListener(@NonNull ItemClickListener clickListener) {
        mClickListener = clickListener;
    }

    @Override
    public synchronized void onClick(@NonNull View view) {
        // isLongClick is always false here, because a long press on the row goes to the
        // context-menu path instead of this click.
        if (mClickListener != null) {
            mClickListener.onItemClick(view, getAdapterPosition(), false);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

    }
}
