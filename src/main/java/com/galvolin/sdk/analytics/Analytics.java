package com.galvolin.sdk.analytics;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.galvolin.protobuf.analytics.event.nano.TapEventFactory;
import com.galvolin.protobuf.config.action.nano.TargetFactory;
import com.galvolin.sdk.geofencing.GeofenceRegion;
import com.galvolin.sdk.scanner.Beacon;

import java.util.List;
import java.util.Map;

/**
 * Thin front over AnalyticsDatabase. Each put call logs and passes its values straight to the
 * database, which PublishService later reads back and publishes.
 */
public class Analytics {
    /**
     * Message Tag.
     */
    private static final String TAG = "Analytics";
    /**
     * Database.
     */
    private final AnalyticsDatabase mDatabase;

    /**
     * Constructor.
     *
     * @param context Application context.
     */
    public Analytics(final @NonNull Context context) {
        // Uses the same getInstance accessor as PublishService, so writers here and the publisher
        // there work through one database.
        mDatabase = AnalyticsDatabase.getInstance(context);
    }

    /**
     * Add init event.
     */
    public void putInitEvent() {
        Log.d(TAG, "putInitEvent");
        mDatabase.insertInitEvent();
    }

    /**
     * Add trigger event.
     *
     * @param triggerId Trigger id.
     */
    public void putTriggerEvent(final @NonNull String triggerId) {
        Log.d(TAG, "putTriggerEvent");
        // A null trigger id writes nothing. @NonNull is only a lint hint and does not stop null at
        // run time.
        if (triggerId != null) {
            mDatabase.insertTriggerEvent(triggerId);
        }
    }

    /**
     * Add action state event.
     *
     * @param actionId    Action id.
     * @param triggerId   Trigger id.
     * @param actionState Action state.
     */
    public void putActionEvent(final @NonNull String triggerId, final @NonNull String actionId, final int actionState) {
        Log.d(TAG, "putActionEvent");
        mDatabase.insertActionEvent(triggerId, actionId, actionState);
    }

    /**
     * Add tap analytics.
     *
     * @param panelId     Panel id.
     * @param triggerId   Trigger id.
     * @param actionId    Action id.
     * @param source      Event source.
     * @param destination Event destination.
     */
    public void putTapEvent(final @Nullable String panelId,
                            final String triggerId,
                            final String actionId,
                            final int source,
                            final int destination) {
        Log.d(TAG, "putTapEvent");
        // panelId may be null. MessageFactory then records source in place of the panel id.
        mDatabase.insertTapEvent(panelId, triggerId, actionId, source, destination);
    }

    /**
     * The tap destination of a target: its androidUrl when set, else its fallbackUrl when set,
     * else none. An empty URL counts as not set.
     */
    public static int getTapDestination(final @Nullable TargetFactory.Target target) {
        if (target != null && target.androidUrl != null && target.androidUrl.length() > 0) {
            return TapEventFactory.TapEvent.ANDROID_URL;
        }
        if (target != null && target.fallbackUrl != null && target.fallbackUrl.length() > 0) {
            return TapEventFactory.TapEvent.FALLBACK_URL;
        }
        return TapEventFactory.TapEvent.NONE;
    }

    /**
     * Add notification analytics.
     *
     * @param type  type.
     * @param state state.
     */
    public void putNotificationEvent(final String triggerId,
                                     final int type,
                                     final int state) {
        Log.d(TAG, "putNotificationEvent");
        mDatabase.insertNotificationEvent(triggerId, type, state);
    }

    /**
     * Add beacons available moment.
     *
     * @param beacons Beacons available to the device.
     */
    public void putBeaconsAvailable(final @NonNull List<Beacon> beacons,
                                    final @Nullable Map<Integer, String> snToTriggerId) {
        Log.d(TAG, "putNeighborhood");
        // snToTriggerId may be null.
        mDatabase.insertBeaconsRangeMoments(beacons, snToTriggerId);
    }

    /**
     * Add geofence neighborhood.
     *
     * @param geofences The geofences available.
     */
    public void putGeofencesAvailable(final @NonNull List<GeofenceRegion> geofences) {
        Log.d(TAG, "putGeofencesNeighborhood");
        mDatabase.insertGeofenceTransitionMoments(geofences);
    }
}
