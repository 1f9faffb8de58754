/*
 * Checks LocationUtils.chooseClosestRegions: from 150 regions it returns at most 100, ordered
 * nearest first, and it measures distance with longitude as well as latitude. The first part
 * builds regions on a line north of the fix and shuffles them with a fixed seed; the second
 * compares a region to the north with a nearer one to the east.
 */
package com.galvolin.sdk.geofencing.location;

import static org.junit.Assert.assertEquals;

import com.galvolin.sdk.geofencing.GeofenceRegion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilsTest {

    @Test
    public void closestRegionsComeNearestFirstAndAtMostOneHundred() {
        // Region i lies i * 0.01 degrees north of the fix (about 1.1 km per step), given shuffled.
        List<GeofenceRegion> regions = new ArrayList<>();
        for (int i = 0; i < 150; i++) {
            regions.add(new GeofenceRegion("g" + i, 48.0 + i * 0.01, 16.0, 100f, null));
        }
        // Seed 1 makes the shuffle the same on every run, so a failure can be repeated.
        Collections.shuffle(regions, new Random(1));

        List<GeofenceRegion> closest = LocationUtils.chooseClosestRegions(48.0, 16.0, regions);

        // 150 regions go in and only the 100 nearest come out, g0 at the fix first and g99 last.
        assertEquals(100, closest.size());
        for (int i = 0; i < 100; i++) {
            assertEquals("g" + i, closest.get(i).getRequestId());
        }
        // Distance counts in longitude as well: 0.05 degrees east is nearer than 0.1 degrees north.
        List<GeofenceRegion> two = new ArrayList<>();
        two.add(new GeofenceRegion("north", 48.1, 16.0, 100f, null));
        two.add(new GeofenceRegion("east", 48.0, 16.05, 100f, null));
        // At latitude 48 a degree of longitude is about cos 48° × 111 km, so 0.05° east is about
        // 3.7 km against about 11.1 km for 0.1° north.
        assertEquals("east", LocationUtils.chooseClosestRegions(48.0, 16.0, two).get(0).getRequestId());
    }
}
