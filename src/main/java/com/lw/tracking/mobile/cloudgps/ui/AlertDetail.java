/*
 * Activity that shows one alert: its name, address, time and speed from the intent extras, and its
 * location on a Google map. onCreate fills the text views, saves the coordinates and asks for the
 * map asynchronously. Once onMapReady delivers the map, it turns on zoom controls and may replace
 * the base tiles with the app's own tile overlay. It then places the alert marker and animates the
 * camera to it. A button shows or hides the overview panel.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.MyUrlTileProvider;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AlertDetail extends AppCompatActivity implements OnMapReadyCallback {

    /*SESSION*/
    Activity activity;
    /**
     * Holds the one marker on the map; addMarker removes it before adding a new one.
     */
    private Marker deviceMarker;

    private ImageView btnExpandMap;
    private TextView alertName;
    private TextView alertAddress;
    private TextView alertDate;
    private TextView alertSpeed;

    private GoogleMap mapView;
    /**
     * Set from the intent extras in initViews and read by onMapReady to place the marker.
     */
    private LatLng latLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_detail);

        initViews();
        initActionBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initActionBar() {
        try {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_back);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.action_bar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setElevation(2);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void initViews(){

        // The map arrives later through onMapReady; until then mapView stays null.
        if (mapView == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.alertLocationMapView);
            mapFragment.getMapAsync(this);
        }

        /*Expand / collapse map*/
        btnExpandMap = (ImageView) findViewById(R.id.btnAlertExpandMap);

        btnExpandMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the overview is hidden, the button shows it and gets the maximize icon;
                // otherwise it hides it and gets the minimize icon.
                if (findViewById(R.id.alertOverview).getVisibility() == View.GONE) {
                    v.setBackground(getResources().getDrawable(R.drawable.btn_maximize));
                    findViewById(R.id.alertOverview).setVisibility(View.VISIBLE);
                }
                else {
                    v.setBackground(getResources().getDrawable(R.drawable.btn_minimize));
                    findViewById(R.id.alertOverview).setVisibility(View.GONE);
                }
            }
        });

        alertName = (TextView) findViewById(R.id.txtAlertName);
        alertName.setText(getIntent().getExtras().getString("alertName"));

        alertAddress = (TextView) findViewById(R.id.txtAlertAddress);
        alertAddress.setText(getIntent().getExtras().getString("alertAddress"));

        alertDate = (TextView) findViewById(R.id.txtAlertDate);
        // Day and month names follow the device's default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd MMM, yyyy - HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        // The extra holds seconds as a double; the cast applies before the multiplication, so
        // fractions are dropped first, for example 1700000000.9 becomes 1700000000000 ms.
        calendar.setTimeInMillis((long)getIntent().getExtras().getDouble("alertEpochGenerateTime") * 1000);
        alertDate.setText(sdf.format(calendar.getTime()));

        alertSpeed = (TextView) findViewById(R.id.txtAlertSpeed);
        // MessageFormat formats the speed as a locale number, so 62.0 shows as "62" and 1234.5 as
        // "1,234.5" in English, after the translated speed label.
        alertSpeed.setText(
                MessageFormat.format("{0}: {1} Km/h",
                        getResources().getString(R.string.speed),
                        getIntent().getExtras().getDouble("alertSpeed")));

        latLng = new LatLng(
                getIntent().getExtras().getDouble("lat"),
                getIntent().getExtras().getDouble("lng"));
    }

    /**
     * Replaces any earlier marker, updates latLng, and animates the camera to the point at zoom
     * 16; it needs mapView to be set already.
     */
    private void addMarker(Double lat, Double lng) {

        if (deviceMarker != null) {
            deviceMarker.remove();
        }

        latLng = new LatLng(lat, lng);

        MarkerOptions markerOptions = new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.alert_marker));

        deviceMarker = this.mapView.addMarker(markerOptions);

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)
                .zoom(16)
                .build();

        this.mapView.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        mapView = googleMap;

        // Without a map, a toast is shown and nothing else is set up.
        if (mapView == null) {
            Toast.makeText(getApplicationContext(), "Sorry! unable to create the map", Toast.LENGTH_SHORT).show();
            return;
        }

        mapView.getUiSettings().setZoomControlsEnabled(true);

        // Unless the native-map setting is true, the Google base map is turned off and replaced
        // with 256x256 tiles from the app's tile service URL.
        if (!Boolean.valueOf(AppStateManager.getHasMobileNativeMap())) {

            this.mapView.setMapType(GoogleMap.MAP_TYPE_NONE);

            String url = getString(R.string.lw_tile_service_url);
            MyUrlTileProvider mTileProvider = new MyUrlTileProvider(256, 256, url);
            this.mapView.addTileOverlay(new TileOverlayOptions().tileProvider(mTileProvider));
        }

        // The marker is placed only here, since adding it needs the ready map.
        addMarker(latLng.latitude, latLng.longitude);

    }
}
