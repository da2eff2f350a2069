/*
 * Covers what happens when background location is denied. DrivingAssistantHome finishes and starts
 * GPSPermissionRequestFeedbackActivity, which the test builds from that started intent. The deny
 * button shows an explanatory dialog. While the permission is missing, the allow button opens the
 * app's settings page; once it is granted, allow restarts the driving screen with the same imei
 * and position. The second test opens the driving screen without extras and checks that the
 * feedback screen gets the stored imei.
 */
package com.lw.tracking.mobile.cloudgps.driving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.account.SignIn;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.ui.DrivingAssistantHome;
import com.lw.tracking.mobile.cloudgps.ui.GPSPermissionRequestFeedbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** D11: without background location the driving assistant sends the user to its feedback screen. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundLocationTest {

    /** Deny explains; allow opens the app's settings; once granted, allow returns to driving. */
    @Test
    public void denyExplainsAllowGoesToSettingsThenBackToDriving() {
        Drive phone = new Drive();
        // The permission is denied before the screen opens, because Drive's constructor grants all
        // four permissions and the check runs during setup.
        shadowOf(phone.app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        DrivingAssistantHome driving = phone.open(Drive.IMEI, Drive.CARRERA_7_A);
        // The driving screen finishes instead of running; the feedback screen comes from the
        // intent it started.
        assertTrue(driving.isFinishing());
        GPSPermissionRequestFeedbackActivity feedback = Robolectric.buildActivity(GPSPermissionRequestFeedbackActivity.class, SignIn.nextStarted()).setup().get();

        feedback.findViewById(R.id.deny_permissions_button).performClick();
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows its message in lblName, and that text must be the app's
        // background-permission message.
        assertEquals(feedback.getString(R.string.message_background_permission), ((TextView) box.findViewById(R.id.lblName)).getText().toString());
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(box.isShowing());

        feedback.findViewById(R.id.allow_permissions_button).performClick();
        // While the permission is still denied, allow sends the user to this package's details
        // page in system settings, named by a package: URI.
        Intent settings = SignIn.nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + phone.app.getPackageName(), settings.getDataString());

        // Granting the permission between the two taps is what switches allow from opening
        // settings to returning to driving.
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        feedback.findViewById(R.id.allow_permissions_button).performClick();
        Intent back = SignIn.nextStarted();
        assertEquals(DrivingAssistantHome.class.getName(), back.getComponent().getClassName());
        // The imei and the position extras are carried unchanged from the first intent to the
        // restarted driving screen; the delta of 0 demands exact doubles.
        assertEquals(Drive.IMEI, back.getStringExtra("imei"));
        assertEquals(Drive.CARRERA_7_A.latitude, back.getDoubleExtra("lat", 0), 0);
        assertEquals(Drive.CARRERA_7_A.longitude, back.getDoubleExtra("lng", 0), 0);
        assertTrue(feedback.isFinishing());
    }

    /** Opened as Home opens it (no extras), the feedback screen gets the stored imei and no position. */
    @Test
    public void openedWithoutExtrasPassesTheStoredImei() {
        Drive phone = new Drive();
        shadowOf(phone.app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // The imei is stored first, because with no extras the stored value is the only source the
        // screen has.
        AppStateManager.storeImei(Drive.IMEI);
        Robolectric.buildActivity(DrivingAssistantHome.class, new Intent(phone.app, DrivingAssistantHome.class)).setup();
        Intent feedback = SignIn.nextStarted();
        assertEquals(GPSPermissionRequestFeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals(Drive.IMEI, feedback.getStringExtra("imei"));
        // The default of -1 would come back if lat were missing, so reading 0 shows that lat is
        // present and set to 0.
        assertEquals(0, feedback.getDoubleExtra("lat", -1), 0);
    }
}
