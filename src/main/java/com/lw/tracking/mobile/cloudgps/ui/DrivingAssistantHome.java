/*
 * Runs one driving session on a map. On create it records a new driving section id and, once
 * location and activity permissions are granted, starts the background collection and publishing
 * services. While resumed, it listens for location and alert broadcasts. Each location moves a
 * marker and, when the point is far enough from the last one, animates the camera toward the
 * travel heading. After each animation it reloads road segments for the visible map and compares
 * the device speed with the nearest segment's limit, raising a delayed speeding alert. Going back
 * asks for confirmation, queues the section summary for upload and opens the summary screen.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.couchbase.lite.Dictionary;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.gson.Gson;
import com.google.maps.android.PolyUtil;
import com.lw.plsapidal.core.Mapper;
import com.lw.plsapidal.core.SimpleCallback;
import com.lw.plsapidal.model.entities.Authentication;
import com.lw.plsapidal.model.entities.Collection;
import com.lw.plsapidal.model.entities.RoadSegmentResponse;
import com.lw.plsapidal.model.queries.QLocation;
import com.lw.plsapidal.rest.HttpError;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.plsapidal.rest.OnRefreshTokenListener;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.background.BackgroundParsingService;
import com.lw.tracking.mobile.cloudgps.background.spl.GpsDataPayloadsCollector;
import com.lw.tracking.mobile.cloudgps.background.spl.HarshTurnBehaviorService;
import com.lw.tracking.mobile.cloudgps.background.spl.MainPublisher;
import com.lw.tracking.mobile.cloudgps.background.spl.MovementDetector;
import com.lw.tracking.mobile.cloudgps.background.spl.devices.DrivingSectionDataPayload;
import com.lw.tracking.mobile.cloudgps.background.spl.devices.DrivingSectionPoint;
import com.lw.tracking.mobile.cloudgps.background.spl.devices.GpsDataPayload;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;
import com.lw.tracking.mobile.cloudgps.core.Log.LoggingSystemRepository;
import com.lw.tracking.mobile.cloudgps.parsing.model.entities.Route;
import com.lw.tracking.mobile.cloudgps.parsing.model.enums.AlertType;
import com.lw.tracking.mobile.cloudgps.persistence.DrivingSectionsQueue;
import com.lw.tracking.mobile.cloudgps.persistence.QueueMessage;
import com.lw.tracking.mobile.cloudgps.repositories.DrivingSectionRepository;
import com.lw.tracking.mobile.cloudgps.repositories.GeofencesRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * As the map callback, the activity receives the map in onMapReady. It is also handed to QLocation
 * as both the HTTP error listener and the token refresh listener when road segments are fetched.
 */
public class DrivingAssistantHome extends AppCompatActivity implements OnMapReadyCallback, OnHttpErrorListener, OnRefreshTokenListener {
    private MovementDetector movementDetector;
    private MainPublisher mainPublisherService;
    private GpsDataPayloadsCollector gpsDataPayloadsCollector;
    private TextView speedTextView, speedSegmentTextView;
    private GoogleMap mapView;
    private Marker currentMarker;
    /**
     * Holds the last broadcast speed rounded to a whole number. addMarker and the delayed check in
     * evaluateSpeeding compare it with the nearest segment's speed.
     */
    private int speedDevice;
    private ImageView alertIndicatorImageView, speedGraphic;
    private List<LatLng> currentSegment = new ArrayList<>();
    /**
     * Holds the segments last fetched for the visible region. The same fetch callback fills each
     * item's latLngs, and getNearSegment reads them.
     */
    private List<RoadSegmentResponse> roadSegments;
    private static final int REQUEST_PERMISSION_LOCATION = 34;
    private String imei = null;
    /**
     * Chooses the marker icon. Each alert broadcast and each confirmed road-segment speeding sets
     * it, and each location broadcast clears it, so only the marker drawn right after an alert
     * uses the alert icon.
     */
    private Boolean isAlert = false;
    /**
     * The pending hide of the alert indicator is kept here so that a newer alert can cancel it
     * before it fires.
     */
    private Handler handler;
    private Runnable counter;
    /**
     * Holds the segment nearest the last point that got past the 5 m gate in addMarker.
     * evaluateSpeeding reads it again after its delay, so by then it may be a different segment.
     */
    private RoadSegmentResponse nearSegment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The id is the current time in milliseconds written as decimal text. It becomes the key
        // under which the repository stores this session's route and alerts.
        String id = String.valueOf(new Date().getTime());
        AppStateManager.setCurrentDrivingSectionId(id);
        DrivingSectionRepository.save(id);
        // The screen stays on for as long as this window is shown, so the map stays visible while
        // driving.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.driving_assistant_home);
        // Splash and Home open this screen without extras: then the last stored imei is used.
        imei = getIntent().hasExtra("imei") ? getIntent().getStringExtra("imei") : AppStateManager.retrieveImei();
        // The imei is stored back so that later reads through AppStateManager.retrieveImei, such
        // as in enqueueDrivingSectionInfo, see the value chosen here.
        AppStateManager.storeImei(imei);
        initViews();
        // Without every permission, the map and services are not started here.
        // onRequestPermissionsResult starts them once the grant arrives.
        if (!hasPermissions()) {
            startLocationPermissionRequest();
        } else {
            initMapView();
            startServicesSPL();
        }
        GeofencesRepository.init();
    }

    private void initMapView(){
        try {
            // Any exception from the initializer is ignored, and the fragment is still asked for
            // the map.
            MapsInitializer.initialize(this.getApplicationContext());
        } catch (Exception e) {
        }
        // The guard keeps a repeat call, such as from the permission callback after the map is
        // ready, from requesting the map a second time.
        if (mapView == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);
            mapFragment.getMapAsync(this);
        }
    }

    private void initViews() {
        alertIndicatorImageView = findViewById(R.id.alert_indicator_imageView);
        speedTextView = findViewById(R.id.speed_textView);
        speedGraphic = findViewById(R.id.speed_graphic_ImageView);
        speedSegmentTextView = findViewById(R.id.txt_segmento_vial_value);
    }

    /**
     * A new receiver is created and registered on every onResume and unregistered on every
     * onPause.
     */
    BroadcastReceiver locationBroadcastReceiver;

    private void subscribeCurrentLocation(){
        locationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle args = intent.getExtras();
                if (args == null) {
                    return;
                }
                // A missing lat or lng key reads as 0.0 through Bundle's default, so the marker
                // would be placed at 0,0.
                final  LatLng latlng = new LatLng(args.getDouble("lat"), args.getDouble("lng"));
                final float bearing = args.getFloat("bearing");
                // Math.round rounds half up. For example, 47.5 becomes 48 and 47.4 becomes 47, and
                // the label shows the same number.
                speedDevice = Math.round(Float.valueOf(args.getFloat("speed")));
                speedTextView.setText(""+Math.round(Float.valueOf(args.getFloat("speed"))));
                // Clearing the flag here means the next marker returns to the normal icon after an
                // alert.
                isAlert = false;
                // The point is queued before addMarker runs, so addMarker can pair it with the
                // previous point to compute the camera bearing.
                latLngArrayList.add(latlng);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addMarker(latlng, bearing);
                    }
                });
            }
        };
        // With RECEIVER_NOT_EXPORTED, only broadcasts sent from inside this app reach the
        // receiver.
        ContextCompat.registerReceiver(this, locationBroadcastReceiver, new IntentFilter("com.lw.tracking.mobile.cloudgps.background.parsingservice.CURRENT_LOCATION"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void subscribeAlert(){
        alertBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle args = intent.getExtras();
                if (args == null) {
                    return;
                }
                isAlert = true;
                // The same alert id picks both the sound and the indicator icon.
                playAlertSound(args.getInt("alertId"));
                invalidateAlert(args.getInt("alertId"));
            }
        };
        ContextCompat.registerReceiver(this, alertBroadcastReceiver, new IntentFilter("com.lw.tracking.mobile.cloudgps.background.parsingservice.ALERT"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    BroadcastReceiver alertBroadcastReceiver;

    /**
     * Both receivers must have been registered by onResume, since this runs from onPause.
     */
    private void unsubscribeBroadcastReceivers(){
        unregisterReceiver(locationBroadcastReceiver);
        unregisterReceiver(alertBroadcastReceiver);
    }

    /**
     * Holds fixes waiting to be paired for the camera bearing. addMarker uses the first two and
     * then keeps only the newest point.
     */
    private ArrayList<LatLng> latLngArrayList = new ArrayList<>();
    /**
     * Stored in radians. It is returned, converted to degrees, whenever a new bearing comes out as
     * exactly zero.
     */
    private double lastBearingAngle = 0;
    private Boolean initCamera = false;
    /**
     * Covers the visible region at the moment segments were last fetched. Leaving it triggers a
     * new fetch.
     */
    private Polygon polygon;

    private boolean hasPermissions() {
        // All four permissions must be granted, and one missing permission sends the flow back
        // through the request.
        return  ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
    }

    private void startLocationPermissionRequest() {
        // Below Android 11, background location is asked for together with the other permissions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            ActivityCompat.requestPermissions(this,
                    new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACTIVITY_RECOGNITION,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    },
                    REQUEST_PERMISSION_LOCATION);
        } else {
            // From Android 11 on, background location cannot be granted from the same dialog, so
            // it is left out of this request.
            ActivityCompat.requestPermissions(this,
                    new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACTIVITY_RECOGNITION,
                    },
                    REQUEST_PERMISSION_LOCATION);
            // This check runs right after the request is issued, without waiting for its answer.
            // Without background location, the activity hands over to the feedback screen, which
            // finishes this one.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                goToGPSPermissionRequestFeedbackActivity();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both of
        // the first two results are granted. For example, 0 + -1 = -1 fails. Both request arrays
        // hold at least three permissions, so index 1 exists.
        if (grantResults.length > 0
                && grantResults[0] + grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            // Permission is granted
            initMapView();
            startServicesSPL();
        } else {
            // The feedback screen opens only while the system would still show a rationale for
            // background location.
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                goToGPSPermissionRequestFeedbackActivity();
            }
        }
    }

    /**
     * Each service is both started and bound, so it keeps running under startService when the
     * binding ends. The harsh-turn listener is only started.
     */
    private void startServicesSPL() {
        // The module is marked started before the services come up.
        AppStateManager.storeDrivingModuleState(Main.DrivingModuleState.STARTED);
        Intent collectorIntent = new Intent(this, GpsDataPayloadsCollector.class);
        startService(collectorIntent);
        bindService(collectorIntent, collectorServiceConnection, Context.BIND_AUTO_CREATE);
        Intent movementDetectorIntent = new Intent(this, MovementDetector.class);
        startService(movementDetectorIntent);
        bindService(movementDetectorIntent, movementDetectorServiceConnection, Context.BIND_AUTO_CREATE);
        Intent publisherIntent = new Intent(this, MainPublisher.class);
        // Test mode (set by Home when the asset holds unit sentences) replays them instead of the phone's fixes.
        if (AppStateManager.getDrivingModuloMode().equals("Test")) {
            startService(new Intent(this, BackgroundParsingService.class));
            // In test mode, the publisher receives the isRobot extra alongside the started parsing
            // service.
            publisherIntent.putExtra("isRobot", true);
        }
        startService(publisherIntent);
        bindService(publisherIntent, mainPublisherServiceConnection, Context.BIND_AUTO_CREATE);
        startService(new Intent(this, HarshTurnBehaviorService.class));
    }

    private void setUpInitialLocation(){

        // The still-state time and the stored location are reset, so each session starts from an
        // empty last-known payload.
        AppStateManager.saveLastStillStateEnteringTime(0);
        AppStateManager.saveLastKnownLocation(new GpsDataPayload());
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        GpsDataPayload lastKnownLocation = AppStateManager.getLastKnownLocation();
        // Reading back the payload just reset, the method returns early only if it still has a
        // non-zero coordinate.
        if (lastKnownLocation.lat != 0 || lastKnownLocation.lng != 0){
            return;
        }
        // The GPS provider's cached fix is preferred, with the network provider as the fallback.
        // With neither available, nothing is drawn or stored.
        Location location = Objects.requireNonNull(locationManager).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if(location == null){
            return;
        }
        //Add marker to the screen
        final  LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
        // The initial marker is drawn without being queued in latLngArrayList, so it does not feed
        // the first camera bearing.
        addMarker(latlng, 0);

        GpsDataPayload gpsDataPayload = new GpsDataPayload();
        gpsDataPayload.lat = location.getLatitude();
        gpsDataPayload.lng = location.getLongitude();
        // Location.getTime is in milliseconds, so the payload holds epoch seconds. For example,
        // 1,000,500 ms becomes 1000.
        gpsDataPayload.messageTimeAsEpoch = location.getTime() / 1000;
        // A fix with an accuracy radius of 30 m or less is tagged A, and anything wider is tagged
        // B.
        if (location.getAccuracy() <= 30){
            gpsDataPayload.accuracyTag = "A";
        } else {
            gpsDataPayload.accuracyTag = "B";
        }
        // The generated time is also in epoch seconds, taken from the phone clock rather than from
        // the fix.
        gpsDataPayload.generatedTimeAsEpoch = System.currentTimeMillis() / 1000;
        gpsDataPayload.accuracy = location.getAccuracy();
        gpsDataPayload.altitude = location.getAltitude();
        gpsDataPayload.hasBearing = location.hasBearing();
        gpsDataPayload.bearing = location.getBearing();
        gpsDataPayload.batteryPercentage = Main.getMobilePhoneBatteryPercentage();
        gpsDataPayload.provider = location.getProvider();
        // 3.6 converts from meters per second to km / h
        gpsDataPayload.speed = 3.6F * location.getSpeed();
        // These fields are set only on API 26 and later, where the Location accuracy getters
        // exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            gpsDataPayload.bearingAccuracyDegrees = location.getBearing();
            gpsDataPayload.speedAccuracyMetersPerSecond = location.getSpeedAccuracyMetersPerSecond();
            gpsDataPayload.verticalAccuracyMeters = location.getVerticalAccuracyMeters();
        }
        // The built payload replaces the empty one stored at the top of this method.
        AppStateManager.saveLastKnownLocation(gpsDataPayload);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Broadcasts are received only while the activity is resumed. Any sent while it is paused
        // are missed.
        subscribeCurrentLocation();
        subscribeAlert();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unsubscribeBroadcastReceivers();
    }

    private void addMarker(LatLng location, float bearing){
        try{
            // Until onMapReady has run, points are dropped, but they stay queued for the bearing.
            if(mapView == null){
                return;
            }
            // Any camera animation still running is stopped before the marker moves.
            mapView.stopAnimation();
            MarkerOptions markerOptions = null;
            if(isAlert){
                markerOptions = new MarkerOptions()
                        .position(location)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_assistant_driver_alert));
            } else {
                markerOptions = new MarkerOptions()
                        .position(location)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_assistant_driver));
            }
            LatLng oldLocationLatLng = null;
            if (currentMarker != null) {
                oldLocationLatLng = currentMarker.getPosition();
                // For an unchanged position, nothing is redrawn and the bearing queue is left as
                // it is.
                if(oldLocationLatLng.latitude == location.latitude && oldLocationLatLng.longitude == location.longitude){
                    return;
                }
                // The marker is rebuilt rather than moved, so its icon follows the current
                // isAlert.
                currentMarker.remove();
            }
            currentMarker = mapView.addMarker(markerOptions);
            float cameraBearing = 0;
            // The bearing is computed from the first two queued points, after which only the
            // current one is kept. For example, the queue [a] gives bearing 0, the queue [a,b]
            // gives the bearing from a to b and leaves [b], and the next fix makes it [b,c].
            if (latLngArrayList.size() >= 2){
                cameraBearing = calculateBearingAngle(latLngArrayList.get(0).latitude, latLngArrayList.get(0).longitude, latLngArrayList.get(1).latitude, latLngArrayList.get(1).longitude);
                latLngArrayList.clear();
                latLngArrayList.add(location);
            }
            // cameraIsMoving lets only one camera animation run at a time, and it is cleared in
            // onFinish or onCancel. While an animation runs, the marker still moves but the speed
            // check and camera update are skipped.
            if(!cameraIsMoving){
                cameraIsMoving = true;
                if (oldLocationLatLng != null) {
                    float distanceBetweenMarkers = getDistance(oldLocationLatLng, location);
                    // A move of 5 m or less from the previous marker skips the segment lookup and
                    // the camera move, and the flag is released at once.
                    if(distanceBetweenMarkers <= 5){
                        cameraIsMoving = false;
                        return;
                    }

                }
                this.nearSegment = getNearSegment(location);
                if(nearSegment != null){
                    // A limit of 120 or more is not shown, and the label keeps its previous text.
                    if(nearSegment.speed < 120){
                        speedSegmentTextView.setText(String.valueOf(nearSegment.speed));
                    }
                    // speedingTimes counts consecutive checks above the limit, and only the first
                    // one in a run calls evaluateSpeeding. For example, readings of 70, 70 and 60
                    // against 50 give 1 (check), 2, then 0.
                    if(speedDevice > nearSegment.speed){
                        speedingTimes++;
                        if(speedingTimes == 1){
                            evaluateSpeeding(location, nearSegment.name);
                        }
                    } else {
                        speedingTimes = 0;
                    }
                }
                CameraPosition newCameraPosition = new CameraPosition.Builder()
                        .bearing(cameraBearing)
                        .target(location)
                        .zoom(mapView.getCameraPosition().zoom > 18 ? mapView.getCameraPosition().zoom : 18)
                        .build();
                mapView.animateCamera(CameraUpdateFactory.newCameraPosition(newCameraPosition),
                        1 * 1000,
                        new GoogleMap.CancelableCallback(){
                            @Override
                            public void onFinish() {
                                // The polygon exit test runs only after a completed animation, not
                                // after a cancelled one, and segment reloads hang on it.
                                evaluatePolygonExit();
                                cameraIsMoving = false;
                            }
                            @Override
                            public void onCancel() {
                                cameraIsMoving = false;
                            }
                        }
                );
            }
        } catch(Exception e){
            new LoggingSystemRepository().log("Exception addMarker", e.getMessage());
        }
    }

    /**
     * This is the initial great-circle bearing from start to end in degrees, from -180 to 180 with
     * 0 as north. For example, going from 0,0 to 0,1 gives y = sin(1°) and x = 0, so atan2 returns
     * π/2, which is 90°, or east.
     */
    private float calculateBearingAngle(double startLatitude, double startLongitude, double endLatitude, double endLongitude) {
        double latitude1 = Math.toRadians(startLatitude);
        double latitude2 = Math.toRadians(endLatitude);

        double longDiff = Math.toRadians(endLongitude - startLongitude);
        double y = Math.sin(longDiff) * Math.cos(latitude2);
        double x = (Math.cos(latitude1) * Math.sin(latitude2)) - (Math.sin(latitude1) * Math.cos(latitude2) * Math.cos(longDiff));
        double radianOfBearingAngle = Math.atan2(y, x);
        // A bearing of exactly zero falls back to the last non-zero bearing, so two identical
        // points do not snap the camera north.
        if ((float)Math.toDegrees(radianOfBearingAngle) != 0) {
            lastBearingAngle = radianOfBearingAngle;
        }
        return (float)((float)Math.toDegrees(radianOfBearingAngle) == 0 ? Math.toDegrees(lastBearingAngle) : Math.toDegrees(radianOfBearingAngle));
    }

    /**
     * The result is the distance in meters from Location.distanceTo. The empty provider string
     * only fills the required constructor argument.
     */
    private float getDistance(LatLng location1, LatLng location2){
        Location location1u = new Location("");
        location1u.setLatitude(location1.latitude);
        location1u.setLongitude(location1.longitude);
        Location location2u = new Location("");
        location2u.setLatitude(location2.latitude);
        location2u.setLongitude(location2.longitude);
        return location1u.distanceTo(location2u);
    }

    private MediaPlayer mPlayer = null;

    /**
     * mPlayer is set to a new player for each known alert id. A new call replaces the reference
     * without stopping the earlier sound.
     */
    private void playAlertSound(int alertId){
        mPlayer = null;
        switch (alertId) {
            case 200: // speeding
                mPlayer = MediaPlayer.create(this, R.raw.exceso_velocidad);
                break;
            case 108: // harsh turn
                mPlayer = MediaPlayer.create(this, R.raw.giro_brusco);
                break;
            case 111: // speeding in road segment
                mPlayer = MediaPlayer.create(this, R.raw.exceso_velocidad_segmento_vial);
                break;
            case 70: // harsh brakings
                mPlayer = MediaPlayer.create(this, R.raw.frenado_brusco);
                break;
            case 69: // acc
                mPlayer = MediaPlayer.create(this, R.raw.acelerado_brusco);
                break;
            case 109: // brake and turn harsh
                mPlayer = MediaPlayer.create(this, R.raw.frenado_giro_brusco);
                break;
            case 110: // harsh acc and turn
                mPlayer = MediaPlayer.create(this, R.raw.aceleracion_giro_brusco);
                break;
        }
        // An id that matches no case leaves mPlayer null, so start throws and the catch only
        // prints the trace.
        try {
            mPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void invalidateAlert(final int alertId){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The indicator is shown first, and any pending hide from an earlier alert is
                // cancelled so that it cannot hide this one early.
                alertIndicatorImageView.setVisibility(View.VISIBLE);
                if(handler != null){
                    handler.removeCallbacks(counter);
                }
                    switch (alertId) {
                        case 200: // speeding
                            alertIndicatorImageView.setBackgroundResource(R.drawable.harsh_speeding_icon);
                            // Only plain speeding also swaps the speed graphic, and refreshTimer's
                            // runnable restores it.
                            speedGraphic.setBackgroundResource(R.drawable.speed_exceeded_assistant_driver_grafic_icon);
                            break;
                        case 108: // harsh turn
                            alertIndicatorImageView.setBackgroundResource(R.drawable.harsh_behavior_turn_icon);
                            break;
                        case 70: // harsh brakings
                            alertIndicatorImageView.setBackgroundResource(R.drawable.harsh_behavior_braking_icon);
                            break;
                        case 69: // acc
                            alertIndicatorImageView.setBackgroundResource(R.drawable.harsh_behavior_acceleration_icon);
                            break;
                        case 109: // brake and turn harsh
                            alertIndicatorImageView.setBackgroundResource(R.drawable.harsh_behavior_braking_and_turn_icon);
                            break;
                        case 110: // harsh acc and turn
                            alertIndicatorImageView.setBackgroundResource(R.drawable.harsh_behavior_acceleration_and_turn_icon);
                            break;
                        case 111: // harsh speed in road segment
                            alertIndicatorImageView.setBackgroundResource(R.drawable.harsh_speeding_road_segment_icon);
                            break;
                    }

                // The three-second hide is restarted for every alert.
                refreshTimer();
            }
        });
    }

    private void refreshTimer(){
        // The Handler is built inside the runOnUiThread block, so it uses the main looper and the
        // hide touches views on the UI thread.
        handler = new Handler();
        counter = new Runnable() {
            @Override
            public void run() {
                alertIndicatorImageView.setVisibility(View.GONE);
                speedGraphic.setBackgroundResource(R.drawable.speed_assistant_driver_graphic_icon);
                handler.removeCallbacks(counter);
            }
        };
        // 3000 ms after the most recent alert, the indicator is hidden and the normal speed
        // graphic is restored.
        handler.postDelayed(counter, 3000);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapView = googleMap;
        // A null map only shows an error, and mapView stays null, so addMarker keeps dropping
        // points.
        if(mapView == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.map_init_error), Toast.LENGTH_SHORT).show();
            return;
        }
        mapView.getUiSettings().setZoomControlsEnabled(true);
        // The initial location is set up only when an imei was found in the intent or in storage.
        if(this.imei != null){
            setUpInitialLocation();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 100 ends the module and replaces this screen with the section screen,
        // without the extras that onBackPressed passes.
        if (resultCode == 100){
            AppStateManager.storeDrivingModuleState(Main.DrivingModuleState.ENDED);
            Intent drivingSectionIntent = new Intent(this, DrivingAssistantDrivingSection.class);
            startActivity(drivingSectionIntent);
            finish();
        }
    }

    private int speedingTimes = 0;
    private boolean cameraIsMoving = false;

    /**
     * mainPublisherService is set while the publisher is bound, matched by the component's class
     * name suffix, and cleared when the publisher disconnects.
     */
    private ServiceConnection mainPublisherServiceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            if(name.getClassName().endsWith("MainPublisher"))
                mainPublisherService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder binder) {
            if(name.getClassName().endsWith("MainPublisher"))
                mainPublisherService = new MainPublisher().new GpsLocationsPublisherBinder().service;
        }
    };

    /**
     * gpsDataPayloadsCollector is filled and cleared the same way as the publisher field, keyed on
     * the collector's class name.
     */
    private ServiceConnection collectorServiceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            if(name.getClassName().endsWith("GpsDataPayloadsCollector"))
                gpsDataPayloadsCollector = null;
        }

        public void onServiceConnected(ComponentName name, IBinder binder) {
            if(name.getClassName().endsWith("GpsDataPayloadsCollector"))
                gpsDataPayloadsCollector = new GpsDataPayloadsCollector().new GpsLocationsCollectorBinder().service;
        }
    };

    /**
     * movementDetector is filled and cleared the same way, keyed on the detector's class name.
     */
    private ServiceConnection movementDetectorServiceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            if(name.getClassName().endsWith("MovementDetector"))
                movementDetector = null;
        }

        public void onServiceConnected(ComponentName name, IBinder binder) {
            if(name.getClassName().endsWith("MovementDetector"))
                movementDetector = new MovementDetector().new MovementDetectorBinder().service;
        }
    };

    /**
     * Services are stopped before being unbound. Because each was also started, only both steps
     * together end it.
     */
    private void stopServices(){
        Intent collectorIntent = new Intent(this, GpsDataPayloadsCollector.class);
        stopService(collectorIntent);
        Intent movementDetectorIntent = new Intent(this, MovementDetector.class);
        stopService(movementDetectorIntent);
        Intent publisherIntent = new Intent(this, MainPublisher.class);
        stopService(publisherIntent);
        stopService(new Intent(this, HarshTurnBehaviorService.class));
        unbindService(collectorServiceConnection);
        unbindService(movementDetectorServiceConnection);
        unbindService(mainPublisherServiceConnection);
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = createConfirmationDialog(getString(R.string.close_connected_driver_message));
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // AlertDialog only creates its buttons in show(), so the listeners are attached afterward.
        // Replacing them keeps the dialog open until dismiss is called explicitly.
        Button positive = dialog.getButton(Dialog.BUTTON_POSITIVE);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The route, alerts, score and count must be read and queued here, before finish,
                // because onDestroy deletes this driving section's record.
                AppStateManager.storeDrivingModuleState(Main.DrivingModuleState.ENDED);
                ArrayList<Route> route = DrivingSectionRepository.getRoute(AppStateManager.getCurrentDrivingSectionId());
                Dictionary dicAlerts = DrivingSectionRepository.getAlertOverview(AppStateManager.getCurrentDrivingSectionId());
                double drivingScore = DrivingSectionRepository.getDrivingScore(AppStateManager.getCurrentDrivingSectionId());
                int alertsQty = DrivingSectionRepository.getAlertsQty(AppStateManager.getCurrentDrivingSectionId());
                // An empty route leaves nothing queued, but the summary screen still opens.
                enqueueDrivingSectionInfo(route, drivingScore, alertsQty);
                final Intent drivingSectionIntent = new Intent(DrivingAssistantHome.this, DrivingAssistantDrivingSection.class);
                drivingSectionIntent.putExtra("route", Mapper.Serialize(route));
                drivingSectionIntent.putExtra("alertsOverview", Mapper.Serialize(dicAlerts.toMap()));
                // The score is read a second time for the extra instead of reusing drivingScore.
                drivingSectionIntent.putExtra("drivingScore", DrivingSectionRepository.getDrivingScore(AppStateManager.getCurrentDrivingSectionId()));
                drivingSectionIntent.putExtra("mileage", DrivingSectionRepository.getMileage(AppStateManager.getCurrentDrivingSectionId()));
                startActivity(drivingSectionIntent);
                finish();
            }
        });

        Button negative = dialog.getButton(Dialog.BUTTON_NEGATIVE);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * The shared generic dialog layout is reused as a plain message, with its hint and text input
     * hidden.
     */
    private AlertDialog.Builder createConfirmationDialog(String confirmationMessage) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = getLayoutInflater();
        @SuppressLint("InflateParams")
        View v = layoutInflater.inflate(R.layout.generic_dialog, null, false);
        TextView lblName = v.findViewById(R.id.lblName);
        lblName.setText(confirmationMessage);
        TextView lblHint = v.findViewById(R.id.lblHint);
        EditText txtValue = v.findViewById(R.id.txtValue);
        lblHint.setVisibility(View.GONE);
        txtValue.setVisibility(View.GONE);
        // The empty listeners exist only so that both buttons are created, and onBackPressed
        // replaces them after show.
        alertDialogBuilder.setView(v).setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        })
                .setNegativeButton(getResources().getText(R.string.cancel),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {

                    }
                });
        return alertDialogBuilder;
    }

    /**
     * The imei is passed along, together with any lat and lng this activity was started with (0
     * when absent), and this activity finishes.
     */
    private void goToGPSPermissionRequestFeedbackActivity(){
        final Intent gPSPermissionRequestFeedback = new Intent(this, GPSPermissionRequestFeedbackActivity.class);
        gPSPermissionRequestFeedback.putExtra("imei", imei);
        gPSPermissionRequestFeedback.putExtra("lat", getIntent().getDoubleExtra("lat", 0));
        gPSPermissionRequestFeedback.putExtra("lng", getIntent().getDoubleExtra("lng", 0));
        startActivity(gPSPermissionRequestFeedback);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The services are stopped only if at least one of the three bound services is still
        // listed as running.
        if (isServiceRunning(GpsDataPayloadsCollector.class) ||
                isServiceRunning(MainPublisher.class) ||
                isServiceRunning(MovementDetector.class)) {
            stopServices();
        }
        // The section record is deleted and the current id cleared, so a new session starts from
        // scratch.
        DrivingSectionRepository.delete(AppStateManager.getCurrentDrivingSectionId());
        AppStateManager.setCurrentDrivingSectionId("");
    }

    /**
     * The running services are searched for an exact class name match.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) Objects.requireNonNull(getSystemService(Context.ACTIVITY_SERVICE));
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void enqueueDrivingSectionInfo(ArrayList<Route> route, double drivingScore, int alertsQty){
        // An empty route queues nothing, because begin and end dates come from its first and last
        // points.
        if(route.size() == 0){
            return;
        }
        DrivingSectionDataPayload drivingSectionDataPayload = new DrivingSectionDataPayload();
        drivingSectionDataPayload.userId = AppStateManager.getUserId();
        drivingSectionDataPayload.imei = AppStateManager.retrieveImei();
        // The begin and end dates are the generated times of the first and last route points. A
        // one-point route gives the same value for both.
        drivingSectionDataPayload.beginDate = route.get(0).epochGeneratedTime;
        drivingSectionDataPayload.endDate = route.get(route.size() - 1).epochGeneratedTime;
        drivingSectionDataPayload.drivingScore = drivingScore;
        drivingSectionDataPayload.phoneBrand = Build.BRAND;
        drivingSectionDataPayload.phoneModel = Build.MODEL;
        drivingSectionDataPayload.alertsCount = alertsQty;
        drivingSectionDataPayload.source = "BTDevice";
        drivingSectionDataPayload.source = "SPL";
        // Every route point is copied as lat, lng and date, in order.
        for(Route r : route){
            DrivingSectionPoint drivingSectionPoint = new DrivingSectionPoint();
            drivingSectionPoint.lat = r.latitude;
            drivingSectionPoint.lng = r.longitude;
            drivingSectionPoint.date = r.epochGeneratedTime;
            drivingSectionDataPayload.route.add(drivingSectionPoint);
        }
        QueueMessage message = new QueueMessage();
        // The payload is stored as Gson JSON text in a queue message, which the driving sections
        // queue holds.
        message.realmSet$jsonString(new Gson().toJson(drivingSectionDataPayload));
        DrivingSectionsQueue.getInstance().enqueue(message);
    }

    @Override
    public void onHttpError(HttpError httpError) {
        // Only a 401 status signs the user out, and other errors are ignored here.
        if (httpError.getHttpStatusCode() == 401){
            AppStateManager.signOut();
        }
    }

    @Override
    public void onRefreshToken(Authentication newTokenWrapper) {

    }

    /**
     * The arguments are the bounding box edges in degrees. QLocation gets the stored tokens, the
     * user skin and this activity as its error and refresh listeners.
     */
    private void getSegments( double west,  double east, double south, double north){
        QLocation qLocation = new QLocation(
                AuthenticationManager.accessToken(getApplicationContext()),
                AuthenticationManager.refreshToken(getApplicationContext()),
                AppStateManager.getUserSkin(),
                getApplicationContext(),
                this,
                this);
        qLocation.getRoadSegments(west, east, south, north, new SimpleCallback<Collection<RoadSegmentResponse>>() {
            @Override
            public void done(Collection<RoadSegmentResponse> result) {
                if(result != null){
                    // A missing item list replaces the current segments with null, while a null
                    // result keeps the previous segments.
                    roadSegments = result.items;
                    if(roadSegments == null)
                        return;
                    // Parse the WKT "LINESTRING(lng lat, ...)" into map points
                    for(RoadSegmentResponse item : roadSegments){
                        // Each detail is read as a line string of "lng lat" pairs. For example,
                        // "LINESTRING(10 20,11 21)" becomes "10 20,11 21", then the tuples "10 20"
                        // and "11 21", then LatLng(20,10) and LatLng(21,11).
                        String segmentTemp = item.detail.replaceAll("LINESTRING\\(", "");
                        segmentTemp = segmentTemp.replaceAll("\\)", "");
                        String[] listTuplesTemp = segmentTemp.split(",");
                        List<LatLng> tempList = new ArrayList<LatLng>();
                        for(String tuple : listTuplesTemp){
                            String[] tupleTemp = tuple.split(" ");
                            // The second token is the latitude and the first is the longitude, so
                            // the coordinate order is swapped for LatLng.
                            LatLng  latLng = new LatLng(Double.valueOf(tupleTemp[1]), Double.valueOf(tupleTemp[0]));
                            tempList.add(latLng);
                        }
                        item.latLngs = tempList.toArray(new LatLng[tempList.size()]);
                    }
                }
            }
        });
    }

    private RoadSegmentResponse getNearSegment(LatLng location){
        // -1 means no distance has been measured yet, and the first edge always replaces it.
        Double minDistance = -1d;
        RoadSegmentResponse nearSegmentTemp = new RoadSegmentResponse();
        if(this.roadSegments != null){
            for(RoadSegmentResponse roadSegment: this.roadSegments){
                LatLng[] points = roadSegment.latLngs;
                // Each consecutive pair of points is one edge, so a segment with fewer than two
                // points is never chosen.
                for(int i = 0; i< points.length - 1; i++){
                    Double distance = PolyUtil.distanceToLine(location, points[i], points[i + 1]);
                    if(minDistance == -1 || distance < minDistance){
                        nearSegmentTemp = roadSegment;
                        minDistance = distance;
                    }
                }
            }
        }
        // With no segments, or none with an edge, a new empty RoadSegmentResponse comes back
        // instead of null.
        return nearSegmentTemp;
    }

    /**
     * The speeding check is repeated after five seconds against the segment nearest at that
     * moment. The alert fires only if the driver is still above its limit on the same street.
     */
    private void evaluateSpeeding(final LatLng location, final String initStreet){
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), "Segmento vial:" + nearSegment.name + " ----  Velocidad: " + nearSegment.speed, Toast.LENGTH_SHORT).show();
                // A limit of 0 or less never alerts, and a change of segment name in the meantime
                // cancels the alert.
                if(nearSegment.speed > 0 && speedDevice > nearSegment.speed && initStreet.equals(nearSegment.name)){
                    // The alert is stored at the location where speeding started, not where the
                    // driver is after the delay.
                    DrivingSectionRepository.save(AppStateManager.getCurrentDrivingSectionId(), location, AlertType.SpeedingByRoadSegment.getInt());
                    isAlert = true;
                    playAlertSound(AlertType.SpeedingByRoadSegment.getInt());
                    invalidateAlert(AlertType.SpeedingByRoadSegment.getInt());
                }
            }
        };
        handler.postDelayed(r, 5000);
    }

    private void evaluatePolygonExit(){
        // With no polygon yet, or with the marker outside it by a geodesic test, the segments are
        // refetched.
        if(polygon == null || !PolyUtil.containsLocation(currentMarker.getPosition(), polygon.getPoints(), true)){
            calculateBoundingBox();
        }
    }

    private void calculateBoundingBox(){
        // Without a marker, the box is not rebuilt and no segments are fetched.
        if(currentMarker == null)
            return;
        // The visible region is read after the camera has settled, so the box matches the finished
        // view.
        VisibleRegion visibleRegion = mapView.getProjection().getVisibleRegion();
        if (polygon != null) {
            polygon.remove();
        }
        // The new transparent polygon replaces the old one and spans the four corners of the view.
        // Later exit tests are made against it.
        polygon = mapView.addPolygon(new PolygonOptions()
                .clickable(true)
                .strokeWidth(0)
                .add(
                        visibleRegion.farLeft,
                        visibleRegion.farRight,
                        visibleRegion.nearRight,
                        visibleRegion.nearLeft));
        // West, east, south and north are the edges of the box around the region's four corners,
        // which holds whatever the camera's bearing.
        LatLngBounds bounds = visibleRegion.latLngBounds;
        // The order passed is west, east, south, north, matching the parameters of getSegments.
        getSegments(bounds.southwest.longitude, bounds.northeast.longitude, bounds.southwest.latitude, bounds.northeast.latitude);
    }
}
