/*
 * Finds which triggers fire when one geofence group reaches a given state. A single SQL query
 * selects every trigger that has a condition on the group and is due today, inside one of its hour
 * windows and past its repeat delay. It returns all of those triggers' condition rows. The loop
 * feeds each trigger's rows into a BoolRpnSolver and keeps the ids whose expression solves true.
 */
package com.galvolin.sdk.config.datastore;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.util.Log;

import com.galvolin.sdk.util.rpn.BoolRpnSolver;

import java.util.ArrayList;
import java.util.List;

public class GeofenceConditionSolver {

    private static final String TAG = GeofenceConditionSolver.class.getSimpleName();

    /**
     * For a value row, where operator is NULL, condition_result is 1 when a positive direction
     * meets state 1 or a negative direction meets state 2, and 0 otherwise; operator rows get
     * NULL. For example, state 2 with direction -1 gives 1, and state 2 with direction 1 gives 0.
     */
    private static final String QUERY_HEAD = "" +
        "SELECT c.trigger_id,\n" +
        "CASE WHEN c.operator IS NULL THEN\n" +
        "CASE WHEN (c.direction > 0 AND 1 == ";
    private static final String QUERY_MIDDLE = ") OR (c.direction < 0 AND 2 == ";
    /**
     * STRFTIME('%w') counts Sunday as 0, and the double modulo shifts this so Monday is 0 and
     * Sunday is 6: Sunday gives -1 % 7 = -1, then +7 = 6, then % 7 = 6, and weekdays must contain
     * that digit. The minute value counts minutes since local midnight, so 14:30 gives 870.
     * Because hours is LEFT JOINed, a trigger with no hours row gets NULL from BETWEEN and is
     * excluded. Sorting by trigger_id then lvl delivers each trigger's rows together in RPN order.
     */
    private static final String QUERY_TAIL = ") THEN 1 ELSE 0 END ELSE NULL\n" +
        "END condition_result,\n" +
        "c.operator\n" +
        "FROM conditions c\n" +
        "LEFT JOIN geofences b\n" +
        "ON b.group_id = c.beacon_id\n" +
        "WHERE c.trigger_id IN (\n" +
        "SELECT DISTINCT t.id\n" +
        "FROM triggers t\n" +
        "INNER JOIN conditions c\n" +
        "ON c.trigger_id = t.id\n" +
        "LEFT JOIN hours h\n" +
        "ON t.id = h.trigger_id\n" +
        "WHERE c.beacon_id = ?\n" +
        "AND (" +
        "t.weekdays IS NULL\n" +
        "OR t.weekdays LIKE ('%' || ((((STRFTIME('%w', DATE('now', 'localtime')) - 1) % 7) + 7) % 7) || '%')" +
        ")\n" +
        "AND (" +
        "STRFTIME('%s', DATETIME('now', 'localtime')) - STRFTIME('%s', DATETIME(DATE('now', 'localtime')))) / 60 " +
        "BETWEEN h.minutes_from AND h.minutes_to\n" +
        "AND (" +
        "t.repeat_time IS NULL " +
        "OR t.triggered_ts IS NULL " +
        "OR (STRFTIME('%s', DATETIME('now', 'localtime')) - STRFTIME('%s', t.triggered_ts) >= t.repeat_time)" +
        ")\n" +
        ")\n" +
        "ORDER BY c.trigger_id,\n" +
        "c.lvl";
    private static final int INDEX_TRIGGER_ID = 0;
    private static final int INDEX_CONDITION_RESULT = 1;
    private static final int INDEX_OPERATOR = 2;

    public static List<String> findSatisfyingTriggers(@NonNull BeaconDatabase db, @NonNull String groupId, @NonNull Integer state) {
        List<String> satisfiedTriggerIds = new ArrayList<>();
        SQLiteDatabase database = db.getReadableDatabase();
        // state is written straight into the SQL text, while groupId is bound to the one ?
        // parameter.
        String query = QUERY_HEAD + state.toString() + QUERY_MIDDLE + state.toString() + QUERY_TAIL;
        Cursor cursor = database.rawQuery(query, new String[] {groupId});
        Log.d(TAG, QUERY_HEAD);
        if (cursor == null) {
            return satisfiedTriggerIds;
        }
        BoolRpnSolver solver = null;
        try {
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(INDEX_TRIGGER_ID);
                    if (solver == null || !id.equals(solver.getId())) {
                        // solve rpn just after inputs are ALL PRESENTED
                        if (solver != null && solver.solve()) {
                            satisfiedTriggerIds.add(solver.getId());
                        }
                        solver = new BoolRpnSolver(id);
                    }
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
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        // in case if we haven't added triggered trigger
        if (solver != null && !solver.isEmpty() && solver.solve()) {
            satisfiedTriggerIds.add(solver.getId());
        }
        return satisfiedTriggerIds;
    }
}
