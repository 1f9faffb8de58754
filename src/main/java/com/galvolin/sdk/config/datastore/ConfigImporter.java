/*
 * Stores a protobuf-encoded configuration locally and returns its marker. importConfig parses the
 * bytes and rewrites the beacon tables by walking the nested group tree with importGroup, which
 * feeds three batch inserters. Only after that does it import triggers, because their group
 * conditions read the beacons that were just committed. Each trigger's condition is a nested
 * and/or tree that importConditionLeaf and importConditionLeafOperator flatten recursively into
 * one RpnBuilder token list. Notifications, content containers and actions go to ActionDatastore
 * after it is cleared, and a not-modified status or unparsable bytes return before any storage is
 * touched.
 */
package com.galvolin.sdk.config.datastore;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.galvolin.protobuf.config.action.nano.ActionFactory;
import com.galvolin.protobuf.config.action.nano.ContentContainerFactory;
import com.galvolin.protobuf.config.action.nano.NotificationFactory;
import com.galvolin.protobuf.config.nano.BeaconFactory;
import com.galvolin.protobuf.config.nano.ConditionFactory;
import com.galvolin.protobuf.config.nano.ConfigFactory;
import com.galvolin.protobuf.config.nano.StatusFactory;
import com.galvolin.protobuf.config.nano.TriggerFactory;
import com.galvolin.protobuf.config.structure.nano.BeaconGroupFactory;
import com.galvolin.sdk.config.Condition;
import com.galvolin.sdk.config.Direction;
import com.galvolin.sdk.config.Hours;
import com.galvolin.sdk.config.Weekdays;
import com.galvolin.sdk.geofencing.GeofenceRegion;
import com.galvolin.sdk.util.rpn.RpnBuilder;
import com.galvolin.sdk.util.rpn.RpnToken;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ConfigImporter {
	private static final String TAG = "ConfigImporter";

	/**
	 * Returns the marker on success or when not modified, and null only when the bytes do not
	 * parse as a Config. Store failures of single items are logged, not reported to the caller.
	 */
	@Nullable
	public static String importConfig(@NonNull Context context, @NonNull byte[] protobufBinary) {
		Log.d(TAG, "importConfig");
		try {
			ConfigFactory.Config config = ConfigFactory.Config.parseFrom(protobufBinary);
			/* Not modified: nothing to import, only the marker is returned. */
			if (StatusFactory.NOT_MODIFIED == config.status) {
				return config.marker;
			}

			BeaconDatabase beaconsDb = BeaconDatabase.getInstance(context);

			if (config.structure != null) {
				// A missing or malformed default UUID stays null, and importGroup then skips every
				// beacon that lacks its own UUID.
				UUID defaultUuid = null;
				if ((config.defaultUuid != null) && (config.defaultUuid.length() > 0)) {
					try {
						defaultUuid = UUID.fromString(config.defaultUuid);
					} catch (IllegalArgumentException e) {
						Log.e(TAG, "Could not parse default uuid from string. " + e.getMessage());
					}
				}

				FastBeaconInserter inserter = new FastBeaconInserter(beaconsDb);
				FastGeofenceInserter geofenceInserter = new FastGeofenceInserter();
				FastBeaconGroupInserter beaconGroupInserter = new FastBeaconGroupInserter();
				importGroup(inserter, geofenceInserter, beaconGroupInserter, config.structure, defaultUuid, null);
				// Beacons are committed here, before triggers are imported, because group
				// conditions look up beacon ids by group path.
				inserter.finish();
				// Geofences and group paths are only collected during the walk and written now,
				// each batch in its own transaction.
				geofenceInserter.insertAllGeolocations(beaconsDb);
				geofenceInserter.finish();
				beaconGroupInserter.insertAllBeaconGroups(beaconsDb);
				beaconGroupInserter.finish();
			}

			// The triggered timestamps are read before clear and written back once the triggers
			// are reinserted, so they are carried across the clear.
			Map<String, Date> triggeredTimestamps = beaconsDb.getTriggeredTimestamps();
			beaconsDb.clear();
			if ((config.triggers != null) && (config.triggers.length > 0)) {
				importTriggers(beaconsDb, config.triggers);
			}
			beaconsDb.updateTriggeredTimestamps(triggeredTimestamps);
			beaconsDb.deleteUnusedBeacons();

			// The clear runs even when the config has no notifications, containers or actions, so
			// an empty list empties the store.
			ActionDatastore.clear(context);

			if ((config.notifications != null) && (config.notifications.length > 0)) {
				importNotifications(context, config.notifications);
			}

			if ((config.containers != null) && (config.containers.length > 0)) {
				importContentContainers(context, config.containers);
			}

			if ((config.actions != null) && (config.actions.length > 0)) {
				importActions(context, config.actions);
			}

			if (config.defaultContainer != null) {
				importDefaultContentContainer(context, config.defaultContainer);
			}

			return config.marker;
		}  catch (InvalidProtocolBufferNanoException e) {
			Log.e(TAG, "Could not parse protobuf schema from byte array. " + e.getMessage());
		}

		return null;
	}

	/**
	 * Walks the group tree depth first and builds each path by appending "/" and the group id to
	 * the parent's path. For root "a" with child "b", the beacons of "b" get "/a/b". Every level
	 * receives the same default UUID.
	 */
	private static void importGroup(@NonNull FastBeaconInserter inserter, @NonNull FastGeofenceInserter geofenceInserter, @NonNull FastBeaconGroupInserter beaconGroupInserter, @NonNull BeaconGroupFactory.BeaconGroup group, UUID defaultUuid, @Nullable String groupPath) {
		Log.d(TAG, "importGroup");
		groupPath = ((groupPath == null) ? "" : groupPath) + "/" + group.id;

		if (group.id != null) { /* IDs can be optional */
			GroupPath gp = new GroupPath(group.id, groupPath);
			beaconGroupInserter.addGroupPath(gp);
		}

		// A geofence needs both an id and a location, and the int radius is passed on as a float.
		if ((group.id != null) && (group.location != null)) {
			double latitude = group.location.latitude;
			double longitude = group.location.longitude;
			int radius = group.location.radius;
			GeofenceRegion geofenceRegion = new GeofenceRegion(group.id, latitude, longitude, (float) radius, null);
			geofenceInserter.addGeolocation(geofenceRegion);
		}
		if (group.beacons != null) {
			for (BeaconFactory.Beacon beacon : group.beacons) {
				try {
					// A beacon's own non-empty UUID wins over the default, and with neither the
					// beacon is skipped. A malformed UUID skips only that beacon, and the loop
					// goes on.
					UUID uuid = ((beacon.uuid != null) && (beacon.uuid.length() > 0)) ? UUID.fromString(beacon.uuid) : defaultUuid;
					if (uuid != null) {
						inserter.insertOrReplace(beacon.id, beacon.macAddress, uuid, beacon.major, beacon.minor, groupPath);
					}
				} catch (IllegalArgumentException e) {
					Log.d(TAG, "Invalid UUID format. " + e.getMessage());
				}
			}
		}
		if (group.groups != null) {
			for (BeaconGroupFactory.BeaconGroup subGroup : group.groups) {
				importGroup(inserter, geofenceInserter, beaconGroupInserter, subGroup, defaultUuid, groupPath);
			}
		}
	}

	/**
	 * For each trigger, stores its schedule, hours, condition tokens and notification links under
	 * the trigger id. Missing time data widens the schedule: no weekdays means the whole week, and
	 * no hour ranges means all day.
	 */
	private static void importTriggers(@NonNull BeaconDatabase db, @NonNull TriggerFactory.Trigger[] triggers) {
		Log.d(TAG, "importTriggers");
		for (TriggerFactory.Trigger trigger : triggers) {
			Weekdays weekdays = null;
			List<Hours> hours = new ArrayList<>();
			if (trigger.time != null) {
				weekdays = Weekdays.fromFlags(trigger.time.weekdays);
				if (trigger.time.hours != null) {
					for (TriggerFactory.Trigger.Time.Hours duration : trigger.time.hours) {
						// Each range arrives as from and to minute values and is passed unchanged
						// to Hours.fromMinutes.
						hours.add(Hours.fromMinutes(duration.from, duration.to));
					}
				}
			}

			if (weekdays == null) {
				weekdays = Weekdays.wholeWeek();
			}

			if (hours.isEmpty()) {
				hours.add(Hours.allDay());
			}

			db.insertTrigger(trigger.id, trigger.repeatTime, weekdays, null);
			db.insertHours(trigger.id, hours);

			if (trigger.condition != null) {
				// A trigger without a condition gets no condition tokens stored.
				importCondition(db, trigger.condition, trigger.id);
			}

			/* Connect Notifications */
			db.connectTriggerToNotifications(trigger.id, trigger.triggeredNotifications);
		}
	}

	/**
	 * However deeply the tree is nested, it goes into a single builder, and the result is stored
	 * once for the trigger.
	 */
	private static void importCondition(@NonNull BeaconDatabase db, @NonNull ConditionFactory.Condition condition, @NonNull String triggerId) {
		Log.d(TAG, "importCondition");
		RpnBuilder<Condition> rpnBuilder = new RpnBuilder<>();
		importConditionLeaf(db, condition, rpnBuilder);

		db.insertConditions(triggerId, rpnBuilder.build());
	}

	/**
	 * Appends one condition to the RPN builder and returns how many values it added. "and" is
	 * checked before "or", and a plain leaf only when both are empty. A return of 0, for example
	 * an unknown source type, tells the caller not to emit an operator for it.
	 */
	private static int importConditionLeaf(@NonNull BeaconDatabase db, @NonNull ConditionFactory.Condition condition, @NonNull RpnBuilder<Condition> rpnBuilder) {
		int leafCounter = 0;

		if ((condition.and != null) && (condition.and.length > 0)) {
			leafCounter += importConditionLeafOperator(db, condition.and, rpnBuilder, '&');
		} else if ((condition.or != null) && (condition.or.length > 0)) {
			leafCounter += importConditionLeafOperator(db, condition.or, rpnBuilder, '|');
		} else if (condition.sourceId != null) {
			/* Any other direction maps to STAY. */
			int direction;
			switch (condition.direction) {
				case ConditionFactory.Condition.IN:
					direction = Direction.IN;
					break;
				case ConditionFactory.Condition.OUT:
					direction = Direction.OUT;
					break;
				default:
					direction = Direction.STAY;
					break;
			}

			switch (condition.sourceType) {
				case ConditionFactory.Condition.GROUP:
					/* The group itself plus every beacon under its path. */
					List<String> beaconIds = db.getBeaconIdsInGroupPath("/" + condition.sourceId); /* Append '/' in front to make it an absolute path. */
					int numBeaconIds = beaconIds.size();

					// For group "g" holding beacons b1 and b2, the tokens read ( g | b1 | b2 ) and
					// the count is 3. With no beacons, only g is added, without brackets, and the
					// count is 1.
					if (numBeaconIds > 0) {
						rpnBuilder.addOpenBracket();
					}
					Condition beaconGroupCondition = Condition.fromBeacon(condition.sourceId, condition.zone, direction);
					rpnBuilder.addValue(beaconGroupCondition);

					if (numBeaconIds > 0) {
						rpnBuilder.addOr();
					}
					leafCounter++;

					for (int i = 0; i < numBeaconIds; ++i) {
						Condition typedCondition = Condition.fromBeacon(beaconIds.get(i), condition.zone, direction);
						rpnBuilder.addValue(typedCondition);

						// No OR follows the last beacon, so every OR sits between two values.
						if (i < (numBeaconIds - 1)) {
							rpnBuilder.addOr();
						}
						leafCounter++;
					}

					if (numBeaconIds > 0) {
						rpnBuilder.addCloseBracket();
					}
					break;
				case ConditionFactory.Condition.BEACON:
					Condition typedCondition = Condition.fromBeacon(condition.sourceId, condition.zone, direction);
					rpnBuilder.addValue(typedCondition);
					leafCounter++;
					break;
				// Nothing is added and the count stays 0, which makes a calling operator skip this
				// operand.
				default:
					Log.d(TAG, "Unknown condition sourceType.");
					break;
			}
		}

		return leafCounter;
	}

	/**
	 * Brackets are added only around two or more operands. An operator goes in front of an operand
	 * only if that operand and an earlier one added a value. For [A, unknown, B] with '&' the result
	 * is ( A & B ), and for [A, unknown] it is ( A ).
	 */
	private static int importConditionLeafOperator(@NonNull BeaconDatabase db, @NonNull ConditionFactory.Condition[] conditions, @NonNull RpnBuilder<Condition> rpnBuilder, char operator) {
		// Counts values across the operands so far, not operands, because a group operand can add
		// several values.
		int leafCounter = 0;

		if (conditions.length > 1) {
			rpnBuilder.addOpenBracket();
		}
		for (int i = 0; i < conditions.length; ++i) {
			// The token count before this operand is the index where its operator will be placed.
			int start = rpnBuilder.getTokens().size();
			int count = importConditionLeaf(db, conditions[i], rpnBuilder);

			// The first operand that adds values gets no operator, so n contributing operands get
			// n-1 operators. For example, [A, B, C] with '&' becomes ( A & B & C ).
			if ((leafCounter > 0) && (count > 0)) {
				rpnBuilder.addOperator(operator);
				// Moved in front of this operand's tokens.
				List<RpnToken<Condition>> tokens = rpnBuilder.getTokens();
				tokens.add(start, tokens.remove(tokens.size() - 1));
			}

			leafCounter += count;
		}
		if (conditions.length > 1) {
			rpnBuilder.addCloseBracket();
		}

		return leafCounter;
	}

	/**
	 * Each notification is stored on its own, and an IOException is logged while the loop goes on,
	 * so one failing item does not stop the rest.
	 */
	private static void importNotifications(@NonNull Context context, @NonNull NotificationFactory.Notification[] notifications) {
		for (NotificationFactory.Notification notification : notifications) {
			try {
				ActionDatastore.storeNotification(context, notification);
			} catch (IOException e) {
				Log.e(TAG, "Failed to store notification. " + e.getMessage());
			}
		}
	}

	/**
	 * Same per-item handling as notifications: a failed container is logged and skipped.
	 */
	private static void importContentContainers(@NonNull Context context, @NonNull ContentContainerFactory.ContentContainer[] contentContainers) {
		for (ContentContainerFactory.ContentContainer container : contentContainers) {
			try {
				ActionDatastore.storeContentContainer(context, container);
			} catch (IOException e) {
				Log.e(TAG, "Failed to store content container. " + e.getMessage());
			}
		}
	}

	/**
	 * A storage failure is only logged, and importConfig still returns the marker.
	 */
	private static void importDefaultContentContainer(@NonNull Context context, @NonNull ContentContainerFactory.ContentContainer contentContainer) {
		try {
			ActionDatastore.storeDefaultContentContainer(context, contentContainer);
		} catch (IOException e) {
			Log.e(TAG, "Failed to store default content container. " + e.getMessage());
		}
	}

	/**
	 * Same per-item handling: a failed action is logged and the remaining actions are still
	 * stored.
	 */
	private static void importActions(@NonNull Context context, @NonNull ActionFactory.Action[] actions) {
		for (ActionFactory.Action action : actions) {
			try {
				ActionDatastore.storeAction(context, action);
			} catch (IOException e) {
				Log.e(TAG, "Failed to store action. " + e.getMessage());
			}
		}
	}
}
