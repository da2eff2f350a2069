/*
 * Runs a foreground location service that turns raw GPS fixes into payloads queued in
 * GpsDataPayloadsQueue. The location listener only records the latest fix. Each satellite-status
 * event passes that fix to bufferLocation, which tags it by accuracy and adds it to three buffers.
 * A Handler timer, whose delay depends on the stored activity, or an activity-change broadcast
 * then picks one sampled payload to enqueue. In parallel, six A-tagged samples are checked for a
 * curve and five for harsh speed changes; both of these paths enqueue points directly. onCreate
 * must build the handler, runnable and receiver before onStartCommand schedules anything.
 */
package com.lw.tracking.mobile.cloudgps.background.spl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.DetectedActivity;
import com.google.gson.Gson;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.background.ForegroundServicesNotification;
import com.lw.tracking.mobile.cloudgps.background.spl.devices.GpsDataPayload;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.Log.LoggingSystemRepository;
import com.lw.tracking.mobile.cloudgps.parsing.core.MessageTypes;
import com.lw.tracking.mobile.cloudgps.parsing.model.enums.AlertType;
import com.lw.tracking.mobile.cloudgps.persistence.GpsDataPayloadsQueue;
import com.lw.tracking.mobile.cloudgps.persistence.QueueMessage;

import java.util.ArrayList;

public class GpsDataPayloadsCollector extends Service {
    /**
     * Speed thresholds in km/h, because payload speed is stored as m/s times 3.6. They are
     * compared against the speed difference between the first and last of five A-tagged samples.
     */
    private final static float DELTA_ACCELERATION = 25.0f;
    private final static float DELTA_BREAKING = -27.0f;
    /**
     * Serves both as the timer delay while STILL and as the stillness duration after which
     * collectLocation resends the last known location instead of a sample.
     */
    private static long STILL_INTERVAL_IN_SECONDS = 90;
    private BroadcastReceiver broadcastReceiver;
    private LocationManager locationManager = null;
    private GnssStatus.Callback gnssStatusCallback;
    /**
     * Latest fix and its elapsedRealtime arrival time. Both are written by the location listener
     * and read by bufferLocation on every satellite-status event.
     */
    private Location lastLocation = null;
    private long lastLocationTime = 0;
    /**
     * Samples gathered since the last resumeCollector call, which empties it at every timer cycle.
     */
    private ArrayList<GpsDataPayload> currentGpsBuffer = new ArrayList<>();
    /**
     * A-tagged samples awaiting curve analysis, processed in batches of six. Analysis may reinsert
     * one sample at the front to start the next batch.
     */
    private ArrayList<GpsDataPayload> curvingGpsBuffer = new ArrayList<>();
    /**
     * A-tagged samples for the harsh acceleration/braking check, processed and emptied every five
     * entries.
     */
    private ArrayList<GpsDataPayload> harshAccelerationBuffer = new ArrayList<>();
    private Binder binder = new GpsLocationsCollectorBinder();
    private Handler handler = null;
    private Runnable runnable = null;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class GpsLocationsCollectorBinder extends Binder {
        /**
         * Gives bound clients direct access to this service instance.
         */
        public GpsDataPayloadsCollector service = GpsDataPayloadsCollector.this;
    }

    @Override
    public void onCreate() {


        super.onCreate();

        new LoggingSystemRepository().log("info", "Background Position Manager Created");

        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                // A shallow copy is passed. The payload objects are shared, so messageType changes
                // made in collectLocation also affect the buffered objects.
                ArrayList<GpsDataPayload> gpsDataPayloads = (ArrayList<GpsDataPayload>) currentGpsBuffer.clone();
                collectLocation(gpsDataPayloads);
            }
        };


        broadcastReceiver = new BroadcastReceiver() {

            @Override

            public void onReceive(Context context, Intent intent) {

                if (intent == null) return;
                if ("com.lw.tracking.mobile.cloudgps.LAST_DETECTED_ACTIVITY".equals(intent.getAction())) {
                    // Any non-STILL type, including -1 when the extra is missing, collects a
                    // location immediately. collectLocation then cancels the pending timer and
                    // reschedules using the newly saved activity.
                    if (intent.getIntExtra("type", -1) != DetectedActivity.STILL) {
                        ArrayList<GpsDataPayload> gpsDataPayloads = (ArrayList<GpsDataPayload>) currentGpsBuffer.clone();
                        collectLocation(gpsDataPayloads);
                    }

                }

            }

        };

        // Registered once per service instance and unregistered in onDestroy.
        registerReceiver(broadcastReceiver, new IntentFilter("com.lw.tracking.mobile.cloudgps.LAST_DETECTED_ACTIVITY"));

    }


    @Override

    public int onStartCommand(Intent intent, int flags, int startId) {

        new LoggingSystemRepository().log("info", "Background Position Manager Started");

        // Every start command clears the sample buffer and posts the timer again.
        resumeCollector();
        // locationManager is set only after the permission check passes, so a non-null value means
        // listeners are already registered. A missing permission makes every later start retry
        // setUpLocationListener.
        if (locationManager != null) {
            return START_STICKY;
        }


        setUpLocationListener();

        // Reached on the first start and also whenever the permission was missing on an earlier
        // start.
        startForeground(ForegroundServicesNotification.getInstance().getNotificationId(), ForegroundServicesNotification.getInstance().getNotification(getApplicationContext()));

        return START_STICKY;


    }

    @Override

    public void onDestroy() {

        super.onDestroy();

        new LoggingSystemRepository().log("info", "Background Position Manager Destroyed");
        // Cancels the pending collection so the runnable cannot run after the service is gone.
        handler.removeCallbacks(runnable);
        unregisterReceiver(broadcastReceiver);
        // The location manager stays unset when the location permission was missing.
        if (locationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
            else
                locationManager.removeGpsStatusListener(gpsStatusListener);
            locationManager.removeUpdates(gpsProviderLocationListener);
        }

    }


    @Override

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        new LoggingSystemRepository().log("info", "Background Position Manager Task Removed");

    }

    /**
     * Only records the fix and when it arrived. Buffering waits for the next satellite-status
     * event.
     */
    private LocationListener gpsProviderLocationListener = new LocationListener() {

        @Override

        public void onLocationChanged(Location location) {
            if (location == null)
                return;


            lastLocation = location;
            lastLocationTime = SystemClock.elapsedRealtime();


        }

        @Override

        public void onStatusChanged(String provider, int status, Bundle extras) {


        }

        @Override

        public void onProviderEnabled(String provider) {

            new LoggingSystemRepository().log("info", "onGpsProviderEnabled");

        }

        @Override

        public void onProviderDisabled(String provider) {

            new LoggingSystemRepository().log("info", "onGpsProviderDisabled");

        }


    };


    /**
     * Status listener used below API 24; the GnssStatus callback replaces it from API 24 onward.
     */
    private GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {

        @Override

        public void onGpsStatusChanged(int event) {

            switch (event) {

                case GpsStatus.GPS_EVENT_FIRST_FIX:

                    new LoggingSystemRepository().log("info", "GPS_EVENT_FIRST_FIX");

                    Intent gpsFixIntent = new Intent(Main.GPS_FIX);
                    sendBroadcast(gpsFixIntent);

                    break;


                case GpsStatus.GPS_EVENT_STARTED:
                    new LoggingSystemRepository().log("info", "GPS_EVENT_STARTED");
                    break;


                case GpsStatus.GPS_EVENT_STOPPED:

                    new LoggingSystemRepository().log("info", "GPS_EVENT_STOPPED");

                    Intent gpsStoppedIntent = new Intent(Main.GPS_DISABLED);
                    sendBroadcast(gpsStoppedIntent);

                    break;

                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    // Each status event buffers the current last fix. The same fix can therefore
                    // be buffered on several events while it stays under 3 seconds old.
                    bufferLocation(lastLocation, lastLocationTime);

                    break;


            }

        }

    };


    @RequiresApi(api = Build.VERSION_CODES.N)

    private GnssStatus.Callback getGnssStatusCallback() {
        return new GnssStatus.Callback() {
            @Override
            public void onStarted() {
                super.onStarted();
                new LoggingSystemRepository().log("info", "onGpsProviderDisabled");
            }

            @Override
            public void onStopped() {
                super.onStopped();
                new LoggingSystemRepository().log("info", "GPS_EVENT_STOPPED");

                Intent gpsStoppedIntent = new Intent(Main.GPS_DISABLED);
                sendBroadcast(gpsStoppedIntent);
            }

            @Override
            public void onFirstFix(int ttffMillis) {
                super.onFirstFix(ttffMillis);
                new LoggingSystemRepository().log("info", "GPS_EVENT_FIRST_FIX");

                Intent gpsFixIntent = new Intent(Main.GPS_FIX);
                sendBroadcast(gpsFixIntent);
            }

            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                super.onSatelliteStatusChanged(status);
                bufferLocation(lastLocation, lastLocationTime);
            }
        };
    }


    @SuppressLint("MissingPermission")

    private void setUpLocationListener() {

        // Without fine-location permission nothing is registered and locationManager stays null.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }


        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);


        // onDestroy removes whichever status callback this same version check registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            gnssStatusCallback = getGnssStatusCallback();

            locationManager.registerGnssStatusCallback(gnssStatusCallback);

        } else

            locationManager.addGpsStatusListener(gpsStatusListener);


        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        criteria.setAltitudeRequired(false);
        criteria.setSpeedRequired(true);
        criteria.setCostAllowed(true);
        criteria.setBearingRequired(true);
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
        criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);
        criteria.setBearingAccuracy(Criteria.ACCURACY_HIGH);
        criteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);

        // Requests updates at most every 100 ms and after 0.1 m of movement. The null looper
        // delivers callbacks on the calling thread's looper.
        long LOCATION_INTERVAL = 100;
        float LOCATION_DISTANCE = 0.1f;
        locationManager.requestLocationUpdates(
                LOCATION_INTERVAL,
                LOCATION_DISTANCE,
                criteria,
                gpsProviderLocationListener,
                null
        );

    }


    /**
     * Validates a fix and converts it to a payload, appends it to the buffers, then triggers curve
     * and harsh-behavior checks when those buffers fill.
     */
    private void bufferLocation(Location gpsLocation, long lastLocationTime) {

        if (gpsLocation == null)
            return;

        // Drops fixes that arrived more than 3000 ms ago. For example, a fix received at 10,000 ms
        // elapsed and a status event at 13,500 ms gives 3,500, which is dropped.
        if (SystemClock.elapsedRealtime() - lastLocationTime > 3000)
            return;


        long messageTime = gpsLocation.getTime() / 1000;

        // Fixes older, in epoch seconds, than the last enqueued location are dropped; a fix with
        // the same second passes.
        if (messageTime < AppStateManager.getLastKnownLocation().messageTimeAsEpoch)
            return;


        // Fixes worse than 50 m are logged under "poorAccuracy" and never buffered. Buffered
        // samples are therefore "A" (20 m or better) or "B" (over 20 up to 50 m).
        if (gpsLocation.getAccuracy() > 50.0f) {

            new LoggingSystemRepository().log("poorAccuracy", String.valueOf(gpsLocation.getAccuracy()));

            return;

        }


        GpsDataPayload gpsPayload = new GpsDataPayload();
        gpsPayload.lat = gpsLocation.getLatitude();
        gpsPayload.lng = gpsLocation.getLongitude();
        gpsPayload.messageTimeAsEpoch = gpsLocation.getTime() / 1000;
        if (gpsLocation.getAccuracy() <= 20.0f)
            gpsPayload.accuracyTag = "A";
        else if (gpsLocation.getAccuracy() <= 50.0f)
            gpsPayload.accuracyTag = "B";
        else
            gpsPayload.accuracyTag = "C";

        // Wall-clock time when the sample was built, as opposed to messageTimeAsEpoch, which is
        // the fix's own time.
        gpsPayload.generatedTimeAsEpoch = System.currentTimeMillis() / 1000;

        gpsPayload.accuracy = gpsLocation.getAccuracy();
        gpsPayload.altitude = gpsLocation.getAltitude();
        gpsPayload.hasBearing = gpsLocation.hasBearing();
        gpsPayload.bearing = gpsLocation.getBearing();
        gpsPayload.batteryPercentage = Main.getMobilePhoneBatteryPercentage();
        gpsPayload.provider = gpsLocation.getProvider();
        // Converts m/s to km/h, so 10 m/s is stored as 36.
        gpsPayload.speed = gpsLocation.getSpeed() * 3.6f;
        gpsPayload.detectedActivity = AppStateManager.getLastDetectedActivityType();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            gpsPayload.bearingAccuracyDegrees = gpsLocation.getBearingAccuracyDegrees();
            gpsPayload.speedAccuracyMetersPerSecond = gpsLocation.getSpeedAccuracyMetersPerSecond();
            gpsPayload.verticalAccuracyMeters = gpsLocation.getVerticalAccuracyMeters();
        }

        currentGpsBuffer.add(gpsPayload);


        // Only A-tagged samples feed the curve and harsh-behavior buffers.
        if (gpsPayload.accuracyTag == "A") {
            curvingGpsBuffer.add(gpsPayload);
            harshAccelerationBuffer.add(gpsPayload);
        }


        // The buffer is snapshotted and replaced before analysis so that analysis can seed the new
        // buffer with a starting point. The flag is set and cleared around the synchronous call.
        if (curvingGpsBuffer.size() >= 6 && !lookingUpForCurvingPoints) {
            lookingUpForCurvingPoints = true;
            ArrayList<GpsDataPayload> curvingLocations = (ArrayList<GpsDataPayload>) curvingGpsBuffer.clone();
            curvingGpsBuffer.clear();
            curvingGpsBuffer = new ArrayList<>();
            lookUpForCurvingPoints(curvingLocations);
            lookingUpForCurvingPoints = false;
        }

        // Compares the first and last of five A samples. For example, 30 to 58 km/h gives +28,
        // which is at least 25, so acceleration; 60 to 32 gives -28, which is at most -27, so
        // braking.
        if (harshAccelerationBuffer.size() >= 5) {

            int alertType;
            // Harsh behavior
            GpsDataPayload lastHarshPayload = harshAccelerationBuffer.get(harshAccelerationBuffer.size() - 1);
            alertType = getHarshBehaviorAlertType(harshAccelerationBuffer.get(0).speed, lastHarshPayload.speed);

            if (alertType != AlertType.None.getInt()) {
                lastHarshPayload.messageType = MessageTypes.HarshBehavior;
                lastHarshPayload.alertType = alertType;
                // Sent through the single-payload path, so the 7 m distance filter applies. The
                // buffer is emptied whether or not an alert was raised.
                collectLocation(lastHarshPayload);
            }
            harshAccelerationBuffer.clear();
            harshAccelerationBuffer = new ArrayList<>();

        }

    }


    private int getHarshBehaviorAlertType(double oldLocationSpeed, double newLocationSpeed) {
        // A starting speed of exactly 0 never raises an alert, so pulling away from a standstill
        // is not flagged.
        if (oldLocationSpeed == 0.0)
            return AlertType.None.getInt();

        double delta = newLocationSpeed - oldLocationSpeed;

        if (delta >= DELTA_ACCELERATION)
            return AlertType.HarshBehaviorAcceleration.getInt();
        if (delta <= DELTA_BREAKING)
            return AlertType.HarshBehaviorBraking.getInt();

        return AlertType.None.getInt();

    }

    /**
     * Starts a new sampling window: the sample buffer is emptied and the runnable is scheduled
     * after a delay chosen by the stored activity. For example, WALKING gives 35 s, posted as
     * 35000 ms. Types not listed, such as ON_FOOT or TILTING, wait 60 s.
     */
    private void resumeCollector() {
        currentGpsBuffer.clear();
        currentGpsBuffer = new ArrayList<>();

        long runningTime = 10;
        switch (AppStateManager.getLastDetectedActivityType()) {
            case DetectedActivity.WALKING:
                runningTime = 35;
                break;
            case DetectedActivity.RUNNING:
                runningTime = 30;
                break;
            case DetectedActivity.IN_VEHICLE:
                runningTime = 10;
                break;
            case DetectedActivity.STILL:
                runningTime = STILL_INTERVAL_IN_SECONDS;
                break;
            case DetectedActivity.ON_BICYCLE:
                runningTime = 25;
                break;
            default:
                runningTime = 60;
        }

        Log.i("time", String.valueOf(runningTime));

        handler.postDelayed(runnable, runningTime * 1000);
    }

    /**
     * Guards the curve check against starting again while a batch is being analysed.
     */
    private boolean lookingUpForCurvingPoints = false;

    /**
     * Ends a sampling window by enqueueing one GPS message and scheduling the next window. The
     * pending timer is cancelled first so a broadcast-triggered call does not leave a second
     * collection queued.
     */
    private void collectLocation(ArrayList<GpsDataPayload> gpsDataPayloads) {

        handler.removeCallbacks(runnable);


        // With no samples, or after being still for at least STILL_INTERVAL_IN_SECONDS by
        // AppStateManager's count for the current epoch second, the stored last location is resent
        // with fresh time, battery and activity fields.
        if (gpsDataPayloads.size() == 0 || AppStateManager.getStillStateElapsedTime(System.currentTimeMillis() / 1000) >= STILL_INTERVAL_IN_SECONDS) {
            GpsDataPayload payload = AppStateManager.getLastKnownLocation();
            // A stored location at exactly 0,0 is sent with accuracy tag "F".
            if (AppStateManager.getLastKnownLocation().lat == 0 && AppStateManager.getLastKnownLocation().lng == 0)
                payload.accuracyTag = "F";
            payload.generatedTimeAsEpoch = System.currentTimeMillis() / 1000;
            payload.batteryPercentage = Main.getMobilePhoneBatteryPercentage();
            payload.detectedActivity = AppStateManager.getLastDetectedActivityType();
            payload.messageType = MessageTypes.GPS;
            QueueMessage queueMessage = new QueueMessage();
            queueMessage.setJsonString(new Gson().toJson(payload));
            GpsDataPayloadsQueue.getInstance().enqueue(queueMessage);
            // The resend path leaves the saved last known location unchanged.
            resumeCollector();
            return;
        }


        ArrayList<GpsDataPayload> accuracyLevelAGpsDataPayloads = new ArrayList<>();

        for (GpsDataPayload gdp : gpsDataPayloads) {
            if (gdp.accuracyTag == "A")
                accuracyLevelAGpsDataPayloads.add(gdp);
        }

        GpsDataPayload gpsDataPayloadToUse;

        // Prefers the newest A sample, otherwise the newest sample of any tag. For example, tags
        // [B, A, B] send the middle payload.
        if (accuracyLevelAGpsDataPayloads.size() > 0)
            gpsDataPayloadToUse = accuracyLevelAGpsDataPayloads.get(accuracyLevelAGpsDataPayloads.size() - 1);
        else
            gpsDataPayloadToUse = gpsDataPayloads.get(gpsDataPayloads.size() - 1);

        gpsDataPayloadToUse.messageType = MessageTypes.GPS;
        gpsDataPayloadToUse.alertType = AlertType.None.getInt();
        Gson gson = new Gson();


        QueueMessage queueMessage = new QueueMessage();
        queueMessage.setJsonString(gson.toJson(gpsDataPayloadToUse));
        GpsDataPayloadsQueue.getInstance().enqueue(queueMessage);

        // Saving it raises the floor for bufferLocation's age check and sets the reference point
        // for the 7 m distance filter.
        AppStateManager.saveLastKnownLocation(gpsDataPayloadToUse);

        new LoggingSystemRepository().log(gpsDataPayloadToUse.provider + ".fromSample", gson.toJson(gpsDataPayloadToUse));

        // Curve detection restarts from scratch after a sampled fix is sent.
        curvingGpsBuffer.clear();
        curvingGpsBuffer = new ArrayList<>();

        resumeCollector();

    }

    /**
     * Used for harsh-behavior and curve points. Points within 7 m of the last saved location are
     * dropped; otherwise the point is enqueued and becomes the new reference. The timer is not
     * rescheduled here.
     */
    private void collectLocation(GpsDataPayload gpsDataPayload) {

        if (getDistance(AppStateManager.getLastKnownLocation(), gpsDataPayload) <= 7f)
            return; // ignore, too little distance from last tracked point

        Gson gson = new Gson();
        QueueMessage queueMessage = new QueueMessage();
        queueMessage.setJsonString(gson.toJson(gpsDataPayload));
        GpsDataPayloadsQueue.getInstance().enqueue(queueMessage);

        AppStateManager.saveLastKnownLocation(gpsDataPayload);

        new LoggingSystemRepository().log(gpsDataPayload.provider + ".direct", gson.toJson(gpsDataPayload));

    }


    /**
     * Straight-line distance in metres between the two payloads' coordinates; altitude and other
     * fields are ignored.
     */
    private float getDistance(GpsDataPayload l1, GpsDataPayload l2) {
        Location firstLocation = new Location("");
        firstLocation.setLatitude(l1.lat);
        firstLocation.setLongitude(l1.lng);

        Location secondLocation = new Location("");
        secondLocation.setLatitude(l2.lat);
        secondLocation.setLongitude(l2.lng);

        return firstLocation.distanceTo(secondLocation);
    }


    /**
     * Decides whether a batch of A samples shows a turn and, if so, enqueues a simplified set of
     * curve points. Paths with no turn reinsert one point at the front of the curve buffer as the
     * start of the next batch.
     */
    private void lookUpForCurvingPoints(ArrayList<GpsDataPayload> gpsDataPayloads) {

        double totalSpeed = 0;

        for (GpsDataPayload gpsDataPayload : gpsDataPayloads)
            totalSpeed += gpsDataPayload.speed;

        // Speeds are in km/h and summed over the batch, so six samples totalling 1 km/h or less
        // count as stationary.
        if (totalSpeed <= 1) {
            // very low total speed: keep only the last point.
            curvingGpsBuffer.add(0, gpsDataPayloads.get(gpsDataPayloads.size() - 1));
            return;
        }


        ArrayList<GpsDataPayload> decentGpsDataPayloads = new ArrayList<>();

        // remove useless payloads
        for (GpsDataPayload gpsDataPayload : gpsDataPayloads) {
            // Keeps only samples that report a bearing. A sample is also dropped when it is barely
            // moving and its bearing is exactly 0.
            if (!gpsDataPayload.hasBearing)
                continue;

            if (gpsDataPayload.speed <= 1 && gpsDataPayload.bearing == 0.0)
                continue;

            decentGpsDataPayloads.add(gpsDataPayload);
        }


        if (decentGpsDataPayloads.size() == 0) {
            curvingGpsBuffer.add(0, gpsDataPayloads.get(gpsDataPayloads.size() - 1));
            return;
        }

        // A single usable sample cannot show a turn, so it becomes the next batch's starting
        // point.
        if (decentGpsDataPayloads.size() <= 1) {
            curvingGpsBuffer.add(0, decentGpsDataPayloads.get(decentGpsDataPayloads.size() - 1));
            return;
        }


        float maxBearingVariation = 0f;


        // Measures how far each later bearing swings from the first. For example, first 10° and
        // later 20°, 350°, 80° give 10, 20 and 70, so the maximum is 70.
        for (int i = decentGpsDataPayloads.size() - 1; i >= 1; i--) {
            float bearingVariation = bearingVariation(decentGpsDataPayloads.get(0).bearing, decentGpsDataPayloads.get(i).bearing);
            if (bearingVariation > maxBearingVariation)
                maxBearingVariation = bearingVariation;
        }


        // Minimum swing, in degrees, that counts as a curve for the current activity. Because
        // bearingVariation never exceeds 180, STILL never produces a curve.
        float requiredBearingVariation = 45f;

        switch (AppStateManager.getLastDetectedActivityType()) {
            case DetectedActivity.WALKING:
                requiredBearingVariation = 40f;
                break;
            case DetectedActivity.RUNNING:
                requiredBearingVariation = 25f;
                break;
            case DetectedActivity.IN_VEHICLE:
                requiredBearingVariation = 10f;
                break;
            case DetectedActivity.STILL:
                requiredBearingVariation = 180f;
                break;
            case DetectedActivity.ON_BICYCLE:
                requiredBearingVariation = 20f;
                break;
            default:
                requiredBearingVariation = 45f;
        }


        if (maxBearingVariation <= requiredBearingVariation) {
            curvingGpsBuffer.add(0, decentGpsDataPayloads.get(decentGpsDataPayloads.size() - 1));
            return;
        }

        // A swing that returns close to the starting bearing, such as a swerve, is not treated as
        // a curve.
        float endingPointBearingVariation = bearingVariation(decentGpsDataPayloads.get(decentGpsDataPayloads.size() - 1).bearing, decentGpsDataPayloads.get(0).bearing);

        if (endingPointBearingVariation <= requiredBearingVariation) {
            curvingGpsBuffer.add(0, decentGpsDataPayloads.get(decentGpsDataPayloads.size() - 1));
            return;
        }

        // The pending sample collection is cancelled because curve points are sent now and the
        // timer is rescheduled at the end.
        handler.removeCallbacks(runnable);
        // At this point there are all points necessary to calculate a curve.
        // The next step is to remove extra points using Ramer-Douglas-Peucker algorithm.

        RamerDouglasPeucker ramerDouglasPeucker = new RamerDouglasPeucker();
        // Simplifies the usable samples with tolerance 7.0 before sending.
        ArrayList<GpsDataPayload> curvePoints = ramerDouglasPeucker.douglasPeucker(decentGpsDataPayloads, 7.0);


        Gson gson = new Gson();
        new LoggingSystemRepository().log("curving.sample", gson.toJson(decentGpsDataPayloads));
        new LoggingSystemRepository().log("curving.result", gson.toJson(curvePoints));


        // Each point passes the 7 m filter against the point saved just before it, so closely
        // spaced curve points are skipped.
        for (GpsDataPayload gpsDataPayload : curvePoints) {
            gpsDataPayload.wasCurving = true;
            gpsDataPayload.messageType = MessageTypes.GPS;
            collectLocation(gpsDataPayload);
        }

        // Starts a new window, emptying the sample buffer. No starting point is reinserted into
        // the curve buffer on this path.
        resumeCollector();
    }


    /**
     * Returns the smallest angle between two bearings, from 0 to 180. For example, old 350° and
     * new 10° give -340, plus 360 is 20, so 20.
     */
    private float bearingVariation(float oldBearing, float newBearing) {
        float variation = newBearing - oldBearing;

        while (variation < -180)
            variation += 360;

        while (variation > 180)
            variation -= 360;

        return Math.abs(variation);
    }


}
