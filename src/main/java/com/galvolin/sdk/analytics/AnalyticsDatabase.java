/*
 * Buffers analytics data in a local SQLite database until it is read out and removed in batches.
 * Three tables hold app events, beacon range readings and geofence transitions. Each insert method
 * stamps its call with the current local time as a millisecond string and writes inside a
 * transaction, so one failing row rolls back the whole call. The get methods read every row of a
 * table and return the highest id they saw: events become Event objects, while readings that share
 * a timestamp are grouped into protobuf moment messages. Passing that id to the matching delete
 * method removes the rows that were read, while rows added in between get larger ids and stay; the
 * shared instance comes from getInstance.
 */
package com.galvolin.sdk.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.galvolin.protobuf.analytics.common.nano.AnalyticsBeaconFactory;
import com.galvolin.protobuf.analytics.common.nano.AnalyticsBeaconRangeFactory;
import com.galvolin.protobuf.analytics.common.nano.AnalyticsGeofenceFactory;
import com.galvolin.protobuf.analytics.common.nano.AnalyticsGeofenceTransitionFactory;
import com.galvolin.protobuf.analytics.nano.NeighborhoodFactory;
import com.galvolin.protobuf.config.nano.GeoLocationFactory;
import com.galvolin.sdk.analytics.events.ActionEvent;
import com.galvolin.sdk.analytics.events.Event;
import com.galvolin.sdk.analytics.events.InitEvent;
import com.galvolin.sdk.analytics.events.NotificationEvent;
import com.galvolin.sdk.analytics.events.TapEvent;
import com.galvolin.sdk.analytics.events.TriggerEvent;
import com.galvolin.sdk.geofencing.GeofenceRegion;
import com.galvolin.sdk.scanner.Beacon;
import com.galvolin.sdk.scanner.ProximityZone;
import com.google.android.gms.location.Geofence;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * SQLiteOpenHelper calls onCreate when the database file is first opened and onUpgrade when
 * DB_VERSION is higher than the stored version.
 */
public class AnalyticsDatabase extends SQLiteOpenHelper {

    private static final String TAG = "AnalyticsDatabase";
    /**
     * Raising this makes existing installs go through onUpgrade, which drops every table together
     * with its buffered rows.
     */
    private static final int DB_VERSION = 3;
    /**
     * exportDb looks up the file by this same name through Context.getDatabasePath, so renaming it
     * moves both together.
     */
    private static final String DB_NAME = "analytics";

    /**
     * These values are stored in the event_type column and matched again in getEvents. A stored
     * row whose value is not one of these five is skipped when read, so renumbering them breaks
     * rows already on disk.
     */
    public static final int INIT_EVENT = 1;
    public static final int TRIGGER_EVENT = 2;
    public static final int ACTION_EVENT = 3;
    public static final int TAP_EVENT = 4;
    public static final int NOTIFICATION_EVENT = 5;

    public static final String TABLE_EVENTS = "events";

    public static final String KEY_ID = "id";
    public static final String KEY_MOMENT = "moment";
    public static final String KEY_TYPE = "event_type";
    public static final String KEY_PANEL_ID = "panel_id";
    public static final String KEY_TRIGGER_ID = "trigger_id";
    public static final String KEY_ACTION_ID = "action_id";
    public static final String KEY_ACTION_STATE = "action_state";
    public static final String KEY_SOURCE = "source";
    public static final String KEY_DESTINATION = "destination";
    public static final String KEY_NOTIFICATION_TYPE = "notification_type";
    public static final String KEY_NOTIFICATION_STATE = "notification_state";

    public static final String TABLE_BEACONS_RANGE_MOMENTS = "beacons_range_moments";

    public static final String KEY_BEACON_ID = "beacon_id";
    public static final String KEY_BEACON_UUID = "beacon_uuid";
    public static final String KEY_BEACON_MAJOR = "beacon_major";
    public static final String KEY_BEACON_MINOR = "beacon_minor";
    public static final String KEY_BEACON_ZONE = "beacon_zone";
    public static final String KEY_BEACON_RANGE = "beacon_range";
    public static final String KEY_BEACON_ACCURACY = "beacon_accuracy";

    public static final String TABLE_GEOFENCE_TRANSITION_MOMENTS = "geofence_transition_moments";

    public static final String KEY_GEOFENCE_ID = "geofence_id";
    public static final String KEY_GEOFENCE_LATITUDE = "geofence_latitude";
    public static final String KEY_GEOFENCE_LONGITUDE = "geofence_longitude";
    public static final String KEY_GEOFENCE_RADIUS = "geofence_radius";
    public static final String KEY_GEOFENCE_TRANSITION_TYPE = "geofence_transition_type";

    /**
     * Moments are stored as text in this pattern, in local time, with millisecond precision.
     * Because the fields run from year down to millisecond in fixed widths, ORDER BY on the text
     * sorts chronologically within one time zone. The readers parse with the same pattern, so both
     * sides must change together.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * The column order here fixes the cursor indexes used in getEvents: 0 id, 1 type, 2 moment, 3
     * panel, 4 trigger, 5 action, 6 action state, 7 source, 8 destination, 9 notification type, 10
     * notification state.
     */
    private static final String QUERY_EVENTS = "SELECT " + KEY_ID + ", " + KEY_TYPE + ", " + KEY_MOMENT
            + ", " + KEY_PANEL_ID + ", " + KEY_TRIGGER_ID + ", " + KEY_ACTION_ID + ", " + KEY_ACTION_STATE
            + ", " + KEY_SOURCE + ", " + KEY_DESTINATION + ", " + KEY_NOTIFICATION_TYPE
            + ", " + KEY_NOTIFICATION_STATE
            + " FROM " + TABLE_EVENTS;
    /**
     * Deletes by an id ceiling rather than by a list of rows. This relies on AUTOINCREMENT ids
     * only growing, so rows inserted after a read get larger ids and survive.
     */
    private static final String QUERY_DELETE_EVENTS = "DELETE FROM " + TABLE_EVENTS + " WHERE " + KEY_ID + " <= ?";

    private static final String QUERY_DELETE_BEACONS_RANGE_MOMENTS = "DELETE FROM " + TABLE_BEACONS_RANGE_MOMENTS
            + " WHERE " + KEY_ID + " <= ?";
    /**
     * Ordering by moment and then id keeps the rows of one insert batch adjacent, which the
     * grouping in getBeaconsRangeMoments depends on; cursor indexes 0 to 8 follow this column
     * list.
     */
    private static final String QUERY_BEACONS_RANGE_MOMENTS = "SELECT " + KEY_ID + ", " + KEY_MOMENT
            + ", " + KEY_BEACON_ID + ", " + KEY_BEACON_UUID + ", " + KEY_BEACON_MAJOR
            + ", " + KEY_BEACON_MINOR + ", " + KEY_BEACON_ZONE + ", " + KEY_BEACON_RANGE + ", " + KEY_BEACON_ACCURACY
            + " FROM " + TABLE_BEACONS_RANGE_MOMENTS
            + " ORDER BY " + KEY_MOMENT + " ASC, " + KEY_ID + " ASC";

    private static final String QUERY_DELETE_GEOFENCE_TRANSITION_MOMENTS = "DELETE FROM "
            + TABLE_GEOFENCE_TRANSITION_MOMENTS + " WHERE " + KEY_ID + " <= ?";
    private static final String QUERY_GEOFENCE_TRANSITION_MOMENTS = "SELECT " + KEY_ID + ", " + KEY_MOMENT
            + ", " + KEY_GEOFENCE_ID + ", " + KEY_GEOFENCE_LATITUDE
            + ", " + KEY_GEOFENCE_LONGITUDE + ", " + KEY_GEOFENCE_RADIUS
            + ", " + KEY_GEOFENCE_TRANSITION_TYPE
            + " FROM " + TABLE_GEOFENCE_TRANSITION_MOMENTS
            + " ORDER BY " + KEY_MOMENT + " ASC, " + KEY_ID + " ASC";

    /**
     * The single shared helper, created lazily by getInstance and kept in this static field from
     * then on.
     */
    private static AnalyticsDatabase analyticsDatabaseInstance;

    private AnalyticsDatabase(@NonNull Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Creates the helper with the Context of the first call. Once the instance exists, later
     * Context arguments are ignored.
     */
    public static AnalyticsDatabase getInstance(Context context) {
        if (analyticsDatabaseInstance == null) {
            analyticsDatabaseInstance = new AnalyticsDatabase(context);
        }

        return analyticsDatabaseInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite treats VARCHAR(n) and DATETIME as type affinities without enforcing lengths, so
        // moment values are plain text in DATE_FORMAT.
        db.execSQL("CREATE TABLE " + TABLE_EVENTS + " ("
                + "\n" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "\n" + KEY_TYPE + " INTEGER NOT NULL, "
                + "\n" + KEY_MOMENT + " DATETIME NOT NULL, "
                + "\n" + KEY_PANEL_ID + " VARCHAR(24), "
                + "\n" + KEY_TRIGGER_ID + " VARCHAR(24), "
                + "\n" + KEY_ACTION_ID + " VARCHAR(24), "
                + "\n" + KEY_SOURCE + " INTEGER, "
                + "\n" + KEY_DESTINATION + " INTEGER, "
                + "\n" + KEY_NOTIFICATION_TYPE + " INTEGER, "
                + "\n" + KEY_NOTIFICATION_STATE + " INTEGER, "
                + "\n" + KEY_ACTION_STATE + " INTEGER);");
        // Each row is one beacon reading. Either beacon_id or the uuid, major and minor triple is
        // filled, and the reader decides which by checking beacon_id for NULL.
        db.execSQL("CREATE TABLE " + TABLE_BEACONS_RANGE_MOMENTS + " ("
                + "\n" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "\n" + KEY_MOMENT + " DATETIME NOT NULL, "
                + "\n" + KEY_BEACON_ID + " VARCHAR(24), "
                + "\n" + KEY_BEACON_UUID + " VARCHAR(20), "
                + "\n" + KEY_BEACON_MAJOR + " INTEGER, "
                + "\n" + KEY_BEACON_MINOR + " INTEGER, "
                + "\n" + KEY_BEACON_ZONE + " INTEGER NOT NULL, "
                + "\n" + KEY_BEACON_RANGE + " DOUBLE NOT NULL, "
                + "\n" + KEY_BEACON_ACCURACY + " DOUBLE);");
        // One row per geofence transition; all rows written by one insert call share the same
        // moment string.
        db.execSQL("CREATE TABLE " + TABLE_GEOFENCE_TRANSITION_MOMENTS + " ("
                + "\n" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "\n" + KEY_MOMENT + " DATETIME NOT NULL, "
                + "\n" + KEY_GEOFENCE_ID + " VARCHAR(24), "
                + "\n" + KEY_GEOFENCE_LATITUDE + " DOUBLE, "
                + "\n" + KEY_GEOFENCE_LONGITUDE + " DOUBLE, "
                + "\n" + KEY_GEOFENCE_RADIUS + " INTEGER, "
                + "\n" + KEY_GEOFENCE_TRANSITION_TYPE + " INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change discards all buffered analytics instead of migrating them; onCreate
        // then rebuilds the current schema.
        if (oldVersion != newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_BEACONS_RANGE_MOMENTS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_GEOFENCE_TRANSITION_MOMENTS);
            onCreate(db);
        }
    }

    /**
     * Closes the connection the helper holds. A later getReadableDatabase or getWritableDatabase
     * call opens it again.
     */
    public void closeDb() {
        SQLiteDatabase db = this.getReadableDatabase();

        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    /**
     * Writes one row per beacon, all stamped with the same moment so they are read back as one
     * BeaconsRangeMoment. When beaconHashCodeMap holds the beacon's hashCode, only the mapped id
     * is stored; otherwise uuid, major and minor are stored and beacon_id stays NULL. An empty
     * list commits no rows.
     */
    public void insertBeaconsRangeMoments(@NonNull List<Beacon> beaconsRanges,
                                          @Nullable Map<Integer, String> beaconHashCodeMap) {
        DateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        // Taken once before the loop so every row of this batch gets an identical moment. Two
        // batches written within the same millisecond would also share it and be merged into one
        // moment when read.
        String createdAt = df.format(new Date());

        SQLiteDatabase db = this.getWritableDatabase();

        // A single transaction makes the whole list all-or-nothing: if any beacon fails, none of
        // the batch is kept.
        db.beginTransaction();

        try {
            for (Beacon beaconRange: beaconsRanges) {
                ContentValues values = new ContentValues();
                values.put(KEY_MOMENT, createdAt);

                // The map is keyed by Beacon.hashCode, so a lookup matches whatever Beacon's
                // hashCode is computed from.
                int beaconHashCode = beaconRange.hashCode();

                if (beaconHashCodeMap != null && beaconHashCodeMap.containsKey(beaconHashCode)) {
                    String beaconId = beaconHashCodeMap.get(beaconHashCode);
                    values.put(KEY_BEACON_ID, beaconId);
                } else {
                    values.put(KEY_BEACON_UUID, beaconRange.getUuid().toString());
                    values.put(KEY_BEACON_MAJOR, beaconRange.getMajor());
                    values.put(KEY_BEACON_MINOR, beaconRange.getMinor());
                }

                values.put(KEY_BEACON_ZONE, beaconRange.getProximityZone());
                // The beacon's accuracy value is written to the beacon_range column, which
                // getBeaconsRangeMoments reads back as range; beacon_accuracy is left NULL here.
                values.put(KEY_BEACON_RANGE, beaconRange.getAccuracy());

                // insertOrThrow raises an exception on a failed insert instead of returning -1.
                // That sends control to the catch and abandons the batch.
                db.insertOrThrow(TABLE_BEACONS_RANGE_MOMENTS, null, values);
            }

            // Reached only when every insert succeeded; without this mark, endTransaction rolls
            // the batch back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to insert beacons. " + e.getMessage());
        } finally {
            // Runs on success and on failure alike, so the transaction opened above is always
            // ended.
            db.endTransaction();
        }
    }

    /**
     * Removes every beacon reading with an id up to lastId, meant to be given the value returned
     * by getBeaconsRangeMoments. The -1 returned for an empty read matches no rows, since
     * AUTOINCREMENT ids start at 1; errors are logged and leave the table unchanged.
     */
    public void deleteBeaconsRangeMoments(long lastId) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();

        try {
            db.execSQL(QUERY_DELETE_BEACONS_RANGE_MOMENTS, new String[] { Long.toString(lastId) });

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to clear beacons range moments in the database. " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Retrieve and parse all beacons moments for building a Neighborhood payload.
     *
     * @param beaconsRangeMoments list to add all beacons moments to.
     * @return last record id processed
     */
    public long getBeaconsRangeMoments(@NonNull List<NeighborhoodFactory.BeaconsRangeMoment> beaconsRangeMoments) {
        long lastId = -1;
        // Starting at 0 makes the first row open a group. Only a row whose moment parses to the
        // epoch would not, and since no group list exists yet, that row is dropped by the null
        // check below.
        long lastMoment = 0;


        // Parsed with the same pattern and default time zone used when formatting, so the value
        // equals the insert time unless the zone changed in between.
        DateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(QUERY_BEACONS_RANGE_MOMENTS, null);

        if (cursor == null) {
            return lastId;
        }

        NeighborhoodFactory.BeaconsRangeMoment currentBeaconsRangeMoment = null;
        List<AnalyticsBeaconRangeFactory.AnalyticsBeaconRange> currentBeaconsRanges = null;

        try {
            if (cursor.moveToFirst()) {
                do {
                    try {
                        // The id is taken before the timestamp is parsed. A row that fails to
                        // parse therefore still raises lastId and is removed by the next delete,
                        // even though it is not returned.
                        long id = cursor.getLong(0);

                        if (id > lastId) {
                            lastId = id;
                        }

                        String sCreatedAt = cursor.getString(1);
                        long createdAt = df.parse(sCreatedAt).getTime();

                        if (createdAt != lastMoment) {
                            lastMoment = createdAt;

                            // Closing the previous group: its list is copied into the array field
                            // the protobuf message carries before the message is handed over.
                            if (currentBeaconsRangeMoment != null) {
                                if (currentBeaconsRanges != null) {
                                    currentBeaconsRangeMoment.beacons =
                                        new AnalyticsBeaconRangeFactory.AnalyticsBeaconRange[currentBeaconsRanges.size()];
                                    currentBeaconsRanges.toArray(currentBeaconsRangeMoment.beacons);
                                }
                                beaconsRangeMoments.add(currentBeaconsRangeMoment);
                            }

                            currentBeaconsRangeMoment = new NeighborhoodFactory.BeaconsRangeMoment();
                            currentBeaconsRangeMoment.moment = createdAt;

                            currentBeaconsRanges = new ArrayList<>();
                        }

                        AnalyticsBeaconRangeFactory.AnalyticsBeaconRange analyticsBeaconRange =
                                new AnalyticsBeaconRangeFactory.AnalyticsBeaconRange();
                        analyticsBeaconRange.beacon = new AnalyticsBeaconFactory.AnalyticsBeacon();
                        // A NULL beacon_id means no mapped id existed at insert time, so the
                        // beacon is described by its uuid, major and minor; otherwise only the
                        // stored id is sent.
                        if (cursor.isNull(2)) {
                            AnalyticsBeaconFactory.AnalyticsBeaconParams params =
                                    new AnalyticsBeaconFactory.AnalyticsBeaconParams();
                            params.uuid = cursor.getString(3);
                            params.major = cursor.getInt(4);
                            params.minor = cursor.getInt(5);
                            analyticsBeaconRange.beacon.setRegion(params);
                        } else {
                            analyticsBeaconRange.beacon.setId(cursor.getString(2));
                        }
                        // Map the scanner proximity zone to the analytics zone value
                        int zone = cursor.getInt(6);
                        // Any other value, including a NULL column read as 0, becomes UNKNOWN.
                        switch (zone) {
                            case ProximityZone.IMMEDIATE:
                                analyticsBeaconRange.zone = AnalyticsBeaconRangeFactory.AnalyticsBeaconRange.IMMEDIATE;
                                break;
                            case ProximityZone.NEAR:
                                analyticsBeaconRange.zone = AnalyticsBeaconRangeFactory.AnalyticsBeaconRange.NEAR;
                                break;
                            case ProximityZone.FAR:
                                analyticsBeaconRange.zone = AnalyticsBeaconRangeFactory.AnalyticsBeaconRange.FAR;
                                break;
                            default:
                                analyticsBeaconRange.zone = AnalyticsBeaconRangeFactory.AnalyticsBeaconRange.UNKNOWN;
                                break;
                        }
                        // The stored double is read through getFloat, so the value keeps only
                        // float precision.
                        analyticsBeaconRange.range = cursor.getFloat(7);

                        // Guard for the epoch case above, where no group list exists yet.
                        if (currentBeaconsRanges != null) {
                            currentBeaconsRanges.add(analyticsBeaconRange);
                        }
                    } catch (ParseException e) {
                        // A row with an unparseable moment is skipped, and the loop continues with
                        // the next row.
                        Log.e(TAG, "Could not parse event timestamp." + e.getMessage());
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "Failed to get event. " + e.getMessage());
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Any other failure ends the loop early. Groups built up to that point are still
            // flushed below, and lastId reflects the last row reached.
            Log.e(TAG, "Error while trying get beacons range moments. " + e.getMessage());
        } finally {
            // Closed in finally so the cursor is released even when an exception ends the loop.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        // The loop only flushes a group when the next moment begins, so the final group is added
        // here.
        if (currentBeaconsRangeMoment != null) {
            if (currentBeaconsRanges != null) {
                currentBeaconsRangeMoment.beacons =
                        new AnalyticsBeaconRangeFactory.AnalyticsBeaconRange[currentBeaconsRanges.size()];
                currentBeaconsRanges.toArray(currentBeaconsRangeMoment.beacons);
            }


            beaconsRangeMoments.add(currentBeaconsRangeMoment);
        }

        return lastId;
    }

    /**
     * Stores each region as one transition row under a single shared moment. As with the beacon
     * insert, any failing row rolls back the whole list and is only logged.
     */
    public void insertGeofenceTransitionMoments(@NonNull List<GeofenceRegion> geofenceRegions) {
        DateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        String moment = df.format(new Date());

        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();

        try {
            for (GeofenceRegion geofenceRegion: geofenceRegions) {
                ContentValues values = new ContentValues();
                values.put(KEY_MOMENT, moment);
                values.put(KEY_GEOFENCE_ID, geofenceRegion.getRequestId());
                values.put(KEY_GEOFENCE_LATITUDE, geofenceRegion.getLatitude());
                values.put(KEY_GEOFENCE_LONGITUDE, geofenceRegion.getLongitude());
                values.put(KEY_GEOFENCE_RADIUS, geofenceRegion.getRadius());
                // Read back against Geofence.GEOFENCE_TRANSITION_ENTER and
                // GEOFENCE_TRANSITION_EXIT; any other stored value is sent as UNKNOWN.
                values.put(KEY_GEOFENCE_TRANSITION_TYPE, geofenceRegion.getType());

                db.insertOrThrow(TABLE_GEOFENCE_TRANSITION_MOMENTS, null, values);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to insert geofence transition moments. " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes transitions with an id up to lastId, the value returned by
     * getGeofenceTransitionMoments; -1 deletes none.
     */
    public void deleteGeofenceTransitionMoments(long lastId) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();

        try {
            db.execSQL(QUERY_DELETE_GEOFENCE_TRANSITION_MOMENTS, new String[] { Long.toString(lastId) });

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to clear geofence transition moments in the database. " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Retrieve and parse all geofence transition moments for building a Neighborhood payload.
     *
     * @param geofenceTransitionMoments list to add all geofence transition moments to.
     * @return last record id processed
     */
    public long getGeofenceTransitionMoments(@NonNull List<NeighborhoodFactory.GeofenceTransitionMoment> geofenceTransitionMoments) {
        long lastId = -1;
        long lastMoment = 0;

        DateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(QUERY_GEOFENCE_TRANSITION_MOMENTS, null);

        if (cursor == null) {
            return lastId;
        }

        NeighborhoodFactory.GeofenceTransitionMoment currentGeofenceTransitionMoment = null;
        List<AnalyticsGeofenceTransitionFactory.AnalyticsGeofenceTransition> currentTransitions = null;

        try {
            if (cursor.moveToFirst()) {
                do {
                    try {
                        long id = cursor.getLong(0);

                        if (id > lastId) {
                            lastId = id;
                        }

                        String sCreatedAt = cursor.getString(1);
                        long createdAt = df.parse(sCreatedAt).getTime();

                        if (createdAt != lastMoment) {
                            lastMoment = createdAt;

                            if (currentGeofenceTransitionMoment != null) {
                                if (currentTransitions != null) {
                                    currentGeofenceTransitionMoment.transitions =
                                            new AnalyticsGeofenceTransitionFactory.AnalyticsGeofenceTransition[currentTransitions
                                                    .size()];
                                    currentTransitions.toArray(currentGeofenceTransitionMoment.transitions);
                                }
                                geofenceTransitionMoments.add(currentGeofenceTransitionMoment);
                            }

                            currentGeofenceTransitionMoment = new NeighborhoodFactory.GeofenceTransitionMoment();
                            currentGeofenceTransitionMoment.moment = createdAt;

                            currentTransitions = new ArrayList<>();
                        }

                        AnalyticsGeofenceTransitionFactory.AnalyticsGeofenceTransition analyticsGeofenceTransition =
                            new AnalyticsGeofenceTransitionFactory.AnalyticsGeofenceTransition();
                        analyticsGeofenceTransition.geofence = new AnalyticsGeofenceFactory.AnalyticsGeofence();
                        // Latitude, longitude and radius come from getDouble and getInt, so a NULL
                        // column becomes 0 rather than being omitted.
                        GeoLocationFactory.GeoLocation geoLocation = new GeoLocationFactory.GeoLocation();
                        geoLocation.latitude = cursor.getDouble(3);
                        geoLocation.longitude = cursor.getDouble(4);
                        geoLocation.radius = cursor.getInt(5);
                        analyticsGeofenceTransition.geofence.geoLocation = geoLocation;
                        // The request id stored at insert; a NULL column yields null here.
                        analyticsGeofenceTransition.geofence.id = cursor.getString(2);
                        int type = cursor.getInt(6);
                        // Anything else, including a NULL read as 0, becomes UNKNOWN.
                        switch (type) {
                            case Geofence.GEOFENCE_TRANSITION_ENTER:
                                analyticsGeofenceTransition.type = AnalyticsGeofenceTransitionFactory.AnalyticsGeofenceTransition.ENTER;
                                break;
                            case Geofence.GEOFENCE_TRANSITION_EXIT:
                                analyticsGeofenceTransition.type = AnalyticsGeofenceTransitionFactory.AnalyticsGeofenceTransition.EXIT;
                                break;
                            default:
                                analyticsGeofenceTransition.type = AnalyticsGeofenceTransitionFactory.AnalyticsGeofenceTransition.UNKNOWN;
                                break;
                        }

                        if (currentTransitions != null) {
                            currentTransitions.add(analyticsGeofenceTransition);
                        }
                    } catch (ParseException e) {
                        Log.e(TAG, "Could not parse event timestamp." + e.getMessage());
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "Failed to get event. " + e.getMessage());
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while trying get geofence transition moments. " + e.getMessage());
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        // Flushes the last open group, as in the beacon reader.
        if (currentGeofenceTransitionMoment != null) {
            if (currentTransitions != null) {
                currentGeofenceTransitionMoment.transitions =
                        new AnalyticsGeofenceTransitionFactory.AnalyticsGeofenceTransition[currentTransitions.size()];
                currentTransitions.toArray(currentGeofenceTransitionMoment.transitions);
            }

            geofenceTransitionMoments.add(currentGeofenceTransitionMoment);
        }

        return lastId;
    }

    /**
     * Records a marker with only its type and moment; every other column stays NULL.
     */
    public void insertInitEvent() {
        DateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        String createdAt = df.format(new Date());

        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put(KEY_TYPE, INIT_EVENT);
            values.put(KEY_MOMENT, createdAt);

            db.insertOrThrow(TABLE_EVENTS, null, values);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to insert event. " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Trigger events carry only the trigger id, which getEvents reads back from column 4.
     */
    public void insertTriggerEvent(@NonNull String triggerId) {
        DateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        String createdAt = df.format(new Date());

        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put(KEY_TYPE, TRIGGER_EVENT);
            values.put(KEY_MOMENT, createdAt);
            values.put(KEY_TRIGGER_ID, triggerId);

            db.insertOrThrow(TABLE_EVENTS, null, values);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to insert event. " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * actionState is stored as given, and getEvents passes it back unchanged to ActionEvent.
     */
    public void insertActionEvent(@NonNull String triggerId, @NonNull String actionId, int actionState) {
        DateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        String createdAt = df.format(new Date());

        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put(KEY_TYPE, ACTION_EVENT);
            values.put(KEY_MOMENT, createdAt);
            values.put(KEY_TRIGGER_ID, triggerId);
            values.put(KEY_ACTION_ID, actionId);
            values.put(KEY_ACTION_STATE, actionState);

            db.insertOrThrow(TABLE_EVENTS, null, values);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to insert event. " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A null panelId is stored as NULL and reaches TapEvent as null when read. source and
     * destination are stored as plain integers.
     */
    public void insertTapEvent(@Nullable String panelId, String triggerId, String actionId, int source, int destination) {
        DateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        String createdAt = df.format(new Date());

        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put(KEY_TYPE, TAP_EVENT);
            values.put(KEY_MOMENT, createdAt);
            values.put(KEY_PANEL_ID, panelId);
            values.put(KEY_TRIGGER_ID, triggerId);
            values.put(KEY_ACTION_ID, actionId);
            values.put(KEY_SOURCE, source);
            values.put(KEY_DESTINATION, destination);

            db.insertOrThrow(TABLE_EVENTS, null, values);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to insert event. " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * triggerId has no non-null annotation; a null value is stored as NULL in trigger_id.
     */
    public void insertNotificationEvent(String triggerId, int notificationType, int notificationState) {
        DateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        String createdAt = df.format(new Date());

        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put(KEY_TYPE, NOTIFICATION_EVENT);
            values.put(KEY_MOMENT, createdAt);
            values.put(KEY_TRIGGER_ID, triggerId);
            values.put(KEY_NOTIFICATION_TYPE, notificationType);
            values.put(KEY_NOTIFICATION_STATE, notificationState);

            db.insertOrThrow(TABLE_EVENTS, null, values);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to insert event. " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rebuilds every stored event into the caller's list and returns the highest id seen, or -1
     * when nothing was read; pass that id to deleteEvents once the events are handled. The query
     * has no ORDER BY, so the list follows whatever order SQLite returns, and events are not
     * grouped by moment.
     */
    public long getEvents(@NonNull List<Event> events) {
        long lastId = -1;

        DateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(QUERY_EVENTS, null);

        if (cursor == null) {
            return lastId;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    try {
                        // Counted before parsing, so rows skipped below are still covered by the
                        // next deleteEvents call.
                        long id = cursor.getLong(0);

                        if (id > lastId) {
                            lastId = id;
                        }

                        String sCreatedAt = cursor.getString(2);
                        long createdAt = df.parse(sCreatedAt).getTime();

                        // Column indexes follow the column order of QUERY_EVENTS
                        Event event;
                        // Each type reads only the columns its insert method filled. An unknown
                        // type throws, is caught below and skips the row.
                        switch (cursor.getInt(1)) {
                            case INIT_EVENT:
                                event = new InitEvent(createdAt);
                                break;
                            case TRIGGER_EVENT:
                                String triggerId = cursor.getString(4);
                                event = new TriggerEvent(createdAt, triggerId);
                                break;
                            case ACTION_EVENT:
                                triggerId = cursor.getString(4);
                                String actionId = cursor.getString(5);
                                int actionState = cursor.getInt(6);
                                event = new ActionEvent(createdAt, triggerId, actionId, actionState);
                                break;
                            case TAP_EVENT:
                                String panelId = cursor.getString(3);
                                triggerId = cursor.getString(4);
                                actionId = cursor.getString(5);
                                int source = cursor.getInt(7);
                                int destination = cursor.getInt(8);
                                // The constructor takes triggerId before panelId, which differs
                                // from the argument order of insertTapEvent.
                                event = new TapEvent(createdAt, triggerId, panelId, actionId, source, destination);
                                break;
                            case NOTIFICATION_EVENT:
                                triggerId = cursor.getString(4);
                                int notificationType = cursor.getInt(9);
                                int notificationState = cursor.getInt(10);
                                event = new NotificationEvent(createdAt, triggerId, notificationType, notificationState);
                                break;
                            default:
                                throw new IllegalArgumentException("Unknown event type");
                        }

                        events.add(event);
                    } catch (ParseException e) {
                        Log.e(TAG, "Could not parse event timestamp." + e.getMessage());
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "Failed to get event. " + e.getMessage());
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while trying get events. " + e.getMessage());
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return lastId;
    }

    /**
     * Deletes all events with an id up to lastId. Events written after the matching getEvents call
     * have larger ids and remain.
     */
    public void deleteEvents(long lastId) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();

        try {
            db.execSQL(QUERY_DELETE_EVENTS, new String[] { Long.toString(lastId) });

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to clear events in the database. " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Wraps the path in a File and delegates.
     */
    public boolean exportDb(@NonNull Context context, @NonNull String destPathName) {
        return exportDb(context, new File(destPathName));
    }

    /**
     * Copies the database file as it is through FileUtils.copyFile, leaving the connection
     * untouched. Returns true on success, or false after logging an IOException.
     */
    public boolean exportDb(@NonNull Context context, @NonNull File destFile) {
        try {
            File currentDB = context.getDatabasePath(DB_NAME);
            FileUtils.copyFile(currentDB, destFile);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to export database to file. " + e.getMessage());
            return false;
        }
    }
}
