/*
 * Keeps the SDK's beacon and trigger configuration in one SQLite file, reached through a single
 * shared helper. It stores beacons with their current and previous proximity zones, and triggers
 * with a repeat time, weekdays and last-fired timestamp. Each trigger can also have time-of-day
 * windows, postfix condition tokens and notification links, and geofences and beacon groups are
 * kept alongside. Most writers wrap their work in a transaction and, on any exception, log it and
 * end the transaction without marking it successful, so the batch rolls back instead of throwing.
 * Readers open a cursor, fill a list or map, skip rows whose UUID or timestamp fails to parse, and
 * close the cursor in finally. Scanned beacons are matched to stored ones through
 * BeaconUtils.calculateHash over MAC, UUID, major and minor.
 */
package com.galvolin.sdk.config.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.galvolin.sdk.config.Condition;
import com.galvolin.sdk.config.Hours;
import com.galvolin.sdk.config.Weekdays;
import com.galvolin.sdk.geofencing.GeofenceRegion;
import com.galvolin.sdk.scanner.BeaconInfo;
import com.galvolin.sdk.scanner.ProximityZone;
import com.galvolin.sdk.util.BeaconUtils;
import com.galvolin.sdk.util.SplitList;
import com.galvolin.sdk.util.rpn.RpnToken;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * SQLiteOpenHelper subclass with a private constructor, so getInstance is the only way to obtain
 * it. Every data method opens its connection through getReadableDatabase or getWritableDatabase on
 * that one shared helper.
 */
public class BeaconDatabase extends SQLiteOpenHelper {

    private static final String TAG = "BeaconsDatastore";
    /**
     * Changing this number makes onUpgrade drop and recreate every table on the next open, wiping
     * all stored configuration.
     */
    private static final int DB_VERSION = 8;
    /**
     * File name used both by the helper and by exportDb, which copies the file found through
     * context.getDatabasePath with this name.
     */
    private static final String DB_NAME = "config";
    /**
     * Text form of triggered_ts, written and parsed with the default locale and time zone. It
     * keeps whole seconds only, so milliseconds are lost on a round trip: 12:00:05.750 is read
     * back as 12:00:05.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Largest number of ? placeholders that deleteTriggers(List) puts in one DELETE statement;
     * longer id lists are split into chunks of this size.
     */
    private static final int MAX_INLINE_ARGS = 10;

    public static final String TABLE_BEACONS = "beacons";
    public static final String TABLE_TRIGGERS = "triggers";
    public static final String TABLE_HOURS = "hours";
    public static final String TABLE_CONDITIONS = "conditions";
    public static final String TABLE_TRIGGERS_TO_NOTIFICATIONS = "triggers_to_notifications";
    public static final String TABLE_GEOFENCES = "geofences";
    public static final String TABLE_BEACON_GROUPS = "beacon_groups";

    public static final String KEY_ID = "id";
    public static final String KEY_GROUP_PATH = "group_path";
    public static final String KEY_MAC_ADDRESS = "mac_address";
    public static final String KEY_UUID = "uuid";
    public static final String KEY_MAJOR = "major";
    public static final String KEY_MINOR = "minor";
    public static final String KEY_CUR_ZONE = "cur_zone";
    public static final String KEY_PREV_ZONE = "prev_zone";
    public static final String KEY_REPEAT_TIME = "repeat_time";
    public static final String KEY_WEEKDAYS = "weekdays";
    public static final String KEY_TRIGGERED_TS = "triggered_ts";
    public static final String KEY_TRIGGER_ID = "trigger_id";
    public static final String KEY_MINUTES_FROM = "minutes_from";
    public static final String KEY_MINUTES_TO = "minutes_to";
    public static final String KEY_BEACON_ID = "beacon_id";
    public static final String KEY_ZONE = "zone";
    public static final String KEY_DIRECTION = "direction";
    public static final String KEY_OPERATOR = "operator";
    public static final String KEY_LEVEL = "lvl";
    public static final String KEY_NOTIFICATION_ID = "notification_id";
    public static final String KEY_GROUP_ID = "group_id";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_RADIUS = "radius";
    public static final String KEY_BEACON_GROUP_ID = "beacon_group_id";
    public static final String KEY_BEACON_GROUP_PATH = "beacon_group_path";

    /**
     * getBeaconIdsInGroupPath binds a pattern wrapped in %, so this matches the path text anywhere
     * inside group_path, not only at its start.
     */
    private static final String QUERY_BEACONS_IN_GROUP = "SELECT " + KEY_ID + " FROM " + TABLE_BEACONS + " WHERE " + KEY_GROUP_PATH + " LIKE ?";
    /**
     * Deletes beacons that no condition refers to. The IS NOT NULL filter matters because NOT IN
     * against a list that holds a NULL is never true, so a single operator row with a NULL
     * beacon_id would otherwise keep every beacon.
     */
    private static final String QUERY_DELETE_UNUSED_BEACONS = "DELETE FROM " + TABLE_BEACONS + " WHERE " + TABLE_BEACONS + "." + KEY_ID + " NOT IN (" +
            "SELECT DISTINCT c." + KEY_BEACON_ID + " FROM " + TABLE_CONDITIONS + " c WHERE c." + KEY_BEACON_ID + " IS NOT NULL)";
    /**
     * Only beacons joined to at least one condition contribute. DISTINCT collapses a UUID shared
     * by several beacons, or repeated across several conditions, to one row.
     */
    private static final String QUERY_BEACON_UUIDS = "SELECT DISTINCT b." + KEY_UUID + " FROM " + TABLE_BEACONS + " b INNER JOIN " + TABLE_CONDITIONS + " c ON b." + KEY_ID + " = c." + KEY_BEACON_ID;
    /**
     * Reads ids from the conditions table rather than from beacons, so it lists each referenced
     * beacon id once and leaves out stored beacons that no condition uses.
     */
    private static final String QUERY_BEACON_IDS = "SELECT DISTINCT " + KEY_BEACON_ID + " FROM " + TABLE_CONDITIONS + " WHERE " + TABLE_CONDITIONS + "." + KEY_BEACON_ID + " IS NOT NULL";
    /**
     * The inner join repeats a beacon once per condition that refers to it. DISTINCT over all five
     * columns folds those repeats back into one row per beacon.
     */
    private static final String QUERY_BEACON_HASH_TO_ID_MAP = "SELECT" +
            "\nDISTINCT b." + KEY_ID + "," +
            "\nb." + KEY_MAC_ADDRESS + "," +
            "\nb." + KEY_UUID + "," +
            "\nb." + KEY_MAJOR + "," +
            "\nb." + KEY_MINOR +
            "\nFROM " + TABLE_BEACONS + " b" +
            "\nINNER JOIN " + TABLE_CONDITIONS + " c ON b." + KEY_ID + " = c." + KEY_BEACON_ID;
    /**
     * Column order here is the index order that getBeaconInfos reads: 0 MAC, 1 UUID, 2 major, 3
     * minor, 4 current zone.
     */
    private static final String QUERY_BEACON_INFOS = "SELECT " + KEY_MAC_ADDRESS + ", " + KEY_UUID + ", " + KEY_MAJOR + ", " + KEY_MINOR + ", " + KEY_CUR_ZONE + " FROM " + TABLE_BEACONS;
    /**
     * Triggers that have never fired, or were reset by clearTriggersStates, have a NULL timestamp
     * and are left out.
     */
    private static final String QUERY_TRIGGERED_TIMESTAMPS = "SELECT " + KEY_ID + ", " + KEY_TRIGGERED_TS +
            " FROM " + TABLE_TRIGGERS + " WHERE " + KEY_TRIGGERED_TS + " IS NOT NULL";
    /**
     * The trailing semicolon is part of the single statement given to rawQuery, and the ? is bound
     * to the trigger id.
     */
    private static final String QUERY_NOTIFICATIONS_IDS = "SELECT " + KEY_NOTIFICATION_ID + " FROM " + TABLE_TRIGGERS_TO_NOTIFICATIONS +
            " WHERE " + KEY_TRIGGER_ID + " = ?;";
    private static final String QUERY_TRIGGERS_IDS = "SELECT " + KEY_ID + " FROM " + TABLE_TRIGGERS + ";";
    private static final String QUERY_CLEAR_TRIGGERS_STATES = "UPDATE " + TABLE_TRIGGERS + " SET " + KEY_TRIGGERED_TS + " = NULL;";
    private static final String QUERY_DELETE_TRIGGERS = "DELETE FROM " + TABLE_TRIGGERS + ";";
    private static final String QUERY_GEOFENCES = "SELECT " + KEY_GROUP_ID + ", " + KEY_LATITUDE + ", " + KEY_LONGITUDE + ", " + KEY_RADIUS + " FROM " + TABLE_GEOFENCES;
    private static final String QUERY_GROUP_PATH = "SELECT " + KEY_BEACON_GROUP_PATH + ", " + KEY_BEACON_GROUP_ID + " FROM " + TABLE_BEACON_GROUPS + " WHERE " + KEY_BEACON_GROUP_ID + " LIKE ?";

    /**
     * Created lazily by getInstance and shared by every caller after that.
     */
    private static BeaconDatabase sInstance;

    /**
     * Uses the application context when one is available, so the singleton does not hold a
     * short-lived context such as an Activity. Only the first caller's context is used; later
     * calls ignore their argument and return the same helper.
     */
    public static synchronized BeaconDatabase getInstance(@NonNull Context context) {
        if (sInstance == null) {
            synchronized (BeaconDatabase.class) {
                if (sInstance == null) {
                    if (context.getApplicationContext() != null) {
                        context = context.getApplicationContext();
                    }
                    sInstance = new BeaconDatabase(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * A null CursorFactory gives the default cursors. SQLiteOpenHelper does not open the file
     * here; it waits for the first get*Database call, which is when onCreate or onUpgrade runs.
     */
    private BeaconDatabase(@NonNull Context context) { super(context, DB_NAME, null, DB_VERSION); }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both zone columns default to 4. id is the primary key, so insertOrReplaceBeacon's
        // update-then-insert keeps exactly one row per beacon id.
        db.execSQL("CREATE TABLE " + TABLE_BEACONS + " (\n" +
                KEY_ID + " VARCHAR(24) NOT NULL, \n" +
                KEY_MAC_ADDRESS + " VARCHAR(17) NOT NULL, \n" +
                KEY_UUID + " VARCHAR(40) NOT NULL, \n" +
                KEY_MAJOR + " INTEGER NOT NULL, \n" +
                KEY_MINOR + " INTEGER NOT NULL, \n" +
                KEY_GROUP_PATH + " VARCHAR, \n" +
                KEY_CUR_ZONE + " SMALLINT DEFAULT 4, \n" +
                KEY_PREV_ZONE + " SMALLINT DEFAULT 4, \n" +
                "CONSTRAINT [] PRIMARY KEY (" + KEY_ID + "));");

        // triggered_ts holds DATE_FORMAT text despite its DATETIME type, because SQLite stores
        // whatever text is written. repeat_time holds Integer.MAX_VALUE when insertTrigger gets a
        // non-positive value.
        db.execSQL("CREATE TABLE " + TABLE_TRIGGERS + " (\n" +
                KEY_ID + " VARCHAR(24) NOT NULL, \n" +
                KEY_REPEAT_TIME + " INTEGER, \n" +
                KEY_WEEKDAYS + " VARCHAR(7), \n" +
                KEY_TRIGGERED_TS + " DATETIME, \n" +
                "CONSTRAINT sqlite_autoindex_" + TABLE_TRIGGERS + "_1 PRIMARY KEY (" + KEY_ID + "));");

        // A trigger may own several rows here, one per time window. The defaults 0 and 1440 span a
        // whole day counted in minutes, since 24 × 60 = 1440.
        db.execSQL("CREATE TABLE " + TABLE_HOURS + " (\n" +
                KEY_TRIGGER_ID + " VARCHAR(24) NOT NULL CONSTRAINT " + TABLE_HOURS + "_" + TABLE_TRIGGERS + "_fk_id REFERENCES " + TABLE_TRIGGERS + "(" + KEY_ID + "), \n" +
                KEY_MINUTES_FROM + " INTEGER DEFAULT 0, \n" +
                KEY_MINUTES_TO + " INTEGER DEFAULT 1440);");

        // Holds a trigger's condition expression in postfix order. Value rows carry beacon_id,
        // zone and direction, operator rows carry only operator, and lvl is the 1-based token
        // position written by insertConditions.
        db.execSQL("CREATE TABLE " + TABLE_CONDITIONS + " (\n" +
                KEY_TRIGGER_ID + " VARCHAR(24) NOT NULL CONSTRAINT " + TABLE_CONDITIONS + "_" + TABLE_TRIGGERS + "_fk_id REFERENCES " + TABLE_TRIGGERS + "(" + KEY_ID + "), \n" +
                KEY_BEACON_ID + " VARCHAR(24) CONSTRAINT " + TABLE_CONDITIONS + "_" + TABLE_BEACONS + "_fk_id REFERENCES " + TABLE_BEACONS + "(" + KEY_ID + "), \n" +
                KEY_ZONE + " SMALLINT, \n" +
                KEY_DIRECTION + " SMALLINT, \n" +
                KEY_OPERATOR + " CHAR(1), \n" +
                KEY_LEVEL + " INTEGER DEFAULT 1);");

        // Links triggers to notifications. No key is declared, so inserting the same pair twice
        // stores two rows.
        db.execSQL("CREATE TABLE " + TABLE_TRIGGERS_TO_NOTIFICATIONS + " (\n" +
                KEY_TRIGGER_ID + " VARCHAR(24) NOT NULL CONSTRAINT " + TABLE_TRIGGERS_TO_NOTIFICATIONS + "_" + TABLE_TRIGGERS + "_fk_id REFERENCES " + TABLE_TRIGGERS + "(" + KEY_ID + "), \n" +
                KEY_NOTIFICATION_ID + " VARCHAR(24) NOT NULL);");

        // No key is declared here; getGeofences reads every row back, with the radius kept as an
        // integer.
        db.execSQL("CREATE TABLE " + TABLE_GEOFENCES + " (\n" +
                KEY_GROUP_ID + " VARCHAR(24) NOT NULL, \n" +
                KEY_LATITUDE + " REAL, \n" +
                KEY_LONGITUDE + " REAL, \n" +
                KEY_RADIUS + " INTEGER);");

        // Maps a beacon group id to its path. No key is declared, so several rows can share an id,
        // and getBeaconGroupPath then uses the last one it reads.
        db.execSQL("CREATE TABLE " + TABLE_BEACON_GROUPS + " (\n" +
                KEY_BEACON_GROUP_PATH + " VARCHAR, \n" +
                KEY_BEACON_GROUP_ID + " VARCHAR(24) NOT NULL);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops all seven tables and rebuilds them empty. The tables that refer
        // to triggers go first, before triggers and beacons.
        if (oldVersion != newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONDITIONS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_HOURS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRIGGERS_TO_NOTIFICATIONS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRIGGERS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_BEACONS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_GEOFENCES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_BEACON_GROUPS);
            onCreate(db);
        }
    }

    /**
     * Closes the shared connection. A later get*Database call on this helper opens it again, so
     * callers do not need a new instance.
     */
    public void closeDb() {
        SQLiteDatabase db = getReadableDatabase();
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    /**
     * Removes all triggers together with their notification links, conditions and hours, and
     * leaves beacons, geofences and beacon groups in place. Dependent tables are emptied before
     * triggers, and the four deletes commit together or not at all.
     */
    public void clear() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_TRIGGERS_TO_NOTIFICATIONS, null, null);
            db.delete(TABLE_CONDITIONS, null, null);
            db.delete(TABLE_HOURS, null, null);
            db.delete(TABLE_TRIGGERS, null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to clear database. " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Resets every trigger's triggered_ts to NULL, so getTriggeredTimestamps returns an empty map
     * until triggers fire again. The trigger rows themselves stay.
     */
    public void clearTriggersStates() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL(QUERY_CLEAR_TRIGGERS_STATES);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to clear triggers states in the database. " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Empties only the triggers table. Unlike clear(), it leaves the rows in hours, conditions and
     * triggers_to_notifications untouched.
     */
    public void deleteTriggers() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_TRIGGERS, null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to clear triggers in the database. " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the given trigger ids in chunks of MAX_INLINE_ARGS placeholders inside one
     * transaction. For example, 23 ids become chunks of 10, 10 and 3, which gives three DELETE …
     * IN (…) statements. A failure in any chunk also rolls back the chunks before it.
     */
    public void deleteTriggers(@NonNull List<String> ids) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            List<List<String>> splittedIds = SplitList.splitList(ids, MAX_INLINE_ARGS);
            for (List<String> subIds : splittedIds) {
                StringBuilder sb = new StringBuilder();
                sb.append("DELETE FROM ").append(TABLE_TRIGGERS).append(" WHERE ").append(KEY_ID).append(" IN (");
                int numIdsInSub = subIds.size();
                // Writes one ? per id, with a comma between neighbours; three ids give ?, ?, ?.
                for (int i = 0; i < numIdsInSub; i++) {
                    sb.append("?");
                    if (i < numIdsInSub - 1) {
                        sb.append(", ");
                    }
                }
                sb.append(");");
                // The ids are bound as arguments rather than concatenated, so their text never
                // becomes part of the SQL.
                db.execSQL(sb.toString(), subIds.toArray());
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to delete triggers in the database. " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes every beacon that no conditions row refers to, in a single transaction.
     */
    public void deleteUnusedBeacons() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL(QUERY_DELETE_UNUSED_BEACONS);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to clear unused beacons in the database. " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    @NonNull
    public List<BeaconInfo> getBeaconInfos() {
        List<BeaconInfo> result = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(QUERY_BEACON_INFOS, null);

        if (cursor == null) {
            return result;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    try {
                        // Constructor: mac_address, uuid, major, minor, cur_zone
                        String macAddress = cursor.getString(0);
                        // UUID.fromString throws IllegalArgumentException on malformed text. The
                        // inner catch skips only that row, and the loop moves on to the next one.
                        UUID uuid = UUID.fromString(cursor.getString(1));
                        int major = cursor.getInt(2);
                        int minor = cursor.getInt(3);
                        int zone = cursor.getInt(4);
                        result.add(new BeaconInfo(macAddress, uuid, major, minor, zone));

                    } catch (IllegalArgumentException e) {
                        Log.d(TAG, "Could not parse beacon UUID. " + e.getMessage());
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Any other failure ends the loop, so the rows read before it are still returned.
            Log.e(TAG, "Error while trying get beacon infos. " + e.getMessage());
        } finally {
            // The cursor is closed on every path once it exists, including after a failure partway
            // through.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    @NonNull
    public List<String> getBeaconUuids() {
        List<String> result = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(QUERY_BEACON_UUIDS, null);

        if (cursor == null) {
            return result;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    result.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while trying get beacon uuids. " + e.getMessage());
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    @NonNull
    public List<String> getBeaconIds() {
        List<String> result = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(QUERY_BEACON_IDS, null);

        if (cursor == null) {
            return result;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    result.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while trying get beacon ids. " + e.getMessage());
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    @NonNull
    public Map<Integer, String> getBeaconHashToIdMap() {
        Map<Integer, String> result = new HashMap<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(QUERY_BEACON_HASH_TO_ID_MAP, null);

        if (cursor == null) {
            return result;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    try {
                        String beaconId = cursor.getString(0);
                        String macAddress = cursor.getString(1);
                        String uuid = cursor.getString(2);
                        int major = cursor.getInt(3);
                        int minor = cursor.getInt(4);
                        // The hash is built from the parsed UUID, so a malformed UUID string
                        // throws here and only this row is skipped.
                        int beaconHash = BeaconUtils.calculateHash(macAddress, UUID.fromString(uuid), major, minor);
                        result.put(beaconHash, beaconId);

                    } catch (IllegalArgumentException e) {
                        Log.d(TAG, "Failed to parse UUID from string. " + e.getMessage());
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while trying get beacon hash to id map. " + e.getMessage());
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Stores a beacon with both zones set to ProximityZone.UNKNOWN. A null groupPath leaves any
     * existing group_path unchanged.
     */
    public void insertOrReplaceBeacon(@NonNull String id, @NonNull String macAddress, @NonNull UUID uuid, int major, int minor, String groupPath) {
        // Both zones start UNKNOWN, matching the column defaults.
        insertOrReplaceBeacon(id, macAddress, uuid, major, minor, groupPath, ProximityZone.UNKNOWN, ProximityZone.UNKNOWN);
    }

    /**
     * Upserts by id. It first tries an UPDATE and inserts only when no row matched, so an existing
     * row keeps its primary key. A null groupPath is left out of the values, so an update keeps
     * the old path and an insert stores NULL.
     */
    public void insertOrReplaceBeacon(@NonNull String id, @NonNull String macAddress, @NonNull UUID uuid, int major, int minor, String groupPath, int curZone, int prevZone) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_MAC_ADDRESS, macAddress);
            values.put(KEY_UUID, uuid.toString());
            values.put(KEY_MAJOR, major);
            values.put(KEY_MINOR, minor);
            if (groupPath != null) {
                values.put(KEY_GROUP_PATH, groupPath);
            }
            values.put(KEY_CUR_ZONE, curZone);
            values.put(KEY_PREV_ZONE, prevZone);

            // update returns how many rows changed; 0 means no beacon with this id exists yet.
            int rows = db.update(TABLE_BEACONS, values, KEY_ID + " = ?", new String[]{id});
            if (rows == 0) {
                // Insert
                values.put(KEY_ID, id);
                db.insertOrThrow(TABLE_BEACONS, null, values);
            }

            db.setTransactionSuccessful();

        } catch (Exception e) {
            Log.e(TAG, "Error while trying to add or update beacon. " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Records a beacon's current and previous zone. An unknown id matches no row and changes
     * nothing, without any error.
     */
    public void updateBeacon(@NonNull String id, int curZone, int prevZone) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_CUR_ZONE, curZone);
            values.put(KEY_PREV_ZONE, prevZone);

            db.update(TABLE_BEACONS, values, KEY_ID + " = ?", new String[]{id});
            db.setTransactionSuccessful();

        } catch (Exception e) {
            Log.e(TAG, "Error while trying to update beacon. " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    @NonNull
    public List<String> getBeaconIdsInGroupPath(@NonNull String groupPath) {
        List<String> result = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(QUERY_BEACONS_IN_GROUP, new String[]{"%" + groupPath + "%"});

        if (cursor == null) {
            return result;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    result.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while trying get beacon ids in group path. " + e.getMessage());
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    @NonNull
    public Map<Integer, Integer> getBeaconStates() {
        Map<Integer, Integer> result = new HashMap<>();
        SQLiteDatabase db = getReadableDatabase();
        String[] projection = new String[] { KEY_MAC_ADDRESS, KEY_UUID, KEY_MAJOR, KEY_MINOR, KEY_CUR_ZONE };
        Cursor cursor = db.query(TABLE_BEACONS, projection, null, null, null, null, null);

        if (cursor == null) {
            return result;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    try {
                        // Projection: mac_address, uuid, major, minor, cur_zone
                        String macAddress = cursor.getString(0);
                        String uuidStr = cursor.getString(1);
                        int major = cursor.getInt(2);
                        int minor = cursor.getInt(3);
                        int curZone = cursor.getInt(4);

                        int beaconHash = BeaconUtils.calculateHash(macAddress, UUID.fromString(uuidStr), major, minor);
                        result.put(beaconHash, curZone);

                    } catch (IllegalArgumentException e) {
                        Log.w(TAG, "Could not parse UUID from string. " + e.getMessage());
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while trying get beacon states. " + e.getMessage());
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Inserts a new trigger. insertOrThrow fails on an id that already exists; that failure is
     * caught and logged, and the existing row stays as it was.
     */
    public void insertTrigger(@NonNull String id, int repeatTime, @NonNull Weekdays weekdays, @Nullable Date triggeredTimestamp) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_ID, id);
            // A repeat time of 0 or less is stored as Integer.MAX_VALUE; for example, -1 becomes
            // 2147483647.
            values.put(KEY_REPEAT_TIME, repeatTime > 0 ? repeatTime : Integer.MAX_VALUE);
            // Weekdays goes in through its toString, into the VARCHAR(7) column.
            values.put(KEY_WEEKDAYS, weekdays.toString());

            if (triggeredTimestamp != null) {
                // SimpleDateFormat is not thread-safe, so each call builds its own instead of
                // sharing one across callers of the shared helper.
                DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
                values.put(KEY_TRIGGERED_TS, dateFormat.format(triggeredTimestamp));
            }

            db.insertOrThrow(TABLE_TRIGGERS, null, values);
            db.setTransactionSuccessful();

        } catch (Exception e) {
            Log.e(TAG, "Error while trying to add trigger. " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Sets one trigger's triggered_ts, using the current time when the date is null. This write
     * runs without an explicit transaction, and an unknown id changes no row.
     */
    public void updateTriggeredTimestamp(@NonNull String triggerId, @Nullable Date triggeredTimestamp) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
            ContentValues values = new ContentValues();
            values.put(KEY_TRIGGERED_TS, dateFormat.format(triggeredTimestamp != null ?
                                                           triggeredTimestamp : new Date()));
            db.update(TABLE_TRIGGERS,
                      values,
                      KEY_ID + " = ?",
                      new String[]{triggerId});

        } catch (Exception e) {
            Log.e(TAG, "Error while trying to update triggered timestamp. " + e.getMessage());
        }
    }

    /**
     * Formats the timestamp once before the loop, so every listed trigger gets exactly the same
     * text, which is the current time when the date is null. All the updates commit together.
     */
    public void updateTriggeredTimestamps(@NonNull List<String> triggerIds, @Nullable Date triggeredTimestamp) {
        SQLiteDatabase db = getWritableDatabase();
        DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        String timestamp = dateFormat.format(triggeredTimestamp != null ?
                                             triggeredTimestamp : new Date());
        db.beginTransaction();
        try {
            for (String triggerId : triggerIds) {
                ContentValues values = new ContentValues();
                values.put(KEY_TRIGGERED_TS, timestamp);
                db.update(TABLE_TRIGGERS, values, KEY_ID + " = ?", new String[]{triggerId});
            }

            db.setTransactionSuccessful();

        } catch (Exception e) {
            Log.e(TAG, "Error while trying to update triggered timestamps. " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes each trigger's own timestamp in one transaction. A null Date makes format throw; that
     * is caught, and every update in the batch rolls back.
     */
    public void updateTriggeredTimestamps(@NonNull Map<String, Date> triggeredTimestamps) {
        DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Map.Entry<String, Date> entry : triggeredTimestamps.entrySet()) {
                String triggerId = entry.getKey();
                Date triggeredTimestamp = entry.getValue();

                ContentValues values = new ContentValues();
                values.put(KEY_TRIGGERED_TS, dateFormat.format(triggeredTimestamp));
                db.update(TABLE_TRIGGERS, values, KEY_ID + " = ?", new String[]{triggerId});
            }
            db.setTransactionSuccessful();

        } catch (Exception e) {
            Log.e(TAG, "Error while trying to update triggered timestamps. " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    @NonNull
    public Map<String, Date> getTriggeredTimestamps() {
        Map<String, Date> result = new HashMap<>();
        DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(QUERY_TRIGGERED_TIMESTAMPS, null);

        if (cursor == null) {
            return result;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    String triggerId = cursor.getString(0);
                    String triggeredTimestamp = cursor.getString(1);

                    try {
                        // A ParseException affects only this row; other exceptions leave the inner
                        // try and go to the outer catch, which ends the loop.
                        result.put(triggerId, dateFormat.parse(triggeredTimestamp));

                    } catch (ParseException e) {
                        Log.d(TAG, "Could not parse triggered timestamp. " + e.getMessage());
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while trying get triggered timestamps. " + e.getMessage());
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    @NonNull
    public List<String> getTriggersIds() {
        List<String> result = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(QUERY_TRIGGERS_IDS, null);

        if (cursor == null) {
            return result;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    String triggerId = cursor.getString(0);
                    result.add(triggerId);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while trying get triggers ids. " + e.getMessage());
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Adds one time window for a trigger. A trigger can hold several windows, because the table
     * has no key.
     */
    public void insertHours(@NonNull String triggerId, @NonNull Hours hours) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_TRIGGER_ID, triggerId);
            values.put(KEY_MINUTES_FROM, hours.getMinutesFrom());
            values.put(KEY_MINUTES_TO, hours.getMinutesTo());
            db.insertOrThrow(TABLE_HOURS, null, values);
            db.setTransactionSuccessful();

        } catch (Exception e) {
            Log.e(TAG, "Error while trying to add hours. " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds many windows with one compiled INSERT that is reused for each item, instead of building
     * ContentValues every time. All the rows commit together.
     */
    public void insertHours(@NonNull String triggerId, @NonNull List<Hours> hoursList) {
        SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement("INSERT INTO " +TABLE_HOURS+
                                                           " (" + KEY_TRIGGER_ID + ", " + KEY_MINUTES_FROM + ", " + KEY_MINUTES_TO + ")" +
                                                           " VALUES (?, ?, ?)");
        // beginTransactionNonExclusive starts an IMMEDIATE transaction rather than the EXCLUSIVE
        // one that beginTransaction starts, so readers using write-ahead logging are not blocked.
        db.beginTransactionNonExclusive();
        try {
            for (Hours hours : hoursList) {
                stmt.bindString(1, triggerId);
                stmt.bindLong(2, hours.getMinutesFrom());
                stmt.bindLong(3, hours.getMinutesTo());
                stmt.execute();
                // Clears the bindings so no value from this row carries over into the next.
                stmt.clearBindings();
            }

            db.setTransactionSuccessful();

        } catch (Exception e) {
            Log.e(TAG, "Error while trying to add hours. " + e.getMessage());
        } finally {
            db.endTransaction();
            // The statement is closed after the transaction ends, whether the inserts succeeded or
            // not.
            stmt.close();
        }
    }

    /**
     * Stores a trigger's condition expression as postfix tokens, one row per token in list order.
     * For the tokens [A, B, AND] it writes level 1 beacon A, level 2 beacon B and level 3 operator
     * &, so reading the rows by lvl gives back the token order.
     */
    public void insertConditions(@NonNull String triggerId, @NonNull List<RpnToken<Condition>> tokens) {
        SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement("INSERT INTO " + TABLE_CONDITIONS +
                                                           " (" + KEY_TRIGGER_ID + ", " + KEY_BEACON_ID + ", " + KEY_ZONE + ", " +
                                                           KEY_DIRECTION + ", " + KEY_OPERATOR + ", " + KEY_LEVEL + ")" +
                                                           " VALUES (?, ?, ?, ?, ?, ?)");
        db.beginTransactionNonExclusive();
        try {
            int index = 0;
            for (RpnToken<Condition> t : tokens) {
                stmt.bindString(1, triggerId);

                // A value token fills beacon, zone and direction. A null zone or direction becomes
                // SQL NULL rather than 0.
                if (t.isValue()) {
                    Condition condition = t.getValue();
                    stmt.bindString(2, condition.getBeaconId());

                    Integer zone = condition.getZone();
                    Integer direction = condition.getDirection();

                    if (zone != null) {
                        stmt.bindLong(3, zone);
                    } else {
                        stmt.bindNull(3);
                    }

                    if (direction != null) {
                        stmt.bindLong(4, direction);
                    } else {
                        stmt.bindNull(4);
                    }

                    // No operator
                    stmt.bindNull(5);

                } else if (t.isOperator()) {
                    // Condition parameters
                    stmt.bindNull(2);
                    stmt.bindNull(3);
                    stmt.bindNull(4);
                    // AND is stored as "&", any other operator as "|"
                    stmt.bindString(5, RpnToken.TYPE_OPERATOR_AND == t.getType() ? "&" : "|");
                }

                // Level
                stmt.bindLong(6, index + 1);

                // A token that is neither a value nor an operator still gets a row, with only
                // trigger_id and lvl set and every other column NULL.
                stmt.execute();
                stmt.clearBindings();
                index++;
            }

            db.setTransactionSuccessful();

        } catch (Exception e) {
            Log.e(TAG, "Error while trying to add hours. " + e.getMessage());
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Links one trigger to one notification. Calling it again with the same pair adds a duplicate
     * row.
     */
    public void connectTriggerToNotification(@NonNull String triggerId, @NonNull String notificationId) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_TRIGGER_ID, triggerId);
            values.put(KEY_NOTIFICATION_ID, notificationId);
            db.insertOrThrow(TABLE_TRIGGERS_TO_NOTIFICATIONS, null, values);
            db.setTransactionSuccessful();

        } catch (Exception e) {
            Log.e(TAG, "Error while trying to add trigger to notification. " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Links all the given notifications in one transaction, so a failure on any insert leaves none
     * of them stored.
     */
    public void connectTriggerToNotifications(@NonNull String triggerId, @NonNull List<String> notificationsIds) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (String notificationId : notificationsIds) {
                ContentValues values = new ContentValues();
                values.put(KEY_TRIGGER_ID, triggerId);
                values.put(KEY_NOTIFICATION_ID, notificationId);
                db.insertOrThrow(TABLE_TRIGGERS_TO_NOTIFICATIONS, null, values);
            }
            db.setTransactionSuccessful();

        } catch (Exception e) {
            Log.e(TAG, "Error while trying to add trigger to notifications. " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Does the same as the List overload, but takes an array of notification ids.
     */
    public void connectTriggerToNotifications(@NonNull String triggerId, @NonNull String[] notificationsIds) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (String notificationId : notificationsIds) {
                ContentValues values = new ContentValues();
                values.put(KEY_TRIGGER_ID, triggerId);
                values.put(KEY_NOTIFICATION_ID, notificationId);
                db.insertOrThrow(TABLE_TRIGGERS_TO_NOTIFICATIONS, null, values);
            }
            db.setTransactionSuccessful();

        } catch (Exception e) {
            Log.e(TAG, "Error while trying to add trigger to notifications. " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    @NonNull
    public List<String> getNotificationsIds(@NonNull String triggerId) {
        List<String> result = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(QUERY_NOTIFICATIONS_IDS, new String[] { triggerId });

        if (cursor == null) {
            return result;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    String notificationId = cursor.getString(0);
                    result.add(notificationId);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while trying get notification ids. " + e.getMessage());
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    public boolean exportDb(@NonNull Context context, @NonNull String filePath) {
        // Wraps the path in a File and hands it to the File overload.
        return exportDb(context, new File(filePath));
    }

    /**
     * Copies the database file byte for byte to destFile using Commons IO. It logs and returns
     * false on any exception, such as a missing source or a target that cannot be written.
     */
    public boolean exportDb(@NonNull Context context, @NonNull File destFile) {
        try {
            File dbFile = context.getDatabasePath(DB_NAME);

            FileUtils.copyFile(dbFile, destFile);

            return true;

        } catch (Exception e) {
            Log.e(TAG, "Failed to export database to file. " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns the first column of the first row as text. It returns an empty string when there is
     * no cursor or no row, or when reading the value fails.
     */
    private static String executeScalar(@NonNull SQLiteDatabase db, @NonNull String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.moveToFirst()) {
            String result = "";
            try {
                result = cursor.getString(0);
            } catch (Exception e) {
                Log.e(TAG, "Error while trying execute scalar. " + e.getMessage());
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            return result;
        } else {
            return "";
        }
    }

    @NonNull
    public List<GeofenceRegion> getGeofences() {
        List<GeofenceRegion> result = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(QUERY_GEOFENCES, null);

        if (cursor == null) {
            return result;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    String groupId = cursor.getString(0);
                    Double latitude = cursor.getDouble(1);
                    Double longitude = cursor.getDouble(2);
                    int radius = cursor.getInt(3);

                    // The cast only widens the whole-meter value, so a stored 150 becomes 150.0.
                    result.add(new GeofenceRegion(groupId, latitude, longitude, (float) radius, null));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while trying get geofences. " + e.getMessage());
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Looks up the path stored for a beacon group id, or returns null. LIKE with no wildcards
     * matches the id text but ignores ASCII case, and any % or _ in groupId acts as a wildcard.
     */
    public String getBeaconGroupPath(String groupId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(QUERY_GROUP_PATH, new String[] { groupId });

        if (cursor == null) {
            return null;
        }

        String retrievedGroupPath = "";
        String retrievedGroupId = "";

        try {
            if (cursor.moveToFirst()) {
                do {
                    // Each row overwrites the one before, so when several rows match, only the
                    // last one read is kept.
                    retrievedGroupPath = cursor.getString(0);
                    retrievedGroupId = cursor.getString(1);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error whulte trying get beacon group path. " + e.getMessage());
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        // This exact, case-sensitive comparison makes the result count only when the last row read
        // equals groupId. A case-only match found by LIKE gives null.
        if (retrievedGroupId.equals(groupId)) {
            return retrievedGroupPath;
        } else {
            return null;
        }
    }
}
