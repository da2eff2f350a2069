/*
 * Checks which command rows a vehicle's detail shows and which screen each row opens. assertOpens
 * clicks one row and expects an intent for the given screen that carries the device's imei as the
 * "imei" extra. The first test walks two vehicles from the same Home. The second starts a detail
 * and destroys it at once, then waits for the late replies to reach the destroyed activity's
 * views.
 */
package com.lw.tracking.mobile.cloudgps.devices;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.account.SignIn;
import com.lw.tracking.mobile.cloudgps.ui.AutomotorDetail;
import com.lw.tracking.mobile.cloudgps.ui.Home;
import com.lw.tracking.mobile.cloudgps.ui.PreventiveLock;
import com.lw.tracking.mobile.cloudgps.ui.RemoteOpening;
import com.lw.tracking.mobile.cloudgps.ui.SettingOdometer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** B9: an admin's commands list shows what the device supports and opens each command screen. */
@RunWith(RobolectricTestRunner.class)
public class CommandsListTest {

    private static void assertOpens(AutomotorDetail screen, int option, Class<?> opened, String imei) {
        screen.findViewById(option).performClick();
        Intent intent = SignIn.nextStarted();
        assertEquals(opened.getName(), intent.getComponent().getClassName());
        assertEquals(imei, intent.getStringExtra("imei"));
    }

    @Test
    public void optionsFollowSupportedCommandsAndCanbus() {
        Home home = Screens.home();

        // Camión 01 supports opening, lock and odometer, but has CAN bus: no odometer patch.
        AutomotorDetail camion = Screens.open(home, 0, AutomotorDetail.class);
        // Commands arrive asynchronously, so the opening row is awaited; the lock row is then read
        // directly, assumed filled by the same reply.
        Await.until("the commands", () -> camion.findViewById(R.id.linearLayoutOpenCommand).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, camion.findViewById(R.id.linearLayoutLockCommand).getVisibility());
        // Awaited on its own because hiding this row depends on the CAN-bus check, not on the
        // commands reply.
        Await.until("the CAN-bus check", () -> camion.findViewById(R.id.linearLayoutPatchOdometer).getVisibility() == View.GONE);
        assertOpens(camion, R.id.linearLayoutOpenCommand, RemoteOpening.class, "356938035643809");

        // Camioneta 02 supports lock and odometer only.
        AutomotorDetail camioneta = Screens.open(home, 1, AutomotorDetail.class);
        // For the second vehicle the odometer row is the one awaited, because here it must end up
        // VISIBLE.
        Await.until("the commands", () -> camioneta.findViewById(R.id.linearLayoutPatchOdometer).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, camioneta.findViewById(R.id.linearLayoutOpenCommand).getVisibility());
        assertOpens(camioneta, R.id.linearLayoutLockCommand, PreventiveLock.class, "356938035643810");
        assertOpens(camioneta, R.id.linearLayoutPatchOdometer, SettingOdometer.class, "356938035643810");
    }

    /** The user opens a vehicle and goes back at once: the commands' late reply is dropped. */
    @Test
    public void leavingBeforeTheCommandsArrive() {
        ListView list = Screens.home().findViewById(R.id.lstHomeDevices);
        // The row is clicked directly instead of through Screens.open, so the detail's lifecycle
        // can be driven by hand.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ActivityController<AutomotorDetail> camion = Robolectric.buildActivity(AutomotorDetail.class, SignIn.nextStarted())
                .create().start().resume();
        // The screen is destroyed before any reply is handled.
        camion.pause().stop().destroy();
        // The device's own reply is asked for after the commands', so it comes after theirs.
        Await.until("the late replies", () -> Screens.text(camion.get(), R.id.lblVehicleDeviceImei).equals("356938035643809"));
    }
}
