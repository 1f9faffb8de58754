/*
 * Binds a list of TriggerInfo to trigger rows. Each row shows the trigger id and a notification
 * count, and fades three condition icons by their flags. The adapter stores the caller's list
 * itself, and swap refills that same list, so getTriggerInfos hands callers the live data this
 * adapter draws. Each view holder reports clicks back to onItemClick, which turns the position
 * into a trigger id for the TriggerClickListener.
 */
package com.galvolin.sdk.debugscreen;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvolin.sdk.R;

import java.util.List;

public class TriggersRecyclerAdapter extends RecyclerView.Adapter<TriggerViewHolder> implements ItemClickListener
{
    /**
     * The icon alpha is 0.7 when its condition holds and 0.1 when it does not, so a failing
     * condition shows as a faint icon.
     */
    private static final float VALID_ALPHA = 0.7f;
    private static final float INVALID_ALPHA = 0.1f;
    private TriggerClickListener mClickListener;
    private final List<TriggerInfo> mItems;

    public TriggersRecyclerAdapter(@NonNull List<TriggerInfo> data)
    {
        super();
        // The list is kept by reference, not copied, so later changes through swap or by the
        // caller are what getItemCount and onBindViewHolder see.
        mItems = data;
    }

    @Override
    public TriggerViewHolder onCreateViewHolder(ViewGroup viewGroup, int type)
    {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View itemView = inflater.inflate(R.layout.trigger_list_item, viewGroup, false);
        TriggerViewHolder vh = new TriggerViewHolder(itemView);
        // Every holder sends its clicks to this adapter, which knows the data behind each
        // position.
        vh.setClickListener(this);
        return vh;
    }

    @Override
    public void onBindViewHolder(TriggerViewHolder viewHolder, int index)
    {
        TriggerInfo ti = mItems.get(index);

        // A null entry leaves the recycled holder showing whatever it was last bound to.
        if (ti == null)
        {
            return;
        }

        // Each view is checked because the holder may not have found it in the item layout.
        if (viewHolder.textTriggerId != null)
        {
            viewHolder.textTriggerId.setText(ti.id);
        }

        if (viewHolder.textNotificationCount != null)
        {
            // Example: a count of 3 gives the text "3 notification(s)".
            String text = ti.notificationCount + " notification(s)";
            viewHolder.textNotificationCount.setText(text);
        }

        if (viewHolder.imageWeekday != null)
        {
            viewHolder.imageWeekday.setAlpha(ti.isWeekdayValid ? VALID_ALPHA : INVALID_ALPHA);
        }

        if (viewHolder.imageHours != null)
        {
            viewHolder.imageHours.setAlpha(ti.isHoursValid ? VALID_ALPHA : INVALID_ALPHA);
        }

        if (viewHolder.imageRepeatTime != null)
        {
            viewHolder.imageRepeatTime.setAlpha(ti.isRepeatTimeValid ? VALID_ALPHA : INVALID_ALPHA);
        }
    }

    @Override
    public int getItemCount()
    {
        return mItems.size();
    }

    synchronized public List<TriggerInfo> getTriggerInfos()
    {
        // Returns the live list, not a copy, so callers can change rows in place and then notify.
        return mItems;
    }

    synchronized public TriggerInfo getTriggerInfo(int index)
    {
        return mItems.get(index);
    }

    synchronized public void updateTriggerInfo(@NonNull String triggerId, @NonNull TriggerInfo triggerState)
    {
        // findIndexOfId returns -1 for an unknown id, and List.set then throws
        // IndexOutOfBoundsException.
        int index = findIndexOfId(triggerId);
        mItems.set(index, triggerState);
    }

    /**
     * Handle the item click by calling the predefined listener from this adapter class.
     *
     * @param view View
     * @param position int
     * @param isLongClick boolean
     */
    @Override
    synchronized public void onItemClick(@NonNull View view, int position, boolean isLongClick)
    {
        // A tap between a data change and the next layout has no position.
        if (mClickListener != null && position != RecyclerView.NO_POSITION)
        {
            // The position is checked against NO_POSITION above, but not against the list size.
            TriggerInfo ti = mItems.get(position);
            mClickListener.onTriggerClick(view, ti.id, isLongClick);
        }
    }

    /**
     * Set the trigger click listener.
     *
     * @param clickListener TriggerClickListener
     */
    synchronized public void setClickListener(@NonNull TriggerClickListener clickListener)
    {
        mClickListener = clickListener;
    }

    /**
     * Replace the data set and notify the adapter that the view needs to be updated.
     *
     * @param items List<TriggerInfo>
     */
    synchronized public void swap(@NonNull List<TriggerInfo> items)
    {
        // Clearing and refilling keeps the same list object that getTriggerInfos returned earlier.
        mItems.clear();
        mItems.addAll(items);

        // notifyDataSetChanged rebinds every visible row, because the change is not tracked row by
        // row.
        notifyDataSetChanged();
    }

    private int findIndexOfId(@NonNull String triggerId)
    {
        int index;
        final int len = mItems.size();

        // This is a linear scan that returns the first row whose id equals triggerId.
        for (index = 0; index < len; index++)
        {
            TriggerInfo ti = mItems.get(index);

            if (triggerId.equals(ti.id))
            {
                return index;
            }
        }

        return -1;
    }

}
