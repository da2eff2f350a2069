/*
 * Covers three repositories reached through static state. AlertsRepository keeps per-type counters
 * in a document named alerts. GeofencesRepository reads a rule from a Firestore collection and
 * keeps following it. AnalyticsTrackingManagerRepository logs events. The geofence and analytics
 * checks read ShadowLog, so they depend on the tags and message texts the code logs. Firestore
 * callbacks run on the main looper, which the test idles by hand before asserting.
 */
package com.lw.tracking.mobile.cloudgps.repositories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.couchbase.lite.Document;
import com.google.firebase.firestore.FirebaseFirestore;
import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.CouchbaseRepository.AlertsRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

/**
 * D10: alert counters (Main opened their database), geofence rules from Firestore and analytics
 * events.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsGeofencesAnalyticsTest {

    @Test
    public void alertCountersCountPerTypeAndReset() {
        // Resets first so counts left by earlier tests don't add to these.
        AlertsRepository.reset();
        AlertsRepository.save(69);
        AlertsRepository.save(69);
        AlertsRepository.save(200);
        // As the asserts show, 69 counts as harshAcceleration and 200 as harshSpeeding, while 1
        // leaves harshBraking at 0.
        AlertsRepository.save(1);
        Document alerts = AlertsRepository.database.getDocument("alerts");
        assertEquals(2, alerts.getInt("harshAcceleration"));
        assertEquals(1, alerts.getInt("harshSpeeding"));
        assertEquals(0, alerts.getInt("harshBraking"));
        // The next launch of the app opens the database again: the counters stay.
        AlertsRepository.database = null;
        // With database cleared, init opens the stored database again; the count of 2 only
        // survives if it reads the same data rather than starting fresh.
        AlertsRepository.init();
        assertEquals(2, AlertsRepository.database.getDocument("alerts").getInt("harshAcceleration"));

        // reset brings the counter back to 0 in the open database.
        AlertsRepository.reset();
        assertEquals(0, AlertsRepository.database.getDocument("alerts").getInt("harshAcceleration"));
    }

    @Test
    public void geofenceRuleIsReadAndFollowed() {
        Map<String, Object> rule = new HashMap<>();
        rule.put("userId", 7);
        rule.put("name", "Depot");
        // The rule is written before init and the query, so the first read finds it.
        FirebaseFirestore.getInstance().collection(GeofencesRepository.GEOFENCES_COLLECION).document("rule-7").set(rule);

        GeofencesRepository.init();
        GeofencesRepository.queryDocuments("rule-7");
        // Idling runs the pending Firestore callbacks, which write the "rule-7 => " log line and
        // set docu.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("firestoreCloud").stream().anyMatch(l -> l.msg.startsWith("rule-7 => ")));
        assertEquals("Depot", GeofencesRepository.docu.getData().get("name"));

        // Changing the stored name and idling again shows docu follows the document instead of
        // keeping the first snapshot.
        rule.put("name", "Port");
        FirebaseFirestore.getInstance().collection(GeofencesRepository.GEOFENCES_COLLECION).document("rule-7").set(rule);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Port", GeofencesRepository.docu.getData().get("name"));
    }

    @Test
    public void analyticsEventsAreLoggedWithTheirParameters() {
        AnalyticsTrackingManagerRepository.logEvent("safe_parking_cancel");
        Map<String, String> params = new HashMap<>();
        params.put("imei", "356938035643809");
        AnalyticsTrackingManagerRepository.logEvent("safe_parking_request", params);

        // Await.until polls, since the events may be logged off the test thread; parameters appear
        // as key=value after the event name.
        Await.until("both events", () -> ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .filter(l -> l.msg.equals("event safe_parking_cancel")
                        || l.msg.equals("event safe_parking_request imei=356938035643809")).count() == 2);
    }
}
