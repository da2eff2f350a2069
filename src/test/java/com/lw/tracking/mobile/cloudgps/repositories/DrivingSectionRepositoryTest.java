/*
 * Drives DrivingSectionRepository's static API for one section. save(id) opens it, save(id, point)
 * adds a route point, and save(id, point, alertId) adds a point marked as an alert. The readers
 * derive everything from what was saved: the route, a per-type alert overview, the alert count,
 * the mileage, and a score that starts at 100 and loses set amounts for alerts and for the last
 * segment. After delete, reads behave as for an id never saved.
 */
package com.lw.tracking.mobile.cloudgps.repositories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.lw.tracking.mobile.cloudgps.parsing.model.entities.Route;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * D4/D5: a driving section as MainPublisher and DrivingAssistantHome store and read it. Main
 * opened the database.
 */
@RunWith(RobolectricTestRunner.class)
public class DrivingSectionRepositoryTest {

    /** One degree along a meridian, in km. */
    private static final double DEGREE_KM = 6371.0 * Math.PI / 180;

    @Test
    public void sectionKeepsRouteAlertsScoreAndMileageUntilDeleted() {
        DrivingSectionRepository.save("section-1");
        DrivingSectionRepository.save("section-1", new LatLng(10, 20));
        DrivingSectionRepository.save("section-1", new LatLng(11, 20));
        // The third point is the only alert, id 70, counted as harshBraking. Points at 10°, 11°
        // and 12° north on one meridian form two one-degree segments, so getMileage should be 2 ×
        // 111.195 ≈ 222.39 km.
        DrivingSectionRepository.save("section-1", new LatLng(12, 20), 70);

        // getRoute returns the points in the order they were saved.
        ArrayList<Route> route = DrivingSectionRepository.getRoute("section-1");
        assertEquals(3, route.size());
        assertEquals(10, route.get(0).latitude, 0);
        assertFalse(route.get(1).isAlert);
        assertTrue(route.get(2).isAlert);
        assertEquals(70, route.get(2).alertId);
        assertEquals(1, DrivingSectionRepository.getAlertOverview("section-1").getInt("harshBraking"));
        // Only the alert point counts; the two plain points add nothing.
        assertEquals(1, DrivingSectionRepository.getAlertsQty("section-1"));
        // Mileage is the sum of the segments' great-circle lengths.
        assertEquals(2 * DEGREE_KM, DrivingSectionRepository.getMileage("section-1"), 0.001);
        // Last segment 50-120 km (1.17) and one braking (5.576).
        assertEquals(100 - 1.17 - 5.576, DrivingSectionRepository.getDrivingScore("section-1"), 0.001);

        // After delete, getRoute gives an empty list rather than null, and getAlertOverview gives
        // null.
        DrivingSectionRepository.delete("section-1");
        assertTrue(DrivingSectionRepository.getRoute("section-1").isEmpty());
        assertNull(DrivingSectionRepository.getAlertOverview("section-1"));
    }

    @Test
    public void alertsCountPerTypeAndAnUnknownIdOnlyAddsThePoint() {
        DrivingSectionRepository.save("section-2");
        DrivingSectionRepository.save("section-2", new LatLng(1, 1), 69);
        DrivingSectionRepository.save("section-2", new LatLng(1, 1), 69);
        DrivingSectionRepository.save("section-2", new LatLng(1, 1), 111);
        DrivingSectionRepository.save("section-2", new LatLng(1, 1), 200);
        // Id 5 is stored as a point but counts as no alert: the route has 5 points, the alert
        // count 4.
        DrivingSectionRepository.save("section-2", new LatLng(1, 1), 5);

        assertEquals(5, DrivingSectionRepository.getRoute("section-2").size());
        assertEquals(2, DrivingSectionRepository.getAlertOverview("section-2").getInt("harshAcceleration"));
        // 111 is the road-segment speeding; 200 is not counted under this key but still adds to
        // getAlertsQty.
        assertEquals(1, DrivingSectionRepository.getAlertOverview("section-2").getInt("harshSpeedingByRoadSegment"));
        // The expected score, 100 − 5.512 − 3.104 = 91.384, takes one equal penalty per
        // acceleration and one equal penalty per speeding.
        assertEquals(4, DrivingSectionRepository.getAlertsQty("section-2"));
        // Both speedings (road segment and the unit's) lower the score alike.
        assertEquals(100 - 2 * 2.756 - 2 * 1.552, DrivingSectionRepository.getDrivingScore("section-2"), 0.001);
    }

    @Test
    public void unknownSectionReadsEmptyAndDeletingItChangesNothing() {
        // Deleting an id never saved must not throw, and the reads after it give an empty route, 0
        // km and 0 alerts.
        DrivingSectionRepository.delete("no-such-section");
        assertTrue(DrivingSectionRepository.getRoute("no-such-section").isEmpty());
        assertEquals(0, DrivingSectionRepository.getMileage("no-such-section"), 0);
        assertEquals(0, DrivingSectionRepository.getAlertsQty("no-such-section"));
    }
}
