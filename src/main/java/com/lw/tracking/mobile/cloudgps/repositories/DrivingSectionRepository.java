/*
 * Keeps a local Couchbase Lite database of trips, one document per trip id. Each document holds
 * the route points, the running mileage, per-type harsh-driving alert counters, their total and a
 * driving score. init opens the database into the static field that every other method uses, so it
 * must run first, and close clears that field again. A trip starts with save(tripId); each later
 * fix goes through save(tripId, point), or save(tripId, point, alertId) when it carries an alert.
 * Both reload the document, append the point, add the distance from the previous point to the
 * mileage and recompute the score.
 */
package com.lw.tracking.mobile.cloudgps.repositories;

import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.DataSource;
import com.couchbase.lite.Database;
import com.couchbase.lite.DatabaseConfiguration;
import com.couchbase.lite.Dictionary;
import com.couchbase.lite.Document;
import com.couchbase.lite.Meta;
import com.couchbase.lite.MutableArray;
import com.couchbase.lite.MutableDictionary;
import com.couchbase.lite.MutableDocument;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.Result;
import com.couchbase.lite.SelectResult;
import com.google.android.gms.maps.model.LatLng;
import com.lw.tracking.mobile.cloudgps.parsing.model.entities.Route;
import com.lw.tracking.mobile.cloudgps.utils.Utility;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

/**
 * All access goes through static methods on the shared database field; an instance holds nothing.
 */
public class DrivingSectionRepository {

    /**
     * Shared handle opened by init and cleared by close. It is null before init, after close, or
     * when opening failed. The other methods use it without checking, so they need a successful
     * init first.
     */
    public static Database database;

    public DrivingSectionRepository(){}

    public static void init(){
        try {
            DatabaseConfiguration config = new DatabaseConfiguration();
            // Opening only when the field is null makes repeated init calls reuse the open handle
            // instead of opening the same database name again.
            if(database==null)
                database = new Database("drivingSection", config);
        } catch (CouchbaseLiteException e) {
            // On failure the exception is only printed and database stays null.
            e.printStackTrace();
        }
    }

    /**
     * Builds the trip document from scratch instead of loading it, so the counters restart at
     * zero. Mileage starts at 0, and each later segment is added on top of it.
     */
    public static void save(String tripId){
        MutableDocument mutableDocument = new MutableDocument(tripId);
        mutableDocument.setArray("route", new MutableArray());
        mutableDocument.setDouble("mileage",0.00);
        mutableDocument.setInt("alertsQty",0);
        MutableDictionary alertsOverview = new MutableDictionary();
        alertsOverview.setInt("harshAcceleration",0);
        alertsOverview.setInt("harshBraking",0);
        alertsOverview.setInt("harshTurn",0);
        alertsOverview.setInt("harshBrakingAndTurn",0);
        alertsOverview.setInt("harshAccelerationAndTurn",0);
        alertsOverview.setInt("harshSpeeding",0);
        alertsOverview.setInt("harshSpeedingByRoadSegment",0);
        mutableDocument.setDictionary("alertsOverview",alertsOverview);
        try {
            // No drivingScore field is written here, so getDrivingScore(tripId) reads 0 until the
            // first point is saved.
            database.save(mutableDocument);
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends a plain point (isAlert false, alertId -1) and updates mileage and score. If no
     * document exists, one is created with only the fields written here, so alertsQty and
     * alertsOverview stay absent and mileage appears only from the second point.
     */
    public static void save(String tripId,LatLng point) {

        // getDocument returns null for an unknown id; then the fresh MutableDocument is kept and
        // the save below creates the trip.
        Document document = database.getDocument(tripId);
        MutableDocument mutableDocument = new MutableDocument(tripId);
        if(document!=null)
             mutableDocument = document.toMutable();

        MutableDictionary routeObj = new MutableDictionary();
        routeObj.setDouble("latitude", point.latitude);
        routeObj.setDouble("longitude", point.longitude);
        routeObj.setBoolean("isAlert", false);
        routeObj.setInt("alertId", -1);
        Date date = new Date();
        // The timestamp is taken on the device when the point is stored, in epoch milliseconds;
        // getRoute sorts points by it.
        routeObj.setLong("epochGeneratedTime", date.getTime());

        MutableArray mutableArray = mutableDocument.getArray("route");
        if(mutableArray==null)
            mutableArray = new MutableArray();

        // Distance stays 0 for a trip's first point, which falls in getDrivingScore's lowest band,
        // so the first score is 100 minus the alert penalties.
        double distance=0;
        // From the second point on, the distance to the last stored point is added to mileage,
        // which reads as 0 while still absent. Example: mileage 3.0 and a new point 0.4 away, in
        // Utility's unit, give 3.4. The arguments go as both latitudes, then both longitudes.
        if(mutableArray.count()>=1){
            // The last array element is the previously stored point, because points are only
            // appended.
            MutableDictionary lastPoint = mutableArray.getDictionary(mutableArray.count()-1);
            distance = Utility.calculateDistanceBetweenTwoPoints(
                    lastPoint.getDouble("latitude"),
                    routeObj.getDouble("latitude"),
                    lastPoint.getDouble("longitude"),
                    routeObj.getDouble("longitude")
            );
            mutableDocument.setDouble("mileage",mutableDocument.getDouble("mileage")+distance);
        }
        mutableArray.addValue(routeObj);
        MutableDictionary alertsOverview = mutableDocument.getDictionary("alertsOverview");
        // The score uses the stored counters, which this method never changes. Without
        // alertsOverview, as in a trip begun by a plain point, all counters count as 0.
        if (alertsOverview!=null){
            double drivingScore = getDrivingScore(distance,
                                                    alertsOverview.getInt("harshAcceleration"),
                                                    alertsOverview.getInt("harshBraking"),
                                                    alertsOverview.getInt("harshSpeeding"),
                                                    alertsOverview.getInt("harshTurn"),
                                                    alertsOverview.getInt("harshSpeedingByRoadSegment")
                                                    );
            mutableDocument.setDouble("drivingScore",drivingScore);
        }else
            mutableDocument.setDouble("drivingScore",getDrivingScore(distance,0,0,0,0,0));
        // Setting the array back is what adds the route field when the array was created above; an
        // array read from the document is already part of it.
        mutableDocument.setArray("route",mutableArray);
        try {
            database.save(mutableDocument);
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like save(tripId, point), but marks the point as an alert carrying alertId, raises the
     * matching counter, and rewrites alertsQty, alertsOverview and the score.
     */
    public static void save(String tripId,LatLng point,int alertId) {

        Document document = database.getDocument(tripId);
        MutableDocument mutableDocument = new MutableDocument(tripId);
        if(document!=null)
            mutableDocument = document.toMutable();

        MutableDictionary routeObj = new MutableDictionary();
        routeObj.setDouble("latitude", point.latitude);
        routeObj.setDouble("longitude", point.longitude);
            routeObj.setBoolean("isAlert", true);
        routeObj.setInt("alertId", alertId);
        Date date = new Date();
        routeObj.setLong("epochGeneratedTime", date.getTime());

        MutableArray mutableArray = mutableDocument.getArray("route");
        if(mutableArray==null)
            mutableArray = new MutableArray();


        double distance=0;
        if(mutableArray.count()>=1){
            MutableDictionary lastPoint = mutableArray.getDictionary(mutableArray.count()-1);
            distance = Utility.calculateDistanceBetweenTwoPoints(
                    lastPoint.getDouble("latitude"),
                    routeObj.getDouble("latitude"),
                    lastPoint.getDouble("longitude"),
                    routeObj.getDouble("longitude")
            );
            mutableDocument.setDouble("mileage",mutableDocument.getDouble("mileage")+distance);
        }
        mutableArray.addValue(routeObj);

        mutableDocument.setArray("route",mutableArray);

        MutableDictionary alertsOverview = mutableDocument.getDictionary("alertsOverview");
        // A trip without counters, such as one begun by a plain point, gets a zeroed set here,
        // which is saved with the document below.
        if(alertsOverview==null){
            alertsOverview = new MutableDictionary();
            alertsOverview.setInt("harshAcceleration",0);
            alertsOverview.setInt("harshBraking",0);
            alertsOverview.setInt("harshTurn",0);
            alertsOverview.setInt("harshBrakingAndTurn",0);
            alertsOverview.setInt("harshAccelerationAndTurn",0);
            alertsOverview.setInt("harshSpeeding",0);
            alertsOverview.setInt("harshSpeedingByRoadSegment",0);
        }

        int harshAcceleration = alertsOverview.getInt("harshAcceleration");
        int harshBraking = alertsOverview.getInt("harshBraking");
        int harshTurn = alertsOverview.getInt("harshTurn");
        int harshBrakingAndTurn = alertsOverview.getInt("harshBrakingAndTurn");
        int harshAccelerationAndTurn = alertsOverview.getInt("harshAccelerationAndTurn");
        int harshSpeeding = alertsOverview.getInt("harshSpeeding");
        int harshSpeedingByRoadSegment = alertsOverview.getInt("harshSpeedingByRoadSegment");

        // alertsQty is rebuilt from the seven stored counters rather than read from the document,
        // then raised by one for a recognised alertId. Example: counters 2,1,0,0,0,0,0 and alertId
        // 70 give 3 + 1 = 4.
        int alertsQty=harshAcceleration
                    + harshBraking
                    + harshTurn
                    + harshBrakingAndTurn
                    + harshAccelerationAndTurn
                    + harshSpeeding
                    + harshSpeedingByRoadSegment;

        // Each known alertId maps to one counter: 69 harshAcceleration, 70 harshBraking, 108
        // harshTurn, 109 harshBrakingAndTurn, 110 harshAccelerationAndTurn, 111
        // harshSpeedingByRoadSegment and 200 harshSpeeding.
        switch (alertId) {
            case 69:
                harshAcceleration++;
                alertsOverview.setInt("harshAcceleration",harshAcceleration);
                alertsQty++;
                break;
            case 70:
                harshBraking++;
                alertsOverview.setInt("harshBraking", harshBraking);
                alertsQty++;
                break;
            case 108:
                harshTurn++;
                alertsOverview.setInt("harshTurn",harshTurn);
                alertsQty++;
                break;
            case 109:
                alertsOverview.setInt("harshBrakingAndTurn",harshBrakingAndTurn+1);
                alertsQty++;
                break;
            case 110:
                alertsOverview.setInt("harshAccelerationAndTurn",harshAccelerationAndTurn+1);
                alertsQty++;
                break;
            case 111:
                harshSpeedingByRoadSegment++;
                alertsOverview.setInt("harshSpeedingByRoadSegment",harshSpeedingByRoadSegment);
                alertsQty++;
                break;
            case 200:
                harshSpeeding++;
                alertsOverview.setInt("harshSpeeding", harshSpeeding);
                alertsQty++;
                break;
            // Any other id still stores the point as an alert, but no counter changes and
            // alertsQty stays equal to the counter sum.
            default:
                break;
        }

        // Only five counters feed the score; harshBrakingAndTurn and harshAccelerationAndTurn
        // count toward alertsQty but not the score.
        double drivingScore = getDrivingScore(distance,harshAcceleration,harshBraking,harshSpeeding,harshTurn,harshSpeedingByRoadSegment);
        mutableDocument.setDouble("drivingScore",drivingScore);
        mutableDocument.setInt("alertsQty",alertsQty);
        mutableDocument.setDictionary("alertsOverview",alertsOverview);
        try {
            database.save(mutableDocument);
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts from 100, subtracts a distance-band penalty plus a weighted count per alert type, and
     * clamps at 0. Example: km 30 with one harsh acceleration and two brakings gives 100 - (0 +
     * 2.756 + 11.152) = 86.092; km 130 with no alerts gives 100 - 1.220 = 98.78.
     */
    private static double getDrivingScore(double km,int acceleration,int brakings,int speeding,int turn,int speedingByRoad){
        double capacity,totalAlerts;
        // Penalty grows with the distance of the last segment
        if (km <= 50)
            capacity=0;
        else if (km <= 120)
            capacity=1.170;
        else if (km <= 160)
            capacity=1.220;
        else
            capacity=1.270;
        totalAlerts=capacity+
                acceleration*2.756+
                brakings*5.576+
                turn*1.567+
                speeding*1.552+
                speedingByRoad*1.552;
        totalAlerts=100-totalAlerts;
        // Example: 18 harsh brakings cost 100.368, so the result is clamped to 0 rather than going
        // negative.
        return (totalAlerts < 0)?0:totalAlerts;
    }

    /**
     * Returns the trip's points as Route objects in ascending epochGeneratedTime order. For an
     * unknown trip, or one without a route, getArray returns null; the resulting exception is
     * caught and the list comes back empty.
     */
    public static ArrayList<Route> getRoute(String tripId) {
        Document document = database.getDocument(tripId);
        MutableDocument mutableDocument = new MutableDocument(tripId);
        if(document!=null){
            mutableDocument = document.toMutable();
        }
        MutableArray mutableRoute;
        ArrayList<Route> route = new ArrayList<>();
        try{
            mutableRoute = mutableDocument.getArray("route");

            for (int i=0;i<mutableRoute.count();i++) {
                Dictionary dictionary = mutableRoute.getDictionary(i);
                Route r = new Route();
                r.isAlert = dictionary.getBoolean("isAlert");
                r.alertId = dictionary.getInt("alertId");
                r.latitude = dictionary.getDouble("latitude");
                r.longitude = dictionary.getDouble("longitude");
                r.epochGeneratedTime = dictionary.getLong("epochGeneratedTime");
                route.add(r);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        // Sorting by stored timestamp orders points by when they were saved; List.sort is stable,
        // so equal timestamps keep their array order.
        route.sort(new Comparator<Route>() {
            @Override
            public int compare(Route o1, Route o2) {
                return Long.compare(o1.epochGeneratedTime, o2.epochGeneratedTime);
            }
        });
        return route;
    }

    /**
     * Returns the alertsOverview dictionary, or null when the trip or the field is missing.
     */
    public static Dictionary getAlertOverview(String tripId) {
        Document document = database.getDocument(tripId);
        MutableDocument mutableDocument = new MutableDocument(tripId);
        if(document!=null)
            mutableDocument = document.toMutable();

        return mutableDocument.getDictionary("alertsOverview");
    }

    /**
     * Reads the last stored score. It is 0 when the trip or the field is absent, so a missing trip
     * cannot be told apart from a score of 0.
     */
    public static double getDrivingScore(String tripId) {
        Document document = database.getDocument(tripId);
        MutableDocument mutableDocument = new MutableDocument(tripId);
        if(document!=null)
            mutableDocument = document.toMutable();

        return mutableDocument.getDouble("drivingScore");
    }

    /**
     * Returns the summed segment distances, or 0 for an unknown trip and for a trip whose mileage
     * was never written.
     */
    public static double getMileage(String tripId) {
        Document document = database.getDocument(tripId);
        MutableDocument mutableDocument = new MutableDocument(tripId);
        if(document!=null)
            mutableDocument = document.toMutable();

        return mutableDocument.getDouble("mileage");
    }

    /**
     * Only alert saves and save(tripId) write alertsQty, so a trip built only from plain points
     * reads 0.
     */
    public static int getAlertsQty(String tripId) {
        Document document = database.getDocument(tripId);
        MutableDocument mutableDocument = new MutableDocument(tripId);
        if(document!=null)
            mutableDocument = document.toMutable();

        return mutableDocument.getInt("alertsQty");
    }

    /**
     * Removes the document with the given id entirely by purging it, then compacts the database.
     * An unknown id returns without touching the database.
     */
    public static void delete(String documentKey) {
        Document document = database.getDocument(documentKey);
        MutableDocument mutableDocument = null;
        if(document!=null)
            mutableDocument = document.toMutable();
            if(mutableDocument==null)
                return;
            try {
                database.purge(mutableDocument);
                // Compaction runs once per removed document, so cleanDB compacts after each
                // deletion.
                database.compact();
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            }
    }

    /**
     * Deletes every document by querying all ids and calling delete for each. A failure is printed
     * and stops the loop, leaving later documents in place.
     */
    public static ArrayList<Long> cleanDB() {
        ArrayList<Long> trps = new ArrayList<>();
        Query query = QueryBuilder.select(SelectResult.expression(Meta.id), SelectResult.all())
                .from(DataSource.database(database));
        try{
            for (Result r : query.execute()){
                // The result column for Meta.id is named "id", which is the key read here.
                String key= r.getString("id");
                Log.i("key",String.format("%s", key));
                delete(key);

            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return trps;
    }

    /**
     * The field is cleared here, so a later init() opens the database again.
     */
    public static void close() {
        // The field is set to null only when close succeeds; if close throws, the old handle stays
        // in database.
        try {
            database.close();
            database = null;
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
    }
}
