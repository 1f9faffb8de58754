/*
 * Keeps beacon and geofence monitoring running and turns zone changes into triggers. On its first
 * start it binds to the geofencing and beacon services. When each one connects, it registers the
 * regions stored in the beacon database and asks EndpointsDatastore for a refresh. The refresh
 * callback either schedules a retry or registers the sync-completion and connectivity receivers,
 * which then schedule sync and publish jobs and rebuild regions after a successful sync. Zone
 * events are mapped to database ids and passed to ZoneChangedExecutor, and each trigger it returns
 * is sent to analytics and run through Executor. Region lists and the hash map are shared with
 * binder threads under the service monitor.
 */
package com.galvolin.sdk.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.galvolin.sdk.ServiceSettings;
import com.galvolin.sdk.actions.Executor;
import com.galvolin.sdk.analytics.Analytics;
import com.galvolin.sdk.analytics.PublishAlarmManager;
import com.galvolin.sdk.config.datastore.BeaconDatabase;
import com.galvolin.sdk.config.datastore.EndpointsDatastore;
import com.galvolin.sdk.config.sync.SyncAlarmManager;
import com.galvolin.sdk.config.sync.SyncJob;
import com.galvolin.sdk.config.sync.SyncService;
import com.galvolin.sdk.geofencing.GeofenceManagerApi;
import com.galvolin.sdk.geofencing.GeofenceRegion;
import com.galvolin.sdk.geofencing.GeofenceRegionListener;
import com.galvolin.sdk.scanner.Beacon;
import com.galvolin.sdk.scanner.BeaconManagerApi;
import com.galvolin.sdk.scanner.BeaconRegion;
import com.galvolin.sdk.scanner.BeaconRegionListener;
import com.galvolin.sdk.scanner.BeaconsListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Galvolin "Main" Service
 * This service is responsible to wake up and maintain the following:
 * - Beacon scanning service
 * - Geofencing service
 * - Proximity triggers
 * - Triggers execution
 * - Analytics routines
 * - Config sync
 */
public class ActionService extends Service implements EndpointsDatastore.RefreshListener {

    private static final String TAG = "ActionService";

    /** Number of beacon scans between calls to Analytics#putBeaconsAvailable. */

    private static final int NEIGHBORHOOD_INTERVAL = 5;

    /** Interval after which we'll try to refresh endpoints again if an error occurred. */
    private static final int ENDPOINTS_TRY_AGAIN_INTERVAL = 1000 * 60;

    /**
     * Beacon regions currently registered with the beacon service. Besides the service monitor
     * held by createRegions and clearRegions, this list's own lock is taken because
     * mBeaconsListener reads it on a binder thread without holding the service monitor.
     */
    private final List<BeaconRegion> mRegions = new ArrayList<BeaconRegion>();
    /**
     * Geofence regions currently registered with the geofencing service; touched only inside
     * methods synchronized on the service.
     */
    private final List<GeofenceRegion> mGeofenceRegions = new ArrayList<GeofenceRegion>();

    /**
     * Maps Beacon.hashCode() to the beacon's database id. It is replaced on every createRegions
     * call and is null until the beacon service first connects, which is also when region
     * listeners start being registered.
     */
    private Map<Integer, String> mHashToIdMap;
    /**
     * Shared by beacon and geofence listeners; it returns the trigger ids to run for a given id
     * and zone or state.
     */
    private final ZoneChangedExecutor mZoneChangedExecutor = new ZoneChangedExecutor();

    /**
     * Besides holding the analytics sink, a null value marks the first onStartCommand of this
     * instance, which is where the bindings are made.
     */
    private Analytics mAnalytics;
    /**
     * Shared counter that sets the beacon reporting cadence; both beacon batches and geofence
     * reports advance it.
     */
    private long mNeighborhoodIndex;

    private BeaconManagerApi mBeaconApi;
    private GeofenceManagerApi mGeofenceApi;
    /**
     * Kept so onDestroy can cancel a pending endpoints retry.
     */
    private Timer mEndpointsRetryTimer;

    private static final String FIRST_RUN_PREFS_KEY = "is_first_run";

    @Override
    public final void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        // Stops pending executor work first, so no trigger runs while teardown proceeds.
        mZoneChangedExecutor.cancelAllAsync();
        if (mEndpointsRetryTimer != null) {
            mEndpointsRetryTimer.cancel();
        }

        // Unregister sync complete receiver
        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver was never
            // registered, which is the case when the endpoints refresh never reached its success
            // branch.
            unregisterReceiver(mSyncReceiver);
        }
        catch (IllegalArgumentException e) {
            Log.w(TAG, "Unable to unregister sync receiver. " + e.getMessage());
        }

        // Unregister network state receiver
        try {
            unregisterReceiver(mNetworkChangeReceiver);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Unable to unregister network change listener. "+e.getMessage());
        }

        try {
            // Settings are reloaded so the sync job is cancelled only when auto update is enabled,
            // mirroring how it was scheduled.
            final ServiceSettings serviceSettings = ServiceSettings.load(this);
            cancelNetworkDependentAlarms(serviceSettings.enableConfigAutoUpdate);
        }
        catch (Exception e){
            Log.w(TAG, "Failed while trying to stop network dependent alarms. " + e.getMessage());
        }

        // Stop (non-periodic) sync service
        stopService(new Intent(this, SyncService.class));

        // Remove beacons listener
        if (mBeaconApi != null) {
            try {
                mBeaconApi.removeListener(mBeaconsListener);
            } catch (RemoteException e) {
                Log.w(TAG, "Could not remove beacon listener. "+e.getMessage());
            }
        }

        // Regions are removed while the service APIs are still bound, because clearRegions calls
        // into them.
        clearRegions();

        unbindService(mGeofencingConnection);
        unbindService(mBeaconConnection);
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        // Runs once per service instance; later start commands, including sticky restarts of the
        // same instance, skip the binding.
        if (mAnalytics == null) {
            mAnalytics = new Analytics(this);
            // isFirstRun clears its preference flag on the first call, so the init event is
            // recorded only once for the stored preferences.
            if(isFirstRun()) mAnalytics.putInitEvent();

            // Bind geofencing service
            Intent i = new Intent(this, GeofencingService.class);
            // The action names the binder interface being requested.
            i.setAction(GeofenceManagerApi.class.getName());
            bindService(i, mGeofencingConnection, Context.BIND_AUTO_CREATE);

            // Bind beacon service
            i = new Intent(this, BeaconService.class);
            i.setAction(BeaconManagerApi.class.getName());
            bindService(i, mBeaconConnection, Context.BIND_AUTO_CREATE);
        }


        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // never read here, so a null restart intent is harmless.
        return START_STICKY;
    }

    @Nullable
    @Override
    public final IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Returning null makes this service start-only; clients cannot bind to it.
        return null;
    }

    /**
     * Keeps the beacons whose matchesRegion accepts the given regions, in scan order; an empty
     * array or empty region list gives an empty list.
     */
    private static @NonNull List<Beacon> getBeaconsInRegions(
            @NonNull Beacon[] beacons,
            @NonNull List<BeaconRegion> regions){
        List<Beacon> beaconsInRegions = new ArrayList<Beacon>();
        for (Beacon beacon : beacons) {
            if (beacon.matchesRegion(regions)) {
                beaconsInRegions.add(beacon);
            }
        }

        return beaconsInRegions;
    }

    private boolean isFirstRun() {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        // Missing key defaults to true, so only the very first call sees true; it then writes
        // false with apply, which saves asynchronously.
        boolean firstRun = sharedPreferences.getBoolean(FIRST_RUN_PREFS_KEY, true);
        if (firstRun){
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(FIRST_RUN_PREFS_KEY, false);
            editor.apply();
        }

        return firstRun;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A null NetworkInfo means no active network, which counts as unavailable.
        return ni != null && ni.isConnected();
    }

    /**
     * The publish job is always scheduled, and the sync job only when scheduleSync is true;
     * cancelNetworkDependentAlarms below applies the same rule.
     */
    private void scheduleNetworkDependentAlarms(boolean scheduleSync){
        if (scheduleSync){
            SyncAlarmManager.scheduleJob(this);
        }
        PublishAlarmManager.scheduleJob(this);
    }

    private void cancelNetworkDependentAlarms(boolean cancelSync){
        if (cancelSync){
            SyncAlarmManager.cancelJob(this);
        }
        PublishAlarmManager.cancelJob(this);
    }

    /**
     * Clearing before creating drops regions removed from the new configuration, and createRegions
     * also reloads the hash-to-id map.
     */
    private void onConfigChanged() {
        Log.d(TAG, "onConfigChanged");
        clearRegions();
        createRegions();
        createGeofenceRegions();
    }

    /** Read beacon UUIDs from the database, create regions and register them with the beacon service. */
    private synchronized void createRegions() {
        BeaconDatabase db = BeaconDatabase.getInstance(this);
        // Loaded before any region is added, so zone callbacks for the new regions find their ids.
        mHashToIdMap = db.getBeaconHashToIdMap();

        List<String> uuids = db.getBeaconUuids();
        for (String uuid : uuids) {
            try {
                // UUID.fromString throws IllegalArgumentException for a malformed string; it is
                // caught per UUID, so the remaining UUIDs still become regions.
                final BeaconRegion region = new BeaconRegion.Builder()
                        .setProximityUuid(UUID.fromString(uuid))
                        .build();
                // The region is tracked only after the remote add succeeds, so a RemoteException
                // leaves it out of mRegions and clearRegions never tries to remove it.
                mBeaconApi.addRegion(region, mRegionListener);
                synchronized (mRegions) {
                    mRegions.add(region);
                }
            } catch (IllegalArgumentException e){
                Log.e(TAG, "Could not create region because UUID is invalid. "+
                            e.getMessage());
            } catch (RemoteException e) {
                Log.e(TAG, "Could not create region. "+e.getMessage());
            }
        }
    }

    /**
     * Same pattern as createRegions for geofences read from the database: each one is tracked only
     * if the remote add succeeds.
     */
    private synchronized void createGeofenceRegions(){
        Log.d(TAG, "createGeofenceRegions");
        BeaconDatabase db = BeaconDatabase.getInstance(this);

        List<GeofenceRegion> geofenceRegions = db.getGeofences();
        Log.d(TAG, Integer.toString(geofenceRegions.size()));
        for (GeofenceRegion geofenceRegion : geofenceRegions){
            try {
                // Passing listener to the Geofencing service
                Log.d(TAG, "trying to add the region");
                mGeofenceApi.addRegion(geofenceRegion, mGeofenceRegionListener);
                mGeofenceRegions.add(geofenceRegion);
            } catch (RemoteException e) {
                Log.e(TAG, "Could not create geofence region. " + e.getMessage());
            }

        }
    }

    /**
     * Removal failures are only logged. Both lists are still cleared afterwards, so regions that
     * failed to unregister are no longer tracked.
     */
    private synchronized void clearRegions() {
        for (BeaconRegion region : mRegions) {
            try {
                mBeaconApi.removeRegion(region);
            } catch (RemoteException e) {
                Log.e(TAG, "Could not remove region. "+e.getMessage());
            }
        }
        for (GeofenceRegion region : mGeofenceRegions){
            try {
                mGeofenceApi.removeRegion(region);
            } catch (RemoteException e) {
                Log.e(TAG, "Could not remove geofence region. "+e.getMessage());
            }
        }

        synchronized (mRegions) {
            mRegions.clear();
        }
        mGeofenceRegions.clear();

    }

    /**
     * Endpoints datastore callback. If the request fails and no endpoints are stored, we try again
     * later; otherwise receivers and network dependent alarms are set up.
     */
    @Override
    public void onEndpointsRefreshCompleted(boolean isSuccessful) {
        Log.d(TAG, "onEndpointsRefreshCompleted");
        // Retries only when the refresh failed and nothing is stored yet; with stored endpoints
        // from an earlier run, setup continues despite the failure.
        if(!isSuccessful && !EndpointsDatastore.hasEndpoints(this)){
            // Retry once in a minute, unless the service is destroyed first
            Timer timer = mEndpointsRetryTimer = new Timer();
            final Context context = this;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread and passes this service as the listener again, so
                    // the result comes back through this same method.
                    EndpointsDatastore.refresh(context, ActionService.this);
                }
            }, ENDPOINTS_TRY_AGAIN_INTERVAL);
        }
        else {
            // Register sync complete receiver
            registerReceiver(mSyncReceiver, new IntentFilter(
                    SyncService.ACTION_COMPLETED));

            // If network is available, schedule sync and publish jobs
            if (isNetworkAvailable()){
                // Jobs are scheduled here only when online; otherwise the connectivity receiver
                // schedules them when a network appears.
                final ServiceSettings serviceSettings = ServiceSettings.load(this);
                scheduleNetworkDependentAlarms(serviceSettings.enableConfigAutoUpdate);
            }

            // Register network state receiver
            registerReceiver(mNetworkChangeReceiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * On every connectivity broadcast, schedules the jobs when online and cancels them when
     * offline. Settings are reloaded each time, so a change to enableConfigAutoUpdate takes effect
     * on the next broadcast.
     */
    private final BroadcastReceiver mNetworkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final ServiceSettings serviceSettings = ServiceSettings.load(ActionService.this);

            if (isNetworkAvailable()){
                scheduleNetworkDependentAlarms(serviceSettings.enableConfigAutoUpdate);
            }
            else{
                cancelNetworkDependentAlarms(serviceSettings.enableConfigAutoUpdate);
            }
        }
    };

    /** When a sync is complete, we load the data. */
    private final BroadcastReceiver mSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SyncService.ACTION_COMPLETED.equals(intent.getAction())) {
                // A missing extra yields -1.
                int result = intent.getIntExtra(SyncService.EXTRA_COMPLETED, -1);

                // If new configuration is available, we recreate the regions
                if (SyncJob.RES_SUCCEEDED == result) {
                    onConfigChanged();
                }
            }
        }
    };

    /**
     * Beacon regions can be created only once mBeaconApi is set, which is why createRegions is
     * first called here.
     */
    private final ServiceConnection mBeaconConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.i(TAG, "Beacon service connection established");
            mBeaconApi = BeaconManagerApi.Stub.asInterface(iBinder);

            // Listen for scanned beacons
            try {
                // Registered before the regions, so scan batches reach analytics even if region
                // creation fails.
                mBeaconApi.addListener(mBeaconsListener);
            } catch (RemoteException e) {
                Log.e(TAG, "Could not add listener. " + e.getMessage());
            }

            createRegions();
            // Refresh endpoints
            EndpointsDatastore.refresh(ActionService.this, ActionService.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only logged; mBeaconApi keeps its old reference.
            Log.i(TAG, "Beacon service connection closed");
        }
    };

    /**
     * Called on a binder thread whenever a tracked beacon moves between proximity zones.
     */
    private final BeaconRegionListener.Stub mRegionListener = new BeaconRegionListener.Stub() {
        @Override
        public void onProximityZoneChanged(final Beacon beacon, int previousZone, int curZone)
                throws RemoteException {

            // Look up the beacon id by its hash
            final int hash = beacon.hashCode();
            // Holding the service monitor stops createRegions from swapping mHashToIdMap during
            // the lookup and serializes with geofence handling.
            synchronized (ActionService.this) {
                final String id = mHashToIdMap.get(hash);
                // Beacons whose hash is not in the database map are ignored.
                if (id == null) return;

                final List<String> triggers =
                        mZoneChangedExecutor.execute(ActionService.this, id, curZone,
                                previousZone);

                if (!triggers.isEmpty()) {
                    final ServiceSettings settings = ServiceSettings.load(ActionService.this);
                    for (String trigger : triggers) {
                        // Each trigger is recorded in analytics before it is executed, using the
                        // notification icon from freshly loaded settings.
                        mAnalytics.putTriggerEvent(trigger);
                        Executor.executeTrigger(ActionService.this, trigger,
                                settings.notificationIcon);
                    }
                }
            }
        }
    };

    /** Returns the components of the group path of the given id, or null if it has no path. */
    @Nullable
    private List<String> getParentGroupIds(String id){
        // Splits the stored group path on "/". For example, "g1/g2" gives [g1, g2], and "/g1/g2"
        // gives ["", g1, g2]; split drops trailing empty parts but not leading ones.
        final String beaconGroupPath = BeaconDatabase.getInstance(this).getBeaconGroupPath(id);
        Log.d(TAG, "Found Group path: " + beaconGroupPath);
        if(beaconGroupPath != null){
            return new ArrayList<String>(Arrays.asList(beaconGroupPath.split("\\/")));
        }

        return null;
    }

    /** Upload beacons seen up to now to analytics - send them only from time to time. */
    private final BeaconsListener mBeaconsListener = new BeaconsListener.Stub() {
        @Override
        public void onBeacons(Beacon[] beacons) throws RemoteException {
            // Reports on every fifth counter value (0, 5, 10…). Geofence reports also advance the
            // counter: after 3 beacon batches and 2 geofence reports it reads 5, so the next batch
            // is reported.
            if (0 == mNeighborhoodIndex % NEIGHBORHOOD_INTERVAL) {
                // Guards the region list while it is filtered; the list changes under the same lock.
                synchronized (mRegions) {
                    final List<Beacon> beaconsAvailable = getBeaconsInRegions(beacons, mRegions);
                    // The list is built and sent while mRegions is locked, so a concurrent clear
                    // cannot change it mid-filter.
                    mAnalytics.putBeaconsAvailable(beaconsAvailable, null);
                }
            }
            mNeighborhoodIndex++;
        }
    };

    /**
     * Mirrors the beacon connection for geofences; both connections request an endpoints refresh.
     */
    private final ServiceConnection mGeofencingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.i(TAG, "Geofencing service connection established");
            mGeofenceApi =  GeofenceManagerApi.Stub.asInterface(iBinder);

            createGeofenceRegions();
            EndpointsDatastore.refresh(ActionService.this, ActionService.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i(TAG, "Geofencing service connection closed");
        }
    };

    private void putGeofenceRegionsToAnalytics(List<GeofenceRegion> geofenceRegions){
        mAnalytics.putGeofencesAvailable(geofenceRegions);
        // Advances the same counter used for beacon reporting cadence.
        mNeighborhoodIndex++;
    }

    // Listener passed to the Geofencing service
    private GeofenceRegionListener.Stub mGeofenceRegionListener =
            new GeofenceRegionListener.Stub() {
        @Override
        public void onGeofenceZoneStateChanged(final GeofenceRegion geofenceRegion,
                                               int state) throws RemoteException {


            // Same monitor as createGeofenceRegions and clearRegions, so regions are not rebuilt
            // while an event is handled.
            synchronized (ActionService.this) {
                Log.d(TAG,
                        "onGeofenceZoneStateChanged called in ActionService and the request id equals: "
                        +geofenceRegion.getRequestId() + " state: " + state);
                List<String> parentGroupIds = getParentGroupIds(geofenceRegion.getRequestId());

                List<String> triggers = new ArrayList<String>();

                // Runs triggers for every ancestor group before the region's own triggers,
                // skipping empty path parts such as the leading "" from a path that starts with
                // "/".
                if(parentGroupIds != null && !parentGroupIds.isEmpty()){
                    for(String id : parentGroupIds){
                        if(id != null && !id.isEmpty()){
                            List<String> pathExecutorTriggers = mZoneChangedExecutor.execute(ActionService.this,
                                    id,
                                    state);
                            triggers.addAll(pathExecutorTriggers);
                        }
                    }
                }

                // Uses the three-argument execute, with no previous zone, unlike the beacon path.
                List<String> regionExecutorTriggers = mZoneChangedExecutor.execute(ActionService.this,
                        geofenceRegion.getRequestId(),
                        state);
                triggers.addAll(regionExecutorTriggers);

                Log.d(TAG, "Geofencing triggers number: " + triggers.size());

                if (!triggers.isEmpty()) {
                    final ServiceSettings settings = ServiceSettings.load(ActionService.this);
                    for (String trigger : triggers) {
                        mAnalytics.putTriggerEvent(trigger);
                        Executor.executeTrigger(ActionService.this, trigger, settings.notificationIcon);
                    }
                }

                List<GeofenceRegion> geofenceRegionsList = new ArrayList<GeofenceRegion>();

                // The new state is written onto the region object before it is reported as a
                // single-item list.
                geofenceRegion.setType(state);
                geofenceRegionsList.add(geofenceRegion);
                putGeofenceRegionsToAnalytics(geofenceRegionsList);
            }
        }
    };

}
