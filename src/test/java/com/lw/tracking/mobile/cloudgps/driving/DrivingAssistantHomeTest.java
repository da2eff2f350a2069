package com.lw.tracking.mobile.cloudgps.driving;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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

import java.util.List;

/** D1: the driving assistant screen with the phone's services behind it. */
@RunWith(RobolectricTestRunner.class)
public class DrivingAssistantHomeTest {

    /** Ana starts Camión 01 at the foot of Avenida Carrera 7 (limit 50) and drives up it at 70 km/h. */
    @Test
    public void showsSpeedTheSegmentLimitAndTheSpeedingAlert() {
        SignIn.home("ana@cloudgps.test", "Ana12345");
        Drive phone = new Drive();
        DrivingAssistantHome screen = phone.open(Drive.IMEI, Drive.CARRERA_7_A);
        TextView speed = screen.findViewById(R.id.speed_textView);
        TextView limit = screen.findViewById(R.id.txt_segmento_vial_value);
        ImageView alert = screen.findViewById(R.id.alert_indicator_imageView);

        phone.leg(Drive.CARRERA_7_A, Drive.CARRERA_7_B, 0);
        phone.driveUntil("the first position", () -> limit.getText().toString().equals("0"));
        phone.leg(Drive.CARRERA_7_A, Drive.CARRERA_7_B, 70);
        phone.driveUntil("the segment's limit", () -> limit.getText().toString().equals("50"));
        assertEquals("70", speed.getText().toString());
        phone.driveUntil("the speeding alert", () -> alert.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.harsh_speeding_road_segment_icon, shadowOf(alert.getBackground()).getCreatedFromResId());
        assertEquals(R.raw.exceso_velocidad_segmento_vial, phone.lastSound());
    }
}
