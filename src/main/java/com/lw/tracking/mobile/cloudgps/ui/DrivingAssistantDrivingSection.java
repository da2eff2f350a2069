/*
 * Shows one recorded driving section: a summary of alert counts and the driving score, and a map
 * with the route and alert markers that can be toggled. onCreate deserialises the alert summary
 * and the route points from intent extras, sorts the points by time, fills the summary, requests
 * the map and starts DrivingSectionPublisher. onDestroy and onBackPressed stop that service. When
 * the map has loaded, the non-alert points become a polyline with start and end markers, and the
 * alert points become hidden markers kept in three lists. Tapping one of the three summary panels
 * flips its flag, highlights the panel and shows or hides the matching marker list.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lw.plsapidal.core.Mapper;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.background.DrivingSectionPublisher;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.parsing.model.entities.Route;
import com.lw.tracking.mobile.cloudgps.parsing.model.enums.AlertType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;

public class DrivingAssistantDrivingSection
        extends AppCompatActivity
        implements OnMapReadyCallback {

    private TextView txtDeviceName;
    private GoogleMap mapView;
    /**
     * Summary panels that act as toggles; the background of each shows whether its markers are
     * visible.
     */
    private ConstraintLayout accelerated, breaking, speeding;
    /**
     * The accelerated, breaking and speeding flags record whether each panel is currently on, and
     * showException reads them to choose between showing and hiding.
     */
    private boolean acceleratedActive, breakingActive, speedingActive,
            acceleratedTurnActive, breakingTurnActive, turnActive;
    /**
     * filterAlerts adds markers hidden, and only showException makes them visible. Both speeding
     * marker cases feed pointsSpeeding.
     */
    ArrayList<Marker> pointsAccelerated = new ArrayList<>();
    ArrayList<Marker> pointsBreaking = new ArrayList<>();
    ArrayList<Marker> pointsSpeeding = new ArrayList<>();

    /**
     * Route points in time order once onCreate has sorted them. Each point is either a path point
     * or an alert point, told apart by isAlert.
     */
    ArrayList<Route> section = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.driving_assistant_driving_section);

        initViews();
        initActionBar();

        // Both extras are JSON strings, and getExtras must not be null here. A route extra that
        // yields null leaves section null, which the later null checks handle.
        Map<String, Object> alerts = (Map<String, Object>) Mapper.Deserialize(getIntent().getExtras().getString("alertsOverview"), new TypeReference<Map<String, Object>>() {
        });
        section = (ArrayList<Route>) Mapper.Deserialize(getIntent().getExtras().getString("route"), new TypeReference<ArrayList<Route>>() {
        });

        // Sorts ascending by epochGeneratedTime so the line is drawn in driving order. For
        // example, times 300, 100, 200 sort to 100, 200, 300, and the point at 100 gets the start
        // marker.
        if(section != null)
            section.sort(new Comparator<Route>() {
                @Override
                public int compare(Route x, Route y) {
                    return x.epochGeneratedTime > y.epochGeneratedTime ? 1
                            : (x.epochGeneratedTime < y.epochGeneratedTime ? -1 : 0);
                }
            });

        double mileage = getIntent().getExtras().getDouble("mileage");
        double drivingScore = getIntent().getExtras().getDouble("drivingScore");
        // The summary is filled from the extras before the map exists, so the counts appear
        // without waiting for the map.
        updateOverview(alerts, section, drivingScore);

        initMapView();

        // Stores the activity type before the publisher service starts.
        AppStateManager.saveLastDetectedActivityType(4);
        // The publisher service runs while this screen is open; onDestroy and onBackPressed both
        // stop it.
        startService(new Intent(this, DrivingSectionPublisher.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopService(new Intent(this, DrivingSectionPublisher.class));
    }

    private void initViews() {
        txtDeviceName = findViewById(R.id.device_name_textview);
        // An empty stored device name falls back to the literal label "ROBOT".
        if(AppStateManager.getDeviceName().isEmpty()) {
            txtDeviceName.setText("ROBOT");
        } else {
            txtDeviceName.setText(AppStateManager.getDeviceName());
        }


        accelerated = findViewById(R.id.accelerated_view);
        breaking = findViewById(R.id.breaking_view);
        speeding = findViewById(R.id.speeding_view);

        // Each panel passes its current flag and its alert type to showException, which toggles
        // that flag.
        accelerated.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showException(acceleratedActive, AlertType.HarshBehaviorAcceleration.getInt());
            }
        });

        breaking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showException(breakingActive, AlertType.HarshBehaviorBraking.getInt());
            }
        });

        speeding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The speeding panel passes the Speeding type. showException handles it in the
                // same branch as SpeedingByRoadSegment, and both speeding marker cases share
                // pointsSpeeding.
                showException(speedingActive, AlertType.Speeding.getInt());
            }
        });

    }

    private void initActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
    }

    // ------------------------------- MAP -------------------------------

    private void initMapView() {
        try {
            // Initialises the maps library before the fragment's map is requested. A failure here
            // is only logged and map setup carries on.
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception ex) {
            Log.e("Exception", ex.toString());
        }

        if (mapView == null) {
            SupportMapFragment supportMapFragment = (SupportMapFragment)
                    getSupportFragmentManager().findFragmentById(R.id.mapView);
            supportMapFragment.getMapAsync(this);
        }
    }

    private void updateOverview(Map<String, Object> alerts, ArrayList<Route> route, double drivingScore) {

        // Each key must be present and deserialised as an integer, since every cast unboxes the
        // value.
        int harshAcceleration = (int) alerts.get("harshAcceleration");
        TextView harshAccelerationTextView = findViewById(R.id.harsh_behavior_acceleration_textView);
        harshAccelerationTextView.setText(harshAcceleration + "");

        int harshBraking = (int) alerts.get("harshBraking");
        TextView harshBrakingTextView = findViewById(R.id.harsh_behavior_braking_textView);
        harshBrakingTextView.setText(harshBraking + "");

        int speedingFromSpeed = (int) alerts.get("harshSpeeding");
        int speedingFromRoad = (int) alerts.get("harshSpeedingByRoadSegment");
        // The speeding figure is the sum of both speeding counts; for example, 3 by speed plus 2
        // by road segment shows 5.
        int speedingTotal = speedingFromSpeed + speedingFromRoad;
        TextView harshSpeedingTextView = findViewById(R.id.harsh_speeding_textView);
        harshSpeedingTextView.setText(speedingTotal + "");

        // Math.round rounds half up, so 82.5 shows as 83 and 82.4 as 82.
        Long roundedScore = Math.round(drivingScore);
        TextView drivingScoreTextView = findViewById(R.id.score_textView);
        drivingScoreTextView.setText(String.valueOf(roundedScore));

    }

    private ArrayList<LatLng> getDrivingSectionPath() {
        ArrayList<LatLng> path = new ArrayList<>();
        // Any exception while walking section is swallowed, such as section being null. The method
        // then returns the points collected so far, possibly none, and drawRoute ignores an empty
        // list.
        try {
            for (Route route : section) {
                // Alert points are left out of the line; validateAlerts turns them into markers
                // instead.
                if (!route.isAlert) {
                    LatLng point = new LatLng(route.latitude, route.longitude);
                    path.add(point);
                }
            }
        } catch (Exception e) {
        }

        return path;
    }

    @SuppressLint("ResourceType")
    private void drawRoute(ArrayList<LatLng> path) {
        // An empty path returns before path.get(0) and before the bounds are built, since both
        // fail with no points.
        if (path.size() == 0) {
            return;
        }

        // Start and end markers sit on the first and last points of the time-sorted path, anchored
        // at bottom-centre so the pin tip marks the spot. A path with one point puts both markers
        // in the same place.
        MarkerOptions markerOptionsStart = new MarkerOptions()
                .anchor(0.5f, 1)
                .position(path.get(0))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_start));

        MarkerOptions markerOptionsEnd = new MarkerOptions()
                .anchor(0.5f, 1)
                .position(path.get(path.size() - 1))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_end));

        mapView.addMarker(markerOptionsStart);
        mapView.addMarker(markerOptionsEnd);

        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.addAll(path);
        polylineOptions.width(10);
        polylineOptions.color(Color.parseColor("#A9A9A9"));
        // The large z-index draws the line above overlays that have a lower z-index.
        polylineOptions.zIndex(9999);

        mapView.addPolyline(polylineOptions);

        // Padding is a tenth of the shorter screen side; for example, a 1080 by 2340 display gives
        // 108 pixels around the route bounds.
        Display display = getWindowManager().getDefaultDisplay();
        int padding = (int) (Math.min(
                display.getWidth(),
                display.getHeight()) * (0.1)
        );

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (LatLng point : path) {
            builder.include(point);
        }

        LatLngBounds bounds = builder.build();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        mapView.animateCamera(cameraUpdate);
    }

    @SuppressLint("ResourceType")
    private void filterAlerts(int alertType, LatLng point) {
        // Markers can only be added to an existing map, so with no map the alert is dropped.
        if (mapView == null)
            return;

        //TODO: Remove hardcoded markers
        switch (alertType) {
            // Each case picks an icon and a target list, and the marker starts hidden until its
            // panel is toggled on. A type that matches no case gets no marker.
            case 69:
                MarkerOptions markerAccelerationOptions = new MarkerOptions()
                        .position(point)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.harsh_behavior_acceleration_marker));
                markerAccelerationOptions.visible(false);
                Marker newMarker = mapView.addMarker(markerAccelerationOptions);
                pointsAccelerated.add(newMarker);
                break;
            case 70:
                MarkerOptions markerBrakingOptions = new MarkerOptions()
                        .position(point)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.harsh_behavior_braking_marker));
                markerBrakingOptions.visible(false);
                Marker newBrakeMarker = mapView.addMarker(markerBrakingOptions);
                pointsBreaking.add(newBrakeMarker);
                break;
            // Both this case and the next add to pointsSpeeding, so one speeding panel controls
            // both kinds of marker.
            case 111:
                MarkerOptions markerSpeedingBySegmentOptions = new MarkerOptions()
                        .position(point)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.harsh_behavior_acceleration_by_road_segment_marker));
                markerSpeedingBySegmentOptions.visible(false);
                Marker newSpeedingMarker = mapView.addMarker(markerSpeedingBySegmentOptions);
                pointsSpeeding.add(newSpeedingMarker);
                break;
            case 200:
                MarkerOptions markerSpeedingOptions = new MarkerOptions()
                        .position(point)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.harsh_behavior_acceleration_marker));
                markerSpeedingOptions.visible(false);
                Marker newMarkerSpeeding = mapView.addMarker(markerSpeedingOptions);
                pointsSpeeding.add(newMarkerSpeeding);
                break;
            default:
                break;
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.mapView = googleMap;

        if (this.mapView == null) {
            Toast.makeText(
                    getApplicationContext(),
                    getString(R.string.map_init_error),
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        // Drawing waits for the map to load because the route's bounds-based camera update needs
        // the map laid out. validateAlerts runs here because filterAlerts needs mapView set.
        mapView.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                ArrayList<LatLng> path = getDrivingSectionPath();
                drawRoute(path);
                validateAlerts();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Starts Home as the root of a restarted task and does not call super.onBackPressed. The
        // action bar's up arrow also comes here through onOptionsItemSelected.
        Intent i = Intent.makeRestartActivityTask(new Intent(Main.context, Home.class).getComponent());
        Main.context.startActivity(i);
        stopService(new Intent(this, DrivingSectionPublisher.class));
    }

    /**
     * Toggles one panel. If active is false, it highlights the panel, sets its flag and shows its
     * markers; otherwise it restores the plain background, hides the markers and clears the flag.
     * A type that matches no branch changes nothing.
     */
    private void showException(Boolean active, int type) {
        if (type == AlertType.HarshBehaviorAcceleration.getInt()) {
            if (!active) {
                accelerated.setBackgroundColor(Color.parseColor("#ffdb99"));
                acceleratedActive = true;
                for(int i=0; i<pointsAccelerated.size(); i++)
                    pointsAccelerated.get(i).setVisible(true);
            } else {
                accelerated.setBackgroundColor(Color.parseColor("#ffffffff"));

                for (Marker marker : pointsAccelerated)
                    marker.setVisible(false);

                acceleratedActive = false;
            }
        } else if (type == AlertType.HarshBehaviorBraking.getInt()) {
            if (!active) {
                breaking.setBackgroundColor(Color.parseColor("#ffdb99"));
                breakingActive = true;
                for(int i=0; i<pointsBreaking.size(); i++)
                    pointsBreaking.get(i).setVisible(true);
            } else {
                breaking.setBackgroundColor(Color.parseColor("#ffffffff"));

                for (Marker marker : pointsBreaking)
                    marker.setVisible(false);

                breakingActive = false;
            }
        } else if (type == AlertType.Speeding.getInt() || type == AlertType.SpeedingByRoadSegment.getInt()) {
            if (!active) {
                speeding.setBackgroundColor(Color.parseColor("#ffdb99"));
                speedingActive = true;
                for(int i=0; i<pointsSpeeding.size(); i++)
                    pointsSpeeding.get(i).setVisible(true);
            } else {
                speeding.setBackgroundColor(Color.parseColor("#ffffffff"));

                for (Marker marker : pointsSpeeding)
                    marker.setVisible(false);

                speedingActive = false;
            }
        }
    }

    /**
     * Must run after mapView is set, because filterAlerts adds nothing while it is null. A missing
     * or unparsable route extra leaves section null, and then there are no alerts to add.
     */
    private void validateAlerts() {
        if (section == null)
            return;

        // Runs through the points in time order, so markers within each list are added in the
        // order the alerts happened.
        for (Route route : section) {
            if (route.isAlert) {
                filterAlerts(route.alertId, new LatLng(route.latitude, route.longitude));
            }
        }
    }

}
