/*
 * Shows a debug list of the stored triggers and lets a row run its trigger. onActivityCreated
 * builds the list, starts a one-second timer and calls fetch, which builds one TriggerInfo per
 * trigger id from BeaconDatabase and swaps them into the adapter. On each tick, update
 * re-evaluates the three condition flags of those same TriggerInfo objects in place and rebinds
 * only the rows whose flags changed. A tap, or the context menu's run-now and run-delayed items,
 * passes the trigger id to Executor.executeTrigger with the notification icon from
 * ServiceSettings. fetch and update are both synchronized on the fragment, so they never touch the
 * shared row list at the same time.
 */
package com.galvolin.sdk.debugscreen;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.galvolin.sdk.R;
import com.galvolin.sdk.ServiceSettings;
import com.galvolin.sdk.actions.Executor;
import com.galvolin.sdk.config.datastore.BeaconConditionSolver;
import com.galvolin.sdk.config.datastore.BeaconDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implementing TriggerClickListener lets the adapter report row taps straight to onTriggerClick.
 */
public class TriggersFragment extends Fragment implements TriggerClickListener
{
    private static final String TAG = "TriggersFragment";
    private RecyclerView mRecyclerView;
    private TriggersRecyclerAdapter mAdapter;
    private View mEmptyView;
    /**
     * Created in onActivityCreated and cancelled in onDestroyView, so each view has its own timer.
     */
    private Timer mUpdateTimer;

    public static TriggersFragment newInstance()
    {
        return new TriggersFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_triggers, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Context context = getContext();
        View view = getView();

        // getView is null when onCreateView returned no view, and then the list setup is skipped.
        if (view != null)
        {
            mEmptyView = view.findViewById(R.id.empty_view);

            mRecyclerView = (RecyclerView) view.findViewById(R.id.scroll);
            // Row changes never change the RecyclerView's own size, so it can skip measuring
            // itself again on each data change.
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());

            // Create and assign new layout manager
            LinearLayoutManager mgr = new LinearLayoutManager(context);
            mgr.setOrientation(LinearLayoutManager.VERTICAL);
            mRecyclerView.setLayoutManager(mgr);

            // Decorate the item views
            mRecyclerView.addItemDecoration(new RecyclerItemDecoration(context));

            // Create the recycler adapter and bind it to the recycler list view
            mAdapter = new TriggersRecyclerAdapter(new ArrayList<TriggerInfo>());
            // The adapter maps a tapped position to its trigger id and forwards it to
            // onTriggerClick here.
            mAdapter.setClickListener(this);

            // Support for the long click context menu
            registerForContextMenu(mRecyclerView);

            mRecyclerView.setAdapter(mAdapter);
        }

        // Start the update timer
        mUpdateTimer = new Timer();
        // Read once here on the main thread, so the Timer's background thread never has to call
        // getActivity.
        final Activity activity = getActivity();
        // The first run is immediate, then one every 1000 ms. The Timer's thread hands update() to
        // the main thread, as the list may only change there. update() only refreshes the
        // condition flags of rows already listed; it never adds or removes rows.
        mUpdateTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        update();
                    }
                });
            }
        },0,1000);

        // This runs on the main thread, so the first timer tick's runOnUiThread post is queued
        // behind it. That means the rows exist before the first update.
        fetch();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.trigger_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The info is null when the menu did not come from a list row, and the item then goes to
        // default handling.
        ContextMenuRecyclerView.RecyclerContextMenuInfo info = (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();

        if (info != null)
        {
            TriggersRecyclerAdapter adapter = (TriggersRecyclerAdapter) mRecyclerView.getAdapter();
            TriggerInfo ti = adapter.getTriggerInfo(info.position);
            // Declared final so the delayed Runnable below can capture the id.
            final String triggerId = ti.id;
            int id = item.getItemId();

            if (id == R.id.trigger_context_menu_item_run_now)
            {
                ServiceSettings servSettings = ServiceSettings.load(getContext());
                Executor.executeTrigger(getContext(), triggerId, servSettings.notificationIcon);
                return true;
            }
            else if (id == R.id.trigger_context_menu_item_run_delayed)
            {
                // A Handler built here uses the main thread's looper, so the trigger runs on the
                // main thread 5000 ms later. Any exception it throws is logged instead of
                // propagating.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            ServiceSettings servSettings = ServiceSettings.load(getContext());
                            Executor.executeTrigger(getContext(), triggerId, servSettings.notificationIcon);
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "Failed while trying to execute trigger." +
                                    e.getMessage());
                        }
                    }
                }, 5000);

                return true;
            }
        }

        // Reached for menu items other than the two run items, or when there is no row info.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onDestroyView()
    {
        // Stops further update() runs when the view goes, as onActivityCreated starts a new timer
        // with each new view; a run already in progress still completes.
        mUpdateTimer.cancel();
        super.onDestroyView();
    }

    @Override
    public void onTriggerClick(View view, final String triggerId, boolean isLongClick)
    {
        // isLongClick is not used here, so any tap the adapter forwards runs the trigger at once.
        ServiceSettings servSettings = ServiceSettings.load(getContext());
        Executor.executeTrigger(getContext(), triggerId, servSettings.notificationIcon);
    }

    /**
     * Fetch all trigger data from the store for initial population.
     */
    synchronized public void fetch()
    {
        // Each call rebuilds every row from the store, which drops any state the previous rows
        // held.
        final List<String> triggersIds;
        BeaconDatabase store = BeaconDatabase.getInstance(getContext());
        triggersIds = store.getTriggersIds();

        List<TriggerInfo> infos = new ArrayList<>();

        for (String triggerId : triggersIds)
        {
            // The count is the number of notification ids the store holds for this trigger; it is
            // 0 for a trigger with none.
            List<String> messageIds = store.getNotificationsIds(triggerId);
            TriggerInfo ti = new TriggerInfo();
            ti.id = triggerId;
            ti.notificationCount = messageIds.size();
            // Only these three flags change later; update refreshes them without touching id or
            // notificationCount.
            ti.isWeekdayValid = BeaconConditionSolver.isTriggerWeekdayValid(store, triggerId);
            ti.isHoursValid = BeaconConditionSolver.isTriggerHoursValid(store, triggerId);
            ti.isRepeatTimeValid = BeaconConditionSolver.isTriggerRepeatTimeValid(store, triggerId);
            infos.add(ti);
        }

        // swap clears the adapter's list and refills it in place, so update keeps working on the
        // same list object.
        if (mAdapter != null)
        {
            mAdapter.swap(infos);
        }

        // With no trigger ids, the empty view replaces the list. Each branch hides one view and
        // shows the other, so exactly one of them is visible.
        if (triggersIds.isEmpty())
        {
            mRecyclerView.setVisibility(View.INVISIBLE);
            mEmptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            mEmptyView.setVisibility(View.INVISIBLE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Update only the state of the current triggers in the list.
     */
    synchronized private void update()
    {
        boolean isChanged;
        BeaconDatabase store = BeaconDatabase.getInstance(getContext());
        // This is the adapter's own list, so changing a TriggerInfo's fields here changes what the
        // next bind shows.
        List<TriggerInfo> triggers = mAdapter.getTriggerInfos();
        int count = triggers.size();

        for (int i = 0; i < count; i++)
        {
            TriggerInfo ti = triggers.get(i);
            // The old values are kept so a row is rebound only when one of its flags actually
            // flips.
            boolean oldW = ti.isWeekdayValid;
            boolean oldH = ti.isHoursValid;
            boolean oldR = ti.isRepeatTimeValid;
            ti.isWeekdayValid = BeaconConditionSolver.isTriggerWeekdayValid(store, ti.id);
            ti.isHoursValid = BeaconConditionSolver.isTriggerHoursValid(store, ti.id);
            ti.isRepeatTimeValid = BeaconConditionSolver.isTriggerRepeatTimeValid(store, ti.id);

            // Example: hours goes from true to false while the other two flags stay the same.
            // isChanged is then true, and notifyItemChanged(i) rebinds row i, dropping its hours
            // icon from alpha 0.7 to 0.1.
            isChanged = oldW != ti.isWeekdayValid || oldH != ti.isHoursValid || oldR != ti.isRepeatTimeValid;

            if (isChanged)
            {
                mAdapter.notifyItemChanged(i);
            }
        }
    }

}
