/*
 * Immutable pair of a group id and its path string, both set once in the constructor and returned
 * unchanged by the getters.
 */
package com.galvolin.sdk.config.datastore;

/**
 * A beacon group id with its path of group ids from the root, e.g. "/parent/child", as
 * FastBeaconGroupInserter stores it in beacon_groups.
 */
public class GroupPath {
	private final String mId;
	private final String mPath;

	public GroupPath(String id, String path) {
		mId = id;
		mPath = path;
	}

	public String getId() {
		return mId;
	}

	public String getPath() {
		return mPath;
	}
}
