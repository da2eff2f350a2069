/*
 * Checks local persistence outside any screen. The first two tests store values through
 * AppStateManager and AuthenticationManager, read them back, and compare them with the raw strings
 * in StateManager to show that the stored form differs from the plain value. The third checks that
 * a position round-trips without losing decimals. The last test drives LoggingSystemRepository,
 * which writes to two Realm files in turn and records the current file in AppStateManager; it
 * empties both files first because they persist between tests.
 */
package com.lw.tracking.mobile.cloudgps.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lw.plsapidal.model.entities.Authentication;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.background.spl.devices.GpsDataPayload;
import com.lw.tracking.mobile.cloudgps.core.Log.LogEntry;
import com.lw.tracking.mobile.cloudgps.core.Log.LoggingSystemRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * A6's storage (secrets kept encrypted, the session's tokens), the last position D2 compares fixes
 * with, and D9's log files.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredStateTest {

    @Test
    public void emailUrlsAndTokensAreStoredEncryptedAndReadBack() throws Exception {
        AppStateManager.setUserEmail("ana@cloudgps.test");
        AppStateManager.saveApiUrl("https://localhost:8443/api/");
        AppStateManager.saveApiToken("legacy-token");
        assertEquals("ana@cloudgps.test", AppStateManager.getUserEmail());
        assertEquals("https://localhost:8443/api/", AppStateManager.retrieveApiUrl());
        assertEquals("legacy-token", AppStateManager.retrieveApiToken());
        // Raw reads under the keys these values use must not equal the plain text; for the URL,
        // only the absence of the host is checked.
        assertNotEquals("ana@cloudgps.test", StateManager.getString("UserEmail", Main.context));
        assertNotEquals("legacy-token", StateManager.getString("apiLegacyAccess", Main.context));
        assertFalse(StateManager.getString("apiUrl", Main.context).contains("localhost"));
        // Each encryption takes its own IV: the same URL stored twice reads differently.
        AppStateManager.saveApiHistoryUrl("https://localhost:8443/api/");
        assertEquals("https://localhost:8443/api/", AppStateManager.retrieveApiHistoryUrl());
        // The same plain URL stored under two keys must give two different stored strings, which
        // holds only if each encryption gets its own IV.
        assertNotEquals(StateManager.getString("apiUrl", Main.context), StateManager.getString("historyApiUrl", Main.context));
        // An e-mail stored before each value carried its own IV, under the one stored IV, still reads.
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The GCM tag length is 128 bits, and the IV is decoded from the Base64 string stored
        // under InitVector.
        cipher.init(Cipher.ENCRYPT_MODE, store.getKey("SupportKeys", null),
                new GCMParameterSpec(128, Base64.getDecoder().decode(StateManager.getString("InitVector", Main.context))));
        StateManager.putString("UserEmail", Base64.getEncoder().encodeToString(cipher.doFinal("bo@x.io".getBytes())), Main.context);
        // Reading must fall back to the shared IV for such a value.
        assertEquals("bo@x.io", AppStateManager.getUserEmail());

        // After local storage is cleared, the e-mail reads back as an empty string, not null.
        AppStateManager.deleteDataFromLocalStorage();
        assertEquals("", AppStateManager.getUserEmail());
    }

    @Test
    public void sessionTokensRoundTripEncryptedAndClear() {
        Authentication auth = new Authentication();
        auth.access_token = "access-1";
        auth.refresh_token = "refresh-1";
        AuthenticationManager.upsertAuthInfo(auth, Main.context);
        assertEquals("access-1", AuthenticationManager.accessToken(Main.context));
        assertEquals("refresh-1", AuthenticationManager.refreshToken(Main.context));
        // The stored auth record must not hold the access token in plain text.
        assertFalse(StateManager.getString("CurrentAuthInfo", Main.context).contains("access-1"));

        AuthenticationManager.clearAuthInfo(Main.context);
        // After clearing, the record is gone entirely and the token accessor returns an empty
        // string.
        assertNull(AuthenticationManager.retrieveAuthInfo(Main.context));
        assertEquals("", AuthenticationManager.accessToken(Main.context));
    }

    @Test
    public void lastKnownPositionKeepsItsFraction() {
        GpsDataPayload fix = new GpsDataPayload();
        fix.lat = -34.603722;
        fix.lng = -58.381592;
        AppStateManager.saveLastKnownLocation(fix);
        // A delta of 0 means the stored position must come back exactly, decimals included.
        assertEquals(-34.603722, AppStateManager.getLastKnownLocation().lat, 0);
        assertEquals(-58.381592, AppStateManager.getLastKnownLocation().lng, 0);
    }

    /**
     * Each log file is a separate Realm named by its index, 0 or 1.
     */
    private static RealmConfiguration logFile(int index) {
        return new RealmConfiguration.Builder().name("log_" + index + ".realm").build();
    }

    private static long logEntries(int index) {
        // Opens and closes its own instance, so counting does not leave the file open.
        Realm realm = Realm.getInstance(logFile(index));
        long count = realm.where(LogEntry.class).count();
        realm.close();
        return count;
    }

    /**
     * The upload goes to the fleet API's driverassistance/logcreationrequest; with no one signed in
     * it is refused, so the entries stay.
     */
    @Test
    public void logDumpsAFullFileAndWritesToTheOther() {
        for (int i = 0; i < 2; i++) {
            // what earlier tests left in the two files
            Realm file = Realm.getInstance(logFile(i));
            file.executeTransaction(Realm::deleteAll);
            file.close();
        }
        LoggingSystemRepository log = new LoggingSystemRepository();
        // Ten entries fill file 0.
        for (int i = 0; i < 10; i++) {
            log.log("gps.direct", "fix " + i);
        }
        assertEquals(10, logEntries(0));
        // The log closes every instance it opens, so its file can be compacted.
        assertTrue(Realm.compactRealm(logFile(0)));

        // The eleventh entry finds file 0 full. File 0 keeps its 10 entries, and writing moves on
        // to file 1.
        log.log("gps.direct", "fix 10");
        assertEquals(10, logEntries(0));
        assertEquals(1, logEntries(1));
        // The move to the other file is recorded as the current log index.
        assertEquals(1, AppStateManager.getCurrentLogIndex());

        // In the Test driving mode, the entry is not written, so file 1 still holds one entry.
        AppStateManager.setDrivingModuloMode("Test");
        log.log("gps.direct", "robot fix");
        assertEquals(1, logEntries(1));
    }
}
