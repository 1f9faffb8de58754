/*
 * Debug tab that shows the beacons currently reported by the beacon service, nearest first.
 * onActivityCreated wires a vertical RecyclerView to a BeaconsRecyclerAdapter over an initially
 * empty list. Nothing is loaded here, so rows appear only when DebugActivity pushes a scan result
 * through updateWith. Each push replaces the whole list and switches between the list and the
 * empty view. Row taps reach onBeaconClick through the adapter.
 */
package com.galvolin.sdk.debugscreen;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvolin.sdk.R;
import com.galvolin.sdk.scanner.Beacon;

import java.util.ArrayList;
import java.util.List;

public class BeaconsFragment extends Fragment implements BeaconClickListener {
    private View mEmptyView;
    private RecyclerView mRecyclerView;
    private BeaconsRecyclerAdapter mAdapter;

    public static BeaconsFragment newInstance() {
        return new BeaconsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_beacons, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get the context and the view.
        final Context context = getContext();
        View view = getView();

        if (view != null) {
            mEmptyView = view.findViewById(R.id.empty_view);
            mRecyclerView = (RecyclerView) view.findViewById(R.id.scroll);

            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            mRecyclerView.setHasFixedSize(true);

            // use a linear layout manager
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            mRecyclerView.setLayoutManager(linearLayoutManager);
            mRecyclerView.addItemDecoration(new RecyclerItemDecoration(context));

            // specify an adapter
            List<Beacon> items = new ArrayList<>();
            // The adapter keeps this list and refills it in place on each updateWith.
            mAdapter = new BeaconsRecyclerAdapter(items);
            mAdapter.setClickListener(this);
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onBeaconClick(View view, Beacon beacon, boolean isLongClick) {

    }

    /**
     * DebugActivity calls this on the UI thread from its beacons callback. The adapter copies the
     * array's elements into its own list and sorts them, so the caller's array is not kept.
     */
    public void updateWith(@NonNull Beacon[] beacons) {
        // Update recycled view.
        if (mAdapter != null) {
            mAdapter.updateWith(beacons);
        }

        // An empty array, for example a scan reporting zero beacons, hides the list and shows the
        // empty view; INVISIBLE keeps each view's layout space.
        if (beacons.length == 0) {
            mRecyclerView.setVisibility(View.INVISIBLE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.INVISIBLE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }
}
