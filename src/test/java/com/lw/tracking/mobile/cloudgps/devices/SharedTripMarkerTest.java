/*
 * Checks that a vehicle's marker changes once its trip is shared. The detail screen first shows
 * the plain marker. A share is then created through Fleet.devices, the same row is opened again,
 * and the test waits for the shared-trip icon. The share is cancelled in finally with the token
 * the create call returned, so a failing wait does not leave the vehicle shared for later tests.
 */
package com.lw.tracking.mobile.cloudgps.devices;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.GoogleMap;
import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.Views;
import com.lw.tracking.mobile.cloudgps.ui.AutomotorDetail;
import com.lw.tracking.mobile.cloudgps.ui.Home;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** B8: a device whose trip is being shared shows the shared-trip pin instead of the plain marker. */
@RunWith(RobolectricTestRunner.class)
public class SharedTripMarkerTest {

    private static int pin(GoogleMap map) {
        // Waits for exactly one marker so that the icon read is the device's own, then returns its
        // drawable resource id.
        Await.until("the device marker", () -> map.getMarkers().size() == 1);
        return map.getMarkers().get(0).getIcon().getResourceId();
    }

    @Test
    public void sharedTripShowsItsPin() throws Exception {
        Home home = Screens.home();
        AutomotorDetail plain = Screens.open(home, 1, AutomotorDetail.class);
        GoogleMap plainMap = Views.map(plain, R.id.automorotMapView);
        Await.until("the header", () -> Screens.text(plain, R.id.lblVehicleDeviceImei).equals("356938035643810"));
        assertEquals(R.drawable.map_marker, pin(plainMap));

        // The trip is shared live for 6 hours, as ShareTrip asks for it.
        JSONObject shared = Fleet.devices("POST", "traceeventrequest?imei=356938035643810&validityTime=6&latitude=4.654&longitude=-74.08");
        try {
            // A second detail screen is built from a fresh tap, so its marker is drawn with the
            // share already in place.
            AutomotorDetail sharing = Screens.open(home, 1, AutomotorDetail.class);
            GoogleMap map = Views.map(sharing, R.id.automorotMapView);
            // Both conditions are polled together: exactly one marker, and that marker's icon
            // being the shared-trip pin.
            Await.until("the shared-trip pin", () -> map.getMarkers().size() == 1
                    && map.getMarkers().get(0).getIcon().getResourceId() == R.drawable.pushpin_share_trip);
        } finally {
            Fleet.devices("POST", "traceeventcancellation?token=" + shared.getString("token"));
        }
    }
}
