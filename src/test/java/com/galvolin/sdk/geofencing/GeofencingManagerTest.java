/*
 * Checks that GeofencingManager tells every listener of a region about a transition, even when
 * each listener removes its region while being told. Two listeners are added for the same request
 * id, a simulated enter transition is delivered through AndroidHost, and the test counts the calls
 * and the regions left.
 */
package com.galvolin.sdk.geofencing;

import static org.junit.Assert.assertEquals;

import com.galvolin.sdk.AndroidHost;
import com.google.android.gms.location.Geofence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofencingManagerTest {

    /** Listeners that remove their own region when told of its transition all hear of it. */
    @Test
    public void listenersMayRemoveTheirRegionsWhenToldOfATransition() {
        // The second argument is left null in this test.
        final GeofencingManager manager = new GeofencingManager(AndroidHost.app(), null);
        final List<Integer> heard = new ArrayList<>();
        // Both regions share the request id "fence-1", so one transition reaches both listeners.
        for (int i = 0; i < 2; i++) {
            manager.addRegion(new GeofenceRegion("fence-1", 48.2, 16.4, 100f, null), new GeofenceRegionListener.Stub() {
                @Override
                public void onGeofenceZoneStateChanged(GeofenceRegion region, int state) {
                    heard.add(state);
                    // Removing the region from inside the callback changes the manager's regions
                    // during dispatch; the second listener must still be called.
                    manager.removeRegion(region);
                }
            });
        }

        // The transition carries a new region object with the same request id as the added ones.
        AndroidHost.geofenceTransition(Geofence.GEOFENCE_TRANSITION_ENTER,
                new GeofenceRegion("fence-1", 48.2, 16.4, 100f, null));
        assertEquals(2, heard.size());
        // Both removals took effect, leaving no regions.
        assertEquals(0, manager.getRegionCount());
    }
}
