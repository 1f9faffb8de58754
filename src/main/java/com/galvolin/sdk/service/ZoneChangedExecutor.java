/*
 * Records a beacon's zone change in BeaconDatabase, or takes a geofence group state. It then asks
 * the matching condition solver which triggers now hold, and stamps those triggers as fired before
 * returning their ids. Either execute overload runs on the caller's thread. For beacons,
 * executeAsync can instead queue the work on a lazily created cached thread pool; its runnable
 * calls the synchronous execute and then reports each id to an optional TriggeredListener. Every
 * public method synchronizes on the instance, so database updates and solver passes from different
 * threads run one at a time.
 */
package com.galvolin.sdk.service;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.galvolin.sdk.config.datastore.BeaconConditionSolver;
import com.galvolin.sdk.config.datastore.BeaconDatabase;
import com.galvolin.sdk.config.datastore.GeofenceConditionSolver;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZoneChangedExecutor {

    public interface TriggeredListener {

        /**
         * Called when trigger is satisfied and fired
         *
         * @param triggerId
         */
        void onTriggered(@NonNull String triggerId);
    }

    /**
     * Created on the first executeAsync call and kept afterwards. cancelAllAsync shuts the pool
     * down but does not clear this field.
     */
    private ExecutorService mThreadPool;

    /**
     * Execute zone changed action synchronously
     *
     * @param context
     * @param id
     * @param curZone
     * @param previousZone
     */
    @NonNull
    public synchronized List<String> execute(@NonNull Context context, @NonNull String id, int
            curZone, int previousZone) {
        // The zone update must come before the solver runs, so that the solver evaluates
        // conditions against the new zone.
        BeaconDatabase db = BeaconDatabase.getInstance(context);

        // Update new zone
        db.updateBeacon(id, curZone, previousZone);

        // Find and execute satisfying triggers if exist
        List<String> triggerIds = BeaconConditionSolver.findSatisfyingTriggers(db, id);
        // When no trigger is satisfied, the database is left unchanged apart from the zone update.
        if (!triggerIds.isEmpty()) {
            db.updateTriggeredTimestamps(triggerIds, null);
        }
        return triggerIds;
    }

    /**
     * Unlike the beacon overload, this one writes nothing before solving. Only the fired triggers'
     * timestamps change.
     */
    @NonNull
    public synchronized List<String> execute(@NonNull Context context, @NonNull String groupId,
            @NonNull Integer state) {
        BeaconDatabase db = BeaconDatabase.getInstance(context);

        // Find and execute satisfying triggers if exist
        List<String> triggerIds = GeofenceConditionSolver.findSatisfyingTriggers(db, groupId,
                state);
        if (!triggerIds.isEmpty()) {
            db.updateTriggeredTimestamps(triggerIds, null);
        }
        return triggerIds;
    }

    /**
     * Execute zone changed action asynchronously
     *
     * @param context
     * @param id
     * @param curZone
     * @param previousZone
     * @param listener
     */
    public synchronized void executeAsync(@NonNull Context context, @NonNull String id, int
            curZone, int previousZone, @Nullable TriggeredListener listener) {
        if (mThreadPool == null) {
            mThreadPool = Executors.newCachedThreadPool();
        }
        // Each call queues its own runnable, and the cached pool reuses idle threads or starts new
        // ones. Several tasks may therefore be in flight at once, but their execute calls still
        // run one at a time under the instance lock.
        mThreadPool.execute(new ZoneChangedRunnable(context, id, curZone, previousZone, listener));
    }

    public synchronized void cancelAllAsync() {
        if (mThreadPool != null) {
            // Does nothing if executeAsync was never called. Otherwise shutdownNow interrupts
            // running tasks and discards queued ones.
            mThreadPool.shutdownNow();
        }
    }

    /**
     * Captures the arguments of one executeAsync call, so the work can run later on a pool thread.
     */
    private class ZoneChangedRunnable implements Runnable {
        private final int mCurZone;
        private final int mPreviousZone;
        private final String mId;
        private final Context mContext;
        private final TriggeredListener mTriggeredListener;

        public ZoneChangedRunnable(@NonNull Context context, @NonNull String id, int curZone, int
                previousZone, @Nullable TriggeredListener listener) {
            mContext = context;
            mId = id;
            mCurZone = curZone;
            mPreviousZone = previousZone;
            mTriggeredListener = listener;
        }

        @Override
        public void run() {
            List<String> triggeredList = execute(mContext, mId, mCurZone, mPreviousZone);
            // Listener callbacks run while holding the executor's lock, so they are serialized
            // with every execute call. A slow listener delays all other callers.
            synchronized (ZoneChangedExecutor.this) {
                if (mTriggeredListener != null) {
                    for (String triggerId : triggeredList) {
                        mTriggeredListener.onTriggered(triggerId);
                    }
                }
            }
        }
    }

}
