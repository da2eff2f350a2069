package com.lw.tracking.mobile.cloudgps.driving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.account.SignIn;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;
import com.lw.tracking.mobile.cloudgps.ui.DrivingAssistantDrivingSection;
import com.lw.tracking.mobile.cloudgps.ui.DrivingAssistantHome;
import com.lw.tracking.mobile.cloudgps.ui.Home;
import com.lw.tracking.mobile.cloudgps.ui.Splash;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** D5: back from the driving screen to the section's summary, and the section's upload. */
@RunWith(RobolectricTestRunner.class)
public class DrivingSectionTest {

    /** The user presses back and confirms: the summary the screen opens. */
    private static DrivingAssistantDrivingSection backAndConfirm(DrivingAssistantHome screen) {
        // Back only asks for confirmation; the positive button is what actually closes the section
        // and starts the summary.
        screen.onBackPressed();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent open = SignIn.nextStarted();
        // The summary is built from the exact intent the app started, so the extras the driving
        // screen passed reach it.
        return Robolectric.buildActivity(DrivingAssistantDrivingSection.class, open).setup().get();
    }

    /** A1: the screen the app opens when the user starts it again. */
    private static String restart() {
        // Only Splash is set up; the screen it routes to is read from the next started intent
        // rather than launched.
        Robolectric.buildActivity(Splash.class).setup();
        return SignIn.nextStarted().getComponent().getClassName();
    }

    /**
     * The JSON exception is rethrown as an AssertionError, so sections() can be used inside an
     * Await lambda without a checked exception.
     */
    private static int sections() {
        try {
            return Drive.received().getJSONArray("drivingSections").length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The section the fleet stand-in received after the first before, waiting for it. */
    private static JSONObject uploaded(int before) throws Exception {
        // Waits for the count to exceed the snapshot and returns the entry at index before, the
        // first new one; with before = 2 it waits for 3 sections and returns index 2.
        Await.until("the section uploaded", () -> sections() > before);
        return Drive.received().getJSONArray("drivingSections").getJSONObject(before);
    }

    /**
     * Fifteen seconds at 60 km/h ending in a hard braking; back, confirm: summary and upload. Started
     * again while driving, the app resumes the driving screen; after the section is closed, Home.
     */
    @Test
    public void backShowsTheSummaryAndUploadsTheSection() throws Exception {
        SignIn.home("ana@cloudgps.test", "Ana12345");
        Drive phone = new Drive();
        DrivingAssistantHome screen = phone.open(Drive.IMEI, Drive.CARRERA_7_A);
        // While a section is open, a fresh start must land on the driving screen, not Home.
        assertEquals(DrivingAssistantHome.class.getName(), restart());
        LatLng at = Drive.CARRERA_7_A;
        // Thirteen fixes at 60 km/h, then 30: the 30 km/h drop passes the braking threshold
        // PhoneFixesTest pins at -27, so exactly one braking and no acceleration.
        for (float kmh : new float[] {60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 30, 30}) {
            at = phone.fixAndGo(at, kmh, 30);
        }
        Drive.second();
        // Snapshotting before closing keeps uploads from earlier sections out of the count.
        int before = sections();

        DrivingAssistantDrivingSection summary = backAndConfirm(screen);
        assertEquals("1", ((TextView) summary.findViewById(R.id.harsh_behavior_braking_textView)).getText().toString());
        assertEquals("0", ((TextView) summary.findViewById(R.id.harsh_behavior_acceleration_textView)).getText().toString());
        // The shown score is kept to compare with the uploaded drivingScore, which is rounded;
        // 87.6 would have to show as "88".
        String score = ((TextView) summary.findViewById(R.id.score_textView)).getText().toString();
        // Once the section is closed, a restart goes to Home again.
        assertEquals(Home.class.getName(), restart());

        phone.runStarted();
        JSONObject sent = uploaded(before);
        assertEquals(101, sent.getInt("userId"));
        assertEquals(Drive.IMEI, sent.getString("imei"));
        JSONObject data = sent.getJSONObject("data");
        assertEquals("SPL", data.getString("source"));
        assertEquals(1, data.getInt("alertsCount"));
        assertEquals(score, String.valueOf(Math.round(data.getDouble("drivingScore"))));
        // The route holds two entries for this fifteen-fix drive.
        assertEquals(2, data.getJSONArray("route").length());
    }

    /** With the session's token expired while driving, the upload refreshes it and goes through. */
    @Test
    public void expiredTokenIsRefreshedForTheUpload() throws Exception {
        SignIn.home("ana@cloudgps.test", "Ana12345");
        Drive phone = new Drive();
        DrivingAssistantHome screen = phone.open(Drive.IMEI, Drive.CARRERA_7_A);
        LatLng at = Drive.CARRERA_7_A;
        for (float kmh : new float[] {60, 60, 60, 30, 30}) {
            at = phone.fixAndGo(at, kmh, 30);
        }
        Drive.second();
        int before = sections();
        // The token is captured before expiry; the final inequality shows a new token was obtained
        // during the upload.
        String token = AuthenticationManager.accessToken(phone.app);
        Drive.expireTokens();

        backAndConfirm(screen);
        phone.runStarted();
        // The upload still arrives with the section's single braking alert despite the expired
        // token.
        assertEquals(1, uploaded(before).getJSONObject("data").getInt("alertsCount"));
        assertNotEquals(token, AuthenticationManager.accessToken(phone.app));
    }
}
