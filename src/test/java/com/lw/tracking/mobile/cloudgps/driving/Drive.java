/*
 * Sets up a simulated phone for the driving services and runs them by hand. The constructor grants
 * permissions, builds a controller for each service in SERVICES and registers each one's binder
 * for bindService. It then adds the battery broadcast, a rotation sensor and sound capture. After
 * open() or detect(), runStarted() turns every start request the app made into one create per
 * service and one onStartCommand per start. leg() must be called before driveUntil(), which feeds
 * one GPS position per simulated second along the straight line between the leg's points. second()
 * advances the main looper by one second in quarter steps, and admin() reads or changes the
 * server's state over HTTP.
 */
package com.lw.tracking.mobile.cloudgps.driving;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.maps.model.LatLng;
import com.lw.plsapidal.core.Url;
import com.lw.tracking.mobile.cloudgps.background.BackgroundParsingService;
import com.lw.tracking.mobile.cloudgps.background.DrivingSectionPublisher;
import com.lw.tracking.mobile.cloudgps.background.spl.DetectedActivitiesIntentService;
import com.lw.tracking.mobile.cloudgps.background.spl.GpsDataPayloadsCollector;
import com.lw.tracking.mobile.cloudgps.background.spl.HarshTurnBehaviorService;
import com.lw.tracking.mobile.cloudgps.background.spl.MainPublisher;
import com.lw.tracking.mobile.cloudgps.background.spl.MovementDetector;
import com.lw.tracking.mobile.cloudgps.ui.DrivingAssistantHome;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The phone under the driving assistant: its four permissions held, the services the app starts run
 * as Android runs them (created once, then each start command; bound to their own binder), its GPS
 * fixes and the sounds played.
 */
final class Drive {
    static final String IMEI = "356938035643809";
    /** Avenida Carrera 7 (limit 50) in the fleet stand-in, its first two points. */
    static final LatLng CARRERA_7_A = new LatLng(4.6097, -74.0817);
    static final LatLng CARRERA_7_B = new LatLng(4.6201, -74.0752);

    /**
     * Only services listed here are run by runStarted; a start request for any other class is
     * taken off the queue and dropped.
     */
    private static final List<Class<? extends Service>> SERVICES = List.of(GpsDataPayloadsCollector.class,
            MovementDetector.class, MainPublisher.class, DetectedActivitiesIntentService.class,
            HarshTurnBehaviorService.class, BackgroundParsingService.class, DrivingSectionPublisher.class);

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * There is one controller per service class, so every start reaches the same instance, and
     * service() returns that instance.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ShadowMediaPlayer> sounds = new ArrayList<>();
    /**
     * Holds the classes already created, so create() runs only on the first start of each.
     */
    private final java.util.Set<Class<?>> created = new java.util.HashSet<>();
    /**
     * Rises with every start command, so each start gets its own id, the first being 1.
     */
    private int startId;
    private LatLng from, to;
    /**
     * metres is the distance covered on the current leg and legMetres is the leg's length; their
     * ratio places each position along the leg.
     */
    private double metres, legMetres;
    private float kmh;

    Drive() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        for (Class<? extends Service> type : SERVICES) {
            ServiceController<? extends Service> service = Robolectric.buildService(type);
            services.put(type, service);
            Intent intent = new Intent(app, type);
            // The binder comes from the controller's own instance, so a bind from the app reaches
            // the same service object that runStarted later creates and starts.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.get().onBind(intent));
        }
        // the battery's sticky broadcast, which a phone always has
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        // the phone's rotation-vector sensor
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        // every sound the app plays is a one-second clip
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Every MediaPlayer the app creates is recorded here, so lastSound can look back through
        // them.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        // Starts queued before this phone existed are drained, so the first runStarted sees only
        // the driving screen's own requests.
        while (shadowOf(app).getNextStartedService() != null) {
            // what signing in started (Home's online info) is not the driving assistant's
        }
    }

    /**
     * The app's package with this text as its asset gps_unit_driving_section.txt (shipped empty):
     * an assets-only package laid over the app's, as a build with the asset filled in would be.
     */
    void robotAsset(String text) {
        try {
            // A temporary file on disk, removed when the JVM exits, because addAssetPath takes a
            // path.
            File apk = File.createTempFile("robot", ".apk");
            apk.deleteOnExit();
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
                // The package holds this single entry, with the text encoded as UTF-8.
                zip.putNextEntry(new ZipEntry("assets/gps_unit_driving_section.txt"));
                zip.write(text.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            // addAssetPath is called by reflection because it is not public API; it adds the
            // temporary package to the app's AssetManager, and any failure surfaces as an
            // AssertionError.
            AssetManager.class.getMethod("addAssetPath", String.class).invoke(app.getAssets(), apk.getPath());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the screen from the intent the app built and runs the services it starts. */
    DrivingAssistantHome open(Intent intent) {
        // setup() runs the screen's create, start and resume, and the services it asks for during
        // those steps are then run by runStarted.
        DrivingAssistantHome screen = Robolectric.buildActivity(DrivingAssistantHome.class, intent).setup().get();
        runStarted();
        return screen;
    }

    /** Opens the screen as the connected-driver button does and runs the services it starts. */
    DrivingAssistantHome open(String imei, LatLng at) {
        Intent intent = new Intent(app, DrivingAssistantHome.class).putExtra("imei", imei)
                .putExtra("lat", at.latitude).putExtra("lng", at.longitude);
        return open(intent);
    }

    /** What Android does with the services started since the last call: create once, then start. */
    List<Class<?>> runStarted() {
        List<Class<?>> started = new ArrayList<>();
        Intent intent;
        // One queued start is taken per pass, and the loop ends only when the queue is empty, so
        // starts that services make during their own start command are handled too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            for (Class<? extends Service> type : SERVICES) {
                // Robolectric lists a service both started and bound twice: it is started once
                if (type.getName().equals(intent.getComponent().getClassName()) && !started.contains(type)) {
                    ServiceController<? extends Service> service = services.get(type);
                    // Set.add returns true only the first time a class is added, so create() runs
                    // once per service.
                    if (created.add(type)) {
                        service.create();
                    }
                    // Flags are 0, and startId increases with every start, as Android numbers a
                    // service's starts.
                    service.withIntent(intent).startCommand(0, ++startId);
                    started.add(type);
                }
            }
        }
        // The main looper is idled after all starts so work they posted has run before the caller
        // checks anything.
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    <T extends Service> T service(Class<T> type) {
        // A class outside SERVICES has no controller, so the get on it fails with a
        // NullPointerException.
        return type.cast(services.get(type).get());
    }

    /** Google Play services' activity recognition reports this activity to the app's PendingIntent. */
    void detect(int activity) {
        // FLAG_NO_CREATE returns the PendingIntent only if one already exists for this service
        // with the same request code and intent; null therefore means activity updates were never
        // requested.
        PendingIntent registered = PendingIntent.getService(app, 101, new Intent(app, DetectedActivitiesIntentService.class), PendingIntent.FLAG_NO_CREATE);
        if (registered == null) {
            throw new AssertionError("no activity updates requested");
        }
        // The recognition result, with confidence 90 for the given activity and stamped with both
        // clocks, is packed under the extra key that Play services uses to deliver it.
        Intent result = new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(activity, 90), System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        try {
            // send() merges result's extras into the registered intent and starts the service;
            // runStarted then delivers that start.
            registered.send(app, 0, result);
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        runStarted();
    }

    /** The next fixes go from one point towards another at this speed. */
    void leg(LatLng from, LatLng to, float kmh) {
        this.from = from;
        this.to = to;
        this.kmh = kmh;
        this.metres = 0;
        float[] d = new float[1];
        // The leg's length in metres is returned in d[0]; the two Carrera 7 points are about 1.36
        // km apart, about 98 s at 50 km/h.
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, d);
        legMetres = d[0];
    }

    /** One GPS fix (5 m accuracy) and the satellite status that makes the collector read it. */
    void fix(double lat, double lng, float kmh, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Location speed is in m/s, so 36 km/h becomes 10 m/s.
        location.setSpeed(kmh / 3.6f);
        location.setBearing(bearing);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // The elapsed time comes from the same simulated clock, so the position's age measured on
        // the phone's clock starts at zero.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).simulateLocation(location);
        shadowOf(gps).simulateGnssStatus(new GnssStatus.Builder().build());
    }

    /** A fix here, then a second passes; returns the point 20 m further along the bearing. */
    LatLng fixAndGo(LatLng at, float kmh, float bearing) {
        fix(at.latitude, at.longitude, kmh, bearing);
        second();
        // Dividing by 111320 turns the 20 m into degrees of latitude. For longitude it is also
        // divided by the cosine of the latitude, which at 4.6° makes the step about 0.3 % wider in
        // degrees. A bearing of 0 moves only north and 90 only east.
        double b = Math.toRadians(bearing);
        return new LatLng(at.latitude + 20 * Math.cos(b) / 111320,
                at.longitude + 20 * Math.sin(b) / (111320 * Math.cos(Math.toRadians(at.latitude))));
    }

    /** Drives along the leg, a fix each second, until the condition holds. */
    void driveUntil(String what, BooleanSupplier condition) {
        // The loop is bounded by 40 s of real time, not by simulated time.
        long end = System.nanoTime() + Duration.ofSeconds(40).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("Timed out driving until " + what);
            }
            // f is the share of the leg already covered: after 10 s at 36 km/h on a 1000 m leg, f
            // = 0.1. Past the end f exceeds 1, and positions continue beyond 'to' on the same
            // line.
            double f = metres / legMetres;
            float[] bearing = new float[2];
            // bearing[1] receives the initial bearing from 'from' to 'to', which is the same for
            // every position on the leg; the array needs two slots for distanceBetween to return
            // it.
            Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, bearing);
            fix(from.latitude + (to.latitude - from.latitude) * f, from.longitude + (to.longitude - from.longitude) * f, kmh, bearing[1]);
            // Advances by one second's distance: 50 km/h adds about 13.9 m.
            metres += kmh / 3.6;
            second();
        }
    }

    /** One second of the phone's clock, with the network's replies let in. */
    static void second() {
        // Four 250 ms idles move the looper's clock on by a full second. The short real sleeps let
        // replies from network threads arrive and post their work before the next step.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** What the app has uploaded to the fleet stand-in: its driving sections and log batches. */
    static JSONObject received() {
        return admin("GET", "received");
    }

    /** Expires every access token the fleet stand-in has issued. */
    static void expireTokens() {
        admin("POST", "expire-tokens");
    }

    private static JSONObject admin(String method, String what) {
        try {
            URL api = new URL(Url.API);
            // Admin calls go to the same protocol, host and port as Url.API, under /admin/,
            // regardless of the path Url.API itself has.
            HttpURLConnection call = (HttpURLConnection) new URL(api.getProtocol() + "://" + api.getAuthority() + "/admin/" + what).openConnection();
            call.setRequestMethod(method);
            try (InputStream in = call.getInputStream()) {
                // The whole body is parsed as one JSON object; an error status makes
                // getInputStream throw, which ends as an AssertionError.
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The raw resource of the last sound started, or 0. */
    int lastSound() {
        // Scans from the newest player back and returns the first one still in STARTED; finished
        // or stopped sounds are passed over, so 0 means none is playing.
        for (int i = sounds.size() - 1; i >= 0; i--) {
            if (sounds.get(i).getState() == ShadowMediaPlayer.State.STARTED) {
                return sounds.get(i).getSourceResId();
            }
        }
        return 0;
    }
}
