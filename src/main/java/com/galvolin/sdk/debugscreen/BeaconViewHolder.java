/*
 * Holds the six text views of one beacon row (UUID, distance, zone, MAC address, major, minor) and
 * forwards a tap on the row to an ItemClickListener with the holder's current adapter position.
 * BeaconsRecyclerAdapter fills the views and installs itself as the listener.
 */
package com.galvolin.sdk.debugscreen;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galvolin.sdk.R;

public class BeaconViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final TextView textBeaconUuid;
    public final TextView textBeaconDistance;
    public final TextView textBeaconZone;
    public final TextView textBeaconMacAddress;
    public final TextView textBeaconMajor;
    public final TextView textBeaconMinor;

    private ItemClickListener mClickListener;

    public BeaconViewHolder(@NonNull View view) {
        super(view);
        // An id missing from the inflated layout leaves its field null, and onBindViewHolder
        // checks each field for that.
        textBeaconUuid = (TextView) view.findViewById(R.id.text_beacon_uuid);
        textBeaconDistance = (TextView) view.findViewById(R.id.text_beacon_distance);
        textBeaconZone = (TextView) view.findViewById(R.id.text_beacon_zone);
        textBeaconMacAddress = (TextView) view.findViewById(R.id.text_beacon_macaddress);
        textBeaconMajor = (TextView) view.findViewById(R.id.text_beacon_major);
        textBeaconMinor = (TextView) view.findViewById(R.id.text_beacon_minor);
        view.setTag(view);
        view.setOnClickListener(this);
    }

    public synchronized void setClickListener(@NonNull ItemClickListener clickListener) {
        mClickListener = clickListener;
    }

    @Override
    public synchronized void onClick(@NonNull View view) {
        if (mClickListener != null) {
            // Only short clicks are hooked up, so isLongClick is always false; the position may be
            // RecyclerView.NO_POSITION.
            mClickListener.onItemClick(view, getAdapterPosition(), false);
        }
    }
}
