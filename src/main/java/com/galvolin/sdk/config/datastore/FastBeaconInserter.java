/*
 * Batch-writes beacon rows through one compiled statement inside a transaction that lasts for the
 * inserter's whole life. The constructor opens the transaction, each insertOrReplace adds a row,
 * and finish commits and closes the database.
 */
package com.galvolin.sdk.config.datastore;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.UUID;

public class FastBeaconInserter {
	private static final String TAG = FastBeaconInserter.class.getSimpleName();

	private final SQLiteStatement mStmt;
	private final SQLiteDatabase mDatabase;

	public FastBeaconInserter(@NonNull BeaconDatabase db) {
		mDatabase = db.getWritableDatabase();
		mStmt = mDatabase.compileStatement("INSERT OR REPLACE INTO beacons (id, mac_address, uuid, major, minor, group_path) VALUES (?, ?, ?, ?, ?, ?)");
		mDatabase.beginTransactionNonExclusive();
		// Beacons of the previous config go, so none lingers in the group conditions built next.
		mDatabase.delete(BeaconDatabase.TABLE_BEACONS, null, null);
	}

	/**
	 * A null group path is stored as SQL NULL, and the bindings are cleared after each row so the
	 * statement is ready for the next one.
	 */
	public void insertOrReplace(@NonNull String id, @NonNull String macAddress, @NonNull UUID uuid, int major, int minor, String groupPath) {
		Log.d(TAG, "Insert beacon to database via FastBeaconInserter");
		mStmt.bindString(1, id);
		mStmt.bindString(2, macAddress);
		mStmt.bindString(3, uuid.toString());
		mStmt.bindLong(4, major);
		mStmt.bindLong(5, minor);
		if (groupPath != null) {
			mStmt.bindString(6, groupPath);
		} else {
			mStmt.bindNull(6);
		}

		mStmt.execute();
		mStmt.clearBindings();
	}

	/**
	 * Until this point the delete and all inserts are uncommitted. Calling
	 * setTransactionSuccessful before endTransaction makes them commit rather than roll back.
	 */
	public void finish() {
		mDatabase.setTransactionSuccessful();
		mDatabase.endTransaction();
		mStmt.close();
		mDatabase.close();
	}
}
