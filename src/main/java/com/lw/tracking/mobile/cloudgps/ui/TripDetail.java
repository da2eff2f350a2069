/*
 * Shows the details of one recorded trip: its summary figures, its route on a map, and toggleable
 * markers for driving alerts. onCreate reads a JSON-encoded Trip and an imei from the intent
 * extras, wires up the views and asks the map fragment for a GoogleMap. onMapReady configures the
 * map and defers loadTrip until the map has loaded, because loadTrip needs both oTrip and mapView.
 * loadTrip fills the text views, places the start and end markers and frames the camera, then
 * requests the trip's position history through QTrips. The history callback draws the route and
 * hands each alert point to validateException, which stores a hidden marker in one list per alert
 * category. Tapping an alert layout calls showException, which shows or hides that category's
 * markers and records the state in a boolean flag.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.lw.plsapidal.core.SimpleCallback;
import com.lw.plsapidal.model.entities.Authentication;
import com.lw.plsapidal.model.entities.Response;
import com.lw.plsapidal.model.entities.Trip;
import com.lw.plsapidal.model.queries.QTrips;
import com.lw.plsapidal.rest.HttpError;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.plsapidal.rest.OnRefreshTokenListener;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;
import com.lw.tracking.mobile.cloudgps.core.MyUrlTileProvider;
import com.lw.tracking.mobile.cloudgps.repositories.AnalyticsTrackingManagerRepository;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Acts as its own map callback and as the HTTP error and token refresh listener, so errors and
 * refreshed tokens from QTrips requests come back to this activity.
 */
public class TripDetail extends AppCompatActivity implements OnHttpErrorListener, OnMapReadyCallback, OnRefreshTokenListener {

    /**
     * Stays null until onMapReady runs; loadTrip dereferences it, which is why loadTrip is only
     * started from the map-loaded callback.
     */
    private GoogleMap mapView;
    /**
     * Stays null if the JSON in the "Trip" extra cannot be parsed, because onCreate catches and
     * only prints that exception.
     */
    private Trip oTrip;
    private String imei;
    private TextView txtDate, txtStartAddress, txtEndAddress, txtStartedOn, txtEndedOn;
    /**
     * These layouts act as toggle buttons, one per alert category, and are also recoloured to show
     * whether that category's markers are visible.
     */
    private LinearLayout btnOverSpeed, btnSuddenBraking, btnHarshAcceleration;
    private LinearLayout harshAccelerationOverturnLayout;
    private LinearLayout harshBrakingOverTurnLayout;
    private LinearLayout harshTurnsLayout;

    /**
     * Each flag records whether its category's markers are currently shown; the click handlers
     * pass the current value to showException, which flips both the markers and the flag.
     */
    private boolean overSpeedActive = false;
    private boolean suddenBrakingActive = false;
    private boolean harshAccelerationActive = false;
    private boolean harshAccelerationOverTurnActive = false;
    private boolean harshBrakingOverTurnActive = false;
    private boolean harshTurnsActive = false;

    /**
     * Markers per alert category, created hidden by validateException and made visible by
     * showException; the over-speed list holds both SpeedLimitExceeded and SegmentOverspeed
     * points.
     */
    ArrayList<Marker> pointsOverSpeed = new ArrayList<>();
    ArrayList<Marker> pointsHarshAccelerations = new ArrayList<>();
    ArrayList<Marker> pointsSuddenBreakings = new ArrayList<>();
    ArrayList<Marker> pointsHarshAccelerationOverTurn = new ArrayList<>();
    ArrayList<Marker> pointsHarshBrakingOverTurn = new ArrayList<>();
    ArrayList<Marker> pointsHarshTurns = new ArrayList<>();

    /**
     * Trip start and end as Date values, derived in loadTrip from the epoch seconds and used as
     * the time range of the history request.
     */
    Date epochStartedOn;
    Date epochEndedOn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initViews, since every findViewById there depends on
        // it; initViews also starts the asynchronous map request.
        setContentView(R.layout.trip_detail);
        initActionBar();
        initViews();

        ObjectMapper mapper = new ObjectMapper();
        try {
            // The trip arrives as a JSON string in the extras and Jackson maps it onto Trip.
            oTrip = mapper.readValue(getIntent().getExtras().getString("Trip"), Trip.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Like the Trip lookup, this assumes getExtras() returns a bundle; the imei is later sent
        // with the history request.
        this.imei = getIntent().getExtras().getString("imei");
    }


    private void initActionBar() {
        // Replaces the default title with the custom action_bar layout and shows a back arrow
        // using the app's own icon; taps on it reach onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_back);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.action_bar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(2);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        String className = this.getClass().getName();
        // Done in onResume rather than onCreate so the screen view is reported each time the user
        // returns to this screen, under the runtime class name and a fixed screen identifier.
        AnalyticsTrackingManagerRepository.setScreenView(this, className, "trip_detail_screen");
    }

    private void initViews(){
        txtDate = (TextView) findViewById(R.id.txtTripHeader);
        txtStartAddress = (TextView) findViewById(R.id.txtStartAddress);
        txtEndAddress = (TextView) findViewById(R.id.txtEndAddress);
        txtStartedOn = (TextView) findViewById(R.id.txtStartedOn);
        txtEndedOn = (TextView) findViewById(R.id.txtEndedOn);

        btnOverSpeed = (LinearLayout)findViewById(R.id.overSpeedLayout);
        btnOverSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTrackingManagerRepository.logEvent("speeding_alert_select");
                // Logs the analytics event first, then passes the current flag so showException
                // switches the category to the opposite state.
                showException(overSpeedActive, Main.Alerts.SpeedLimitExceeded);
            }
        });

        btnSuddenBraking = (LinearLayout)findViewById(R.id.suddenBrakingLayout);
        btnSuddenBraking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTrackingManagerRepository.logEvent("harsh_braking_alert_select");
                showException(suddenBrakingActive, Main.Alerts.HarshBraking);
            }
        });


        btnHarshAcceleration = (LinearLayout)findViewById(R.id.harshAccelerationLayout);
        btnHarshAcceleration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTrackingManagerRepository.logEvent("harsh_acceleration_alert_select");
                showException(harshAccelerationActive, Main.Alerts.HarshAcceleration);
            }
        });

        btnHarshAcceleration = (LinearLayout)findViewById(R.id.harshAccelerationLayout);
        btnHarshAcceleration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTrackingManagerRepository.logEvent("harsh_acceleration_alert_select");
                showException(harshAccelerationActive, Main.Alerts.HarshAcceleration);
            }
        });

        // harsh acceleration overturn
        harshAccelerationOverturnLayout= findViewById(R.id.harsh_acceleration_overturn_layout);
        harshAccelerationOverturnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTrackingManagerRepository.logEvent("turn_acceleration_alert_select");
                showException(harshAccelerationOverTurnActive, Main.Alerts.HarshAccelerationOverTurn);
            }
        });
        // end harsh acceleration overturn

        // harsh breaking overturn
        harshBrakingOverTurnLayout = findViewById(R.id.harsh_breaking_overturn_layout);
        harshBrakingOverTurnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTrackingManagerRepository.logEvent("turn_braking_alert_select");
                showException(harshBrakingOverTurnActive, Main.Alerts.HarshBrakingOverTurn);
            }
        });
        // end harsh breaking overturn

        // Harsh Turns
        harshTurnsLayout = findViewById(R.id.harsh_turns_layout);
        harshTurnsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTrackingManagerRepository.logEvent("sharp_turn_alert_select");
                showException(harshTurnsActive, Main.Alerts.HarshTurns);
            }
        });
        // End Harsh Turns




        if (mapView == null) {
            // The map lives in a SupportMapFragment declared in the layout; getMapAsync delivers
            // the GoogleMap to onMapReady on this activity.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);
            mapFragment.getMapAsync(this);
        }

        findViewById(R.id.btnExpandMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTrackingManagerRepository.logEvent("trip_detail_map_expand");
                // Toggles the trip overview panel: when it is GONE it is shown again and the
                // button gets the maximize drawable, otherwise it is hidden so the map has more
                // room and the button gets the minimize drawable.
                if(findViewById(R.id.tripsOverview).getVisibility() == View.GONE) {
                    view.setBackground(getResources().getDrawable(R.drawable.btn_maximize));
                    findViewById(R.id.tripsOverview).setVisibility(View.VISIBLE);
                }
                else {
                    view.setBackground(getResources().getDrawable(R.drawable.btn_minimize));
                    findViewById(R.id.tripsOverview).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Requires oTrip and mapView to be non-null; it fills the summary, places the start and end
     * markers, frames the camera and then fetches the route asynchronously.
     */
    private void loadTrip(){
        // Both formats use the device's default locale, so day and month names appear in the
        // user's language.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd MMM, yyyy");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        Calendar calendar =  Calendar.getInstance();

        // Trip epochs are in seconds; the cast to long comes before the multiplication, so the
        // product is computed in long arithmetic, e.g. 1,700,000,000 seconds become
        // 1,700,000,000,000 milliseconds without exceeding the int range.
        calendar.setTimeInMillis((long)oTrip.epochStartedOn * 1000);
        // The replace removes every period from the combined header, both from abbreviated names
        // in the formatted date and from the minutes value appended after it.
        txtDate.setText((sdf.format(calendar.getTime()) + " - " + oTrip.elapsedTimeInMinutes + " min").replace(".",""));
        txtStartAddress.setText(oTrip.startAddress);
        txtEndAddress.setText(oTrip.endAddress);

        // The calendar is reused, so it is set to the start time again before the start time is
        // formatted.
        calendar.setTimeInMillis((long)oTrip.epochStartedOn * 1000);
        txtStartedOn.setText(timeFormat.format(calendar.getTime()));

        calendar.setTimeInMillis((long)oTrip.epochEndedOn * 1000);
        txtEndedOn.setText(timeFormat.format(calendar.getTime()));


        TextView txtDistance = (TextView)findViewById(R.id.txtDistance);
        // Two decimals with the default locale's separator, e.g. a distance of 12.3 is shown as
        // "12.30 Km".
        txtDistance.setText(MessageFormat.format("{0} Km", String.format("%.2f", Double.valueOf(oTrip.scoreboard.distance))));

        TextView txtAverageSpeed = (TextView)findViewById(R.id.txtAverageSpeed);
        txtAverageSpeed.setText(MessageFormat.format("{0} Km/h", String.format("%.2f", Double.valueOf(oTrip.scoreboard.averageSpeed))));

        TextView txtOverSpeeds = (TextView)findViewById(R.id.txtOverSpeeds);
        txtOverSpeeds.setText(String.valueOf(oTrip.scoreboard.overSpeeds));

        TextView txtSuddenBrakings = (TextView)findViewById(R.id.txtSuddenBrakings);
        // The sudden braking count shown is the harsh braking on a straight road figure from the
        // scoreboard.
        txtSuddenBrakings.setText(String.valueOf(oTrip.scoreboard.harshBrakingOverStraightway));

        // The view with id txtTraveledDistance holds the harsh acceleration on a straight road
        // count, not a distance.
        TextView txtHarshAccelerationOverStraightway = (TextView)findViewById(R.id.txtTraveledDistance);
        txtHarshAccelerationOverStraightway.setText(String.valueOf(oTrip.scoreboard.harshAccelerationOverStraightway));
        // harsh acceleration overturn
        TextView harshAccelerationOverturnTextview = findViewById(R.id.harsh_acceleration_overturn_textview);
        harshAccelerationOverturnTextview.setText(String.valueOf(oTrip.scoreboard.harshAccelerationOverTurn));
        // end harsh acceleration overturn
        TextView harshBreakingOverTurnTextView = findViewById(R.id.harsh_breaking_overturn_textview);
        harshBreakingOverTurnTextView.setText(String.valueOf(oTrip.scoreboard.harshBrakingOverTurn));

        TextView harshTurnTextview = findViewById(R.id.harsh_turns_textview);
        harshTurnTextview.setText(String.valueOf(oTrip.scoreboard.harshTurns));

        // An anchor of (0.5, 1.0) puts the bottom centre of the icon on the coordinate, so the tip
        // of the pin marks the exact start or end point.
        MarkerOptions startMarker = new MarkerOptions()
                .anchor(.5f, 1.0f)
                .position(new LatLng(oTrip.startLatitude, oTrip.startLongitude))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_start));

        MarkerOptions endMarker = new MarkerOptions()
                .anchor(.5f, 1.0f)
                .position(new LatLng(oTrip.endLatitude, oTrip.endLongitude))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_end));

        mapView.addMarker(startMarker);
        mapView.addMarker(endMarker);

        // The bounds cover only the start and end positions; points of the route fetched below are
        // not included in the framing.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(startMarker.getPosition());
        builder.include(endMarker.getPosition());
        LatLngBounds bounds = builder.build();
        Display mDisplay = getWindowManager().getDefaultDisplay();
        int width = mDisplay.getWidth();
        int height = mDisplay.getHeight();
        // E.g. on a 1080 x 1920 display the padding is 108 pixels on each side of the bounds.
        int padding = (int)(Math.min(width, height) * 0.10); // offset from edges of the map 10% of screen
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        mapView.animateCamera(cu);
        // Returning false keeps the default marker behaviour, so tapping an alert marker centres
        // it and opens its info window with the speed title.
        mapView.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return false;
            }
        });


        // Same seconds-to-milliseconds conversion as above, kept as Date objects for the history
        // query.
        calendar.setTimeInMillis((long)oTrip.epochStartedOn * 1000);
        epochStartedOn = calendar.getTime();

        calendar.setTimeInMillis((long)oTrip.epochEndedOn * 1000);
        epochEndedOn = calendar.getTime();

        // Built with the stored access and refresh tokens, the user skin and the application
        // context; this activity is passed in the listener positions, matching the two listener
        // interfaces it implements.
        QTrips qTrips = new QTrips(AuthenticationManager.accessToken(getApplicationContext()), AuthenticationManager.refreshToken(getApplicationContext()), AppStateManager.getUserSkin(), getApplicationContext(), this, this);
        // Requests the device's positions between the trip's start and end; the callback runs
        // after the response arrives, possibly long after loadTrip has returned.
        qTrips.getHistory(imei, epochStartedOn, epochEndedOn, new SimpleCallback<Response<JsonNode>>() {

            @Override
            public void done(Response<JsonNode> result) {
                if (result.error != null) {
                    // errors leave the map without a route
                } else {

                    // The value is treated as a JSON array of points, each with lat, lng and
                    // is_exception; alert points also carry speed and alert_id, which
                    // validateException reads.
                    ArrayNode arrNodes = (ArrayNode) result.value;
                    PolylineOptions polylineOptions = new PolylineOptions();
                    ArrayList<LatLng> points = new ArrayList<LatLng>();

                    // Every point, alert or not, is added to the route in the order received, so
                    // the polyline follows the history sequence.
                    for (JsonNode node : arrNodes) {
                        points.add(new LatLng(node.get("lat").asDouble(), node.get("lng").asDouble()));

                        // Only points flagged as exceptions become alert markers; the route itself
                        // is drawn from all points once the loop ends.
                        if (Boolean.valueOf(node.get("is_exception").asBoolean())) {
                           validateException(node);
                        }
                    }

                    polylineOptions.addAll(points);
                    polylineOptions.width(7);
                    polylineOptions.color(Color.parseColor("#0059FF"));
                    // A z-index of 9999 draws the route above overlays that keep the default,
                    // lower z-index.
                    polylineOptions.zIndex(9999);
                    mapView.addPolyline(polylineOptions);
                }
            }
        });
    }


    /**
     * Builds a marker at the point, titled with the speed rounded to a whole number (87.6 becomes
     * "88 Km/h"), and files it in the list for its alert_id; an id that matches no branch gets no
     * marker.
     */
    private void validateException(JsonNode node) {
        MarkerOptions marker = new MarkerOptions();
        marker.position(new LatLng(node.get("lat").asDouble(), node.get("lng").asDouble()));
        marker.title((int)Math.round(node.get("speed").asDouble()) + " Km/h");
        int alertId = node.get("alert_id").asInt();

        // Segment over-speed alerts share the over-speed icon and list, so one toggle controls
        // both kinds.
        if (alertId == Main.Alerts.SpeedLimitExceeded || alertId == Main.Alerts.SegmentOverspeed) {
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_over_speed));
            // Markers start hidden to match the initial false flags; they only appear when the
            // user switches their category on.
            marker.visible(false);
            Marker m = mapView.addMarker(marker);
            pointsOverSpeed.add(m);
        }
        else if (alertId == Main.Alerts.HarshBraking) {
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_sudden_breaking));
            marker.visible(false);
            Marker m = mapView.addMarker(marker);
            pointsSuddenBreakings.add(m);
        }
        else if (alertId == Main.Alerts.HarshAcceleration) {
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_harsh_accelerations));
            marker.visible(false);
            Marker m = mapView.addMarker(marker);
            pointsHarshAccelerations.add(m);
        }
        else if (alertId == Main.Alerts.HarshAccelerationOverTurn) {
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_harsh_acceleration_overturn));
            marker.visible(false);
            Marker m = mapView.addMarker(marker);
            pointsHarshAccelerationOverTurn.add(m);
        }
        else if (alertId == Main.Alerts.HarshBrakingOverTurn) {
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_harsh_breaking_overturn));
            marker.visible(false);
            Marker m = mapView.addMarker(marker);
            pointsHarshBrakingOverTurn.add(m);
        }
        else if (alertId == Main.Alerts.HarshTurns) {
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_harsh_turns));
            marker.visible(false);
            Marker m = mapView.addMarker(marker);
            pointsHarshTurns.add(m);

        }
    }

    /**
     * Receives the current state of a category: when it is off, that category's markers are shown,
     * its layout gets a coloured border and its flag becomes true; when it is on, the markers are
     * hidden, the border turns gray and the flag becomes false.
     */
    private void showException(Boolean active, int exceptionCode) {

        // Either over-speed code selects the same over-speed group, the one both kinds of speed
        // alert share.
        if (exceptionCode == Main.Alerts.SpeedLimitExceeded || exceptionCode == Main.Alerts.SegmentOverspeed) {
            if (!active) {
                findViewById(R.id.overSpeedLayout).setBackgroundResource(R.drawable.border_background_green);
                    overSpeedActive = true;

                    // Runs from 0 to size minus 1, so an empty list does nothing; toggling before
                    // the history arrives only changes the colour and the flag.
                    for (int i = 0; i <= pointsOverSpeed.size() - 1; i++) {
                        Marker m = pointsOverSpeed.get(i);
                        m.setVisible(true);
                    }



            } else {
                for (Marker m : pointsOverSpeed) {
                    m.setVisible(false);
                }
                // The gray border marks the off state shared by every category.
                findViewById(R.id.overSpeedLayout).setBackgroundResource(R.drawable.border_background_gray);
                overSpeedActive = false;
            }
        }
        else if (exceptionCode == Main.Alerts.HarshBraking) {
            if (!active) {
                findViewById(R.id.suddenBrakingLayout).setBackgroundResource(R.drawable.border_background_red);
                suddenBrakingActive = true;

                for (int i = 0; i <= pointsSuddenBreakings.size() - 1; i++) {
                        Marker m = pointsSuddenBreakings.get(i);
                        m.setVisible(true);
                    }

            } else {
                for (Marker m : pointsSuddenBreakings) {
                    m.setVisible(false);
                }
                findViewById(R.id.suddenBrakingLayout).setBackgroundResource(R.drawable.border_background_gray);
                suddenBrakingActive = false;
            }
        }
        else if (exceptionCode == Main.Alerts.HarshAcceleration) {
            if (!active) {
                // Each category uses its own border colour when active, matching its marker icon
                // group: yellow for harsh acceleration, red for braking, green for speeding.
                findViewById(R.id.harshAccelerationLayout).setBackgroundResource(R.drawable.border_background_yellow);
                harshAccelerationActive = true;
                for (int i = 0; i <= pointsHarshAccelerations.size() - 1; i++) {
                        Marker m = pointsHarshAccelerations.get(i);
                        m.setVisible(true);
                    }

            } else {
                for (Marker m : pointsHarshAccelerations) {
                    m.setVisible(false);
                }
                findViewById(R.id.harshAccelerationLayout).setBackgroundResource(R.drawable.border_background_gray);
                harshAccelerationActive = false;
            }
        } else if (exceptionCode == Main.Alerts.HarshAccelerationOverTurn) {
            if (!active) {
                harshAccelerationOverturnLayout.setBackgroundResource(R.drawable.border_background_orange);
                harshAccelerationOverTurnActive = true;
                for (int i = 0; i <= pointsHarshAccelerationOverTurn.size() - 1; i++) {
                    Marker m = pointsHarshAccelerationOverTurn.get(i);
                    m.setVisible(true);
                }
            }
            else {
                for (Marker m : pointsHarshAccelerationOverTurn) {
                    m.setVisible(false);
                }
                harshAccelerationOverturnLayout.setBackgroundResource(R.drawable.border_background_gray);
                harshAccelerationOverTurnActive = false;
            }
        } else if (exceptionCode == Main.Alerts.HarshBrakingOverTurn) {
            if (!active) {
                harshBrakingOverTurnLayout.setBackgroundResource(R.drawable.border_background_dark_red);
                harshBrakingOverTurnActive = true;
                for (int i = 0; i <= pointsHarshBrakingOverTurn.size() - 1; i++) {
                    Marker m = pointsHarshBrakingOverTurn.get(i);
                    m.setVisible(true);
                }
            }
            else {
                for (Marker m : pointsHarshBrakingOverTurn) {
                    m.setVisible(false);
                }
                harshBrakingOverTurnLayout.setBackgroundResource(R.drawable.border_background_gray);
                harshBrakingOverTurnActive = false;
            }
        } else if (exceptionCode == Main.Alerts.HarshTurns) {
            if (!active) {
                harshTurnsLayout.setBackgroundResource(R.drawable.border_background_dark_green);
                harshTurnsActive = true;
                for (int i = 0; i <= pointsHarshTurns.size() - 1; i++) {
                    Marker m = pointsHarshTurns.get(i);
                    m.setVisible(true);
                }
            }
            else {
                for (Marker m : pointsHarshTurns) {
                    m.setVisible(false);
                }
                harshTurnsLayout.setBackgroundResource(R.drawable.border_background_gray);
                harshTurnsActive = false;
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The action bar's back arrow behaves like the system back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onHttpError(HttpError httpError) {
        // Only the numeric status code is shown to the user, e.g. "500".
        Toast.makeText(this, String.valueOf(httpError.getHttpStatusCode()), Toast.LENGTH_SHORT).show();

        // A 401 means the stored credentials were rejected, so the app signs the user out.
        if (httpError.getHttpStatusCode() == 401) {
            AppStateManager.signOut();
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before the null check, so mapView can still be null if the map could not be
        // created.
        mapView = googleMap;

        if (googleMap == null) {
            Toast.makeText(getApplicationContext(), "Sorry! unable to create the map", Toast.LENGTH_SHORT).show();
            return;
        }
        googleMap.getUiSettings().setZoomControlsEnabled(true);

        // When the app state reports no native map, the base map is turned off and tiles of 256 x
        // 256 pixels come from the configured tile service through MyUrlTileProvider.
        if (!Boolean.valueOf(AppStateManager.getHasMobileNativeMap())) {
            mapView.setMapType(GoogleMap.MAP_TYPE_NONE);
            String tileServerUrl = getString(R.string.lw_tile_service_url);
            MyUrlTileProvider tileProvider = new MyUrlTileProvider(256, 256, tileServerUrl);
            mapView.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
        }

        // loadTrip waits for the map to finish loading because CameraUpdateFactory.newLatLngBounds
        // with padding needs a map that has already been laid out.
        mapView.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                loadTrip();
            }
        });

        mapView.getUiSettings().setZoomControlsEnabled(true);
        mapView.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                // Only REASON_API_ANIMATION is logged, i.e. non-gesture moves triggered by user
                // actions such as zoom control taps; gestures and the app's own animateCamera call
                // report other reasons.
                if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
                    AnalyticsTrackingManagerRepository.logEvent("trip_detail_map_zoom_select");
                }
            }
        });
    }

    @Override
    public void onRefreshToken(Authentication authentication) {
        // Stores the refreshed authentication so later requests read the new tokens through
        // AuthenticationManager.
        AuthenticationManager.upsertAuthInfo(authentication, this);
    }
}
