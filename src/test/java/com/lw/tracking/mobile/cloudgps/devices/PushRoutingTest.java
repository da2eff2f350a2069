/*
 * Sends fake push intents through Fleet and checks how the app routes them. The first test taps
 * pushes. An alert push read from the server's history opens Alerts with its fields as extras.
 * Command-result pushes open the screen for their command type and store their status in
 * AppStateManager, and when signed out the same tap opens Splash. The second test delivers pushes
 * with Home in front and counts the notifications posted.
 */
package com.lw.tracking.mobile.cloudgps.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lw.tracking.mobile.cloudgps.account.SignIn;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.ui.Alerts;
import com.lw.tracking.mobile.cloudgps.ui.Home;
import com.lw.tracking.mobile.cloudgps.ui.PreventiveLock;
import com.lw.tracking.mobile.cloudgps.ui.RemoteOpening;
import com.lw.tracking.mobile.cloudgps.ui.Splash;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** B12: a tapped push opens the screen for its type: Alerts, or the command's screen, or Splash. */
@RunWith(RobolectricTestRunner.class)
public class PushRoutingTest {

    /** Taps a command-result push; returns the screen it opens. */
    private static Intent openCommand(int type, int status) throws Exception {
        // Builds the pushInfo shape the receiver reads: a deviceCommand with type, imei and
        // status, sent as a type-2 push.
        JSONObject command = new JSONObject().put("type", type).put("imei", "356938035643809").put("status", status);
        Fleet.open(2, new JSONObject().put("deviceCommand", command));
        return SignIn.nextStarted();
    }

    private static void assertScreen(Class<?> screen, Intent opened) {
        assertEquals(screen.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void tappedPushesOpenTheirScreens() throws Exception {
        Screens.home();

        // The newest alert the server pushed for ana's devices.
        JSONObject alert = Fleet.lastPush(3);
        // The alert's fields come from the server, so the extras are compared with whatever alert
        // is newest there.
        Fleet.open(3, alert);
        Intent alerts = SignIn.nextStarted();
        assertScreen(Alerts.class, alerts);
        assertEquals(alert.getString("imei"), alerts.getStringExtra("imei"));
        assertEquals(alert.getInt("alertId"), alerts.getIntExtra("alertId", 0));
        assertEquals(alert.getString("messageKey"), alerts.getStringExtra("messageKey"));
        // The extra must be present and true; false is the default when it is missing.
        assertTrue(alerts.getBooleanExtra("fromPush", false));

        // Type 1 with status 4 opens RemoteOpening for the same imei and stores 4 as the
        // open-doors status.
        Intent opening = openCommand(1, 4);
        assertScreen(RemoteOpening.class, opening);
        assertEquals("356938035643809", opening.getStringExtra("imei"));
        assertEquals(4, AppStateManager.getOpenDoorsCommandStatus());
        // Type 5 opens PreventiveLock.
        assertScreen(PreventiveLock.class, openCommand(5, 8));
        // Type 7 opens Home and stores its status as the request-location status.
        assertScreen(Home.class, openCommand(7, 4));
        assertEquals(4, AppStateManager.getRequestLocationCommandStatus());

        // Signed out, the result still lands on Splash, which signs in first.
        AppStateManager.signOut();
        assertScreen(Splash.class, openCommand(1, 8));
        // The target screen changes after sign-out, but the status is still stored, here 8.
        assertEquals(8, AppStateManager.getOpenDoorsCommandStatus());
    }

    /** While the app is in use an alert push shows nothing; a result no open screen can take is notified. */
    @Test
    public void receivedPushesWhileInUse() throws Exception {
        Home home = Screens.home();
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Fleet.push(home, 3, Fleet.lastPush(3));
        shadowOf(Looper.getMainLooper()).idle();
        // With Home as the top activity, an alert push must post no notification.
        assertEquals(0, shadowOf(notifications).size());

        JSONObject command = new JSONObject().put("type", 7).put("imei", "356938035643809").put("status", 4);
        Fleet.push(home, 2, new JSONObject().put("deviceCommand", command));
        shadowOf(Looper.getMainLooper()).idle();
        // A type-7 result with Home in front posts exactly one notification.
        assertEquals(1, shadowOf(notifications).size());
    }
}
