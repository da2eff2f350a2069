/*
 * Opens rows 0, 2, 3 and 4 of Home, one for each device type, and checks that each starts its own
 * detail activity with its header texts and a single map marker at the device's position. Each
 * block first waits for the imei label, then reads the other labels directly, assuming they were
 * filled together. assertMarker is the map check that all four blocks share.
 */
package com.lw.tracking.mobile.cloudgps.devices;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.Views;
import com.lw.tracking.mobile.cloudgps.ui.AutomotorDetail;
import com.lw.tracking.mobile.cloudgps.ui.CommonDeviceDetail;
import com.lw.tracking.mobile.cloudgps.ui.Home;
import com.lw.tracking.mobile.cloudgps.ui.LockDetail;
import com.lw.tracking.mobile.cloudgps.ui.TainerDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** B3: each device type on Home's first page opens its own detail screen with its header values. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetailTest {

    private static void assertMarker(GoogleMap map, double lat, double lng) {
        // The map is drawn asynchronously, so this waits for exactly one marker; a screen that
        // draws two markers fails here.
        Await.until("the device marker", () -> map.getMarkers().size() == 1);
        // LatLng equality compares both coordinates exactly, so the marker must match the
        // fixture's values to the last digit.
        assertEquals(new LatLng(lat, lng), map.getMarkers().get(0).getPosition());
    }

    @Test
    public void eachTypeOpensItsDetailScreen() {
        Home home = Screens.home();

        AutomotorDetail automotor = Screens.open(home, 0, AutomotorDetail.class);
        Await.until("the automotor header", () -> Screens.text(automotor, R.id.lblVehicleDeviceImei).equals("356938035643809"));
        assertEquals("ABC123 / Camión 01", Screens.text(automotor, R.id.lblVehicleDevicePlate));
        // Values carry a space-separated unit; for example, a battery of 90 reads "90 %".
        assertEquals("90 %", Screens.text(automotor, R.id.lblBatteryStatus));
        // The status labels are compared with the app's own string resources, so the check holds
        // in whatever language those resources resolve to.
        assertEquals(automotor.getString(R.string.ignition_on), Screens.text(automotor, R.id.lblIgnitionStatus));
        assertEquals(automotor.getString(R.string.online), Screens.text(automotor, R.id.lblGpsStatus));
        assertEquals("131246 Km", Screens.text(automotor, R.id.lblOdometerStatus));
        // ana is no driver: no connected-driver button (B11).
        assertEquals(View.GONE, automotor.findViewById(R.id.connected_driver).getVisibility());
        assertMarker(Views.map(automotor, R.id.automorotMapView), 4.6865, -74.0412);
        // Collapsing the overview shows the address of the device's position.
        assertEquals(View.VISIBLE, automotor.findViewById(R.id.vehicleOverview).getVisibility());
        // Tapping expand hides the overview; the address row is filled asynchronously and so is
        // awaited.
        automotor.findViewById(R.id.btnExpandMap).performClick();
        Await.until("the address", () -> Screens.text(automotor, R.id.txtAddressInfo).equals("Calle 100 #8A-55, Bogotá"));
        assertEquals(View.GONE, automotor.findViewById(R.id.vehicleOverview).getVisibility());

        // Every screen is opened from the same Home, so the row indexes follow the order of its
        // first page.
        TainerDetail tainer = Screens.open(home, 2, TainerDetail.class);
        Await.until("the tainer header", () -> Screens.text(tainer, R.id.lblTainerDeviceImei).equals("356938035643811"));
        assertEquals("Tainer / Contenedor 03", Screens.text(tainer, R.id.lblTainerId));
        assertEquals("64 %", Screens.text(tainer, R.id.lblTainerBaterryStatus));
        assertMarker(Views.map(tainer, R.id.tainerMapView), 4.6702, -74.061);

        LockDetail lock = Screens.open(home, 3, LockDetail.class);
        Await.until("the lock header", () -> Screens.text(lock, R.id.lblLockDeviceImei).equals("356938035643812"));
        assertEquals("Lock / Candado 04", Screens.text(lock, R.id.lblLockId));
        assertEquals("45 %", Screens.text(lock, R.id.lblLockBaterryStatus));
        assertMarker(Views.map(lock, R.id.lockMapView), 4.642, -74.0631);

        CommonDeviceDetail common = Screens.open(home, 4, CommonDeviceDetail.class);
        Await.until("the common header", () -> Screens.text(common, R.id.lblCommonDeviceImei).equals("356938035643813"));
        assertEquals("PersonalLocator / Localizador 05", Screens.text(common, R.id.lblCommonDevicePlate));
        assertEquals("22 %", Screens.text(common, R.id.lblCommonBatteryStatus));
        // It reports no temperature sensor: no temperature block.
        assertEquals(View.GONE, common.findViewById(R.id.lnlCommonTemperatureInfo).getVisibility());
        assertMarker(Views.map(common, R.id.commonMapView), 4.601, -74.072);
    }
}
