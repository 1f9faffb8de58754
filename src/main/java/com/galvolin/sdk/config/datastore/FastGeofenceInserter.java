/*
 * Writes a batch of geofence regions into the geofences table in one transaction that replaces the
 * rows already there. Callers queue regions with addGeolocation and then call
 * insertAllGeolocations. That call opens the writable database, compiles one reusable INSERT,
 * starts the transaction, clears the table and writes the rows. Nothing is committed until finish,
 * which ends the transaction and closes the statement and database that both steps share through
 * fields.
 */
package com.galvolin.sdk.config.datastore;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;
import android.util.Log;

import com.galvolin.sdk.geofencing.GeofenceRegion;

import java.util.ArrayList;
import java.util.List;

public class FastGeofenceInserter {

    private static final String TAG = FastGeofenceInserter.class.getSimpleName();

    private SQLiteDatabase mDatabase;
    /**
     * The statement is compiled once per batch and rebound for each row, so insertOrReplace only
     * works after insertAllGeolocations has set it.
     */
    private SQLiteStatement mStmt;
    private List<GeofenceRegion> mGeoLocations = new ArrayList<>();

    public void addGeolocation(GeofenceRegion geofenceRegion) {
        mGeoLocations.add(geofenceRegion);
    }

    public void insertAllGeolocations(@NonNull BeaconDatabase db) {
        mDatabase = db.getWritableDatabase();
        mStmt = mDatabase.compileStatement("INSERT OR REPLACE INTO geofences (group_id, latitude, longitude, radius) VALUES (?, ?, ?, ?)");
        mDatabase.beginTransactionNonExclusive();
        // The table has no key for INSERT OR REPLACE to match, so the previous config's rows go first.
        mDatabase.delete(BeaconDatabase.TABLE_GEOFENCES, null, null);
        for (GeofenceRegion geoLocation: mGeoLocations) {
            // The radius cast drops any fractional part, so a radius of 150.9 is stored as 150.
            insertOrReplace(
                geoLocation.getRequestId(),
                geoLocation.getLatitude(),
                geoLocation.getLongitude(),
                (int)geoLocation.getRadius()
            );
        }
    }

    public void insertOrReplace(@NonNull String id, @NonNull Double latitude, @NonNull Double longitude, int radius) {
        Log.d(TAG, "Insert geofence to database via FastGeofenceInserter");
        mStmt.bindString(1, id);
        mStmt.bindDouble(2, latitude);
        mStmt.bindDouble(3, longitude);
        mStmt.bindLong(4, radius);
        mStmt.execute();
        // Clearing the bindings means no value from this row is carried into the next one.
        mStmt.clearBindings();
    }

    public void finish() {
        mDatabase.setTransactionSuccessful();
        mDatabase.endTransaction();
        mStmt.close();
        mDatabase.close();
    }
}
