/*
 * Drives the driving-assistant screen in Robolectric and checks what it shows and plays. The first
 * test feeds positions up Avenida Carrera 7 through the Drive helper and waits for the segment
 * limit, the speed and the speeding alert. The second test bypasses positions and sends the
 * publisher's ALERT broadcast directly, once per alert id. It then checks the icon, the sound and
 * the speed graphic, and that both revert after 3 s of main-looper time.
 */
package com.lw.tracking.mobile.cloudgps.driving;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.account.SignIn;
import com.lw.tracking.mobile.cloudgps.background.spl.GpsDataPayloadsCollector;
import com.lw.tracking.mobile.cloudgps.background.spl.MainPublisher;
import com.lw.tracking.mobile.cloudgps.background.spl.MovementDetector;
import com.lw.tracking.mobile.cloudgps.ui.DrivingAssistantHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/** D1: the driving assistant screen with the phone's services behind it. */
@RunWith(RobolectricTestRunner.class)
public class DrivingAssistantHomeTest {

    /** Ana starts Camión 01 at the foot of Avenida Carrera 7 (limit 50) and drives up it at 70 km/h. */
    @Test
    public void showsSpeedTheSegmentLimitAndTheSpeedingAlert() {
        // The session is opened before the screen, so the screen starts with Ana signed in.
        SignIn.home("ana@cloudgps.test", "Ana12345");
        Drive phone = new Drive();
        DrivingAssistantHome screen = phone.open(Drive.IMEI, Drive.CARRERA_7_A);
        TextView speed = screen.findViewById(R.id.speed_textView);
        TextView limit = screen.findViewById(R.id.txt_segmento_vial_value);
        ImageView alert = screen.findViewById(R.id.alert_indicator_imageView);

        // A stationary leg comes first, so the first position lands and the limit field reads "0"
        // before any speed is involved.
        phone.leg(Drive.CARRERA_7_A, Drive.CARRERA_7_B, 0);
        phone.driveUntil("the first position", () -> limit.getText().toString().equals("0"));
        // 70 km/h on a segment whose limit becomes 50 is 20 over, which is what must raise the
        // road-segment speeding alert.
        phone.leg(Drive.CARRERA_7_A, Drive.CARRERA_7_B, 70);
        phone.driveUntil("the segment's limit", () -> limit.getText().toString().equals("50"));
        // Read as soon as the limit shows 50, so the speed and the limit come from the same
        // stretch of the drive.
        assertEquals("70", speed.getText().toString());
        phone.driveUntil("the speeding alert", () -> alert.getVisibility() == View.VISIBLE);
        // getCreatedFromResId names the drawable resource the background was inflated from, which
        // is how the icon is identified.
        assertEquals(R.drawable.harsh_speeding_road_segment_icon, shadowOf(alert.getBackground()).getCreatedFromResId());
        assertEquals(R.raw.exceso_velocidad_segmento_vial, phone.lastSound());
    }

    /**
     * Each alert the publisher broadcasts has its icon and sound; speeding also swaps the speed
     * graphic; 3 s later the icon hides and the graphic is back.
     */
    @Test
    public void eachAlertHasItsIconAndSoundFor3Seconds() {
        Drive phone = new Drive();
        DrivingAssistantHome screen = phone.open(Drive.IMEI, Drive.CARRERA_7_A);
        ImageView alert = screen.findViewById(R.id.alert_indicator_imageView);
        ImageView graphic = screen.findViewById(R.id.speed_graphic_ImageView);
        // Each row is {alertId, expected icon, expected sound}; the ids are the values the
        // publisher puts in the alertId extra.
        int[][] alerts = {{69, R.drawable.harsh_behavior_acceleration_icon, R.raw.acelerado_brusco},
                {70, R.drawable.harsh_behavior_braking_icon, R.raw.frenado_brusco},
                {108, R.drawable.harsh_behavior_turn_icon, R.raw.giro_brusco},
                {109, R.drawable.harsh_behavior_braking_and_turn_icon, R.raw.frenado_giro_brusco},
                {110, R.drawable.harsh_behavior_acceleration_and_turn_icon, R.raw.aceleracion_giro_brusco},
                {111, R.drawable.harsh_speeding_road_segment_icon, R.raw.exceso_velocidad_segmento_vial},
                {200, R.drawable.harsh_speeding_icon, R.raw.exceso_velocidad}};
        for (int[] a : alerts) {
            // The action string and the extra name must match what the screen's receiver listens
            // for, or nothing is shown.
            phone.app.sendBroadcast(new Intent("com.lw.tracking.mobile.cloudgps.background.parsingservice.ALERT").putExtra("alertId", a[0]));
            // Runs the receiver and the UI work it posts on the main thread before the assertions
            // read the views.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, alert.getVisibility());
            assertEquals(a[1], shadowOf(alert.getBackground()).getCreatedFromResId());
            assertEquals(a[2], phone.lastSound());
            // Only the generic speeding id 200 swaps the speed graphic; 111, road-segment
            // speeding, leaves it unchanged.
            if (a[0] == 200) {
                assertEquals(R.drawable.speed_exceeded_assistant_driver_grafic_icon, shadowOf(graphic.getBackground()).getCreatedFromResId());
            }
            // Advancing the clock 3 s fires the delayed hide; the graphic check below therefore
            // holds for every row, including rows that never changed it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(View.GONE, alert.getVisibility());
            assertEquals(R.drawable.speed_assistant_driver_graphic_icon, shadowOf(graphic.getBackground()).getCreatedFromResId());
        }
    }
}
