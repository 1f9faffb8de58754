/*
 * Debug tab that lists stored action IDs and runs an action when its row is tapped. onCreateView
 * inflates the layout, and onActivityCreated wires a vertical RecyclerView to an
 * ActionsRecyclerAdapter and then calls fetch. fetch reads the IDs from ActionDatastore, swaps
 * them into the adapter and shows either the list or the empty view. DebugActivity also calls
 * fetch after a successful sync. A tap goes from ActionViewHolder to the adapter, which resolves
 * the ID and hands it to onActionClick.
 */
package com.galvolin.sdk.debugscreen;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvolin.sdk.R;
import com.galvolin.sdk.actions.Executor;
import com.galvolin.sdk.config.datastore.ActionDatastore;

import java.util.ArrayList;
import java.util.List;

public class ActionsFragment extends Fragment implements ActionClickListener {
    private View mEmptyView;
    private RecyclerView mRecyclerView;
    private ActionsRecyclerAdapter mAdapter;

    public static ActionsFragment newInstance() {
        return new ActionsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_actions, container, false);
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
            List<String> items = new ArrayList<>();
            // This empty list becomes the adapter's backing list and is later filled in place by
            // swap; fetch updates rows only once the adapter exists, which is why fetch runs after
            // this setup.
            mAdapter = new ActionsRecyclerAdapter(items);
            mAdapter.setClickListener(this);
            mRecyclerView.setAdapter(mAdapter);
        }

        // First fetching of database.
        fetch();
    }

    @Override
    public void onActionClick(View view, String actionId, boolean isLongClick) {
        // Runs the tapped action by its ID with no extra argument; the long-press flag is not
        // used.
        Executor.executeAction(getContext(), actionId, null);
    }

    public void fetch() {
        // Get actions ids.
        final List<String> actionsIds = ActionDatastore.getActionsIds(getContext());

        // Upadte recycled view.
        if (mAdapter != null) {
            mAdapter.swap(actionsIds);
        }

        // INVISIBLE rather than GONE keeps the hidden view's layout space; for example, zero
        // stored IDs hides the list and shows the empty view.
        if (actionsIds.isEmpty()) {
            mRecyclerView.setVisibility(View.INVISIBLE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.INVISIBLE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }
}
