/*
 * Measures how often the collector publishes. A receiver for the current-location broadcast
 * records the uptime clock at each delivery, while Drive feeds one GPS position per simulated
 * second. Each test starts the driving services and waits for a first publication. It then feeds
 * activity readings through Drive.detect and compares the gaps between later deliveries with the
 * expected intervals, within about half a second.
 */
package com.lw.tracking.mobile.cloudgps.driving;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.google.android.gms.location.DetectedActivity;
import com.lw.tracking.mobile.cloudgps.account.SignIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** D3: the detected activity sets how often the collector publishes a position. */
@RunWith(RobolectricTestRunner.class)
public class ActivityDetectionTest {

    /** When the screen gets each published position, by the phone's clock. */
    private static List<Long> published(Drive phone) {
        List<Long> published = new ArrayList<>();
        // The receiver is registered on the application and not exported, so only broadcasts sent
        // inside the app are counted. The uptime clock it reads is the one Drive.second advances
        // by idling the looper.
        phone.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                published.add(SystemClock.uptimeMillis());
            }
        }, new IntentFilter("com.lw.tracking.mobile.cloudgps.background.parsingservice.CURRENT_LOCATION"), Context.RECEIVER_NOT_EXPORTED);
        return published;
    }

    /** Walking: a position at once, then one every 35 s instead of every 10 s. */
    @Test
    public void walkingPublishesAtOnceThenEvery35Seconds() {
        SignIn.home("ana@cloudgps.test", "Ana12345");
        Drive phone = new Drive();
        phone.open(Drive.IMEI, Drive.CARRERA_7_A);
        List<Long> published = published(phone);
        // A 5 km/h leg moves the position about 1.4 m (5 / 3.6) each simulated second.
        phone.leg(Drive.CARRERA_7_A, Drive.CARRERA_7_B, 5);
        phone.driveUntil("a first position", () -> published.size() == 1);
        // Three more seconds pass so that a publication made at once on WALKING can be told apart
        // from the first one.
        phone.driveUntil("3 s more", () -> SystemClock.uptimeMillis() - published.get(0) >= 3000);

        long walking = SystemClock.uptimeMillis();
        phone.detect(DetectedActivity.WALKING);
        phone.driveUntil("two more positions", () -> published.size() == 3);
        // The first publication after the reading must come within a second of it, and the next
        // one 35 s later, within 0.6 s.
        assertEquals(0, (published.get(1) - walking) / 1000.0, 1);
        assertEquals(35, (published.get(2) - published.get(1)) / 1000.0, 0.6);
    }

    /**
     * Unknown and tilting readings, and the activity already known (in a vehicle), change nothing:
     * positions keep coming every 10 s. Still publishes nothing at once, then slows them to 90 s.
     */
    @Test
    public void ignoredReadingsKeepTheCadenceAndStillSlowsIt() {
        Drive phone = new Drive();
        phone.open(Drive.IMEI, Drive.CARRERA_7_A);
        List<Long> published = published(phone);
        // A 20 km/h leg moves about 5.6 m per simulated second.
        phone.leg(Drive.CARRERA_7_A, Drive.CARRERA_7_B, 20);
        phone.driveUntil("a first position", () -> published.size() == 1);
        // Each reading is followed by one simulated second. STILL comes last, after the three
        // readings that should change nothing.
        for (int activity : new int[] {DetectedActivity.UNKNOWN, DetectedActivity.IN_VEHICLE, DetectedActivity.TILTING, DetectedActivity.STILL}) {
            phone.detect(activity);
            Drive.second();
        }
        phone.driveUntil("two more positions", () -> published.size() == 3);
        assertEquals(10, (published.get(1) - published.get(0)) / 1000.0, 0.6);
        // published.get(1) is still on the 10 s rhythm, so STILL produced no extra position; only
        // the gap after it stretches to 90 s.
        assertEquals(90, (published.get(2) - published.get(1)) / 1000.0, 0.6);
    }
}
