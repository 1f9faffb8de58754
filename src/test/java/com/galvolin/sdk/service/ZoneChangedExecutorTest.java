/*
 * Builds a config of two beacons and seven triggers, imports it into the Robolectric app and
 * checks which trigger ids ZoneChangedExecutor returns as beacons move between proximity zones.
 * Static helpers build the nano protobuf conditions (leaf, and, or, an operand of an unknown
 * source type), the triggers and their time windows, and zone() sends each move to the one shared
 * executor. The assertions depend on their order: each move leaves beacon zones and fire times
 * behind that later calls see. A real sleep separates the last two calls so that a repeat time can
 * pass.
 */
package com.galvolin.sdk.service;

import static org.junit.Assert.assertEquals;

import com.galvolin.protobuf.config.nano.BeaconFactory;
import com.galvolin.protobuf.config.nano.ConditionFactory;
import com.galvolin.protobuf.config.nano.ConfigFactory;
import com.galvolin.protobuf.config.nano.TriggerFactory;
import com.galvolin.protobuf.config.structure.nano.BeaconGroupFactory;
import com.galvolin.sdk.AndroidHost;
import com.galvolin.sdk.config.datastore.ConfigImporter;
import com.galvolin.sdk.scanner.ProximityZone;
import com.google.protobuf.nano.MessageNano;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** The condition rules that pick the triggers of a beacon's zone change. */
@RunWith(RobolectricTestRunner.class)
public class ZoneChangedExecutorTest {

    /**
     * Direction codes that leaf() writes into Condition.direction.
     */
    private static final int ENTER = 1;
    private static final int LEAVE = 2;

    /**
     * JUnit 4 makes a new test instance per test method, so each test starts with a fresh
     * executor.
     */
    private final ZoneChangedExecutor executor = new ZoneChangedExecutor();

    @Test
    public void andOrDirectionZoneWeekdaysHoursAndRepeatTimePickTheTriggers() throws Exception {
        Calendar now = Calendar.getInstance();
        // Maps Calendar's SUNDAY=1..SATURDAY=7 onto Monday=0..Sunday=6, the bit order the weekdays
        // mask uses below. For example, Monday gives (2 + 5) % 7 = 0 and Sunday gives (1 + 5) % 7
        // = 6.
        int today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // Minute of the day, 0 to 1439.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // A window that never contains the current minute, so "otherhours" cannot fire. At 09:30
        // the minute is 570 and the window is 630 to 690. Any start below 1300 keeps minute + 120
        // under 1440, and later in the day the window 0 to 10 lies wholly before now.
        int[] otherHours = minute < 1300 ? new int[]{minute + 60, minute + 120} : new int[]{0, 10};

        ConfigFactory.Config config = new ConfigFactory.Config();
        config.marker = "m";
        config.structure = new BeaconGroupFactory.BeaconGroup();
        config.structure.id = "g";
        // The two beacons share a uuid and major and differ only by minor.
        config.structure.beacons = new BeaconFactory.Beacon[]{beacon("a", 1), beacon("b", 2)};
        config.triggers = new TriggerFactory.Trigger[]{
                trigger("and", 0, and(leaf("a", ENTER, ProximityZone.NEAR), leaf("b", ENTER, ProximityZone.NEAR))),
                // An operand of an unknown source type adds nothing, last as elsewhere; this
                // trigger's rows are solved before those of "and".
                trigger("a-last-unknown", 0, and(leaf("b", ENTER, ProximityZone.NEAR), unknown())),
                trigger("or", 0, or(leaf("a", ENTER, ProximityZone.IMMEDIATE), leaf("b", ENTER, ProximityZone.IMMEDIATE))),
                trigger("leave", 0, leaf("a", LEAVE, ProximityZone.NEAR)),
                trigger("repeat", 1, leaf("a", ENTER, ProximityZone.FAR)),
                time(trigger("otherday", 0, leaf("a", ENTER, ProximityZone.FAR)), 127 & ~(1 << today), null),
                time(trigger("otherhours", 0, leaf("a", ENTER, ProximityZone.FAR)), 127, otherHours)};
        // The triggers reach the executor only through this import into the app, so it must come
        // before any zone call.
        ConfigImporter.importConfig(AndroidHost.app(), MessageNano.toByteArray(config));

        // Beacon a entering NEAR satisfies only half of "and", so nothing fires yet.
        assertEquals(Collections.emptyList(), zone("a", ProximityZone.NEAR, ProximityZone.UNKNOWN));
        // Beacon b entering NEAR completes "and", because a's earlier NEAR still counts, and it
        // also satisfies "a-last-unknown" alone.
        assertEquals(Arrays.asList("a-last-unknown", "and"), zone("b", ProximityZone.NEAR, ProximityZone.UNKNOWN));
        // Leaving NEAR for FAR fires "leave" and "repeat". "otherday" and "otherhours" have the
        // same condition but are held back by their time windows.
        assertEquals(Arrays.asList("leave", "repeat"), zone("a", ProximityZone.FAR, ProximityZone.NEAR));
        assertEquals(Arrays.asList("or"), zone("a", ProximityZone.IMMEDIATE, ProximityZone.FAR));
        // Fired ones wait for their repeat time: "leave" has none and never repeats.
        assertEquals(Collections.emptyList(), zone("a", ProximityZone.FAR, ProximityZone.NEAR));
        // 2.1 s outlasts the repeatTime of 1 on "repeat", so the same move fires it again while
        // "leave" stays silent.
        Thread.sleep(2100);
        assertEquals(Arrays.asList("repeat"), zone("a", ProximityZone.FAR, ProximityZone.NEAR));
    }

    /**
     * Arguments go in the order current zone, then previous zone, as execute takes them.
     */
    private List<String> zone(String beaconId, int curZone, int previousZone) {
        return executor.execute(AndroidHost.app(), beaconId, curZone, previousZone);
    }

    private static BeaconFactory.Beacon beacon(String id, int minor) {
        BeaconFactory.Beacon beacon = new BeaconFactory.Beacon();
        beacon.id = id;
        beacon.uuid = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
        beacon.major = 1;
        beacon.minor = minor;
        return beacon;
    }

    /**
     * A condition on one beacon's zone change, with source type 2; unknown() changes this type to
     * 3.
     */
    private static ConditionFactory.Condition leaf(String beaconId, int direction, int zone) {
        ConditionFactory.Condition condition = new ConditionFactory.Condition();
        condition.sourceType = 2;
        condition.sourceId = beaconId;
        condition.direction = direction;
        condition.zone = zone;
        return condition;
    }

    private static ConditionFactory.Condition unknown() {
        ConditionFactory.Condition condition = leaf("a", ENTER, ProximityZone.NEAR);
        condition.sourceType = 3;
        return condition;
    }

    private static ConditionFactory.Condition and(ConditionFactory.Condition... conditions) {
        ConditionFactory.Condition condition = new ConditionFactory.Condition();
        condition.and = conditions;
        return condition;
    }

    private static ConditionFactory.Condition or(ConditionFactory.Condition... conditions) {
        ConditionFactory.Condition condition = new ConditionFactory.Condition();
        condition.or = conditions;
        return condition;
    }

    private static TriggerFactory.Trigger trigger(String id, int repeatTime, ConditionFactory.Condition condition) {
        TriggerFactory.Trigger trigger = new TriggerFactory.Trigger();
        trigger.id = id;
        trigger.repeatTime = repeatTime;
        trigger.condition = condition;
        return trigger;
    }

    /**
     * weekdays is a bit mask with Monday as bit 0, so 127 allows all seven days. A null hours
     * array leaves the trigger without an hours range, and a non-null one gives exactly one range,
     * from hours[0] to hours[1].
     */
    private static TriggerFactory.Trigger time(TriggerFactory.Trigger trigger, int weekdays, int[] hours) {
        trigger.time = new TriggerFactory.Trigger.Time();
        trigger.time.weekdays = weekdays;
        if (hours != null) {
            TriggerFactory.Trigger.Time.Hours range = new TriggerFactory.Trigger.Time.Hours();
            range.from = hours[0];
            range.to = hours[1];
            trigger.time.hours = new TriggerFactory.Trigger.Time.Hours[]{range};
        }
        return trigger;
    }
}
