/*
 * Debug screen with three tabs that shows live beacon scans and the state of the synced config:
 * beacons at pager position 0, actions at 1 and triggers at 2. onCreate builds the pager, the tabs
 * and pull-to-refresh, then starts a config sync. Sync progress and results arrive as broadcasts
 * that drive the refresh spinner and a Snackbar, and on success they reload the actions and
 * triggers tabs. Between onResume and onPause the activity is registered for those broadcasts and
 * bound to BeaconService. A listener on the service's AIDL interface pushes each beacon array onto
 * the UI thread into the beacons tab. The menu offers clearing stored trigger states.
 */
package com.galvolin.sdk.debugscreen;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.galvolin.sdk.Galvolin;
import com.galvolin.sdk.R;
import com.galvolin.sdk.config.datastore.BeaconDatabase;
import com.galvolin.sdk.config.sync.SyncJob;
import com.galvolin.sdk.config.sync.SyncService;
import com.galvolin.sdk.scanner.Beacon;
import com.galvolin.sdk.scanner.BeaconManagerApi;
import com.galvolin.sdk.scanner.BeaconsListener;
import com.galvolin.sdk.service.BeaconService;

public class DebugActivity extends AppCompatActivity {
    private static final String TAG = "DebugActivity";

    private CoordinatorLayout mMainContent;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Binder interface set when the service connects; null until then.
     */
    private BeaconManagerApi mBeaconApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Every Snackbar on this screen anchors to this CoordinatorLayout.
        mMainContent = (CoordinatorLayout) findViewById(R.id.main_content);

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        ViewPager viewPager = (ViewPager) findViewById(R.id.container);
        if (viewPager != null) {
            viewPager.setAdapter(mSectionsPagerAdapter);
        }
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        if (tabLayout != null) {
            tabLayout.setupWithViewPager(viewPager);
        }

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setColorSchemeResources(R.color.galvolinHint, R.color.colorPrimary,
                    R.color.galvolinAccent);
            // Pulling down only starts refreshConfig; from then on the sync broadcasts keep the
            // spinner in step.
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshConfig();
                }
            });
        }

        // First sync config.
        refreshConfig();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.debug_main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // Only the clear-triggers item is handled here, and every selection still goes on to the
        // superclass.
        if (itemId == R.id.menu_item_clear_triggers) {
            clearTriggers();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Register on config updated.
        IntentFilter filter = new IntentFilter();
        // Paired with unregisterReceiver in onPause. Both actions are needed because STARTED turns
        // the spinner on and COMPLETED turns it off.
        filter.addAction(SyncService.ACTION_STARTED);
        filter.addAction(SyncService.ACTION_COMPLETED);
        registerReceiver(mConfigBroadcastReceiver, filter);

        // Bind to beacon service.
        Intent beaconIntent = new Intent(this, BeaconService.class);
        beaconIntent.setAction(BeaconManagerApi.class.getName());
        // BIND_AUTO_CREATE creates the service if needed. The listener is added later, in
        // onServiceConnected, once the binder arrives.
        bindService(beaconIntent, mBeaconConnection, BIND_AUTO_CREATE);

        super.onResume();
    }

    @Override
    public void onPause() {
        // Unregister receiver.
        unregisterReceiver(mConfigBroadcastReceiver);

        // Unregister on beacons updated.
        if (mBeaconApi != null) {
            // The listener is removed while the binding is still live, before unbindService below;
            // a RemoteException is only logged, so pausing continues.
            try {
                mBeaconApi.removeListener(mBeaconsListener);
            } catch (RemoteException e) {
                Log.e(TAG, "Could not remove listener. " + e.getMessage());
            }
        }

        // Unbind Beacon service.
        unbindService(mBeaconConnection);

        super.onPause();
    }

    private void refreshConfig() {
        try {
            // A refusal comes back as an IllegalStateException. Its message is shown in a
            // Snackbar, and the spinner is stopped here because the pull gesture may already have
            // turned it on.
            Galvolin.startConfigUpdate(this);
        } catch (IllegalStateException e) {
            // Stop refreshing and notify.
            mSwipeRefreshLayout.setRefreshing(false);
            Snackbar.make(mMainContent, e.getMessage(), Snackbar.LENGTH_SHORT).show();
        }
    }

    private void updateBeacons(@NonNull Beacon[] beacons) {
        BeaconsFragment beaconsFragment;
        // Position 0 is cast to BeaconsFragment; when getFragment returns null, the update is
        // dropped.
        beaconsFragment = (BeaconsFragment) mSectionsPagerAdapter.getFragment(0);
        if (beaconsFragment != null) {
            beaconsFragment.updateWith(beacons);
        }
    }

    private void updateActions() {
        ActionsFragment actionsFragment;
        // Position 1 is the ActionsFragment, which re-reads its IDs from storage.
        actionsFragment = (ActionsFragment) mSectionsPagerAdapter.getFragment(1);
        if (actionsFragment != null) {
            actionsFragment.fetch();
        }
    }

    private void updateTriggers() {
        TriggersFragment triggersFragment;
        // Position 2 is the TriggersFragment, re-fetched the same way.
        triggersFragment = (TriggersFragment) mSectionsPagerAdapter.getFragment(2);
        if (triggersFragment != null) {
            triggersFragment.fetch();
        }
    }

    /**
     * Resets the stored trigger states through the BeaconDatabase singleton and confirms with a
     * Snackbar.
     */
    private void clearTriggers() {
        // Trigger database instance.
        BeaconDatabase db = BeaconDatabase.getInstance(this);

        // Clear the triggers.
        db.clearTriggersStates();

        // Notify with Snackbar.
        Snackbar.make(mMainContent, R.string.clear_triggers_succeeded, Snackbar.LENGTH_SHORT).show();
    }

    private final BroadcastReceiver mConfigBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The spinner follows the sync broadcasts, not the gesture, so a STARTED broadcast
            // turns it on whatever started the sync.
            if (SyncService.ACTION_STARTED.equals(intent.getAction())) {
                // Start refreshing.
                mSwipeRefreshLayout.setRefreshing(true);
            } else if (SyncService.ACTION_COMPLETED.equals(intent.getAction())) {
                // Stop refreshing.
                mSwipeRefreshLayout.setRefreshing(false);

                // Get the sync result.
                int result = intent.getIntExtra(SyncService.EXTRA_COMPLETED, -1);
                // Result codes are RES_FAILED, RES_NOT_MODIFIED (already up to date) and
                // RES_SUCCEEDED (updated). Only RES_SUCCEEDED changes stored data, so only it
                // refreshes the actions and triggers tabs.
                switch (result) {
                    case SyncJob.RES_NOT_MODIFIED:
                        Snackbar.make(mMainContent, R.string.sync_uptodate, Snackbar.LENGTH_SHORT).show();
                        break;
                    case SyncJob.RES_SUCCEEDED:
                        Snackbar.make(mMainContent, R.string.sync_succeeded, Snackbar.LENGTH_SHORT).show();
                        // Redraw content panels.
                        updateActions();
                        updateTriggers();
                        break;
                    case SyncJob.RES_FAILED:
                        Snackbar.make(mMainContent, R.string.sync_failed, Snackbar.LENGTH_SHORT).show();
                        break;
                    // Catches every result outside the three SyncJob codes, for example an absent
                    // extra read as -1 when no code has that value.
                    default:
                        Snackbar.make(mMainContent, R.string.sync_unknown, Snackbar.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    };

    private final ServiceConnection mBeaconConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface returns the local object when the service runs in this process and a
            // proxy otherwise. mBeaconsListener is then registered on it; a RemoteException is
            // only logged, and the beacons tab then gets no updates.
            mBeaconApi = BeaconManagerApi.Stub.asInterface(service);
            try {
                mBeaconApi.addListener(mBeaconsListener);
            } catch (RemoteException e) {
                Log.e(TAG, "Could not add listener. " + e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * AIDL callback stub. onBeacons may run on a binder thread, so it hands the array to the UI
     * thread before any view is touched.
     */
    private final BeaconsListener mBeaconsListener = new BeaconsListener.Stub() {
        @Override
        public void onBeacons(final Beacon[] beacons) throws RemoteException {
            // Update the recycler view on beacons list UI.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread, where BeaconsFragment can change its views.
                    updateBeacons(beacons);
                }
            });
        }
    };
}
