/*
 * Shows one lock device, picked by the "imei" extra, with its map marker, timestamps, GPS and GPRS
 * state, battery, charger, lock state and speed, and lets the user send it a request-location
 * command. The first data comes from QDevices.getMe through onGetMeCompleted into
 * invalidateOnlineInfo. While the screen is resumed, a background service runs and its
 * NewOnlineInfo broadcasts go through the same method. The command button's state lives in
 * AppStateManager under the fixed key "RequestLocationCommandStatus". That state is written by
 * button taps, listener callbacks, the command broadcast and fetchCommandStatus, and
 * invalidateRequestButton redraws the button from it. Sending a command needs the connectionId
 * that the socket opened in initSocket later reports through onCommandMessage.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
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
import com.lw.plsapidal.core.DeviceCommandsListener;
import com.lw.plsapidal.core.DeviceCommandsManager;
import com.lw.plsapidal.core.SimpleCallback;
import com.lw.plsapidal.model.entities.Authentication;
import com.lw.plsapidal.model.entities.DeviceCommand;
import com.lw.plsapidal.model.entities.DeviceCommandLegacy;
import com.lw.plsapidal.model.entities.RequestLocationCommand;
import com.lw.plsapidal.model.entities.Response;
import com.lw.plsapidal.model.entities.devices.Device;
import com.lw.plsapidal.model.entities.devices.OnlineInfo;
import com.lw.plsapidal.model.queries.QCommands;
import com.lw.plsapidal.model.queries.QDevices;
import com.lw.plsapidal.model.queries.QLocation;
import com.lw.plsapidal.rest.HttpError;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.plsapidal.rest.OnRefreshTokenListener;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.background.OnlineInfoBackgroundService;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;
import com.lw.tracking.mobile.cloudgps.core.MyUrlTileProvider;
import com.lw.tracking.mobile.cloudgps.repositories.AnalyticsTrackingManagerRepository;
import com.lw.tracking.mobile.cloudgps.utils.CoachMark;
import com.lw.tracking.mobile.cloudgps.utils.CoachMarkButtonSettings;
import com.lw.tracking.mobile.cloudgps.utils.CoachMarkInterface;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every query object built here gets this activity as both HTTP-error and token-refresh listener,
 * so onHttpError and onRefreshToken serve all of them. The socket manager reports through the
 * DeviceCommandsListener methods and onCommandMessage.
 */
public class LockDetail extends AppCompatActivity implements OnHttpErrorListener, DeviceCommandsListener, CoachMarkInterface, OnMapReadyCallback, OnRefreshTokenListener {

    private TextView txtName;
    private TextView txtImei;
    private TextView txtLastTransmission;
    private TextView txtLastPosition;
    private TextView txtTransmissionStatus;
    private TextView txtGpsStatus;
    private TextView txtBatteryStatus;
    private TextView txtChargeStatus;
    private TextView txtLockStatus;
    private TextView txtLockLastSpeed;
    private LinearLayout linearTemperatureInfo;
    private LinearLayout linearBatteryInfo;
    private ImageView imgBatteryStatus;
    private ImageView imgGpsStatus;
    private ImageView imgTransmissionStatus;
    private ImageView imgChargeStatus;
    private ImageView imgLockStatus;
    private LinearLayout lnlLockTrips;
    private LinearLayout lnlLockAlerts;
    private LinearLayout lnlLockHistory;
    private LinearLayout lnlLockAddress;
    private TextView txtAddressInfo;
    /**
     * Created in initViews on the lockDeviceWrapper frame. It is shown in onCreate and hidden only
     * by onGetMeCompleted.
     */
    ProgressView loading;
    /**
     * Assigned on the AsyncTask's background thread, not the main thread. It stays null until that
     * task has run.
     */
    private DeviceCommandsManager commandManager;
    /**
     * Key for every query and for filtering broadcasts that carry data for several devices.
     */
    private String imei;
    /**
     * Kept only so addMarker can remove the old marker before drawing the new one.
     */
    private Marker deviceMarker;
    private GoogleMap mapView;
    /**
     * Last known device position. onMapReady and the address lookup read it, and null means no
     * position yet.
     */
    private LatLng latLng;
    /**
     * Filled from socket messages in onCommandMessage and passed with each sendCommand. It is null
     * until the first such message.
     */
    private String connectionId;
    private ImageView btnSendPoleoCommand;
    private boolean validateFromPush = false;
    /**
     * Live for the same span the background service runs: registered in onResume and unregistered
     * in onPause.
     */
    BroadcastReceiver newOnlineInfoReceiver;
    /**
     * Registered in onCreate and unregistered in onDestroy, so command results are also heard
     * while the screen is paused.
     */
    BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // getExtras() returns null when the intent has no extras, so this screen must be started
        // with an "imei" extra.
        imei = getIntent().getExtras().getString("imei");
        showCarousel();
        setContentView(R.layout.lock_detail);
        // The socket work runs on a background thread, so it can finish after the views and the
        // first query have started.
        initSocket();
        initActionBar();
        initViews();
        // This must follow initViews, because loading is created there.
        loading.show();
        QDevices qDevices = new QDevices(
                AuthenticationManager.accessToken(getApplicationContext()),
                AuthenticationManager.refreshToken(getApplicationContext()),
                AppStateManager.getUserSkin(),
                getApplicationContext(),
                this,
                this
        );

        // The device language is sent with the request. The reply always goes to onGetMeCompleted,
        // which hides the spinner.
        qDevices.getMe(imei, getResources().getConfiguration().locale.getLanguage().toString(), new SimpleCallback<Response<Device>>() {
            @Override
            public void done(Response<Device> response) {
                onGetMeCompleted(response);
            }
        });


        // The broadcast carries a JSON map from IMEI to OnlineInfo. For example, with imei "123"
        // and data {"123":{...},"456":{...}}, only the first entry updates the screen.
        newOnlineInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String json = intent.getExtras().getString("data");
                Map<String, OnlineInfo> map = null;
                try {
                    map = new ObjectMapper().readValue(json, new TypeReference<Map<String, OnlineInfo>>() {
                    });

                    // No break is used, so every entry is checked. An entry whose key equals this
                    // imei is applied each time it matches.
                    Iterator<Map.Entry<String, OnlineInfo>> iterator = map.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, OnlineInfo> pair = iterator.next();

                        if (imei.equals(pair.getKey().toString())) {
                            invalidateOnlineInfo(pair.getValue());
                        }
                    }
                } catch (IOException e) {
                    // Unreadable JSON is only logged, and the screen keeps its last values.
                    Log.e("Exception", e.toString());
                }
            }
        };

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Bundle bundle = intent.getExtras();
                // The command's status is stored under the same key the button reads, so
                // invalidateRequestButton below draws the state this push reports.
                DeviceCommandLegacy command = (DeviceCommandLegacy) bundle.getSerializable("command");
                AppStateManager.setCommandStatusByKey("RequestLocationCommandStatus", command);
                validateFromPush = true;

                // Only a successful command reloads the device, so the newly reported position and
                // state show up. Other statuses just redraw the button.
                if (command.status == Main.DeviceCommandStatus.Success) {
                    QDevices qDevices = new QDevices(
                            AuthenticationManager.accessToken(getApplicationContext()),
                            AuthenticationManager.refreshToken(getApplicationContext()),
                            AppStateManager.getUserSkin(),
                            getApplicationContext(),
                            LockDetail.this,
                            LockDetail.this
                    );

                    qDevices.getMe(imei, getResources().getConfiguration().locale.getLanguage().toString(), new SimpleCallback<Response<Device>>() {
                        @Override
                        public void done(Response<Device> response) {
                            onGetMeCompleted(response);
                        }
                    });
                }

                invalidateRequestButton();
            }
        };

        // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts sent from inside the app.
        ContextCompat.registerReceiver(this, receiver, new IntentFilter("com.lw.tracking.mobile.cloudgps.DeviceCommand"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Shows a coach mark with a single image for the location request. The numeric arguments go to
     * CoachMark and CoachMarkButtonSettings as given.
     */
    private void showCarousel() {
        ArrayList<Integer> drawables = new ArrayList<>();
        drawables.add(R.drawable.carousel_location_request);
        CoachMarkButtonSettings coachMarkButtonSettings = new CoachMarkButtonSettings(0, 4, 0);
        CoachMark coachMark = new CoachMark(this, 1, drawables, coachMarkButtonSettings);
        coachMark.showCoachMarkOnActivity(5);
    }

    /**
     * The synchronized lock covers only scheduling the task. The manager is built and connected
     * later on the AsyncTask thread, with this activity as its listener. Any failure is printed
     * and leaves the socket unconnected, so connectionId stays null.
     */
    private synchronized void initSocket() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    commandManager = new DeviceCommandsManager(LockDetail.this, getApplicationContext());
                    commandManager.initSocket(AppStateManager.getUserId(), AppStateManager.retrieveWebSocket(), getApplicationContext().getPackageName(), String.valueOf(AppStateManager.getUserId()));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This receiver is registered in each onResume, so unregistering it here keeps the two
        // calls paired. Unregistering a receiver that is not registered would throw.
        unregisterReceiver(newOnlineInfoReceiver);
        // Stops the online-info updates while the screen is not visible. onResume starts them
        // again.
        stopService(new Intent(this, OnlineInfoBackgroundService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reports the screen view to analytics under the name "device_detail_screen".
        AnalyticsTrackingManagerRepository.setScreenView(this, this.getClass().getName(), "device_detail_screen");
        ContextCompat.registerReceiver(this, newOnlineInfoReceiver, new IntentFilter(Main.IntentFilters.NewOnlineInfo), ContextCompat.RECEIVER_NOT_EXPORTED);

        // From API 26 the service is started as a foreground service, which requires the service
        // to call startForeground soon after. Older versions use a plain start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, OnlineInfoBackgroundService.class));
        } else {
            startService(new Intent(this, OnlineInfoBackgroundService.class));
        }
        // The stored command status is shared by all devices, so it is checked against this device
        // on each return to the screen.
        fetchCommandStatus();
    }

    /**
     * Skipped when the stored status is NotSupported, which is also the value a tap or a dismissed
     * rejection writes. A reply with noCommand set stores NotSupported, so a status left by another
     * device's command does not stay.
     */
    private void fetchCommandStatus() {
        int commandStatus = AppStateManager.getRequestLocationCommandStatus();
        if (commandStatus == Main.DeviceCommandStatus.NotSupported) return;
        QDevices qDevices = new QDevices(
                AuthenticationManager.accessToken(getApplicationContext()),
                AuthenticationManager.refreshToken(getApplicationContext()),
                AppStateManager.getUserSkin(),
                getApplicationContext(),
                LockDetail.this,
                LockDetail.this
        );
        qDevices.getLastRequestLocationCommandResult(imei, new SimpleCallback<Response<JsonNode>>() {
            @Override
            public void done(Response<JsonNode> res) {
                // On an error the stored status and the button stay as they were.
                if (res.error != null) return;
                if (res.value.get("noCommand").asBoolean()) {
                    AppStateManager.setCommandStatusByKey("RequestLocationCommandStatus", Main.DeviceCommandStatus.NotSupported);
                    invalidateRequestButton();
                    return;
                }
                // The server's numeric status replaces the stored one, and the button is redrawn
                // from it.
                AppStateManager.setCommandStatusByKey("RequestLocationCommandStatus", res.value.get("status").asInt());
                invalidateRequestButton();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration at the end of onCreate.
        unregisterReceiver(receiver);
    }

    /**
     * Puts the custom action_bar layout in the bar with a back arrow. getSupportActionBar()
     * returns null for a theme without an action bar, and any exception here is swallowed, so the
     * screen still opens.
     */
    private void initActionBar() {
        try {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_back);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.action_bar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setElevation(2);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow behaves like the system back button.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        // mapView is null on first creation, so the map is requested asynchronously and arrives in
        // onMapReady.
        if (mapView == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.lockMapView);
            mapFragment.getMapAsync(this);
        }
        loading = new ProgressView((FrameLayout) findViewById(R.id.lockDeviceWrapper));
        txtName = (TextView) findViewById(R.id.lblLockId);
        txtImei = (TextView) findViewById(R.id.lblLockDeviceImei);
        txtLastTransmission = (TextView) findViewById(R.id.txtLockLastTransmission);
        txtLastPosition = (TextView) findViewById(R.id.txtLockLastPosition);
        txtLockLastSpeed = (TextView) findViewById(R.id.txtLockLastSpeed);
        txtTransmissionStatus = (TextView) findViewById(R.id.lblLockTransmissionStatus);
        txtGpsStatus = (TextView) findViewById(R.id.lblLockGpsStatus);
        txtBatteryStatus = (TextView) findViewById(R.id.lblLockBaterryStatus);
        txtChargeStatus = (TextView) findViewById(R.id.lblLockChargeStatus);
        txtLockStatus = (TextView) findViewById(R.id.lblLockStatus);
        linearTemperatureInfo = (LinearLayout) findViewById(R.id.linearTemperatureInfo);

        linearBatteryInfo = (LinearLayout) findViewById(R.id.linearBatteryInfo);
        // Each image field keeps the view id bound here. invalidateOnlineInfo decides which report
        // state goes into it: GPS state goes to the field bound to lockGpsStatus, and GPRS state
        // to the one bound to lockTransmissionStatus.
        imgTransmissionStatus = (ImageView) findViewById(R.id.lockGpsStatus);
        imgGpsStatus = (ImageView) findViewById(R.id.lockTransmissionStatus);
        imgBatteryStatus = (ImageView) findViewById(R.id.lockBatteryStatus);
        imgLockStatus = (ImageView) findViewById(R.id.imgLockStatus);
        imgChargeStatus = (ImageView) findViewById(R.id.imgLockChargeStatus);
        lnlLockTrips = (LinearLayout) findViewById(R.id.lnlLockTrips);

        // The trips, alerts and history rows each open their screen with the same "imei" extra.
        lnlLockTrips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LockDetail.this, Trips.class);
                intent.putExtra("imei", imei);
                startActivity(intent);
            }
        });

        lnlLockAlerts = (LinearLayout) findViewById(R.id.lnlLockAlerts);
        lnlLockAlerts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LockDetail.this, Alerts.class);
                intent.putExtra("imei", imei);
                startActivity(intent);
            }
        });

        lnlLockHistory = (LinearLayout) findViewById(R.id.lnlLockHistory);
        lnlLockHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LockDetail.this, History.class);
                intent.putExtra("imei", imei);
                startActivity(intent);
            }
        });

        // Toggles between two layouts. In one, the overview panel takes a weighted share of the
        // space and the address row is hidden. In the other, the panel is collapsed and the
        // address row is shown with a fresh address lookup.
        findViewById(R.id.btnExpandMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (findViewById(R.id.lockOverview).getVisibility() == View.GONE) {
                    // With height 0, the LinearLayout sizes the panel by weight. Weight 1 gives it
                    // part of the free space, while weight 0 below collapses it along with the
                    // GONE visibility.
                    LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    ll.weight = 1;
                    ll.height = 0;
                    findViewById(R.id.lockOverview).setLayoutParams(ll);
                    view.setBackground(getResources().getDrawable(R.drawable.btn_maximize));
                    findViewById(R.id.lockOverview).setVisibility(View.VISIBLE);
                    // The address row is hidden whenever the overview panel is open.
                    lnlLockAddress.setVisibility(View.GONE);
                } else {
                    LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    ll.weight = 0;
                    ll.height = 0;
                    findViewById(R.id.lockOverview).setLayoutParams(ll);
                    view.setBackground(getResources().getDrawable(R.drawable.btn_minimize));
                    findViewById(R.id.lockOverview).setVisibility(View.GONE);
                    // The row is shown before the lookup, so it shows its previous text until the
                    // reply replaces it.
                    lnlLockAddress.setVisibility(View.VISIBLE);
                    QLocation qLocation = new QLocation(
                            AuthenticationManager.accessToken(getApplicationContext()),
                            AuthenticationManager.refreshToken(getApplicationContext()),
                            AppStateManager.getUserSkin(),
                            getApplicationContext(),
                            LockDetail.this,
                            LockDetail.this
                    );

                    // latLng is set only by addMarker, so it stays null until the first position
                    // has arrived, and until then nothing is looked up. On an error reply the
                    // address row keeps its previous text.
                    if (latLng == null) return;
                    qLocation.getAddressComplete(latLng, new SimpleCallback<Response<JsonNode>>() {
                        @Override
                        public void done(Response<JsonNode> res) {
                            if (res.error != null) return;
                            // The reply must carry value.fullAddress.
                            txtAddressInfo.setText(res.value.get("value").get("fullAddress").asText());
                            lnlLockAddress.setVisibility(View.VISIBLE);
                        }
                    });

                }
            }
        });

        // The command button's taps depend on the stored status, and invalidateRequestButton keeps
        // its look in line with that status.
        btnSendPoleoCommand = (ImageView) findViewById(R.id.btnLockPoleoCommand);

        btnSendPoleoCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int status = AppStateManager.getRequestLocationCommandStatus();

                btnSendPoleoCommand.setEnabled(true);
                // After a finished command, whether Success or Fail, a tap only clears the result
                // back to NotSupported and redraws the idle icon. A second tap then sends a new
                // command.
                if ((status == Main.DeviceCommandStatus.Success || status == Main.DeviceCommandStatus.Fail)) {
                    AppStateManager.setCommandStatusByKey("RequestLocationCommandStatus", Main.DeviceCommandStatus.NotSupported);
                    invalidateRequestButton();
                } else {
                    // Disabled at once so repeated taps cannot send twice. It is enabled again
                    // only when invalidateRequestButton redraws it.
                    btnSendPoleoCommand.setEnabled(false);
                    RequestLocationCommand command = new RequestLocationCommand();
                    // id and status go out as 0, and ttl as 60. Both sender and user are the
                    // signed-in user, and parse_receiver_id is this device's ANDROID_ID.
                    command.id = 0;
                    command.user_id = AppStateManager.getUserId();
                    command.imei = imei;
                    command.ttl = 60;
                    command.parse_receiver_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                    command.reply_using_parse = true;
                    command.sender_id = AppStateManager.getUserId();
                    command.source = Main.packageName;
                    command.type = Main.DeviceCommandType.RequestLocation;
                    command.status = 0;

                    sendRequestLocationCommand(command);
                }
            }
        });

        // This row is assigned here, after the expand listener that uses it has been set. That
        // listener only runs on a later click, when the field is filled.
        lnlLockAddress = (LinearLayout) findViewById(R.id.lnlLockDeviceAddress);
        // The address row stays hidden until the user collapses the overview panel.
        lnlLockAddress.setVisibility(View.GONE);

        txtAddressInfo = (TextView) findViewById(R.id.txtAddressInfo);
    }

    /**
     * Sends the command with the user id and the socket's connectionId. The reply is ignored, so
     * the button changes only through the listener callbacks, the command broadcast or
     * fetchCommandStatus.
     */
    private void sendRequestLocationCommand(RequestLocationCommand command) {
        QCommands qCommands = new QCommands(
                AuthenticationManager.accessToken(getApplicationContext()),
                AuthenticationManager.refreshToken(getApplicationContext()),
                AppStateManager.getUserSkin(),
                getApplicationContext(),
                LockDetail.this,
                LockDetail.this
        );

        qCommands.sendCommand(String.valueOf(AppStateManager.getUserId()), connectionId, command, new SimpleCallback<Response<JsonNode>>() {
            @Override
            public void done(Response<JsonNode> nodeResponse) {

            }
        });
    }

    /**
     * Removes the previous marker so only one marker marks the device. The position is also kept
     * in latLng for the address lookup, and for onMapReady when the map is not there yet.
     */
    private void addMarker(Double lat, Double lng) {
        if (deviceMarker != null) {
            deviceMarker.remove();
        }
        latLng = new LatLng(lat, lng);
        MarkerOptions markerOptions = new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker));
        // Without a map the position is still kept in latLng, and onMapReady draws it later.
        if (mapView == null) return;
        deviceMarker = mapView.addMarker(markerOptions);
        // Each new position moves the camera to zoom 16 on the device.
        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(16).build();

        mapView.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * The title is "typeName / alias". For example, typeName "Lock" and alias "Gate 2" give "Lock
     * / Gate 2".
     */
    public void showLockDeviceInfo(Device device) {
        txtImei.setText(device.unit.imei);
        txtName.setText(MessageFormat.format("{0} / {1}", device.typeName, device.unit.alias));
        invalidateOnlineInfo(device.unit.onlineInfo);
    }

    /**
     * Redraws every status field from one OnlineInfo. It is used both for the first load and for
     * each matching broadcast.
     */
    public void invalidateOnlineInfo(OnlineInfo onlineInfo) {
        // Dates use the default locale and time zone, and a new formatter is made on each call.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd MMM, yyyy HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        // The epoch values are seconds, and the cast to long comes before the multiply. For
        // example, 1,700,000,000 s times 1000 would overflow an int but fits in a long.
        cal.setTimeInMillis((long) onlineInfo.epochLastGenerateTime * 1000);
        // The generate time fills the last-transmission field, and the message time fills the
        // last-position field.
        txtLastTransmission.setText(sdf.format(cal.getTime()));
        cal.setTimeInMillis((long) onlineInfo.epochLastMessagetime * 1000);
        txtLastPosition.setText(sdf.format(cal.getTime()));
        addMarker(onlineInfo.lat, onlineInfo.lng);
        // There are three GPS states. Any other value leaves the previous icon and text unchanged.
        if (onlineInfo.gpsReportState == Main.GpsReportStates.OldGps) {
            imgTransmissionStatus.setImageResource(R.drawable.icon_gps_unknown);
            imgTransmissionStatus.setVisibility(View.VISIBLE);
            txtTransmissionStatus.setText(R.string.gps_old);
        }
        if (onlineInfo.gpsReportState == Main.GpsReportStates.NoGps) {
            imgTransmissionStatus.setImageResource(R.drawable.icon_gps_off);
            txtTransmissionStatus.setText(R.string.Off);
            imgTransmissionStatus.setVisibility(View.VISIBLE);
        }
        if (onlineInfo.gpsReportState == Main.GpsReportStates.GpsOk) {
            imgTransmissionStatus.setImageResource(R.drawable.icon_gps_on);
            txtTransmissionStatus.setText(R.string.on);
            imgTransmissionStatus.setVisibility(View.VISIBLE);
        }
        // There are two GPRS states, and any other value keeps the previous icon and text. Text
        // size 14 is set only for out of coverage and is not reset when the state goes back to
        // online.
        if (onlineInfo.gprsReportState == Main.GprsReportStates.OfOrOutOffCoverage) {
            imgGpsStatus.setImageResource(R.drawable.icon_transmission_off);
            txtGpsStatus.setTextSize(14);
            txtGpsStatus.setText(R.string.out_of_cover);
        }
        if (onlineInfo.gprsReportState == Main.GprsReportStates.Online) {
            imgGpsStatus.setImageResource(R.drawable.icon_transmision_on);
            txtGpsStatus.setText(R.string.online);
        }
        imgGpsStatus.setVisibility(View.VISIBLE);
        //loading battery charge
        if (onlineInfo.batteryLevel <= 100 && onlineInfo.batteryLevel > 50) {
            imgBatteryStatus.setImageResource(R.drawable.icon_battery_full);
        } else if (onlineInfo.batteryLevel <= 50 && onlineInfo.batteryLevel > 25) {
            imgBatteryStatus.setImageResource(R.drawable.icon_battery_middle);
        } else if (onlineInfo.batteryLevel <= 25 && onlineInfo.batteryLevel > 0) {
            imgBatteryStatus.setImageResource(R.drawable.icon_battery_low);
        } else {
            imgBatteryStatus.setImageResource(R.drawable.icon_battery_null);
        }
        txtBatteryStatus.setText(MessageFormat.format("{0} %", onlineInfo.batteryLevel));
        // The battery row is shown only when the device is not on external power.
        linearBatteryInfo.setVisibility(View.GONE);
        if (!onlineInfo.externalPowerSupply) {
            linearBatteryInfo.setVisibility(View.VISIBLE);
        }
        if (onlineInfo.isChargerConnected) {
            txtChargeStatus.setText(R.string.charger_connected);
            imgChargeStatus.setImageResource(R.drawable.icon_charging);
        } else {
            txtChargeStatus.setText(R.string.charger_disconnected);
            imgChargeStatus.setImageResource(R.drawable.icon_no_charging);
        }
        // Any lock state other than Open is shown as closed.
        if (onlineInfo.lockState == Main.LockStates.Open) {
            txtLockStatus.setText(R.string.lock_open);
            imgLockStatus.setImageResource(R.drawable.icon_unlocked);
        } else {
            txtLockStatus.setText(R.string.lock_close);
            imgLockStatus.setImageResource(R.drawable.icon_locked);
        }

        // The speed uses two decimals in the default locale. For example, 12.3 shows as the label,
        // then "12.30 Km/h".
        txtLockLastSpeed.setText(MessageFormat.format("{0} {1} Km/h", getResources().getString(R.string.last_speed), String.format("%.2f", onlineInfo.speed)));
    }

    public void onGetMeCompleted(Response<Device> response) {
        // The spinner is hidden before the error check, so a failed load ends with empty fields
        // rather than a spinner that never stops.
        loading.hide();
        if (response.error != null) return;
        showLockDeviceInfo(response.value);
    }

    /**
     * The immobilize, deimmobilize and open-door callbacks are required by DeviceCommandsListener
     * but do nothing on this screen.
     */
    @Override
    public void onInmobilizeCommandRegistered(DeviceCommand command) {

    }

    @Override
    public void onInmobilizeCommandRejected() {

    }

    @Override
    public void onDeinmobilizeCommandRegistered(DeviceCommand command) {

    }

    @Override
    public void onDeinmobilizeCommandRejected() {

    }

    @Override
    public void onOpenDoorsCommandRegistered(DeviceCommand command) {

    }

    @Override
    public void onOpenDoorsCommandRejected() {

    }

    @Override
    public void onRequestLocationCommandRegistered(final DeviceCommand command) {
        // Listener callbacks are moved onto the UI thread before touching views. The registered
        // command becomes the stored status, and the progress icon is shown while the button keeps
        // the enabled state the tap left.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AppStateManager.setCommandStatusByKey("RequestLocationCommandStatus", command);
                btnSendPoleoCommand.setBackground(getResources().getDrawable(R.drawable.icon_poleo_progress));
            }
        });
    }

    @Override
    public void onRequestLocationCommandRejected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = createDialog(getResources().getString(R.string.request_location_command_rejected));
                // AlertDialog creates its buttons only when shown, so the positive button is
                // fetched after show().
                final AlertDialog dialog = builder.create();
                dialog.show();

                Button positiveBtn = dialog.getButton(Dialog.BUTTON_POSITIVE);

                // A View.OnClickListener replaces the dialog's own click handling, so the dialog
                // is dismissed by hand. Only this button resets the status. Cancel leaves the
                // stored status and the button as they are.
                positiveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppStateManager.setCommandStatusByKey("RequestLocationCommandStatus", Main.DeviceCommandStatus.NotSupported);
                        invalidateRequestButton();
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * First resets the button to the idle icon, enabled, then overrides that for in-flight and
     * finished statuses. NotSupported and any other value keep the idle look. It may be called
     * from background callbacks, so it posts to the UI thread itself.
     */
    private void invalidateRequestButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int status = AppStateManager.getRequestLocationCommandStatus();
                btnSendPoleoCommand.setBackground(getResources().getDrawable(R.drawable.icon_poleo_request));
                btnSendPoleoCommand.setEnabled(true);
                // While the command is Pending, Sent or Received, the button shows progress and
                // cannot be tapped.
                if (status == Main.DeviceCommandStatus.Pending || status == Main.DeviceCommandStatus.Sent || status == Main.DeviceCommandStatus.Received) {
                    btnSendPoleoCommand.setBackground(getResources().getDrawable(R.drawable.icon_poleo_progress));
                    btnSendPoleoCommand.setEnabled(false);
                }
                // A finished result shows its icon for a limited time through updatePoleoIcon, and
                // the button stays tappable so the next tap can clear the result.
                if (status == Main.DeviceCommandStatus.Success) {
                    btnSendPoleoCommand.setBackground(getResources().getDrawable(R.drawable.icon_poleo_success));
                    btnSendPoleoCommand.setEnabled(true);
                    updatePoleoIcon();
                }
                if ((status == Main.DeviceCommandStatus.Fail)) {
                    btnSendPoleoCommand.setBackground(getResources().getDrawable(R.drawable.icon_poleo_fail));
                    btnSendPoleoCommand.setEnabled(true);
                    updatePoleoIcon();
                }

            }
        });
    }

    /**
     * After 60 s only the icon goes back to idle. The stored Success or Fail stays, so the next
     * tap still clears the result instead of sending. Timers are not kept, so each call starts an
     * independent one.
     */
    private void updatePoleoIcon() {
        new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                btnSendPoleoCommand.setBackground(getResources().getDrawable(R.drawable.icon_poleo_request));
            }
        }.start();
    }

    /**
     * Builds a message dialog from generic_dialog, with the hint and input views hidden. Both
     * buttons have empty handlers, so AlertDialog's default dismiss applies unless a caller
     * replaces a button's listener after show().
     */
    private AlertDialog.Builder createDialog(String value) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Get the layout inflater
        LayoutInflater inflater = this.getLayoutInflater();
        View view = inflater.inflate(R.layout.generic_dialog, null, false);
        ((TextView) view.findViewById(R.id.lblName)).setText(value);
        view.findViewById(R.id.lblHint).setVisibility(View.GONE);
        view.findViewById(R.id.txtValue).setVisibility(View.GONE);
        builder.setView(view)
                .setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setNegativeButton(getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        return builder;
    }

    @Override
    public void onHttpError(HttpError error) {
        // Only a 401 signs the user out. Other HTTP errors are ignored here.
        if (error.getHttpStatusCode() == 401) {
            AppStateManager.signOut();
        }
    }

    @Override
    public void onCustomCoachMarkButtonClick() {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapView = googleMap;
        // A null map leaves mapView null, so addMarker keeps skipping the drawing.
        if (mapView == null) return;
        Boolean hasMobileNativeMap = Boolean.valueOf(AppStateManager.getHasMobileNativeMap());
        mapView.getUiSettings().setZoomControlsEnabled(true);

        // Without the native map, the base map is turned off and 256×256 tiles come from the
        // configured tile service URL.
        if (!hasMobileNativeMap) {
            mapView.setMapType(GoogleMap.MAP_TYPE_NONE);
            String tileServiceUrl = getString(R.string.lw_tile_service_url);
            MyUrlTileProvider myUrlTileProvider = new MyUrlTileProvider(256, 256, tileServiceUrl);
            mapView.addTileOverlay(new TileOverlayOptions().tileProvider(myUrlTileProvider));
        }
        // A position that arrived before the map is drawn now.
        if (latLng != null) addMarker(latLng.latitude, latLng.longitude);
    }

    @Override
    public void onRefreshToken(Authentication value) {
        // Saves the refreshed tokens, so queries built later read them through
        // AuthenticationManager.
        AuthenticationManager.upsertAuthInfo(value, this);
    }

    @Override
    public void onCommandMessage(String data) {
        try {
            // A socket message without valid JSON or a connectionId is printed and leaves the
            // previous connectionId in place.
            connectionId = new JSONObject(data).getString("connectionId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
