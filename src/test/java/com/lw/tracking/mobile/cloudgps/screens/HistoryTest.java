/*
 * Drives one truck's history screen through its preset time windows and through a custom range.
 * For each case it checks the route, the pins and the camera on the map. Tabs are switched by
 * index. For the custom tab, four date and time fields are filled through their pickers, in the
 * order a user would, before Consult is tapped. The first polyline is read as the route and the
 * newest marker as the current position. Every check waits through Await.until because the screen
 * loads its data asynchronously.
 */
package com.lw.tracking.mobile.cloudgps.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TabHost;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.Views;
import com.lw.tracking.mobile.cloudgps.account.SignIn;
import com.lw.tracking.mobile.cloudgps.ui.History;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

/**
 * C1: Camión 01's history. Its trips in the fleet data end 15, 255 and 1500 minutes before the
 * stand-in started (8, 6 and 5 points) and it now stands at Calle 100 (4.6865, -74.0412).
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * The position the newest marker must equal; LatLng equality compares exact coordinates, so
     * this must match the fleet data to the digit.
     */
    private static final LatLng CALLE_100 = new LatLng(4.6865, -74.0412);

    private static History history() {
        // Reaches the history entry through the detail screen from Screens.detail; Screens.open
        // asserts that the started screen is History.
        return Screens.open(Screens.detail("Camión 01"), R.id.lnlAutomotorHistory, History.class);
    }

    /** A tap on a tab (Robolectric's TabHost draws no tab views: the tap is what it calls). */
    private static void tab(History history, int index) {
        ((TabHost) history.findViewById(R.id.tabHost)).setCurrentTab(index);
    }

    private static List<LatLng> route(GoogleMap map) {
        List<Polyline> lines = map.getPolylines();
        // Only the first polyline counts as the route; with none drawn yet an empty list comes
        // back, so size checks simply keep waiting.
        return lines.isEmpty() ? List.of() : lines.get(0).getPoints();
    }

    /** The camera frames the whole route: every point lies in the map's visible region. */
    private static void assertRouteShown(GoogleMap map) {
        // The bounding box of the current projection; an empty route passes with no checks at all.
        LatLngBounds shown = map.getProjection().getVisibleRegion().latLngBounds;
        for (LatLng point : route(map)) {
            assertTrue(point + " off screen", shown.contains(point));
        }
    }

    /** Picks a date and a time in the pickers that the two fields open, as the user does. */
    private static void pick(History history, int dateField, int timeField, Calendar at) {
        history.findViewById(dateField).performClick();
        // The newest dialog is the one the field's click opened; the cast fails at once if the
        // field opened some other dialog.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the picker's positive-button callback, so the date is in the
        // field before the time field is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        history.findViewById(timeField).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Calendar hoursAgo(int hours) {
        // Calendar.add crosses midnight by itself: 22 hours back from 10:00 gives 12:00 of the
        // previous day.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, -hours);
        return at;
    }

    /** Picks the range and taps Consult; returns the last picker, the dialog before any box. */
    private static AlertDialog range(History history, int fromHoursAgo, int toHoursAgo) {
        pick(history, R.id.txtFromDate, R.id.txtFromTime, hoursAgo(fromHoursAgo));
        pick(history, R.id.txtToDate, R.id.txtToTime, hoursAgo(toHoursAgo));
        // Taken before Consult so that a box raised by Consult can be told apart from the last
        // picker.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        history.findViewById(R.id.btnConsult).performClick();
        return picker;
    }

    @Test
    public void presetWindowsAndCustomRange() {
        History history = history();
        GoogleMap map = Views.map(history, R.id.mapView);
        // 1 h: the route (or, once the last trip is older, the lone position) ends where the truck stands.
        Await.until("the last hour", () -> !map.getMarkers().isEmpty());
        List<Marker> pins = map.getMarkers();
        // Markers come back in the order they were added, so the last one must be the current
        // spot.
        assertEquals(CALLE_100, pins.get(pins.size() - 1).getPosition());

        // Tab 3 is the 12-hour window: 15 points are the two recent trips (8 and 6 points) plus
        // one for the current position, with two markers.
        tab(history, 3);
        Await.until("the last 12 hours: two trips and the position now", () -> route(map).size() == 15);
        assertEquals(2, map.getMarkers().size());
        // They start and end at Calle 100; the camera still frames the whole round trip.
        assertRouteShown(map);

        tab(history, 4);
        // From 33 to 22 hours ago is an 11-hour window that holds only the trip ending about 25
        // hours ago, with 5 points starting at the asserted coordinate.
        range(history, 33, 22);
        Await.until("the trip of yesterday", () -> route(map).size() == 5);
        assertEquals(new LatLng(4.5981, -74.0760), route(map).get(0));
        // That trip goes past the box around its two ends.
        assertRouteShown(map);
        // The button to consult again becomes visible once a custom query has drawn its route.
        assertEquals(View.VISIBLE, history.findViewById(R.id.btnConsultAgain).getVisibility());
    }

    @Test
    public void rangeRules() {
        History history = history();
        tab(history, 4);
        // 13 h is over the limit; an end before the start is refused too.
        assertEquals(history.getString(R.string.consult_range_error_hour), SignIn.nextBox(range(history, 26, 13)));
        // Each range() call refills all four fields, so this second check starts from a fresh
        // range: start 13 hours ago, end 14 hours ago.
        assertEquals(history.getString(R.string.consult_range_date_error), SignIn.nextBox(range(history, 13, 14)));

        // The date pickers offer the last 89 days up to today.
        history.findViewById(R.id.txtFromDate).performClick();
        DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        long now = System.currentTimeMillis();
        // 89 days in milliseconds; both bounds are compared with the clock read now, with one
        // minute of slack for the time the test takes.
        assertEquals(now - 89 * 86400000L, picker.getMinDate(), 60000);
        assertEquals(now, picker.getMaxDate(), 60000);
    }
}
