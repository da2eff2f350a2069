/*
 * Checks how diagnostic log lines are uploaded. The two Realm log files are emptied, a drive is
 * started, and the test polls the server's received logs until a batch appears beyond the count it
 * recorded. The batch at that old count is the first new one, and its user, imei, size and first
 * line are checked. The test then keeps driving until log file 0 holds no LogEntry.
 */
package com.lw.tracking.mobile.cloudgps.driving;

import static org.junit.Assert.assertEquals;

import com.lw.tracking.mobile.cloudgps.account.SignIn;
import com.lw.tracking.mobile.cloudgps.core.Log.LogEntry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/** D9: the diagnostic log the driving services write is uploaded ten lines at a time. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticLogTest {

    private static JSONArray logs() {
        try {
            // Any failure reading the server's record becomes an AssertionError, so logs() can be
            // called inside lambdas that cannot throw checked exceptions.
            return Drive.received().getJSONArray("logs");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Realm logFile(int index) {
        // Opens log_<index>.realm by name; the caller closes each instance it gets.
        return Realm.getInstance(new RealmConfiguration.Builder().name("log_" + index + ".realm").build());
    }

    /**
     * The services' first ten lines reach the fleet API under ana and the phone's imei; once the
     * API has them they leave the phone.
     */
    @Test
    public void firstTenLinesAreUploaded() throws Exception {
        for (int i = 0; i < 2; i++) {
            // what earlier tests left in the two files (a new phone has none)
            Realm file = logFile(i);
            file.executeTransaction(Realm::deleteAll);
            file.close();
        }
        SignIn.home("ana@cloudgps.test", "Ana12345");
        // Batches left by earlier tests are counted, so the new batch is found by index instead of
        // being assumed to come first.
        int before = logs().length();
        Drive phone = new Drive();
        phone.open(Drive.IMEI, Drive.CARRERA_7_A);
        // A 50 km/h leg moves about 13.9 m per simulated second, and driving continues until the
        // upload appears.
        phone.leg(Drive.CARRERA_7_A, Drive.CARRERA_7_B, 50);
        phone.driveUntil("a log batch uploaded", () -> logs().length() > before);
        JSONObject batch = logs().getJSONObject(before);
        assertEquals(101, batch.getInt("userId"));
        assertEquals(Drive.IMEI, batch.getString("imei"));
        JSONArray lines = batch.getJSONArray("sentence");
        assertEquals(10, lines.length());
        assertEquals("info Background Position Manager Created", lines.getJSONObject(0).getString("tag") + " " + lines.getJSONObject(0).getString("message"));
        Realm sent = logFile(0);
        // Deletion is polled while driving because the lines leave the phone only after the API
        // has them, not when the upload is sent.
        phone.driveUntil("the sent lines deleted", () -> sent.where(LogEntry.class).count() == 0);
        sent.close();
    }
}
