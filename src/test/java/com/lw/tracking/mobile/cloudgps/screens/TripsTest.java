/*
 * Checks the trip list and trip detail for one device under Robolectric. The default time zone is
 * switched for the test and restored afterwards. The list must show three trips, with the newest
 * first. Clicking that row starts TripDetail. The test then waits for the route polyline and flips
 * the alert toggles, checking which alert markers are visible after each tap.
 */
package com.lw.tracking.mobile.cloudgps.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.Views;
import com.lw.tracking.mobile.cloudgps.account.SignIn;
import com.lw.tracking.mobile.cloudgps.ui.TripDetail;
import com.lw.tracking.mobile.cloudgps.ui.Trips;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

/**
 * C2: Camión 01's trips. The newest (8 points, Calle 26 to Calle 100) has a speeding at 95 km/h,
 * a harsh braking at 61 km/h and a harsh braking in a turn at 52 km/h.
 */
@RunWith(RobolectricTestRunner.class)
public class TripsTest {

    /**
     * JUnit 4 makes a new instance for each test method, so this holds the default zone as it was
     * before that test changed it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Linear search that returns the first marker with an exactly equal title; if none matches,
     * the test fails rather than getting null.
     */
    private static Marker titled(GoogleMap map, String title) {
        for (Marker m : map.getMarkers()) {
            if (title.equals(m.getTitle())) {
                return m;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    @After
    public void restoreZone() {
        // TimeZone.setDefault affects the whole JVM, so without this the Istanbul zone would leak
        // into every later test.
        TimeZone.setDefault(zone);
    }

    /** In Istanbul (+2 in 1970, +3 now) the detail asks for the trip's own hours. */
    @Test
    public void listThenDetailWithToggles() {
        // Set before any screen opens, so every time the screens format uses this zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Istanbul"));
        Trips trips = Screens.open(Screens.detail("Camión 01"), R.id.lnlAutomotorTrips, Trips.class);
        ListView list = trips.findViewById(R.id.lstTrips);
        // The adapter stays null until the trips load; the null check comes first so getCount is
        // never called on null.
        Await.until("the trips", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Passing null as the recycled view makes the adapter inflate row 0, the newest trip,
        // afresh, so its texts can be read without laying out the list.
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Calle 26 #13-19, Bogotá", text(newest, R.id.txtStartAddress));
        assertEquals("Calle 100 #8A-55, Bogotá", text(newest, R.id.txtEndAddress));
        assertEquals("80", text(newest, R.id.driving_score_textview));
        assertEquals("3", text(newest, R.id.total_alerts_textview));

        list.performItemClick(newest, 0, 0);
        // The row click only queues an intent; that intent is started here as the TripDetail under
        // test.
        TripDetail detail = (TripDetail) Screens.start(SignIn.nextStarted());
        GoogleMap map = Views.map(detail, R.id.mapView);
        Await.until("the route", () -> !map.getPolylines().isEmpty());
        // The route is drawn as a single polyline holding all 8 trip points.
        assertEquals(8, map.getPolylines().get(0).getPoints().size());
        assertEquals("Calle 100 #8A-55, Bogotá", text(detail.getWindow().getDecorView(), R.id.txtEndAddress));
        assertEquals("1", text(detail.getWindow().getDecorView(), R.id.txtOverSpeeds));

        // The alert markers show only while their toggle is on.
        Marker speeding = titled(map, "95 Km/h");
        Marker braking = titled(map, "61 Km/h");
        Marker turnBraking = titled(map, "52 Km/h");
        // The markers exist from the start but stay hidden while every toggle is off.
        assertFalse(speeding.isVisible() || braking.isVisible() || turnBraking.isVisible());
        detail.findViewById(R.id.overSpeedLayout).performClick();
        detail.findViewById(R.id.harsh_breaking_overturn_layout).performClick();
        // Each toggle governs only its own kind: speeding and braking in a turn now show, while
        // plain harsh braking stays hidden.
        assertTrue(speeding.isVisible() && turnBraking.isVisible());
        assertFalse(braking.isVisible());
        detail.findViewById(R.id.overSpeedLayout).performClick();
        detail.findViewById(R.id.suddenBrakingLayout).performClick();
        // A second tap on the speeding toggle hides its marker again, so the toggle flips state
        // instead of only switching on.
        assertFalse(speeding.isVisible());
        assertTrue(braking.isVisible());
    }
}
