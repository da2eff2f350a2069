/*
 * Opens Camión 01's maintenance screen from its detail screen and checks the odometer, the next
 * service distance and the next service date it shows once loading ends.
 */
package com.lw.tracking.mobile.cloudgps.screens;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.ui.Maintenance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/** C5: the maintenance screen of Camión 01 (odometer 131245.6 km, service every 5000 km, due in 21 days). */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {

    @Test
    public void showsOdometerAndNextService() {
        Activity detail = Screens.detail("Camión 01");
        Maintenance screen = Screens.open(detail, R.id.lnlMaintenance, Maintenance.class);
        // The hidden progress bar marks the end of loading; the text views are read only after
        // that.
        Await.until("the schedule", () -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("131245.60", ((TextView) screen.findViewById(R.id.odometer_textview)).getText().toString());
        // 135000 is the next multiple of 5000 above 131245.6, printed with two decimals and a KM
        // suffix.
        assertEquals("135000.00 KM", ((TextView) screen.findViewById(R.id.next_maintenance_textview)).getText().toString());
        // The expected date is computed in UTC and formatted dd/MM/yyyy; it matches only if the
        // screen uses the same zone and pattern.
        assertEquals(LocalDate.now(ZoneOffset.UTC).plusDays(21).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")),
                ((TextView) screen.findViewById(R.id.next_maintenance_date_textview)).getText().toString());
    }
}
