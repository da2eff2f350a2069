/*
 * Exercises MainPublisher, which drains GpsDataPayloadsQueue and rebroadcasts each payload. The
 * first test goes from the phone's fixes to the screen's braking icon and the route stored under
 * the current driving section. The second starts the publisher as a sticky restart with a null
 * intent and enqueues hand-built payloads. It then records the CURRENT_LOCATION and ALERT
 * broadcasts to check their order and that only a payload with a real alert type becomes an alert.
 */
package com.lw.tracking.mobile.cloudgps.driving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.account.SignIn;
import com.lw.tracking.mobile.cloudgps.background.spl.MainPublisher;
import com.lw.tracking.mobile.cloudgps.background.spl.devices.GpsDataPayload;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.parsing.model.entities.Route;
import com.lw.tracking.mobile.cloudgps.persistence.GpsDataPayloadsQueue;
import com.lw.tracking.mobile.cloudgps.persistence.QueueMessage;
import com.lw.tracking.mobile.cloudgps.repositories.DrivingSectionRepository;
import com.lw.tracking.mobile.cloudgps.ui.DrivingAssistantHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** D4: MainPublisher between the queue, the screen and the driving section. */
@RunWith(RobolectricTestRunner.class)
public class PublishingTest {

    /** A hard braking is shown and, with the fixes before it, kept in the screen's driving section. */
    @Test
    public void hardBrakingIsShownAndKeptInTheSection() {
        SignIn.home("ana@cloudgps.test", "Ana12345");
        Drive phone = new Drive();
        DrivingAssistantHome screen = phone.open(Drive.IMEI, Drive.CARRERA_7_A);
        // The section id is read right after the screen opens, so the lookups below target the
        // section this drive belongs to.
        String section = AppStateManager.getCurrentDrivingSectionId();
        LatLng at = Drive.CARRERA_7_A;
        // 60 to 30 km/h drops 30, past the -27 braking threshold, so the fifth fix carries alert
        // 70.
        for (float kmh : new float[] {60, 60, 60, 30, 30}) {
            at = phone.fixAndGo(at, kmh, 30);
        }
        ImageView alert = screen.findViewById(R.id.alert_indicator_imageView);
        assertEquals(R.drawable.harsh_behavior_braking_icon, shadowOf(alert.getBackground()).getCreatedFromResId());
        // The section is written after the icon shows, so the test polls for the harsh-braking
        // count.
        Await.until("the braking in the section", () -> DrivingSectionRepository.getAlertOverview(section).getInt("harshBraking") == 1);
        ArrayList<Route> route = DrivingSectionRepository.getRoute(section);
        // The braking is the last route entry, stored with the position of the fix that raised it.
        Route braking = route.get(route.size() - 1);
        assertEquals(70, braking.alertId);
        // The expected latitude assumes four 20 m steps along bearing 30 before the fifth fix: 4 ×
        // 20 × cos 30° ≈ 69.28 m north, ÷ 111320 m per degree ≈ 0.000622°.
        assertEquals(Drive.CARRERA_7_A.latitude + 4 * 20 * Math.cos(Math.toRadians(30)) / 111320, braking.latitude, 1e-7);
    }

    private static void enqueue(double lat, int alertType) {
        // Only the fields the publisher's broadcasts expose are set; speed and longitude are fixed
        // so lat and alertType tell payloads apart.
        GpsDataPayload payload = new GpsDataPayload();
        payload.lat = lat;
        payload.lng = -74.08;
        payload.speed = 42;
        payload.alertType = alertType;
        QueueMessage message = new QueueMessage();
        // The payload is queued as Gson JSON inside a QueueMessage, the form the publisher reads
        // back.
        message.setJsonString(new Gson().toJson(payload));
        GpsDataPayloadsQueue.getInstance().enqueue(message);
    }

    /**
     * Restarted by the system (START_STICKY: no intent), the publisher still drains the queue: each
     * fix is a location, and only a fix with an alert type is also an alert.
     */
    @Test
    public void stickyRestartBroadcastsLocationsAndOnlyRealAlerts() {
        Drive phone = new Drive();
        List<String> heard = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast is kept as the last segment of its action, the lat extra and the
                // alertId extra, e.g. "ALERT 4.7 70".
                heard.add(intent.getAction().replaceAll(".*\\.", "") + " " + intent.getDoubleExtra("lat", 0) + " " + intent.getIntExtra("alertId", 0));
            }
        };
        IntentFilter filter = new IntentFilter("com.lw.tracking.mobile.cloudgps.background.parsingservice.CURRENT_LOCATION");
        filter.addAction("com.lw.tracking.mobile.cloudgps.background.parsingservice.ALERT");
        // RECEIVER_NOT_EXPORTED suffices because the publisher broadcasts within the same app.
        phone.app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        phone.services.get(MainPublisher.class).create();
        // A null intent is what the system passes when it restarts a START_STICKY service, so the
        // publisher must not depend on intent extras to start draining.
        phone.service(MainPublisher.class).onStartCommand(null, 0, 1);
        // Alert type -1 is broadcast only as a location, as the expected list below shows.
        enqueue(4.6, -1);
        enqueue(4.7, 70);
        // Three broadcasts: two locations and one alert.
        Await.until("two fixes published", () -> heard.size() == 3);
        // For the alerting fix, the location comes before the alert.
        assertEquals(List.of("CURRENT_LOCATION 4.6 -1", "CURRENT_LOCATION 4.7 70", "ALERT 4.7 70"), heard);
        assertTrue(GpsDataPayloadsQueue.getInstance().isEmpty());
    }
}
