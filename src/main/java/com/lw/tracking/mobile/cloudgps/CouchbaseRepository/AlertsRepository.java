/*
 * Keeps running counts of seven kinds of harsh-driving alerts in a single Couchbase Lite document
 * with id "alerts", inside a database also named "alerts". init() must run before the other
 * methods, because each of them reads the static database handle that init() sets. save(id) reads
 * the stored document, adds one to the counter chosen by the numeric id and writes the copy back.
 * reset() sets all seven counters to zero in one write. getAll() queries every document for its id
 * and the seven counters.
 */
package com.lw.tracking.mobile.cloudgps.CouchbaseRepository;

import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.DataSource;
import com.couchbase.lite.Database;
import com.couchbase.lite.DatabaseConfiguration;
import com.couchbase.lite.Document;
import com.couchbase.lite.Meta;
import com.couchbase.lite.MutableDocument;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.ResultSet;
import com.couchbase.lite.SelectResult;

public class AlertsRepository {

    /**
     * Shared by all four methods. It stays null until init() opens the database, and a later
     * init() will not reopen it.
     */
    public static Database database;


    /**
     * Opens the database only while the static handle is still null, and saves an empty "alerts"
     * document if the database has none yet. Later calls change nothing. save() and reset() need
     * that document to exist.
     */
    public static void init() {

        // Built before the try but saved only when the database has no "alerts" document yet. It
        // holds no properties, so each counter reads as 0 through getInt until it is first
        // incremented.
        MutableDocument mutableDocument = new MutableDocument("alerts");


        try {
            DatabaseConfiguration configuration = new DatabaseConfiguration();

            if (database == null) {
                database = new Database("alerts", configuration);
                if (database.getDocument("alerts") == null)
                    database.save(mutableDocument);
            }


        } catch (CouchbaseLiteException e) {
            Log.e("Exception", e.toString());
        }



    }

    /**
     * The id selects the counter. For example, 69 reads harshAcceleration as 3 and writes 4. A
     * counter that was never set reads as 0, so its first increment stores 1. An id outside the
     * seven cases still saves the copy, unchanged. Failures are logged, not thrown.
     */
    public static void save(int id) {

        // The document must already exist, which init() ensures. Values are read from this stored
        // version while the changes go to the mutable copy.
        Document document = database.getDocument("alerts");
        MutableDocument mutableDocument = document.toMutable();

        switch (id) {
            case 69: {
                mutableDocument.setInt("harshAcceleration", document.getInt("harshAcceleration") + 1);
                break;
            }
            case 70: {
                mutableDocument.setInt("harshBraking", document.getInt("harshBraking") + 1);
                break;
            }
            case 108: {
                mutableDocument.setInt("harshTurn", document.getInt("harshTurn") + 1);
                break;
            }
            case 109: {
                mutableDocument.setInt("harshBrakingAndTurn", document.getInt("harshBrakingAndTurn") + 1);
                break;
            }
            case 110: {
                mutableDocument.setInt("harshAccelerationAndTurn", document.getInt("harshAccelerationAndTurn") + 1);
                break;
            }
            case 200: {
                mutableDocument.setInt("harshSpeeding", document.getInt("harshSpeeding") + 1);
                break;
            }
            case 111: {
                mutableDocument.setInt("harshSpeedingByRoadSegment", document.getInt("harshSpeedingByRoadSegment") + 1);
                break;
            }
        }

        try {
            database.save(mutableDocument);

        } catch (CouchbaseLiteException e) {
            Log.e("Exception", e.toString());

        }
    }

    /**
     * All seven counters are set to zero and saved together. Any other properties on the document
     * are kept.
     */
    public static void reset () {
        Document document = database.getDocument("alerts");
        MutableDocument mutableDocument = document.toMutable();

        try {
            mutableDocument.setInt("harshAcceleration", 0);
            mutableDocument.setInt("harshBraking", 0);
            mutableDocument.setInt("harshTurn", 0);
            mutableDocument.setInt("harshBrakingAndTurn", 0);
            mutableDocument.setInt("harshAccelerationAndTurn", 0);
            mutableDocument.setInt("harshSpeeding", 0);
            mutableDocument.setInt("harshSpeedingByRoadSegment", 0);
            database.save(mutableDocument);

        } catch (CouchbaseLiteException e) {
            Log.e("Exception", e.toString());
        }
    }

    /**
     * Returns one result per document in the database, with Meta.id followed by the seven counters
     * in a fixed order. Unlike save() and reset(), it throws CouchbaseLiteException to the caller
     * instead of logging it.
     */
    public static ResultSet getAll() throws CouchbaseLiteException {

        Query query = QueryBuilder.select(SelectResult.expression(Meta.id),
                SelectResult.property("harshAcceleration"),
                SelectResult.property("harshBraking"),
                SelectResult.property("harshTurn"),
                SelectResult.property("harshBrakingAndTurn"),
                SelectResult.property("harshAccelerationAndTurn"),
                SelectResult.property("harshSpeeding"),
                SelectResult.property("harshSpeedingByRoadSegment"))
                .from(DataSource.database(database));

        return query.execute();
    }


}
