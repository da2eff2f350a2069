/*
 * Buffers log lines in two local Realm files and uploads a file's contents once it holds ten rows.
 * log() checks the active file's row count, calls dump() on a full file and flips the active index
 * kept by AppStateManager, then inserts the new LogEntry. dump() copies the rows into LogSentence
 * objects, serializes them and sends them through QLogRepository, passing itself as both error and
 * token listener. Only a reply without an error clears and compacts that file.
 */
package com.lw.tracking.mobile.cloudgps.core.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.lw.plsapidal.core.Mapper;
import com.lw.plsapidal.core.SimpleCallback;
import com.lw.plsapidal.model.entities.Authentication;
import com.lw.plsapidal.model.entities.Response;
import com.lw.plsapidal.rest.HttpError;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.plsapidal.rest.OnRefreshTokenListener;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.annotations.RealmModule;

import java.util.ArrayList;
import java.util.Date;

public class LoggingSystemRepository implements OnHttpErrorListener, OnRefreshTokenListener {

    /**
     * Restricts the log Realm schema to LogEntry, so these files hold no other model classes.
     */
    @RealmModule(classes = LogEntry.class)
    public class LoggingModule {

    }

    @Override
    public void onRefreshToken(Authentication authentication) {
        // QLogRepository calls this when a reply carries new credentials; storing them lets the
        // next upload use the fresh tokens.
        AuthenticationManager.upsertAuthInfo(authentication, Main.context);
    }

    /**
     * Index 0 gives log_0.realm and 1 gives log_1.realm. A schema change deletes the file and its
     * unsent rows instead of migrating them, and UI-thread access is allowed so log() can be
     * called from the main thread.
     */
    private RealmConfiguration getConfig(int index) {
        String realmFileName = String.format("log_%d.realm", index);

        return new RealmConfiguration.Builder().name(realmFileName)
                .modules(new LoggingModule()).deleteRealmIfMigrationNeeded()
                .allowWritesOnUiThread(true).allowQueriesOnUiThread(true).build();
    }

    public void log(final String tag, final String message) {
        // When getDrivingModuloMode() returns "Test", nothing is recorded or uploaded.
        if (AppStateManager.getDrivingModuloMode().equals("Test"))
            return;

        // Two log files are used in turn: when the current one is full it is sent and the other one takes over
        if (count(AppStateManager.getCurrentLogIndex()) >= 10) {
            dump(AppStateManager.getCurrentLogIndex());
            // Toggles 0 and 1; any other stored index becomes 0.
            // Example: with 10 rows in log_0, the 11th call uploads and clears log_0, then writes
            // into log_1.
            AppStateManager.saveCurrentLogIndex(AppStateManager.getCurrentLogIndex() == 0 ? 1 : 0);
        }

        RealmConfiguration config = getConfig(AppStateManager.getCurrentLogIndex());

        Realm realm = Realm.getInstance(config);
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                try {
                    // An insert failure is swallowed so logging never throws to the caller, and
                    // that line is lost.
                    realm.insert(new LogEntry(tag, message, new Date()));
                } catch (Exception ignored) {
                    ignored.toString();
                }
            }
        });
        realm.close();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class LogSentence {
        public Date entryTime;

        public long entryTimeAsEpoch;

        public String message;

        public String tag;
    }

    /**
     * Rows are deleted only when the callback reports success; after a failed upload they stay and
     * go with the next dump of this file.
     */
    public void dump(int index) {
        try {
            RealmConfiguration config = getConfig(index);
            Realm realm = Realm.getInstance(config);

            RealmResults<LogEntry> realmList = realm.where(LogEntry.class).findAll();
            ArrayList<LogSentence> reports = new ArrayList<>();

            for (LogEntry entry : realmList) {
                LogSentence report = new LogSentence();
                report.entryTime = entry.realmGet$entryTime();
                report.entryTimeAsEpoch = entry.realmGet$entryTimeAsEpoch();
                report.tag = entry.realmGet$tag();
                report.message = entry.realmGet$message();
                reports.add(report);
            }

            String data = Mapper.Serialize(reports);

            // Tokens are read from AuthenticationManager when the upload starts; this object
            // receives the HTTP errors and the refreshed tokens.
            QLogRepository qlogRepository = new QLogRepository(AuthenticationManager.accessToken(Main.context),
                    AuthenticationManager.refreshToken(Main.context),
                    AppStateManager.getUserSkin(), Main.context,
                    this, this);
            qlogRepository.logCreationRequest(data, new SimpleCallback<Response<JsonNode>>() {
                @Override
                public void done(Response<JsonNode> response) {
                    if (response.error != null) {
                        return;
                    }
                    // A new instance is opened here because the outer realm is closed right after
                    // the request is started.
                    Realm sent = Realm.getInstance(config);
                    sent.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            realm.deleteAll();
                        }
                    });
                    sent.close();
                    // Runs after sent is closed, because Realm compacts a file only when no
                    // instance of it is open; this shrinks the emptied file.
                    Realm.compactRealm(getConfig(index));
                }
            });
            realm.close();
        } catch (Exception ignored) {
            ignored.toString();
        }
    }

    /**
     * Row count of log file index, with its Realm opened and closed around the query.
     */
    private long count(int index) {

        RealmConfiguration config = getConfig(index);
        Realm realm = Realm.getInstance(config);
        long count = realm.where(LogEntry.class).count();
        realm.close();

        return count;
    }

    @Override
    public void onHttpError(HttpError error) {

    }
}
