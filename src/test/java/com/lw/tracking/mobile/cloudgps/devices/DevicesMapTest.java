/*
 * Opens the devices map from Home and checks two things. Fitted to all devices, the map draws
 * fewer markers than there are devices. Zoomed on one device, its own marker appears, and clicking
 * it starts LockDetail with that device's imei. at is the lookup both halves share: it returns the
 * visible marker exactly at a position, or null.
 */
package com.lw.tracking.mobile.cloudgps.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.Views;
import com.lw.tracking.mobile.cloudgps.account.SignIn;
import com.lw.tracking.mobile.cloudgps.ui.DevicesViewerActivity;
import com.lw.tracking.mobile.cloudgps.ui.Home;
import com.lw.tracking.mobile.cloudgps.ui.LockDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** B4: the devices map clusters all of ana's devices; zoomed in, a tap opens the device's detail. */
@RunWith(RobolectricTestRunner.class)
public class DevicesMapTest {

    private static Marker at(GoogleMap map, LatLng position) {
        for (Marker marker : map.getMarkers()) {
            // Hidden markers are skipped, so a device folded into a cluster is not found even if
            // its marker object exists.
            if (marker.isVisible() && marker.getPosition().equals(position)) {
                return marker;
            }
        }
        return null;
    }

    @Test
    public void clustersAndOpensTheTappedDevice() {
        Home home = Screens.home();
        home.findViewById(R.id.devices_viewer_button).performClick();
        Intent open = SignIn.nextStarted();
        assertEquals(DevicesViewerActivity.class.getName(), open.getComponent().getClassName());
        DevicesViewerActivity viewer = Robolectric.buildActivity(DevicesViewerActivity.class, open).setup().get();
        GoogleMap map = Views.map(viewer, R.id.mapView);
        // A zoom above 5 together with at least one marker is taken as the camera having been
        // fitted to the devices, rather than still showing its initial view.
        Await.until("the fitted map", () -> map.getCameraPosition().zoom > 5 && !map.getMarkers().isEmpty());
        // Fitted to all 14 devices, near ones are drawn as clusters.
        int shown = map.getMarkers().size();
        // Between 1 and 13 markers means some devices share a cluster marker; 14 would mean no
        // clustering and 0 would mean nothing was drawn.
        assertTrue(shown + " markers", shown > 0 && shown < 14);

        // Zoomed in on Candado 04, it is drawn alone; a tap opens its detail.
        LatLng candado = new LatLng(4.642, -74.0631);
        // Before the zoom, the device has no visible marker of its own at its exact position.
        assertNull(at(map, candado));
        // Centred on the device at zoom 18, with no tilt or bearing.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(candado, 18, 0, 0)));
        Await.until("the device's own marker", () -> at(map, candado) != null);
        // The marker is looked up again because it exists only after the zoom.
        map.clickMarker(at(map, candado));
        Intent detail = SignIn.nextStarted();
        assertEquals(LockDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("356938035643812", detail.getStringExtra("imei"));
    }
}
