package com.lw.tracking.mobile.cloudgps.driving;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.account.SignIn;
import com.lw.tracking.mobile.cloudgps.ui.DrivingAssistantDrivingSection;
import com.lw.tracking.mobile.cloudgps.ui.DrivingAssistantHome;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** D5: back from the driving screen to the section's summary, and the section's upload. */
@RunWith(RobolectricTestRunner.class)
public class DrivingSectionTest {

    /** Fifteen seconds at 60 km/h ending in a hard braking; back, confirm: summary and upload. */
    @Test
    public void backShowsTheSummaryAndUploadsTheSection() throws Exception {
        SignIn.home("ana@cloudgps.test", "Ana12345");
        Drive phone = new Drive();
        DrivingAssistantHome screen = phone.open(Drive.IMEI, Drive.CARRERA_7_A);
        LatLng at = Drive.CARRERA_7_A;
        for (float kmh : new float[] {60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 30, 30}) {
            at = phone.fixAndGo(at, kmh, 30);
        }
        Drive.second();
        int before = Drive.received().getJSONArray("drivingSections").length();

        screen.onBackPressed();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent open = SignIn.nextStarted();
        DrivingAssistantDrivingSection summary = Robolectric.buildActivity(DrivingAssistantDrivingSection.class, open).setup().get();
        assertEquals("1", ((TextView) summary.findViewById(R.id.harsh_behavior_braking_textView)).getText().toString());
        assertEquals("0", ((TextView) summary.findViewById(R.id.harsh_behavior_acceleration_textView)).getText().toString());
        String score = ((TextView) summary.findViewById(R.id.score_textView)).getText().toString();

        phone.runStarted();
        Await.until("the section uploaded", () -> {
            try {
                return Drive.received().getJSONArray("drivingSections").length() > before;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        JSONArray sections = Drive.received().getJSONArray("drivingSections");
        JSONObject sent = sections.getJSONObject(sections.length() - 1);
        assertEquals(101, sent.getInt("userId"));
        assertEquals(Drive.IMEI, sent.getString("imei"));
        JSONObject data = sent.getJSONObject("data");
        assertEquals("SPL", data.getString("source"));
        assertEquals(1, data.getInt("alertsCount"));
        assertEquals(score, String.valueOf(Math.round(data.getDouble("drivingScore"))));
        assertEquals(2, data.getJSONArray("route").length());
    }
}
