/*
 * Covers adding a map marker at the phone's position from the drawer's Markers screen. A shadow
 * GPS fix is fed in first. Optionally a camera move stands in for the user's pan. The create
 * button then raises an address box, and confirming it starts the AddMarker form. Dialog checks
 * keep a reference to the newest box before each tap and wait for a different one, so an earlier
 * box is never read by mistake. The last test counts GPS update requests across pause and resume.
 */
package com.lw.tracking.mobile.cloudgps.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.Views;
import com.lw.tracking.mobile.cloudgps.account.SignIn;
import com.lw.tracking.mobile.cloudgps.ui.AddMarker;
import com.lw.tracking.mobile.cloudgps.ui.Markers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/** C9: ana, standing at Calle 72 (4.6533, -74.0590), adds a marker there; she has "Oficina" and "Bodega". */
@RunWith(RobolectricTestRunner.class)
public class MarkersTest {

    /** The phone lets the app read its location and its GPS is on. */
    private static ShadowLocationManager gps() {
        // Commands.allowLocation runs before the location manager is touched; the shadow's GPS
        // provider is then switched on.
        Commands.allowLocation();
        ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return gps;
    }

    private static Markers markers() {
        return (Markers) Screens.drawer(RuntimeEnvironment.getApplication().getString(R.string.markers));
    }

    /** The phone's GPS fix at Calle 72; Home's drawer opens Markers, which geocodes it and opens AddMarker. */
    private static AddMarker addMarker(String[] asked, boolean pan) {
        ShadowLocationManager gps = gps();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(4.6533);
        fix.setLongitude(-74.0590);
        fix.setTime(System.currentTimeMillis());
        // The fix is fed in before Markers opens, so the screen can read it as soon as it asks.
        gps.simulateLocation(fix);

        Markers markers = markers();
        GoogleMap map = Views.map(markers, R.id.GuardianSupportMapView);
        // One marker is the fix's pin; the create button must also be enabled, or the tap below
        // does nothing.
        Await.until("the fix on the map", () -> markers.findViewById(R.id.btnCreateMarker).isEnabled() && map.getMarkers().size() == 1);
        if (pan) {
            // Ana pans the map onto Calle 72 (the map stand-in takes no gestures; a pan is this
            // camera move); once it rests a second, the screen takes that point and marks it with a
            // hidden pin.
            map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(new LatLng(4.6533, -74.0590)).zoom(map.getCameraPosition().zoom).build()));
            // The second marker is the hidden pin placed on the point taken after the pan.
            Await.until("the point taken", () -> map.getMarkers().size() == 2);
        }
        // Kept so the wait below notices a new box rather than accepting an older one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        markers.findViewById(R.id.btnCreateMarker).performClick();
        Await.until("the address box", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        // asked is an out-parameter because the method already returns the AddMarker screen;
        // box(null) accepts any box, and the wait above has already ensured it is the new one.
        asked[0] = box(null);
        // Confirming the box starts AddMarker, whose intent SignIn.nextStarted hands over for
        // Screens.start.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AddMarker add = (AddMarker) Screens.start(SignIn.nextStarted());
        // Reads AddMarker's private field clientId by name through reflection; renaming that field
        // breaks this wait, which ends once the value is nonzero.
        Await.until("ana's client", () -> (long) ReflectionHelpers.getField(add, "clientId") != 0);
        return add;
    }

    /** The text of the newest box (these boxes carry it in their own view). */
    private static String box(AlertDialog before) {
        Await.until("a box", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        // The text is read from lblName inside the dialog's own layout, not from a standard dialog
        // message.
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lblName)).getText().toString();
    }

    private static String create(AddMarker add, String name, String category) {
        ((EditText) add.findViewById(R.id.nameEditText)).setText(name);
        ((EditText) add.findViewById(R.id.categoryEditText)).setText(category);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The submit control is taken to be the last child of the layout that holds the name
        // field, so reordering that layout changes which view is tapped.
        ViewGroup form = (ViewGroup) add.findViewById(R.id.nameEditText).getParent();
        form.getChildAt(form.getChildCount() - 1).performClick();
        // Returns the text of the box raised by the tap, whether it reports success or a
        // validation error.
        return box(before);
    }

    @Test
    public void addsAMarkerAtTheAddress() {
        String[] asked = new String[1];
        AddMarker add = addMarker(asked, true);
        // The question is the resource prefix followed directly by the geocoded address of the
        // fix, with no separator added.
        assertEquals(add.getString(R.string.you_want_add_mark) + "Calle 72 #10-07, Bogotá", asked[0]);
        assertEquals(add.getString(R.string.marker_created), create(add, "Taller", "Servicio"));
    }

    @Test
    public void requiredFieldsAndTakenName() {
        AddMarker add = addMarker(new String[1], true);
        assertEquals(add.getString(R.string.name_marker_field_required), create(add, "", "Servicio"));
        // A category made of a single space counts as empty.
        assertEquals(add.getString(R.string.category_marker_field_required), create(add, "Patio", " "));
        // Names keep only letters and digits: " Ofi-cina " is ana's "Oficina", already taken.
        assertEquals(add.getString(R.string.marker_name_not_available), create(add, " Ofi-cina ", "Sede"));
    }

    /** Without a pan, ana confirms the address of where she stands: AddMarker gets that point. */
    @Test
    public void addsAMarkerAtTheFixWithoutAPan() {
        AddMarker add = addMarker(new String[1], false);
        // The default of 0 makes a missing extra fail; the 1e-9 tolerance only absorbs double
        // rounding.
        assertEquals(4.6533, add.getIntent().getDoubleExtra("markerLatitude", 0), 1e-9);
        assertEquals(-74.0590, add.getIntent().getDoubleExtra("markerLongitude", 0), 1e-9);
    }

    /** Before any fix, Markers asks the GPS for updates only while shown: leaving stops them, back asks again. */
    @Test
    public void gpsUpdatesOnlyWhileShown() {
        ShadowLocationManager gps = gps();
        Markers markers = markers();
        // Exactly one request while the screen is shown; pausing through the instrumentation drops
        // it to 0 and resuming brings back exactly 1, so a duplicate request on resume would fail.
        assertEquals(1, gps.getLocationRequests(LocationManager.GPS_PROVIDER).size());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(markers);
        assertEquals(0, gps.getLocationRequests(LocationManager.GPS_PROVIDER).size());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(markers);
        assertEquals(1, gps.getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }
}
