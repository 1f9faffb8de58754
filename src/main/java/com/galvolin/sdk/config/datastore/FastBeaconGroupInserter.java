/*
 * Writes collected group ids and paths into the beacon_groups table as one batch, through a single
 * compiled INSERT OR REPLACE statement inside a transaction that finish commits.
 */
package com.galvolin.sdk.config.datastore;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Group paths are collected in memory and written in one transaction. Call addGroupPath, then
 * insertAllBeaconGroups, then finish. The statement and database exist only after
 * insertAllBeaconGroups.
 */
public class FastBeaconGroupInserter {
	private static final String TAG = FastBeaconInserter.class.getSimpleName();

	private SQLiteDatabase mDatabase;
	private SQLiteStatement mStmt;
	private List<GroupPath> mGroupPaths;

	public FastBeaconGroupInserter() {
		mGroupPaths = new ArrayList<>();
	}

	public void addGroupPath(GroupPath groupPath) {
		mGroupPaths.add(groupPath);
	}

	/**
	 * Leaves the transaction open, so nothing is committed until finish. Calling finish before
	 * this method fails, because the database and statement are still null.
	 */
	public void insertAllBeaconGroups(@NonNull BeaconDatabase db) {
		mDatabase = db.getWritableDatabase();
		mStmt = mDatabase.compileStatement("INSERT OR REPLACE INTO beacon_groups (beacon_group_id, beacon_group_path) VALUES (?, ?)");
		mDatabase.beginTransactionNonExclusive();
		for (GroupPath groupPath : mGroupPaths) {
			insertOrReplace(groupPath.getId(), groupPath.getPath());
		}
	}

	/**
	 * Usable only after insertAllBeaconGroups has compiled the statement. A row whose key
	 * conflicts replaces the stored one.
	 */
	public void insertOrReplace(@NonNull String id, @NonNull String path) {
		Log.d(TAG, "Insert beacon group to database via FastBeaconGroupInserter");
		mStmt.bindString(1, id);
		mStmt.bindString(2, path);

		mStmt.execute();
		mStmt.clearBindings();
	}

	public void finish() {
		mDatabase.setTransactionSuccessful();
		mDatabase.endTransaction();
		mStmt.close();
		mDatabase.close();
	}
}
