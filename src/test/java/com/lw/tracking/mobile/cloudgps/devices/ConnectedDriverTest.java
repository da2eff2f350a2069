/*
 * Signs a driver account in, picks the first of its businesses, and checks that the driver's
 * vehicle detail shows the driving-assistant button and passes the vehicle's imei and position to
 * it. brunoHome does the sign-in in order: the splash starts the business selector, the test runs
 * that selector itself and returns its result code to the splash, then supplies the password, and
 * Home is built from the next started intent.
 */
package com.lw.tracking.mobile.cloudgps.devices;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.account.SignIn;
import com.lw.tracking.mobile.cloudgps.ui.AutomotorDetail;
import com.lw.tracking.mobile.cloudgps.ui.BusinessSelector;
import com.lw.tracking.mobile.cloudgps.ui.DrivingAssistantHome;
import com.lw.tracking.mobile.cloudgps.ui.Home;
import com.lw.tracking.mobile.cloudgps.ui.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** B11: a driver's vehicle detail opens the driving assistant at the vehicle's position. */
@RunWith(RobolectricTestRunner.class)
public class ConnectedDriverTest {

    /** bruno, a driver, signs in to CloudGPS, the first of his two businesses. */
    private static Home brunoHome() {
        Splash splash = SignIn.splash();
        SignIn.email(splash, "bruno@cloudgps.test");
        Intent selector = SignIn.nextStarted();
        BusinessSelector chooser = Robolectric.buildActivity(BusinessSelector.class, selector).setup().get();
        ((ListView) chooser.findViewById(R.id.lstBusinesses)).performItemClick(null, 0, 0);
        // Robolectric does not return activity results on its own, so the code set by selecting
        // position 0 is handed to the splash for the intent it started, with null data.
        shadowOf(splash).receiveResult(selector, shadowOf(chooser).getResultCode(), null);
        SignIn.password(splash, "Bruno123");
        return Robolectric.buildActivity(Home.class, SignIn.nextStarted()).setup().get();
    }

    @Test
    public void driverOpensTheDrivingAssistant() {
        Home home = brunoHome();
        // The driver has a single device, so the list is expected to hold one row before row 0 is
        // opened.
        Screens.rows(home, 1);
        AutomotorDetail camioneta = Screens.open(home, 0, AutomotorDetail.class);
        // Waits for the device's header, so the button's visibility is read only after the device
        // has loaded.
        Await.until("the header", () -> Screens.text(camioneta, R.id.lblVehicleDeviceImei).equals("356938035643810"));
        View button = camioneta.findViewById(R.id.connected_driver);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent assistant = SignIn.nextStarted();
        assertEquals(DrivingAssistantHome.class.getName(), assistant.getComponent().getClassName());
        assertEquals("356938035643810", assistant.getStringExtra("imei"));
        // The delta is zero, so the extras must equal the position exactly; a missing extra gives
        // the default 0 and fails.
        assertEquals(4.654, assistant.getDoubleExtra("lat", 0), 0);
        assertEquals(-74.08, assistant.getDoubleExtra("lng", 0), 0);
    }
}
