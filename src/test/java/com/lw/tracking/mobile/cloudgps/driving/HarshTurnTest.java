/*
 * Feeds synthetic rotation-vector readings to the listeners registered by the service the driving
 * screen starts, checking that only a violent swing counts as a harsh turn. swing() sends ten
 * alternating-sign readings 100 ms apart on the main looper, with a short real sleep between them.
 * The test then checks for the toast carrying alert id 108, the turn icon and the giro_brusco
 * sound.
 */
package com.lw.tracking.mobile.cloudgps.driving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.lw.tracking.mobile.cloudgps.R;

import com.lw.tracking.mobile.cloudgps.account.SignIn;
import com.lw.tracking.mobile.cloudgps.ui.DrivingAssistantHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** D7: the driving screen starts HarshTurnBehaviorService, which watches the rotation-vector sensor. */
@RunWith(RobolectricTestRunner.class)
public class HarshTurnTest {

    /** Readings swinging between +v and -v on each axis, ten a second. */
    private static void swing(Drive phone, float v) throws InterruptedException {
        SensorManager sensors = (SensorManager) phone.app.getSystemService(Context.SENSOR_SERVICE);
        // The reading is sent to listeners of the default rotation-vector sensor, the one the
        // service registers for.
        Sensor rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        for (int i = 0; i < 10; i++) {
            // Even steps send +v and odd steps -v, so consecutive readings differ by 2v on every
            // axis: 1.0 for the gentle sway, 10 for the violent one.
            float s = i % 2 == 0 ? v : -v;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[] {s, s, s}).build());
            // 100 ms of looper time per reading gives the ten-a-second rate; ten readings span one
            // second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5); // the service drops readings within 1 ms of the last, by the wall clock
        }
    }

    /** A gentle sway (±0.5) says nothing; a violent swing (±5) shows the harsh-turn toast, icon and sound. */
    @Test
    public void violentSwingShowsTheHarshTurn() throws InterruptedException {
        SignIn.home("ana@cloudgps.test", "Ana12345");
        Drive phone = new Drive();
        DrivingAssistantHome screen = phone.open(Drive.IMEI, Drive.CARRERA_7_A);
        ImageView alert = screen.findViewById(R.id.alert_indicator_imageView);
        swing(phone, 0.5f);
        // 108 is the same id the home-screen test maps to the turn icon and sound.
        assertFalse(ShadowToast.showedToast("Giro brusco :::-- 108"));
        assertNotEquals(View.VISIBLE, alert.getVisibility());
        // The same phone and screen are reused, so the gentle sway just before must not have armed
        // anything that affects this check.
        swing(phone, 5);
        assertTrue(ShadowToast.showedToast("Giro brusco :::-- 108"));
        assertEquals(View.VISIBLE, alert.getVisibility());
        assertEquals(R.drawable.harsh_behavior_turn_icon, shadowOf(alert.getBackground()).getCreatedFromResId());
        assertEquals(R.raw.giro_brusco, phone.lastSound());
    }
}
