/*
 * Drives a vehicle's detail screen through safe parking from Home's list. vehicle() taps a row and
 * waits until the header shows the expected imei. confirm() then taps safe parking, checks the
 * question, answers yes and returns the text of the box that follows. In the first test activation
 * and deactivation run in that order on one screen, because the test expects the deactivate
 * question only after activation has drawn the circle. The map's circles are read after each
 * answer.
 */
package com.lw.tracking.mobile.cloudgps.devices;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.Views;
import com.lw.tracking.mobile.cloudgps.account.SignIn;
import com.lw.tracking.mobile.cloudgps.ui.AutomotorDetail;
import com.lw.tracking.mobile.cloudgps.ui.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** B7: safe parking on a vehicle: confirmation, the 100 m circle, the result box. */
@RunWith(RobolectricTestRunner.class)
public class SafeParkingTest {

    /** Taps safe parking, checks the question asked, answers yes; returns the result box. */
    private static String confirm(AutomotorDetail screen, String question) {
        screen.findViewById(R.id.lnlSafeParking).performClick();
        Await.until("the confirmation", () -> {
            View text = screen.findViewById(R.id.txtConfirmationText);
            return text != null && text.isShown();
        });
        assertEquals(question, Screens.text(screen, R.id.txtConfirmationText));
        // The dialog already on screen before the answer is handed to SignIn.nextBox, which uses
        // it as the reference for the box the yes raises.
        android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(R.id.btnYes).performClick();
        return SignIn.nextBox(before);
    }

    private static AutomotorDetail vehicle(Home home, int row, String imei) {
        AutomotorDetail screen = Screens.open(home, row, AutomotorDetail.class);
        // Waiting for the imei, not only for the screen, ensures this row's vehicle has loaded
        // before any tap; row 1 must show the imei ending 810 and row 0 the one ending 809.
        Await.until("the header", () -> Screens.text(screen, R.id.lblVehicleDeviceImei).equals(imei));
        return screen;
    }

    @Test
    public void activateThenDeactivateWithIgnitionOff() {
        AutomotorDetail camioneta = vehicle(Screens.home(), 1, "356938035643810");
        GoogleMap map = Views.map(camioneta, R.id.automorotMapView);
        String address = "Avenida Boyacá #68-90, Bogotá";

        assertEquals("Parqueo seguro activado en " + address + ".",
                confirm(camioneta, "¿Deseas activar el parqueo seguro en " + address + "?"));
        // Activation leaves exactly one circle, centred on the vehicle's position with a radius of
        // 100 m; the delta of 0 demands an exact radius.
        assertEquals(1, map.getCircles().size());
        assertEquals(new LatLng(4.654, -74.08), map.getCircles().get(0).getCenter());
        assertEquals(100, map.getCircles().get(0).getRadius(), 0);

        assertEquals("Parqueo seguro desactivado en " + address + ".",
                confirm(camioneta, "¿Deseas desactivar el parqueo seguro en " + address + "?"));
        // Deactivation removes the circle, so the same map is back to none.
        assertEquals(0, map.getCircles().size());
    }

    @Test
    public void ignitionOnIsRefusedAndThePreviewDropped() {
        AutomotorDetail camion = vehicle(Screens.home(), 0, "356938035643809");
        GoogleMap map = Views.map(camion, R.id.automorotMapView);
        // With the ignition on, the result text is the app's own error string, and no previewed
        // circle is left on the map.
        assertEquals(camion.getString(R.string.error_safe_parking_ignition_on),
                confirm(camion, "¿Deseas activar el parqueo seguro en Calle 100 #8A-55, Bogotá?"));
        assertEquals(0, map.getCircles().size());
    }
}
