package com.lw.tracking.mobile.cloudgps.devices;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.account.SignIn;
import com.lw.tracking.mobile.cloudgps.ui.AutomotorDetail;
import com.lw.tracking.mobile.cloudgps.ui.CanbusStatusActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** B10: a CAN-bus vehicle's detail opens its CAN-bus status; 7 days sums the last week. */
@RunWith(RobolectricTestRunner.class)
public class CanbusStatusTest {

    @Test
    public void sevenDaysShowsTheWeeksFigures() {
        AutomotorDetail camion = Screens.open(Screens.home(), 0, AutomotorDetail.class);
        View canbus = camion.findViewById(R.id.canbus_status_linear_layout);
        Await.until("the CAN-bus row", () -> canbus.getVisibility() == View.VISIBLE);
        canbus.performClick();
        Intent open = SignIn.nextStarted();
        assertEquals(CanbusStatusActivity.class.getName(), open.getComponent().getClassName());
        CanbusStatusActivity status = Robolectric.buildActivity(CanbusStatusActivity.class, open).setup().get();
        Await.until("today's figures", () -> status.findViewById(R.id.progressBar).getVisibility() == View.GONE);

        status.findViewById(R.id.seven_days_button).performClick();
        Await.until("the week's figures", () -> Screens.text(status, R.id.minutes_on_textview).equals("190"));
        assertEquals("87 ℃", Screens.text(status, R.id.average_temperatura_texview));
        assertEquals("12 GL", Screens.text(status, R.id.fuel_consumption_textview));
        assertEquals("$ 46.2", Screens.text(status, R.id.fuel_expense_textview));
    }
}
