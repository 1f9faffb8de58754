/*
 * Adapts a list of Beacon objects to RecyclerView rows, formatting UUID, distance, proximity zone,
 * MAC address, major and minor as labelled text. updateWith replaces the list with a new scan
 * result sorted by ascending accuracy. Taps come back from each BeaconViewHolder through
 * onItemClick, which maps the position to a Beacon for the BeaconClickListener. updateWith,
 * onItemClick and setClickListener share the adapter's monitor.
 */
package com.galvolin.sdk.debugscreen;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvolin.sdk.R;
import com.galvolin.sdk.scanner.Beacon;
import com.galvolin.sdk.scanner.ProximityZone;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BeaconsRecyclerAdapter extends RecyclerView.Adapter<BeaconViewHolder>
        implements ItemClickListener {
    /**
     * Two fixed decimals with a leading zero: 2.0 shows as 2.00, 0.5 as 0.50 and 1.2345 as 1.23.
     */
    private static final DecimalFormat PRECISION = new DecimalFormat("0.00");

    private BeaconClickListener mClickListener;
    private final List<Beacon> mItems;

    public BeaconsRecyclerAdapter(@NonNull List<Beacon> items) {
        super();
        mItems = items;
    }

    @Override
    public BeaconViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.beacon_list_item, viewGroup, false);
        BeaconViewHolder holder = new BeaconViewHolder(view);
        holder.setClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(BeaconViewHolder viewHolder, int position) {
        Beacon beacon = mItems.get(position);

        if (beacon != null) {
            String tmpString;
            if (viewHolder.textBeaconUuid != null) {
                // getUuid() is dereferenced directly, so every bound beacon needs a UUID.
                viewHolder.textBeaconUuid.setText(beacon.getUuid().toString());
            }

            if (viewHolder.textBeaconDistance != null) {
                // The accuracy value is shown as a distance in metres, for example "Distance:
                // 1.23m".
                tmpString = "Distance: " + PRECISION.format(beacon.getAccuracy()) + "m";
                viewHolder.textBeaconDistance.setText(tmpString);
            }

            if (viewHolder.textBeaconZone != null) {
                tmpString = "Zone: " + ProximityZone.toString(beacon.getProximityZone());
                viewHolder.textBeaconZone.setText(tmpString);
            }

            if (viewHolder.textBeaconMacAddress != null) {
                tmpString = "MacAddress: " + beacon.getMacAddress();
                viewHolder.textBeaconMacAddress.setText(tmpString);
            }

            if (viewHolder.textBeaconMajor != null) {
                tmpString = "Major: " + beacon.getMajor();
                viewHolder.textBeaconMajor.setText(tmpString);
            }

            if (viewHolder.textBeaconMinor != null) {
                tmpString = "Minor: " + beacon.getMinor();
                viewHolder.textBeaconMinor.setText(tmpString);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public synchronized void onItemClick(@NonNull View view, int position, boolean isLongClick) {
        // A tap between a data change and the next layout has no position.
        if (mClickListener != null && position != RecyclerView.NO_POSITION) {
            Beacon beacon = mItems.get(position);
            mClickListener.onBeaconClick(view, beacon, isLongClick);
        }
    }

    public synchronized void setClickListener(@NonNull BeaconClickListener clickListener) {
        mClickListener = clickListener;
    }

    /**
     * Copies the array's elements into the held list, then sorts so the lowest accuracy comes
     * first: accuracies 3.1, 0.8 and 1.5 become rows 0.8, 1.5 and 3.1. notifyDataSetChanged then
     * rebinds every row, because the in-place change is not reported any other way.
     */
    public synchronized void updateWith(@NonNull Beacon[] beacons) {
        mItems.clear();
        mItems.addAll(Arrays.asList(beacons));
        Collections.sort(mItems, sBeaconsComparator);
        notifyDataSetChanged();
    }

    /**
     * Compares the accuracies, so the smaller value sorts first.
     */
    private static final Comparator<Beacon> sBeaconsComparator = new Comparator<Beacon>() {
        // Double.compare orders -0.0 before 0.0 and places NaN after every number, so a beacon
        // with NaN accuracy ends up last.
        public int compare(Beacon beacon, Beacon other) {
            return Double.compare(beacon.getAccuracy(), other.getAccuracy());
        }
    };
}
