/*
 * Checks the phone's own GPS fixes as processed by GpsDataPayloadsCollector. The first test goes
 * through the driving screen; the rest start the collector alone. They read what it puts on the
 * shared GpsDataPayloadsQueue singleton, draining it after each scenario so the next starts empty.
 * harsh() pins the acceleration and braking thresholds with speeds just either side of them.
 * curve() checks that only the two ends of a turn are flagged wasCurving.
 */
package com.lw.tracking.mobile.cloudgps.driving;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.account.SignIn;
import com.lw.tracking.mobile.cloudgps.background.spl.GpsDataPayloadsCollector;
import com.lw.tracking.mobile.cloudgps.background.spl.devices.GpsDataPayload;
import com.lw.tracking.mobile.cloudgps.parsing.model.enums.AlertType;
import com.lw.tracking.mobile.cloudgps.persistence.GpsDataPayloadsQueue;
import com.lw.tracking.mobile.cloudgps.ui.DrivingAssistantHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** D2: the phone's GPS fixes through GpsDataPayloadsCollector. */
@RunWith(RobolectricTestRunner.class)
public class PhoneFixesTest {

    /** 20 to 48 km/h within five fixes is a harsh acceleration: the screen shows and sounds it. */
    @Test
    public void hardAccelerationShowsTheAccelerationAlert() {
        SignIn.home("ana@cloudgps.test", "Ana12345");
        Drive phone = new Drive();
        DrivingAssistantHome screen = phone.open(Drive.IMEI, Drive.CARRERA_7_A);
        ImageView alert = screen.findViewById(R.id.alert_indicator_imageView);
        LatLng at = Drive.CARRERA_7_A;
        // Speed climbs 7 km/h per fix, 20 to 48, a 28 km/h gain within five fixes, above the +25
        // acceleration threshold.
        for (float kmh : new float[] {20, 27, 34, 41, 48}) {
            at = phone.fixAndGo(at, kmh, 30);
        }
        assertEquals("48", ((TextView) screen.findViewById(R.id.speed_textView)).getText().toString());
        assertEquals(R.drawable.harsh_behavior_acceleration_icon, shadowOf(alert.getBackground()).getCreatedFromResId());
        assertEquals(R.raw.acelerado_brusco, phone.lastSound());
    }

    /**
     * The collector alone: the alert types it queues (each one MainPublisher announces) for five
     * accurate fixes from the first speed to the last, and for the samples of the minute after.
     */
    private static List<Integer> harsh(Drive phone, LatLng at, float first, float last) {
        // Three fixes at the first speed, then two at the last, so the change happens between the
        // third and fourth fixes.
        for (float kmh : new float[] {first, first, first, last, last}) {
            at = phone.fixAndGo(at, kmh, 90);
        }
        // A minute of looper time lets the collector queue its later samples, so an alert raised
        // only by those would also be counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        List<Integer> alerts = new ArrayList<>();
        // Draining the whole queue both collects the alerts and leaves the singleton empty for the
        // next scenario; None entries are skipped.
        while (!GpsDataPayloadsQueue.getInstance().isEmpty()) {
            GpsDataPayload payload = GpsDataPayloadsQueue.getInstance().receive();
            if (payload.alertType != AlertType.None.getInt()) {
                alerts.add(payload.alertType);
            }
        }
        return alerts;
    }

    /** Acceleration from +25 km/h, braking from -27 km/h, nothing from a standstill. */
    @Test
    public void harshThresholds() {
        Drive phone = new Drive();
        phone.app.startService(new Intent(phone.app, GpsDataPayloadsCollector.class));
        phone.runStarted();
        // 30 to 55.5 is +25.5, acceleration 69; 30 to 54.5 is +24.5, nothing; 60 to 32.5 is -27.5,
        // braking 70; 60 to 33.5 is -26.5, nothing.
        assertEquals(List.of(69), harsh(phone, new LatLng(4.60, -74.08), 30, 55.5f));
        assertEquals(List.of(), harsh(phone, new LatLng(4.61, -74.08), 30, 54.5f));
        assertEquals(List.of(70), harsh(phone, new LatLng(4.62, -74.08), 60, 32.5f));
        assertEquals(List.of(), harsh(phone, new LatLng(4.63, -74.08), 60, 33.5f));
        // From 0 km/h even a 40 km/h gain raises nothing. Each scenario starts at its own
        // latitude.
        assertEquals(List.of(), harsh(phone, new LatLng(4.64, -74.08), 0, 40));
    }

    /** Six accurate fixes, their positions added to fixed; the positions queued as curve points. */
    private static List<LatLng> curve(Drive phone, List<LatLng> fixed, LatLng at, float... bearings) {
        for (float bearing : bearings) {
            // The position is recorded before the move, so fixed.get(i) is where the i-th fix was
            // taken.
            fixed.add(at);
            at = phone.fixAndGo(at, 30, bearing);
        }
        List<LatLng> points = new ArrayList<>();
        while (!GpsDataPayloadsQueue.getInstance().isEmpty()) {
            GpsDataPayload payload = GpsDataPayloadsQueue.getInstance().receive();
            if (payload.wasCurving) {
                points.add(new LatLng(payload.lat, payload.lng));
            }
        }
        return points;
    }

    /** A right-angle turn queues its two ends as curve points; a straight run queues none. */
    @Test
    public void turnQueuesItsEnds() {
        Drive phone = new Drive();
        phone.app.startService(new Intent(phone.app, GpsDataPayloadsCollector.class));
        phone.runStarted();
        List<LatLng> fixed = new ArrayList<>();
        // Bearings step 18° from 0 to 90, a right angle over six fixes; only the first and sixth
        // fix positions come back as curve points.
        List<LatLng> ends = curve(phone, fixed, new LatLng(4.60, -74.08), 0, 18, 36, 54, 72, 90);
        // LatLng lists are compared through toString.
        assertEquals(List.of(fixed.get(0), fixed.get(5)).toString(), ends.toString());
        // The same fixed list keeps growing; a constant 45° heading must flag no point.
        assertEquals(List.of(), curve(phone, fixed, new LatLng(4.61, -74.08), 45, 45, 45, 45, 45, 45));
    }
}
