/*
 * Drives the app from Home to a CAN-bus vehicle's detail and on to its CAN-bus status screen, then
 * checks the figures it shows. canbusStatus is the shared path both tests start from: it opens row
 * 0, waits for the CAN-bus row, clicks it, checks that the started intent targets
 * CanbusStatusActivity, builds that activity from the same intent and waits until its progress bar
 * is gone. The second test swaps the JVM default time zone and restores it in finally, so later
 * tests keep the zone they started with.
 */
package com.lw.tracking.mobile.cloudgps.devices;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.account.SignIn;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.ui.AutomotorDetail;
import com.lw.tracking.mobile.cloudgps.ui.CanbusStatusActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

/** B10: a CAN-bus vehicle's detail opens its CAN-bus status; 7 days sums the last week. */
@RunWith(RobolectricTestRunner.class)
public class CanbusStatusTest {

    /** Camión 01's CAN-bus status, opened from its detail, with today's figures shown. */
    private static CanbusStatusActivity canbusStatus() {
        AutomotorDetail camion = Screens.open(Screens.home(), 0, AutomotorDetail.class);
        View canbus = camion.findViewById(R.id.canbus_status_linear_layout);
        // The row's visibility is set after the detail loads, so the click waits until the row is
        // VISIBLE.
        Await.until("the CAN-bus row", () -> canbus.getVisibility() == View.VISIBLE);
        canbus.performClick();
        Intent open = SignIn.nextStarted();
        assertEquals(CanbusStatusActivity.class.getName(), open.getComponent().getClassName());
        // Robolectric does not launch a started activity by itself, so the screen is built from
        // the captured intent, which keeps its extras.
        CanbusStatusActivity status = Robolectric.buildActivity(CanbusStatusActivity.class, open).setup().get();
        // A GONE progress bar is taken as the sign that today's figures are shown; both tests read
        // the text views only after this.
        Await.until("today's figures", () -> status.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return status;
    }

    @Test
    public void sevenDaysShowsTheWeeksFigures() {
        CanbusStatusActivity status = canbusStatus();
        status.findViewById(R.id.seven_days_button).performClick();
        // Only the minutes are awaited; the three assertions below assume the same reply filled
        // the temperature, fuel and expense views.
        Await.until("the week's figures", () -> Screens.text(status, R.id.minutes_on_textview).equals("190"));
        assertEquals("87 ℃", Screens.text(status, R.id.average_temperatura_texview));
        assertEquals("12 GL", Screens.text(status, R.id.fuel_consumption_textview));
        assertEquals("$ 46.2", Screens.text(status, R.id.fuel_expense_textview));
    }

    /** Kiritimati is at UTC+14 now but was at UTC-10:40 in 1970: today is still the local day. */
    @Test
    public void todayIsTheLocalDayInAZoneWhoseOffsetChanged() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Set before canbusStatus is called, so the screen works out "today" in this zone from the
        // start.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
        try {
            CanbusStatusActivity status = canbusStatus();
            // The expected figures span local midnight to 23:59:59, formatted in UTC with '%20' as
            // the encoded space; for example, local midnight at UTC+14 is 10:00:00 UTC on the
            // previous date.
            ZonedDateTime midnight = LocalDate.now(ZoneId.systemDefault()).atStartOfDay(ZoneId.systemDefault());
            DateTimeFormatter utc = DateTimeFormatter.ofPattern("yyyy-MM-dd'%20'HH:mm:ss").withZone(ZoneOffset.UTC);
            JSONObject today = Fleet.devices("GET", "historydevicecanbus?userId=" + AppStateManager.getUserId()
                    + "&imei=356938035643809&from=" + utc.format(midnight) + "&to=" + utc.format(midnight.plusDays(1).minusSeconds(1)));
            // The screen must show the same ignition minutes that the server returns for that
            // exact range.
            assertEquals(String.valueOf(today.getLong("ignitionTimeInMinutes")), Screens.text(status, R.id.minutes_on_textview));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
