/*
 * Shows a tracked device's recorded route on a map for a chosen time window. onCreate starts
 * loading the map asynchronously, builds tabs for 1h, 3h, 6h, 12h and a custom range, and
 * immediately requests the last hour. Each fixed tab clears the drawn overlays and queries again
 * through getHistoryForHours, while the embedded HistoryDateRangeFragment calls back into
 * onFragmentInteraction with its own UTC range. Both paths end in onGetHistoryRouteCompleted,
 * which draws a polyline with start and end markers, draws a single marker, or shows an alert when
 * the route is empty. The map and the response can arrive in either order, so a response that
 * comes first is held in pendingResult until onMapReady replays it.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.lw.plsapidal.core.SimpleCallback;
import com.lw.plsapidal.model.entities.Authentication;
import com.lw.plsapidal.model.entities.Response;
import com.lw.plsapidal.model.queries.QDevices;
import com.lw.plsapidal.rest.HttpError;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.plsapidal.rest.OnRefreshTokenListener;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;
import com.lw.tracking.mobile.cloudgps.core.MyUrlTileProvider;
import com.lw.tracking.mobile.cloudgps.repositories.AnalyticsTrackingManagerRepository;
import com.lw.tracking.mobile.cloudgps.utils.Alert;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Implements the listener interfaces so it can be passed to QDevices and can host the range
 * fragment; the fragment's onAttach casts this activity to OnFragmentInteractionListener and
 * throws if that cast fails.
 */
public class History extends AppCompatActivity implements OnHttpErrorListener, OnMapReadyCallback,HistoryDateRangeFragment.OnFragmentInteractionListener,OnRefreshTokenListener{
    private LinearLayout content;
    private ImageView btnConsultAgain;
    private TabHost host;
    /**
     * Null until onMapReady assigns it; onGetHistoryRouteCompleted checks it to decide whether to
     * draw now or defer the response.
     */
    private GoogleMap mapView;
    /**
     * A result that arrived before onMapReady stored the map; onMapReady draws it.
     */
    private Response<JsonNode> pendingResult;
    /**
     * Device identifier read from the launching intent's "imei" extra; every route query is made
     * for it.
     */
    private String imei;
    ProgressView loading;
    /**
     * Overlays added to the map are kept here so removeElements can take them off before another
     * route is shown.
     */
    List<Marker> mMarkers = new ArrayList<Marker>();
    List<Polyline> polylines = new ArrayList<Polyline>();
    Polyline polyline;
    private PolylineOptions polyLineOptions;
    HistoryDateRangeFragment historyFragment = new HistoryDateRangeFragment();
    /**
     * Begun when the activity instance is constructed and committed in addDateTimeRangeFragment; a
     * FragmentTransaction can be committed only once, so that method must run only once per
     * instance.
     */
    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
    private RelativeLayout fragmentContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);
        // If the intent carries no extras, getExtras returns null and reading "imei" on the next
        // line throws.
        final Bundle extras = getIntent().getExtras();
        imei = extras.getString("imei");
        initActionBar();
        initMapView();
        // initViews must run before getHistoryForHours, which uses loading and fragmentContent,
        // both assigned inside initViews.
        initViews();
        // The map may not be ready yet; a response that arrives first is parked in pendingResult.
        getHistoryForHours(1);
        loading.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTrackingManagerRepository.setScreenView(this, getClass().getName(), "history_screen");
    }

    private void initActionBar() {
        try {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_back);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.action_bar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setElevation(2);

            getSupportActionBar().setDisplayUseLogoEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private void initMapView() {
        // Requests the map only when none is stored; the map is delivered later to onMapReady.
        if (mapView == null) {
            SupportMapFragment mapFragment = (SupportMapFragment)   getSupportFragmentManager().findFragmentById(R.id.mapView);
            mapFragment.getMapAsync(this);
        }
    }

    private void initViews() {
        // The progress overlay is attached to the same historyWrapper frame that the empty-route
        // alert uses.
        loading = new ProgressView((FrameLayout) findViewById(R.id.historyWrapper));
        host = (TabHost) findViewById(R.id.tabHost);
        host.setup();
        TabHost.TabSpec spec;
        content = (LinearLayout) findViewById(R.id.content);
        addDateTimeRangeFragment();

        spec = host.newTabSpec("1h");
        spec.setContent(R.id.content);
        spec.setIndicator("1h");
        host.addTab(spec);

        spec = host.newTabSpec("3h");
        spec.setContent(R.id.content);
        spec.setIndicator("3h");
        host.addTab(spec);

        host.setCurrentTab(1);
        spec = host.newTabSpec("6h");
        spec.setContent(R.id.content);
        spec.setIndicator("6h");
        host.addTab(spec);


        spec = host.newTabSpec("12h");
        spec.setContent(R.id.content);
        spec.setIndicator("12h");
        host.addTab(spec);

        spec = host.newTabSpec("Mas");
        spec.setContent(R.id.content);
        spec.setIndicator(getString(R.string.consult_title_more));
        host.addTab(spec);
        // Tab 0 (1h) is selected to match the one-hour query in onCreate; this selection starts no
        // query because the change listener is attached only afterwards.
        host.setCurrentTab(0);

        // Each fixed tab clears the current overlays and hides the consult-again button before
        // querying that many hours; the "Mas" tab only hides fragmentContent, and its query comes
        // from the range fragment's consult button instead.
        host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                final Map<String, String> parameters = new HashMap<>();
                parameters.put("history_time",tabId);
                removeElements();
                btnConsultAgain.setVisibility(View.GONE);
                if(tabId.equalsIgnoreCase("1h"))
                {
                    AnalyticsTrackingManagerRepository.logEvent("history_time_option",parameters );
                    getHistoryForHours(1);
                }
                else if (tabId.equalsIgnoreCase("3h")){
                    AnalyticsTrackingManagerRepository.logEvent("history_time_option",parameters );
                    getHistoryForHours(3);
                }
                else if (tabId.equalsIgnoreCase("6h")){
                    AnalyticsTrackingManagerRepository.logEvent("history_time_option",parameters );
                    getHistoryForHours(6);
                }
                else if (tabId.equalsIgnoreCase("12h")){
                    AnalyticsTrackingManagerRepository.logEvent("history_time_option",parameters );
                    getHistoryForHours(12);
                }
                else if (tabId.equalsIgnoreCase("Mas")){
                    fragmentContent.setVisibility(View.GONE);
                }
            }
        });
        // Stays disabled until the first response reaches onGetHistoryRouteCompleted, which
        // enables it.
        host.setEnabled(false);
        btnConsultAgain = (ImageView) findViewById(R.id.btnConsultAgain);
        // Hides fragmentContent and clears the drawn route; onFragmentInteraction shows this
        // button again after each custom query.
        btnConsultAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragmentContent.setVisibility(View.GONE);
                removeElements();
            }
        });
        btnConsultAgain.setVisibility(View.GONE);
    }

    private void addDateTimeRangeFragment() {
        fragmentContent = (RelativeLayout) findViewById(R.id.contentFragment);
        // Every tab spec uses R.id.content, so the range fragment sits in the container that all
        // tabs share.
        fragmentTransaction.add(R.id.content, historyFragment);
        fragmentTransaction.commit();
    }

    /**
     * Queries the window [now - hours, now], formatted in UTC as "yyyy,MM,dd,HH,mm,ss", the same
     * format the range fragment sends. For example, with now at 14:05:00 UTC and hours = 3, the time
     * parts are "11,05,00" and "14,05,00".
     */
    private void getHistoryForHours(final int hours) {
        // Shown for every fixed-hours query; the "Mas" tab and the consult-again button hide it.
        fragmentContent.setVisibility(View.VISIBLE);
        Calendar toDate = Calendar.getInstance();
        Calendar fromDate = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone("UTC");

        // Both ends derive from one instant, so the window is exactly that many hours long.
        fromDate.setTimeInMillis(toDate.getTimeInMillis());
        // Subtracting through Calendar crosses day boundaries, so 2 hours before 01:00 becomes
        // 23:00 of the previous day.
        fromDate.add(Calendar.HOUR, -hours);
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy,MM,dd,HH,mm,ss");
        date_format.setTimeZone(tz);
        String lastDate = date_format.format(toDate.getTime());
        String firstDate = date_format.format(fromDate.getTime());
        loading.show();
        // A new query object is built for each request, reading the stored access and refresh
        // tokens at the time of the call.
        QDevices qDevices = new QDevices(AuthenticationManager.accessToken(getApplicationContext()), AuthenticationManager.refreshToken(getApplicationContext()), AppStateManager.getUserSkin(), getApplicationContext(), this, this);
        // The device's language code is sent with the range, and the callback passes the response
        // to onGetHistoryRouteCompleted.
        qDevices.getHistoryRoute(imei, firstDate, lastDate, this.getResources().getConfiguration().locale.getLanguage().toString(), new SimpleCallback<Response<JsonNode>>() {
            public void done(Response<JsonNode> response) {
                onGetHistoryRouteCompleted(response);
            }
        });
    }

    /**
     * Removes every marker and polyline this activity added and empties both lists, so a repeated
     * call finds nothing left to remove.
     */
    private void removeElements() {
        if(!mMarkers.isEmpty()){
            for (Marker marker: mMarkers)
            {
                marker.remove();
            }
            mMarkers.clear();
        }

        if(!polylines.isEmpty()){
            for (Polyline polyline: polylines)
            {
                polyline.remove();
            }
            polylines.clear();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called for each route response, and again from onMapReady for a deferred one.
     */
    public void onGetHistoryRouteCompleted(Response<JsonNode> result) {
        // The spinner is hidden and the tabs are enabled before the error check, so a failed query
        // does not leave the screen locked.
        loading.hide();
        host.setEnabled(true);
        if(result.error!=null)
            return;
        if(mapView == null) {
            pendingResult = result;
            return;
        }

        // The response value must be a JSON array of objects with numeric "lat" and "lng" fields,
        // read in route order.
        ArrayNode route = (ArrayNode)result.value;
        polyLineOptions = new PolylineOptions();
        if(route.size()!=0) {
            ArrayList<LatLng> points = new ArrayList<LatLng>();
            for(JsonNode r : route)
            {
                points.add(new LatLng(r.get("lat").asDouble(), r.get("lng").asDouble()));
            }
            // moved becomes true as soon as two consecutive points differ. It stays false when
            // all points are identical, or when there is only one point, because the loop then
            // never runs.
            boolean moved = false;
            for(int i = 0; i < points.size() -1; i++)
            {
                if(!(points.get(i).latitude == points.get(i + 1).latitude && points.get(i).longitude == points.get(i + 1).longitude)) {
                    moved = true;
                    break;
                }
            }
            // Example: points A, A, B give moved true and a line from A to B with the start marker
            // at A; points A, A give a single marker at A.
            if(moved) {
                polyLineOptions.addAll(points);
                polyLineOptions.width(7);
                polyLineOptions.color(Color.parseColor("#0059FF"));
                // The high z-index keeps the route above map shapes drawn with a lower z-index.
                polyLineOptions.zIndex(9999f);

                polyline = mapView.addPolyline(polyLineOptions);
                polylines.add(polyline);
                // Anchor (0.5, 1) places the bottom centre of the icon on the point, so the pin's
                // tip marks the location.
                MarkerOptions startPoint = new MarkerOptions()
                        .anchor(0.5f, 1f)
                        .position(new LatLng(points.get(0).latitude,
                                points.get(0).longitude))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_start));

                MarkerOptions endPoint = new MarkerOptions()
                        .anchor(0.5f, 1f)
                        .position(new LatLng(points.get(points.size() - 1).latitude,
                                points.get(points.size() - 1).longitude))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_end));

                mMarkers.add(mapView.addMarker(startPoint));
                mMarkers.add(mapView.addMarker(endPoint));
                // Every route point is included, so a round trip or a detour is framed whole.
                final LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (LatLng point : points) {
                    builder.include(point);
                }
                final LatLngBounds bounds = builder.build();
                // create the camera update object
                Display display = getWindowManager().getDefaultDisplay();
                // Uses the smaller display dimension so the padding fits either orientation; a
                // 1080 x 1920 display gives 108 pixels.
                int padding = (int) (Math.min(display.getWidth(), display.getHeight()) * 0.10); // 10% padding
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                mapView.animateCamera(cu);
            }else {
                // With no movement there is one plain marker at the last point, centred at zoom
                // 16.
                MarkerOptions lastP = new MarkerOptions()
                        .position(points.get(points.size() - 1))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker));

                mMarkers.add(mapView.addMarker(lastP));
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(points.get(points.size() - 1))    // Centers the map on the last point
                        .zoom(16)                // Sets the zoom
                        .build();
                mapView.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
        else
        {
            // An empty array draws nothing and shows the no-history alert over historyWrapper.
            Alert alert = new Alert((FrameLayout)findViewById(R.id.historyWrapper), content.getContext());
            alert.show(getResources().getString(R.string.non_history_message), Main.AlertModes.Normal,10,"TripsMessage");
        }
    }

    @Override
    public void onFragmentInteraction(String firstDate, String lastDate) {
        final Map<String, String> parameters = new HashMap<>();
        parameters.put("history_date_range",String.format("%s - %s",firstDate,lastDate));
        AnalyticsTrackingManagerRepository.logEvent("history_custom_time_option",parameters );
        fragmentContent.setVisibility(View.VISIBLE);
        loading.show();
        btnConsultAgain.setVisibility(View.VISIBLE);
        QDevices qDevices = new QDevices(AuthenticationManager.accessToken(getApplicationContext()), AuthenticationManager.refreshToken(getApplicationContext()), AppStateManager.getUserSkin(), getApplicationContext(), this, this);
        qDevices.getHistoryRoute(imei, firstDate, lastDate, this.getResources().getConfiguration().locale.getLanguage().toString(), new SimpleCallback<Response<JsonNode>>() {
            public void done(Response<JsonNode> response) {
                onGetHistoryRouteCompleted(response);
            }
        });
    }


    @Override
    public void onHttpError(HttpError error) {
        Toast.makeText(this,String.valueOf(error.getHttpStatusCode()), Toast.LENGTH_SHORT).show();
        if(error.getHttpStatusCode()==401)
            AppStateManager.signOut();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapView = googleMap;
        if (mapView == null) {
            Toast.makeText(getApplicationContext(),
                    "Sorry! unable to create the map", Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        mapView.getUiSettings().setZoomControlsEnabled(true);

        Boolean hasMobileNativeMap = Boolean.valueOf(AppStateManager.getHasMobileNativeMap());

        // Without the native-map flag, the base map is switched off and replaced by 256 x 256
        // tiles fetched from the URL in the lw_tile_service_url resource.
        if(!hasMobileNativeMap) {
            mapView.setMapType(GoogleMap.MAP_TYPE_NONE);
            String tileServiceURL = getString(R.string.lw_tile_service_url);
            TileProvider provider = new MyUrlTileProvider(256, 256, tileServiceURL);
            mapView.addTileOverlay(new TileOverlayOptions().tileProvider(provider));
        }

        // Replays the deferred response now that mapView is set, so it takes the drawing branch.
        if(pendingResult != null)
            onGetHistoryRouteCompleted(pendingResult);

    }


    @Override
    public void onRefreshToken(Authentication authentication) {
        AuthenticationManager.upsertAuthInfo(authentication, this);
    }
}
