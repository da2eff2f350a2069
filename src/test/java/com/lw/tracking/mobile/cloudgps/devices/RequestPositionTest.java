/*
 * Exercises the request-position command on each kind of detail screen against the live server.
 * request waits for the screen's socket connection id and remembers the uuid of the newest command
 * push. It then taps the button, checks that the button disables and shows the progress icon,
 * waits until the server's history holds a push with a different uuid, and delivers that push to
 * the screen through Fleet.push. The button's state is read through the drawable resource id its
 * background was created from, compared with the request, progress, success and fail icons. In
 * these tests status 4 goes with the success icon and 8 with the fail icon.
 */
package com.lw.tracking.mobile.cloudgps.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.Views;
import com.lw.tracking.mobile.cloudgps.ui.AutomotorDetail;
import com.lw.tracking.mobile.cloudgps.ui.CommonDeviceDetail;
import com.lw.tracking.mobile.cloudgps.ui.Home;
import com.lw.tracking.mobile.cloudgps.ui.LockDetail;
import com.lw.tracking.mobile.cloudgps.ui.TainerDetail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** B6: request position from a detail screen: progress over the command socket, the result by push. */
@RunWith(RobolectricTestRunner.class)
public class RequestPositionTest {

    static int icon(ImageView button) {
        // Uses the resource id Robolectric recorded for the background, so the check follows which
        // icon was set rather than how it looks.
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    /** The screen has its socket connection id, as it has a moment after it opens. */
    static void awaitSocket(Object screen) throws Exception {
        // getDeclaredField looks only at the screen's own class, so a screen without its own
        // connectionId field fails with NoSuchFieldException.
        Field id = screen.getClass().getDeclaredField("connectionId");
        id.setAccessible(true);
        Await.until("the command socket", () -> {
            try {
                // Any non-null id counts; the command button is used only after this.
                return id.get(screen) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Opens the device in row, taps request position, waits for the progress the socket reports and
     * for the server's result push, which it delivers; returns the pushed command.
     */
    private static JSONObject request(Activity screen, ImageView button) throws Exception {
        awaitSocket(screen);
        JSONObject before = Fleet.lastCommandPush();
        String last = before == null ? "" : before.getString("uuid");
        button.performClick();
        // The button is disabled by the click itself, before any reply arrives.
        assertFalse(button.isEnabled());
        Await.until("the progress icon", () -> icon(button) == R.drawable.icon_poleo_progress);
        // A result is recognised only by a uuid that differs from the one seen before the tap;
        // since the history returns just the newest command push, a result for another device
        // would also end the wait.
        Await.until("the server's result push", () -> {
            JSONObject now = Fleet.lastCommandPush();
            return now != null && !now.optString("uuid").equals(last);
        });
        JSONObject pushed = Fleet.lastCommandPush();
        // The server's push does not reach the test app by itself, so it is delivered with this
        // screen as the top activity.
        Fleet.push(screen, 2, pushed);
        // Callers assert the returned command's status and response.
        return pushed.getJSONObject("deviceCommand");
    }

    private static CommonDeviceDetail open(Home home, int row, String imei) {
        CommonDeviceDetail screen = Screens.open(home, row, CommonDeviceDetail.class);
        // Waiting for the header imei makes callers act only after the device has loaded.
        Await.until("the header", () -> Screens.text(screen, R.id.lblCommonDeviceImei).equals(imei));
        return screen;
    }

    /**
     * On a fresh phone the vehicle's button offers the request; after its success, another vehicle
     * with no command of its own offers the request again.
     */
    @Test
    public void vehicleOffersRequestOnFreshPhoneAndAfterAnotherVehiclesResult() throws Exception {
        Home home = Screens.home();
        AutomotorDetail camion = Screens.open(home, 0, AutomotorDetail.class);
        ImageView button = camion.findViewById(R.id.btnPoleoCommand);
        // With no earlier result, the button must start on the request icon and be enabled.
        Await.until("the request icon", () -> icon(button) == R.drawable.icon_poleo_request);
        assertTrue(button.isEnabled());
        assertEquals(4, request(camion, button).getInt("status"));
        Await.until("the success icon", () -> icon(button) == R.drawable.icon_poleo_success);

        // Opened after the first vehicle's success, so any result shared between devices would
        // show up here.
        AutomotorDetail camioneta = Screens.open(home, 1, AutomotorDetail.class);
        ImageView other = camioneta.findViewById(R.id.btnPoleoCommand);
        Await.until("the other vehicle's request icon", () -> icon(other) == R.drawable.icon_poleo_request);
        assertTrue(other.isEnabled());
    }

    @Test
    public void requestPositionShowsProgressThenPushedSuccess() throws Exception {
        CommonDeviceDetail common = open(Screens.home(), 4, "356938035643813");
        GoogleMap map = Views.map(common, R.id.commonMapView);
        Await.until("the marker", () -> map.getMarkers().size() == 1);
        // The marker object is kept so that the refresh can be told apart by identity, since the
        // position may not change.
        Marker marker = map.getMarkers().get(0);
        ImageView button = common.findViewById(R.id.btnCommonPoleoCommand);

        assertEquals(4, request(common, button).getInt("status"));
        Await.until("the success icon", () -> icon(button) == R.drawable.icon_poleo_success);
        // On success the device is loaded again and its marker drawn anew.
        Await.until("the refreshed marker", () -> map.getMarkers().size() == 1 && map.getMarkers().get(0) != marker);
    }

    /** Generador 06 is out of coverage: the command fails and the push shows the failure. */
    @Test
    public void outOfCoverageShowsFailure() throws Exception {
        Home home = Screens.home();
        // Row 5's device is the one whose command fails in this setup.
        CommonDeviceDetail common = open(home, 5, "356938035643814");
        ImageView button = common.findViewById(R.id.btnCommonPoleoCommand);
        JSONObject command = request(common, button);
        assertEquals(8, command.getInt("status"));
        // Both the failure status and the server's response text are read from the pushed command.
        assertEquals("Device out of coverage", command.getString("response"));
        Await.until("the failure icon", () -> icon(button) == R.drawable.icon_poleo_fail);
        // Opened again, the screen shows the device's last result.
        ImageView again = open(home, 5, "356938035643814").findViewById(R.id.btnCommonPoleoCommand);
        // A fresh detail for the same row must show the fail icon without a new request, so the
        // last result is loaded when the screen opens.
        Await.until("the last result", () -> icon(again) == R.drawable.icon_poleo_fail);
    }

    /**
     * After the container's result, the lock's first tap still sends its request; each, opened
     * again, shows its result from the server.
     */
    @Test
    public void containerAndLockShowTheLastResultWhenOpenedAgain() throws Exception {
        Home home = Screens.home();
        requestThenOpenAgain(home, 2, "356938035643811", TainerDetail.class, R.id.btnTainerPoleoCommand);
        // In this order the lock's request follows the container's result, so a result left by the
        // container must not block the lock's first tap.
        requestThenOpenAgain(home, 3, "356938035643812", LockDetail.class, R.id.btnLockPoleoCommand);
    }

    /**
     * Unlike request, this skips the progress checks and does not deliver the push: it waits until
     * the newest command push is for this imei, then opens the device again and expects the
     * success icon from the server alone.
     */
    private static void requestThenOpenAgain(Home home, int row, String imei, Class<? extends Activity> type, int id) throws Exception {
        Activity screen = Screens.open(home, row, type);
        awaitSocket(screen);
        screen.findViewById(id).performClick();
        Await.until("the server's result", () -> {
            JSONObject pushed = Fleet.lastCommandPush();
            return pushed != null && imei.equals(pushed.optJSONObject("deviceCommand").optString("imei"));
        });
        ImageView again = Screens.open(home, row, type).findViewById(id);
        // The fresh screen must load the success icon on its own, with no push delivered to it.
        Await.until("the last result", () -> icon(again) == R.drawable.icon_poleo_success);
    }
}
