/*
 * Evaluates beacon-driven triggers kept in the SQLite tables beacons, conditions, triggers and
 * hours, and checks schedules with SQLite date functions in local time. findSatisfyingTriggers
 * runs one query that selects triggers having a condition on the given beacon and passing their
 * weekday, hour-window and repeat-time checks. It returns every condition row of those triggers in
 * lvl order. Each row goes into a BoolRpnSolver for its trigger, as a boolean value or as an
 * operator token, and the ids of triggers whose expression solves true are returned. The other
 * methods each read one value from a one-row query and fall back to 0, -1 or false when the cursor
 * is null, empty or reading fails.
 */
package com.galvolin.sdk.config.datastore;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.util.Log;

import com.galvolin.sdk.util.rpn.BoolRpnSolver;

import java.util.ArrayList;
import java.util.List;

public class BeaconConditionSolver {
    private static final String TAG = "BeaconConditionSolver";

    /**
     * Column positions in QUERY's select list: trigger_id, condition_result, operator.
     */
    private static final int INDEX_TRIGGER_ID = 0;
    private static final int INDEX_CONDITION_RESULT = 1;
    private static final int INDEX_OPERATOR = 2;

    /**
     * Dividing the zone difference by its absolute value gives its sign: prev 3 and cur 1 give 2/2
     * = 1, prev 1 and cur 3 give -1. Equal zones divide by zero, which SQLite turns into NULL, and
     * getInt reads that as 0.
     */
    private static final String QUERY_DIRECTION =
                    "SELECT (b.prev_zone - b.cur_zone) / ABS(b.prev_zone - b.cur_zone) " +
                    "FROM beacons b " +
                    "WHERE b.id = ?";

    private static final String QUERY_ZONE =
            "SELECT b.cur_zone " +
                    "FROM beacons b " +
                    "WHERE b.id = ?";

    /**
     * %w gives 0 for Sunday through 6 for Saturday. Subtracting 1 makes Monday 0, and because
     * SQLite's % keeps the sign of its left operand, ((x % 7) + 7) % 7 wraps Sunday: -1 % 7 = -1,
     * +7 = 6, 6 % 7 = 6.
     */
    private static final String QUERY_WEEKDAY = "SELECT ((((STRFTIME('%w', DATE('now', 'localtime')) - 1) % 7) + 7) % 7);";

    /**
     * Subtracts the seconds value of local midnight from that of the current local time and
     * divides by 60 using integer division, e.g. 14:30:45 gives 52245 / 60 = 870.
     */
    private static final String QUERY_HOUR = "SELECT (STRFTIME('%s', DATETIME('now', 'localtime')) - " +
                                            "STRFTIME('%s', DATETIME(DATE('now', 'localtime')))) / 60;";

    /**
     * weekdays is matched as a substring, so a value such as "0,2,4" passes on Wednesday (2); a
     * NULL weekdays value passes every day.
     */
    private static final String QUERY_CHECK_TRIGGER_WEEKDAY =
            "SELECT t.id " +
            "FROM triggers t " +
            "WHERE t.id = ? " +
            "AND (t.weekdays IS NULL " +
            "OR t.weekdays LIKE ('%' || ((((STRFTIME('%w', DATE('now', 'localtime')) - 1) % 7) + 7) % 7) || '%'));";

    /**
     * With the LEFT JOIN, a trigger that has no hours row gets NULL bounds, BETWEEN yields NULL
     * and the row is dropped. A trigger therefore needs at least one window covering the current
     * minute, and any one covering window is enough.
     */
    private static final String QUERY_CHECK_TRIGGER_HOURS =
            "SELECT t.id " +
            "FROM triggers t " +
            "LEFT JOIN hours h " +
            "ON t.id = h.trigger_id " +
            "WHERE t.id = ? " +
            "AND (STRFTIME('%s', DATETIME('now', 'localtime')) - " +
            "STRFTIME('%s', DATETIME(DATE('now', 'localtime')))) / 60 " +
            "BETWEEN h.minutes_from AND h.minutes_to;";

    /**
     * Passes when no repeat interval is set, when the trigger has never fired, or when at least
     * repeat_time seconds have passed since triggered_ts; triggered_ts is compared with local
     * time, so it has to be stored in that form.
     */
    private static final String QUERY_CHECK_TRIGGER_REPEATTIME =
            "SELECT t.id " +
            "FROM triggers t " +
            "WHERE t.id = ? " +
            "AND (t.repeat_time IS NULL " +
            "OR t.triggered_ts IS NULL " +
            "OR (STRFTIME('%s', DATETIME('now', 'localtime')) - " +
            "STRFTIME('%s', t.triggered_ts) >= t.repeat_time));";

    /**
     * The inner select picks the qualifying triggers, and the outer rows are all conditions of
     * those triggers, including ones on other beacons. An operand row (operator NULL) scores 1
     * when no zone is required, or when a positive direction finds c.zone equal to the current
     * zone, or a negative direction finds it equal to the previous zone; otherwise it scores 0. A
     * missing beacon row or a direction of 0 with a zone set scores 0. Sorting by trigger_id then
     * lvl groups each trigger's rows in the postfix order the solver consumes.
     */
    private static final String QUERY =
            "SELECT c.trigger_id, " +
            "CASE WHEN c.operator IS NULL THEN " +
            "CASE WHEN c.zone IS NULL OR (c.direction > 0 AND c.zone IS b.cur_zone) " +
            "OR (c.direction < 0 AND c.zone IS b.prev_zone) THEN 1 ELSE 0 END ELSE NULL " +
            "END condition_result, " +
            "c.operator " +
            "FROM conditions c " +
            "LEFT JOIN beacons b " +
            "ON b.id = c.beacon_id " +
            "WHERE c.trigger_id IN ( " +
                "SELECT DISTINCT t.id " +
                "FROM triggers t " +
                "INNER JOIN conditions c " +
                "ON c.trigger_id = t.id " +
                "LEFT JOIN hours h " +
                "ON t.id = h.trigger_id " +
                "WHERE c.beacon_id = ? " +
                "AND (t.weekdays IS NULL " +
                    "OR t.weekdays LIKE ('%' || ((((STRFTIME('%w', DATE('now', 'localtime')) - 1) % 7) + 7) % 7) || '%')) " +
                "AND (STRFTIME('%s', DATETIME('now', 'localtime')) - " +
                    "STRFTIME('%s', DATETIME(DATE('now', 'localtime')))) / 60 " +
                "BETWEEN h.minutes_from AND h.minutes_to " +
                "AND (t.repeat_time IS NULL OR t.triggered_ts IS NULL OR " +
                    "(STRFTIME('%s', DATETIME('now', 'localtime')) - " +
                    "STRFTIME('%s', t.triggered_ts) >= t.repeat_time)) " +
                ") " +
            "ORDER BY c.trigger_id, " +
            "c.lvl";

    @NonNull
    public static List<String> findSatisfyingTriggers(@NonNull BeaconDatabase db,
                                                      @NonNull String beaconId) {
        List<String> satisfiedTriggerIds = new ArrayList<String>();
        SQLiteDatabase database = db.getReadableDatabase();

        Cursor cursor = database.rawQuery(QUERY, new String[]{beaconId});

        if (cursor == null) {
            return satisfiedTriggerIds;
        }

        BoolRpnSolver solver = null;

        try {
            if (cursor.moveToFirst()) {
                String triggerId;
                do {
                    triggerId = cursor.getString(INDEX_TRIGGER_ID);

                    // A change of trigger id means the previous trigger's rows are complete, so it
                    // is solved before a new solver starts; this relies on QUERY sorting by
                    // trigger_id.
                    if (solver == null || !triggerId.equals(solver.getId())) {
                        if (solver != null && solver.solve()) {
                            satisfiedTriggerIds.add(solver.getId());
                        }
                        solver = new BoolRpnSolver(triggerId);
                    }

                    // An operator row and an operand row are told apart by the operator column,
                    // matching the CASE in QUERY that gives operator rows a NULL result.
                    if (cursor.isNull(INDEX_OPERATOR)) {
                        boolean value = cursor.getInt(INDEX_CONDITION_RESULT) != 0;
                        solver.putValue(value);
                    } else {
                        String operator = cursor.getString(INDEX_OPERATOR);
                        solver.putOperator(operator);
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to build rpn solver. " + e.getMessage());
        } finally {
            // Closing here runs on success, on exception and on an empty cursor alike.
            if(cursor.isClosed() == false) {
                cursor.close();
            }
        }

        // The last trigger has no following id change to flush it, so it is solved after the loop;
        // solver stays null when the query returned no rows.
        if (solver != null && !solver.isEmpty() && solver.solve()) {
            satisfiedTriggerIds.add(solver.getId());
        }
        return satisfiedTriggerIds;
    }

    /**
     *
     * @param db BeaconDatabase
     * @param beaconId beacon id
     * @return sign of (previous zone - current zone): 1 or -1,
     * 0 if the zone has not changed or the beacon is not found
     */
    public static int getBeaconDirection(@NonNull BeaconDatabase db,
                                         @NonNull String beaconId) {
        int direction = 0;
        SQLiteDatabase database = db.getReadableDatabase();

        Cursor cursor = database.rawQuery(QUERY_DIRECTION, new String[]{beaconId});

        if (cursor == null) {
            return direction;
        }

        try {
            if (cursor.moveToFirst()) {
                direction = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to get beacon direction. " + e.getMessage());
            return direction;
        } finally {
            if(cursor.isClosed() == false) {
                cursor.close();
            }
        }

        return direction;
    }

    /**
     *
     * @param db BeaconDatabase
     * @param beaconId beacon id
     * @return current beacon zone
     */
    public static int getBeaconZone(@NonNull BeaconDatabase db,
                                    @NonNull String beaconId) {
        // A missing beacon or a failed read also gives 0, which looks the same as a real zone 0.
        int zone = 0;
        SQLiteDatabase database = db.getReadableDatabase();

        Cursor cursor = database.rawQuery(QUERY_ZONE, new String[]{beaconId});

        if (cursor == null) {
            return zone;
        }

        try {
            if (cursor.moveToFirst()) {
                zone = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to get beacon zone. " + e.getMessage());
            return zone;
        } finally {
            if(cursor.isClosed() == false) {
                cursor.close();
            }
        }

        return zone;
    }

    /**
     *
     * @param db BeaconDatabase
     * @return current weekday.
     * Week starts on Monday, so:
     * 0 - Monday
     * 1 - Tuesday
     * 2 - Wednesday
     * 3 - Thursday
     * 4 - Friday
     * 5 - Saturday
     * 6 - Sunday
     */
    public static int getWeekday(@NonNull BeaconDatabase db) {
        // -1 marks failure, since real results lie in 0 to 6.
        int weekday = -1;
        SQLiteDatabase database = db.getReadableDatabase();

        Cursor cursor = database.rawQuery(QUERY_WEEKDAY, null);

        if (cursor == null) {
            return weekday;
        }

        try {
            if (cursor.moveToFirst()) {
                weekday = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to get weekday. " + e.getMessage());
            return weekday;
        } finally {
            if(!cursor.isClosed()) {
                cursor.close();
            }
        }

        return weekday;
    }

    /**
     *
     * @param db BeaconDatabase
     * @return number of minutes since midnight
     */
    public static int getHour(@NonNull BeaconDatabase db) {
        // -1 marks failure, since real results lie in 0 to 1439.
        int hour = -1;
        SQLiteDatabase database = db.getReadableDatabase();

        Cursor cursor = database.rawQuery(QUERY_HOUR, null);

        if (cursor == null) {
            return hour;
        }

        try {
            if (cursor.moveToFirst()) {
                hour = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to get hour. " + e.getMessage());
            return hour;
        } finally {
            if(!cursor.isClosed()) {
                cursor.close();
            }
        }

        return hour;
    }

    public static boolean isTriggerWeekdayValid(@NonNull BeaconDatabase db,
                                                @NonNull String triggerId) {
        // True exactly when the query yields a row, so an unknown trigger id gives false. The same
        // weekday clause is written separately into QUERY, so changing it here does not affect
        // findSatisfyingTriggers.
        boolean result = false;
        SQLiteDatabase database = db.getReadableDatabase();

        Cursor cursor = database.rawQuery(QUERY_CHECK_TRIGGER_WEEKDAY, new String[]{triggerId});

        if (cursor == null) {
            return result;
        }
        try {
            if (cursor.moveToFirst()) {
                result = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to check trigger weekday. " + e.getMessage());
            return result;
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    public static boolean isTriggerHoursValid(@NonNull BeaconDatabase db,
                                                @NonNull String triggerId) {
        // Repeats the hours clause of QUERY's subquery, including the LEFT JOIN rule that a
        // trigger without hours rows fails.
        boolean result = false;
        SQLiteDatabase database = db.getReadableDatabase();

        Cursor cursor = database.rawQuery(QUERY_CHECK_TRIGGER_HOURS, new String[]{triggerId});

        if (cursor == null) {
            return result;
        }

        try {
            if (cursor.moveToFirst()) {
                result = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to check trigger hours. " + e.getMessage());
            return result;
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    public static boolean isTriggerRepeatTimeValid(@NonNull BeaconDatabase db,
                                              @NonNull String triggerId) {
        // Repeats the repeat-time clause of QUERY's subquery; an unknown trigger id gives false
        // because no row comes back.
        boolean result = false;
        SQLiteDatabase database = db.getReadableDatabase();

        Cursor cursor = database.rawQuery(QUERY_CHECK_TRIGGER_REPEATTIME, new String[]{triggerId});

        if (cursor == null) {
            return result;
        }

        try {
            if (cursor.moveToFirst()) {
                result = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to check trigger repeat time. " + e.getMessage());
            return result;
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }
}
