/*
 * Runs RamerDouglasPeucker.douglasPeucker directly on hand-built GpsDataPayload lists, using lat
 * and lng as plain x and y, and compares which of the input objects come back, with no Android
 * runtime.
 */
package com.lw.tracking.mobile.cloudgps.driving;

import static org.junit.Assert.assertEquals;

import com.lw.tracking.mobile.cloudgps.background.spl.RamerDouglasPeucker;
import com.lw.tracking.mobile.cloudgps.background.spl.devices.GpsDataPayload;

import org.junit.Test;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** D2: the Ramer-Douglas-Peucker simplification the collector applies to a curve (plain Java, no phone). */
public class CurvesTest {

    private static GpsDataPayload point(double x, double y) {
        GpsDataPayload p = new GpsDataPayload();
        p.lat = x;
        p.lng = y;
        return p;
    }

    /**
     * A straight run then a turn: the corner is kept and the straight run's inner points dropped;
     * a track within epsilon keeps its two ends.
     */
    @Test
    public void curvesKeepTheirCorners() {
        // Points 0 to 3 lie on y = 0, and the track then turns at (3,0) and runs to (3,6). The
        // corner lies 6 / √5 ≈ 2.68 from the end-to-end line, well above 0.5, so the track is
        // split there.
        ArrayList<GpsDataPayload> track = new ArrayList<>(List.of(point(0, 0), point(1, 0), point(2, 0), point(3, 0), point(3, 3), point(3, 6)));
        List<GpsDataPayload> kept = new RamerDouglasPeucker().douglasPeucker(track, 0.5);
        // both halves keep the corner; the collector drops the second as 0 m from the first
        assertEquals(List.of(track.get(0), track.get(3), track.get(5)), new ArrayList<>(new LinkedHashSet<>(kept)));
        // The inner point farthest from the line y = 0 is (1, 0.2), only 0.2 away and below
        // epsilon 0.5, so only the two ends remain.
        ArrayList<GpsDataPayload> gentle = new ArrayList<>(List.of(point(0, 0), point(1, 0.2), point(2, 0.1), point(3, 0)));
        assertEquals(List.of(gentle.get(0), gentle.get(3)), new RamerDouglasPeucker().douglasPeucker(gentle, 0.5));
    }
}
