/*
 * Shows the signed-in user's devices as clustered markers on a Google map and opens a detail
 * screen for a tapped device. onCreate shows a progress view and calls getDevices. The query
 * callback stores the device list, builds bounds around every device position and only then calls
 * initMapView, so the map is requested only after data has arrived. onMapReady reads the shared
 * devices and latLngBounds fields to fill a ClusterManager and frame the camera. Token refreshes
 * reported by the query are saved through AuthenticationManager.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.ClusterManager;
import com.lw.plsapidal.model.entities.Authentication;
import com.lw.plsapidal.model.entities.Automotor;
import com.lw.plsapidal.model.entities.devices.Device;
import com.lw.plsapidal.model.entities.devices.Lock;
import com.lw.plsapidal.model.entities.devices.Tainer;
import com.lw.plsapidal.model.queries.QUsers;
import com.lw.plsapidal.rest.HttpError;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.plsapidal.rest.OnRefreshTokenListener;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;
import com.lw.tracking.mobile.cloudgps.core.DeviceClusterItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Acts as its own HTTP-error, map-ready and token-refresh listener, so the QUsers query and the
 * map fragment both call back into this instance.
 */
public class DevicesViewerActivity
        extends AppCompatActivity
        implements OnHttpErrorListener, OnMapReadyCallback, OnRefreshTokenListener {
    private GoogleMap mapView;
    /**
     * Replaced as a whole by the query result. onMapReady iterates it, so it must hold the loaded
     * devices before the map callback fires, and the call order in getDevices makes sure it does.
     */
    private List<Device> devices = new ArrayList<>();
    /**
     * Box around all device positions, set just before initMapView. onMapLoaded reads it to frame
     * the camera.
     */
    private LatLngBounds latLngBounds;
    private ProgressView progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.devices_viewer_activity);

        progressView = new ProgressView((FrameLayout) findViewById(R.id.root));
        initActionBar();
        getDevices();
    }

    private void initMapView() {
        // Skips a second getMapAsync once a map is held. If the layout has no such fragment the
        // lookup gives null and no map is requested.
        if (mapView == null) {
            SupportMapFragment supportMapFragment = (SupportMapFragment)
                    getSupportFragmentManager().findFragmentById(R.id.mapView);

            if (supportMapFragment != null) {
                supportMapFragment.getMapAsync(this);
            }
        }
    }

    private void getDevices() {
        progressView.show();

        new QUsers(
                AuthenticationManager.accessToken(getApplicationContext()),
                AuthenticationManager.refreshToken(getApplicationContext()),
                AppStateManager.getUserSkin(),
                getApplicationContext(),
                this,
                this
        ).getMyDevices(
                AppStateManager.getUserId(),
                true,
                Main.getCurrentCulture(),
                0,
                10_000,
                "",
                response -> {
                    // Hidden before any check, so the progress view goes away whether the request
                    // failed, returned nothing or returned devices.
                    progressView.hide();

                    // On an error response the map is never initialised and the previous device
                    // list is kept.
                    if (response.error != null) {
                        return;
                    }

                    devices = response.value.items;

                    // With no devices the builder would have no points, and building empty bounds
                    // throws, so the method stops here and the map stays unrequested.
                    if (devices == null || devices.size() == 0) {
                        return;
                    }

                    // Example: devices at (10, 20) and (12, 18) give bounds from south-west (10,
                    // 18) to north-east (12, 20).
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();

                    for (Device device : devices) {
                        builder.include(new LatLng(device.unit.onlineInfo.lat, device.unit.onlineInfo.lng));
                    }

                    latLngBounds = builder.build();
                    // The map is requested only at this point, so onMapReady sees both devices and
                    // latLngBounds already filled.
                    initMapView();
                });
    }

    private void initActionBar() {
        // Any failure while styling the action bar is swallowed so the screen still opens,
        // including requireNonNull throwing when there is no bar.
        try {
            Objects.requireNonNull(getSupportActionBar())
                    .setHomeAsUpIndicator(R.drawable.icon_back);
            Objects.requireNonNull(getSupportActionBar())
                    .setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.action_bar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setElevation(2);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // The up arrow in the action bar behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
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

        this.mapView.getUiSettings().setZoomControlsEnabled(true);

        // The renderer gets the same map and manager. The manager is set as the camera-idle and
        // marker-click listener so it re-clusters after camera moves and routes marker taps to the
        // item listener below.
        ClusterManager<DeviceClusterItem> clusterManager = new ClusterManager<>(this, mapView);
        clusterManager.setRenderer(new CustomClusterRenderer(this, mapView, clusterManager));

        mapView.setOnCameraIdleListener(clusterManager);
        mapView.setOnMarkerClickListener(clusterManager);

        clusterManager.setOnClusterItemClickListener(deviceClusterItem -> {
            Intent intent;

            // The concrete device subclass picks the detail screen, and any other type falls back
            // to CommonDeviceDetail. Every target receives the unit's IMEI under the key "imei".
            if (deviceClusterItem.getDevice() instanceof Automotor) {
                intent = new Intent(this, AutomotorDetail.class);
            } else if (deviceClusterItem.getDevice() instanceof Tainer) {
                intent = new Intent(this, TainerDetail.class);
            } else if (deviceClusterItem.getDevice() instanceof Lock) {
                intent = new Intent(this, LockDetail.class);
            } else {
                intent = new Intent(this, CommonDeviceDetail.class);
            }

            intent.putExtra("imei", deviceClusterItem.getDevice().unit.imei);
            startActivity(intent);

            // Returning false leaves the click unconsumed, so the default marker handling is not
            // suppressed after the detail screen is started.
            return false;
        });

        // Each marker sits at the unit's online latitude and longitude, the same points that
        // formed latLngBounds.
        for (Device device : devices) {
            clusterManager.addItem(
                    new DeviceClusterItem(
                            new LatLng(device.unit.onlineInfo.lat, device.unit.onlineInfo.lng),
                            device
                    )
            );
        }

        clusterManager.cluster();

        // Camera framing waits for the map to finish loading because a bounds-based camera update
        // needs the map to have its size. The 100 is the padding in pixels around the bounds.
        mapView.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                mapView.animateCamera(
                        CameraUpdateFactory.newLatLngBounds(latLngBounds, 100)
                );
            }
        });

        clusterManager.cluster();
    }

    @Override
    public void onRefreshToken(Authentication authentication) {
        // Persists the new tokens so later requests read them from AuthenticationManager.
        AuthenticationManager.upsertAuthInfo(authentication, this);
    }

    @Override
    public void onHttpError(HttpError httpError) {
    }
}
