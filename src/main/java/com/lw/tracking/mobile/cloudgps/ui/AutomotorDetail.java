package com.lw.tracking.mobile.cloudgps.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.lw.plsapidal.core.DeviceCommandsListener;
import com.lw.plsapidal.core.DeviceCommandsManager;
import com.lw.plsapidal.core.SimpleCallback;
import com.lw.plsapidal.model.entities.Authentication;
import com.lw.plsapidal.model.entities.Automotor;
import com.lw.plsapidal.model.entities.DeviceCommand;
import com.lw.plsapidal.model.entities.DeviceCommandLegacy;
import com.lw.plsapidal.model.entities.RequestLocationCommand;
import com.lw.plsapidal.model.entities.Response;
import com.lw.plsapidal.model.entities.TraceEvent;
import com.lw.plsapidal.model.entities.devices.Device;
import com.lw.plsapidal.model.entities.devices.OnlineInfo;
import com.lw.plsapidal.model.queries.QCommands;
import com.lw.plsapidal.model.queries.QDevices;
import com.lw.plsapidal.model.queries.QLocation;
import com.lw.plsapidal.rest.HttpError;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.plsapidal.rest.OnRefreshTokenListener;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.Main.DeviceCommandStatus;
import com.lw.tracking.mobile.cloudgps.Main.DeviceCommandType;
import com.lw.tracking.mobile.cloudgps.Main.GprsReportStates;
import com.lw.tracking.mobile.cloudgps.Main.GpsReportStates;
import com.lw.tracking.mobile.cloudgps.Main.IgnitionStates;
import com.lw.tracking.mobile.cloudgps.Main.IgnitionStatus;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.adapters.HumiditySensorListAdapter;
import com.lw.tracking.mobile.cloudgps.adapters.TemperatureSensorListAdapter;
import com.lw.tracking.mobile.cloudgps.background.OnlineInfoBackgroundService;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;
import com.lw.tracking.mobile.cloudgps.core.MyUrlTileProvider;
import com.lw.tracking.mobile.cloudgps.repositories.AnalyticsTrackingManagerRepository;
import com.lw.tracking.mobile.cloudgps.utils.CoachMark;
import com.lw.tracking.mobile.cloudgps.utils.CoachMarkButtonSettings;
import com.lw.tracking.mobile.cloudgps.utils.CoachMarkInterface;
import com.lw.tracking.mobile.cloudgps.utils.Sensor;
import com.lw.tracking.mobile.cloudgps.utils.Utility;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail activity for a single vehicle. It is its own listener for HTTP errors, token refreshes,
 * command socket events, coach mark buttons and the map callback, and it passes itself as the last
 * two arguments of every QDevices, QLocation and QCommands it builds.
 */
public class AutomotorDetail extends AppCompatActivity implements OnHttpErrorListener, DeviceCommandsListener, CoachMarkInterface, OnMapReadyCallback, OnRefreshTokenListener {


    private TextView txtName;
    private TextView txtImei;
    private TextView txtLastTransmission;
    private TextView txtLastPosition;
    private TextView txtLastSpeed;
    private TextView txtIgnitionStatus;
    private TextView txtTransmissionStatus;
    private TextView txtGpsStatus;
    private TextView txtBatteryStatus;
    private TextView txtExternalBatteryLevel;

    private TextView txtTemperatureStatus;

    private TextView txtHumidityStatus;
    private TextView txtOdometerStatus;

    private ImageView imgTransmissionStatus;
    private ImageView imgGpsStatus;
    private ImageView imgBatteryStatus;

    private ImageView imgExternalBattery;

    private ImageView imgIgnitionStatus;
    private ImageView imgTemperatureStatus;

    private LinearLayout linearLayoutTemperatureInfo;

    private LinearLayout linearBatteryInfo;

    private LinearLayout linearLayoutHumidityInfo;

    private LinearLayout linearLayoutExternalBattery;

    private LinearLayout linearLayoutNotificationsMailbox;
    private LinearLayout linearLayoutCanbusStatus;
    private LinearLayout linearLayoutPatchOdometer;


    private Button connectedDriver;
    private Button connectedDriverGSM;

    private LinearLayout lnlAutomotorHistory;
    private LinearLayout lnlAutomotorAlerts;
    private LinearLayout lnlMaintenance;
    private LinearLayout lnlSafeParking;
    private LinearLayout lnlAutomotorAddress;


    private LinearLayout lnlShareTrip;

    /**
     * Spinner over automotorDeviceWrapper. It is created in initViews, shown in onCreate and
     * hidden by invalidateDeviceInfo whether getMe succeeds or fails.
     */
    private ProgressView loading;
    /**
     * Null until onMapReady; addMarker and addRadio check it and skip drawing while it is null.
     */
    private GoogleMap mapView;
    /**
     * The single vehicle marker; addMarker removes it before adding a new one.
     */
    private Marker deviceMarker;
    /**
     * Current SafeParking circle. addRadio replaces it, and deleteRadio removes it from the map
     * without clearing the field.
     */
    private Circle circle;
    private ImageView btnSendPoleoCommand;

    /**
     * Built on a background thread in initSocket; its socket events come back through the
     * DeviceCommandsListener methods of this class.
     */
    private DeviceCommandsManager commandManager;
    /**
     * Last known vehicle position, set by addMarker and updateOnlineInfo. The share, connected
     * driver and expand-map actions do nothing while it is null, and onMapReady uses it to draw a
     * position that arrived before the map.
     */
    private LatLng latLng;



    /**
     * Socket connection id taken from onCommandMessage and sent with each request-location
     * command. It stays null until the socket delivers a message carrying it.
     */
    private String connectionId;
    /**
     * Key for every server call and for matching OnlineInfo broadcasts; read from the "imei"
     * intent extra in onCreate.
     */
    private String imei;
    private Boolean validateFromPush;
    /**
     * Applies pushed OnlineInfo for this imei. It is registered in onResume and unregistered in
     * onPause, so it receives nothing while the screen is paused.
     */
    private BroadcastReceiver newOnlineInfoReceiver;
    private TemperatureSensorListAdapter temperatureSensorAdapter;
    private ListView temperatureSensorsListView;

    private HumiditySensorListAdapter humiditySensorAdapter;
    private ListView humiditySensorsListView;
    /**
     * One confirmation fragment instance for the whole activity, shown by showSafeParkingFragment
     * and removed by popping the back stack; updateOnlineInfo uses isAdded so it is never added
     * twice.
     */
    private SafeParkingConfirmationFragment safeParkingConfirmation = SafeParkingConfirmationFragment.newInstance();

    private TextView txtAddressInfo;
    /**
     * Address from the latest getOnlineInfo response, inserted into the activation confirmation
     * text.
     */
    private String currentAddres = "";
    /**
     * Address of the last circle drawn by addRadio, used in the deactivation texts; deleteRadio
     * leaves it unchanged.
     */
    private String lastSafeParkingAddress = "";
    /**
     * Set true once a trace event is found for the unit, after which addMarker uses the share-trip
     * pin; nothing in this class sets it back to false.
     */
    private Boolean isSharingTrip = false;


    /**
     * Order matters here: initViews must run before loading.show and invalidateRequestButton,
     * because it creates loading and finds the button and the views the getMe result is written
     * into. getSafeParkingStatus and getMe finish asynchronously and can return before onMapReady;
     * the mapView null checks and the replay in onMapReady deal with a map that arrives late.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.automotor_detail);
        AnalyticsTrackingManagerRepository.setScreenView(this, AutomotorDetail.this.getClass().getName(), "device_detail_screen");
        Bundle intentExtras = getIntent().getExtras();

        // The launching intent must carry an "imei" string extra; every request and broadcast
        // match below uses it.
        imei = intentExtras.getString("imei");
        // Shows the location-request coach mark before the screen's data loads.
        this.showCarousel();

        this.initSocket();
        this.initActionBar();
        this.initViews();
        this.getSafeParkingStatus();
        this.initMapView();

        // Stays visible until the getMe callback reaches invalidateDeviceInfo.
        this.loading.show();


        // The device is requested with the language code of the current locale, such as "es" or
        // "en", and the result goes to invalidateDeviceInfo.
        new QDevices(AuthenticationManager.accessToken(this.getApplicationContext()),
                AuthenticationManager.refreshToken(this.getApplicationContext()),
                AppStateManager.getUserSkin(),
                getApplicationContext(),
                this,
                this)
                .getMe(imei, getResources().getConfiguration().locale.getLanguage().toString(), new SimpleCallback<Response<Device>>() {

                    @Override
                    public void done(Response<Device> result) {
                        invalidateDeviceInfo(result);
                    }

                });

        // Draws the button from whatever status is already stored, before onResume refreshes it
        // from the server.
        this.invalidateRequestButton();


        newOnlineInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();

                // The "data" extra is a JSON object keyed by imei whose values are OnlineInfo
                // objects, and only the entry for this screen's imei is applied. Example: a map
                // with keys "A" and "B" on the screen for "B" updates only from the "B" value. A
                // parse failure is logged and the broadcast is dropped.
                String json = extras.getString("data");
                ObjectMapper objectMapper = new ObjectMapper();
                try {
                    Map<String, OnlineInfo> result = objectMapper.readValue(json, new TypeReference<Map<String, OnlineInfo>>() {
                    });
                    for (Map.Entry<String, OnlineInfo> entry : result.entrySet()) {
                        if (imei.equals(entry.getKey().toString())) {
                            invalidateOnlineInfo(entry.getValue());
                        }
                    }
                } catch (IOException e) {
                    Log.e("Exception", e.toString());
                }
            }
        };


        // Handles command results pushed as broadcasts. The serialized DeviceCommandLegacy is
        // stored as the request-location status, and a Success triggers a fresh getMe so the new
        // position is shown. The button is redrawn for every status.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                DeviceCommandLegacy deviceCommandLegacy = (DeviceCommandLegacy) extras.getSerializable("command");

                AppStateManager.setCommandStatusByKey("RequestLocationCommandStatus", deviceCommandLegacy);

                validateFromPush = true;


                if (deviceCommandLegacy.status == DeviceCommandStatus.Success) {
                    new QDevices(AuthenticationManager.accessToken(AutomotorDetail.this.getApplicationContext()),
                            AuthenticationManager.refreshToken(AutomotorDetail.this.getApplicationContext()),
                            AppStateManager.getUserSkin(),
                            getApplicationContext(),
                            AutomotorDetail.this,
                            AutomotorDetail.this)
                            .getMe(imei, getResources().getConfiguration().locale.getLanguage().toString(), new SimpleCallback<Response<Device>>() {
                                @Override
                                public void done(Response<Device> result) {
                                    invalidateDeviceInfo(result);

                                }
                            });
                }
                invalidateRequestButton();

            }
        };

        // Registered here and unregistered only in onDestroy; RECEIVER_NOT_EXPORTED keeps it from
        // receiving broadcasts sent by other apps.
        ContextCompat.registerReceiver(this, receiver, new IntentFilter("com.lw.tracking.mobile.cloudgps.DeviceCommand"), ContextCompat.RECEIVER_NOT_EXPORTED);


    }

    /**
     * Initializes the Maps SDK with the application context; a failure is only logged and the
     * screen continues.
     */
    private void initMapView() {
        try {
            MapsInitializer.initialize(getApplicationContext());

        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
    }

    /**
     * Hides the spinner before checking the error, so a failed request does not leave it showing;
     * on error the views keep their current content.
     */
    public void invalidateDeviceInfo(Response<Device> response){
        loading.hide();
        if (response.error != null) {
            return;
        }
        showDeviceInfo(response.value);
    }


    /**
     * Builds a one-image coach mark carousel with the location request image and shows it over
     * this activity.
     */
    private void showCarousel() {
        ArrayList<Integer> carouselImages = new ArrayList<>();
        carouselImages.add(R.drawable.carousel_location_request);
        CoachMarkButtonSettings buttonSettings = new CoachMarkButtonSettings(0,
                4,
                0);
        CoachMark carousel = new CoachMark(AutomotorDetail.this, 1, carouselImages, buttonSettings);
        carousel.showCoachMarkOnActivity(5);
    }



    /**
     * Command-result receiver; it is created and registered in onCreate and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver receiver;

    /**
     * Creates the DeviceCommandsManager and opens its socket off the UI thread, using the user id,
     * the stored web socket address and the package name. synchronized covers only starting the
     * task, not the background work. An exception is only logged and can leave commandManager
     * unset. Replies arrive later through onCommandMessage and the command callbacks.
     */
    synchronized private void initSocket() {
        new AsyncTask<Void, Void, Void>() {


            @Override
            protected Void doInBackground(Void... params) {
                try {
                    commandManager = new DeviceCommandsManager(AutomotorDetail.this, getApplicationContext());
                    commandManager.initSocket(AppStateManager.getUserId(),
                            AppStateManager.retrieveWebSocket(),
                            getApplicationContext().getPackageName(),
                            String.valueOf(AppStateManager.getUserId()));
                } catch (Exception e) {
                    Log.e("Exception", e.toString());
                }

                return null;
            }
        }.execute();
    }

    /**
     * Unregisters the OnlineInfo receiver and stops the background service that onResume started,
     * so no live updates arrive while the screen is hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();


        unregisterReceiver(newOnlineInfoReceiver);
        stopService(new Intent(this, OnlineInfoBackgroundService.class));
    }

    /**
     * Refreshes the request-location status from the server, then registers the OnlineInfo
     * receiver and starts OnlineInfoBackgroundService. From Android O on, it uses
     * startForegroundService, which obliges the service to call startForeground shortly after it
     * starts.
     */
    @Override
    protected void onResume() {
        super.onResume();

        fetchCommandStatus();


        ContextCompat.registerReceiver(this, newOnlineInfoReceiver, new IntentFilter(Main.IntentFilters.NewOnlineInfo), ContextCompat.RECEIVER_NOT_EXPORTED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, OnlineInfoBackgroundService.class));
        } else {
            startService(new Intent(this, OnlineInfoBackgroundService.class));
        }


    }

    private void fetchCommandStatus() {
        // A NotSupported status skips the server check entirely. A response with "noCommand" true
        // stores NotSupported. Otherwise the server's integer status replaces it. Either way the
        // button is redrawn.
        if (AppStateManager.getRequestLocationCommandStatus() != DeviceCommandStatus.NotSupported) {
            new QDevices(AuthenticationManager.accessToken(getApplicationContext()),
                    AuthenticationManager.refreshToken(getApplicationContext()),
                    AppStateManager.getUserSkin(),
                    getApplicationContext(),
                    AutomotorDetail.this,
                    AutomotorDetail.this)
                    .getLastRequestLocationCommandResult(imei,
                            new SimpleCallback<Response<JsonNode>>() {
                                @Override
                                public void done(Response<JsonNode> result) {


                                    // A failed check keeps the stored status and the button as
                                    // they are.
                                    if (result.error != null) {

                                        return;
                                    }


                                    if (result.value.get("noCommand").asBoolean()) {
                                        AppStateManager.setCommandStatusByKey("RequestLocationCommandStatus", DeviceCommandStatus.NotSupported);
                                        invalidateRequestButton();
                                        return;
                                    }

                                    // The server's numeric status is stored as is, so its values
                                    // must match the DeviceCommandStatus constants that
                                    // invalidateRequestButton compares against.
                                    AppStateManager.setCommandStatusByKey("RequestLocationCommandStatus", result.value.get("status").asInt());

                                    invalidateRequestButton();
                                }
                            });


        }
    }


    /**
     * Unregisters the command receiver registered in onCreate; the OnlineInfo receiver was already
     * unregistered in onPause.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(receiver);


    }

    /**
     * Sets up a custom action bar view with a back arrow. Any exception, such as a null action bar
     * under a theme without one, is swallowed and the screen runs without that setup.
     */
    private void initActionBar() {
        try {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_back);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.action_bar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setElevation(2);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        } catch (Exception ex) {
        }

    }


    /**
     * The home arrow goes back and then finishes this activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds every view and click handler. Anything that touches these fields has to wait until it
     * has run. The map is requested asynchronously here and arrives in onMapReady.
     */
    private void initViews() {

        loading = new ProgressView((FrameLayout) findViewById(R.id.automotorDeviceWrapper));
        // mapView is always null on the first call, so the map fragment is asked for its map and
        // onMapReady receives it.
        if (mapView == null) {
            SupportMapFragment  mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.automorotMapView);
            mapFragment.getMapAsync(AutomotorDetail.this);
        }

        txtName = (TextView) findViewById(R.id.lblVehicleDevicePlate);
        txtImei = (TextView) findViewById(R.id.lblVehicleDeviceImei);


        txtLastTransmission = (TextView) findViewById(R.id.txtLastTransmission);
        txtLastPosition = (TextView) findViewById(R.id.txtLastPosition);
        txtLastSpeed = (TextView) findViewById(R.id.txtLastSpeed);
        txtIgnitionStatus = (TextView) findViewById(R.id.lblIgnitionStatus);
        txtTransmissionStatus = (TextView) findViewById(R.id.lbltransmissionStatus);
        txtGpsStatus = (TextView) findViewById(R.id.lblGpsStatus);
        txtBatteryStatus = (TextView) findViewById(R.id.lblBatteryStatus);
        txtExternalBatteryLevel = (TextView) findViewById(R.id.lblExternalBatteryLevel);
        txtOdometerStatus = (TextView) findViewById(R.id.lblOdometerStatus);
        txtTemperatureStatus = (TextView) findViewById(R.id.common_temperature_status_textview);
        txtHumidityStatus = (TextView) findViewById(R.id.automotor_humidity_sensor_status_text_view);
        linearLayoutTemperatureInfo = (LinearLayout) findViewById(R.id.linearTemperatureInfo);
        linearBatteryInfo = (LinearLayout) findViewById(R.id.linearBatteryInfo);
        linearLayoutHumidityInfo = (LinearLayout) findViewById(R.id.humidity_info_linear_layout);
        // Humidity and external battery rows start hidden; invalidateOnlineInfo shows them only
        // when it has data for them.
        linearLayoutHumidityInfo.setVisibility(View.GONE);
        linearLayoutExternalBattery = (LinearLayout) findViewById(R.id.external_battery_linear_layout);
        linearLayoutExternalBattery.setVisibility(View.GONE);
        // imgTransmissionStatus is bound to the automotorGpsStatus view and imgGpsStatus to
        // automotorTransmissionStatus. invalidateOnlineInfo puts the GPS report icons on the first
        // and the GPRS icons on the second.
        imgTransmissionStatus = (ImageView) findViewById(R.id.automotorGpsStatus);
        imgGpsStatus = (ImageView) findViewById(R.id.automotorTransmissionStatus);
        imgBatteryStatus = (ImageView) findViewById(R.id.automotorBatteryStatus);
        imgExternalBattery = (ImageView) findViewById(R.id.imgExternalBattery);
        imgIgnitionStatus = (ImageView) findViewById(R.id.automotorIgnitionStatus);
        imgTemperatureStatus = (ImageView) findViewById(R.id.automotorTemperatureStatus);
        LinearLayout lnlAutomotorTrip = (LinearLayout) findViewById(R.id.lnlAutomotorTrips);
        linearLayoutPatchOdometer = (LinearLayout) findViewById(R.id.linearLayoutPatchOdometer);

        connectedDriver = (Button) findViewById(R.id.connected_driver);
        connectedDriverGSM = (Button) findViewById(R.id.connected_driver_GSM);


        // Opens the connected driver screen after the network, permission and position checks in
        // openConnectedDriverModule.
        connectedDriver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openConnectedDriverModule();
            }
        });


        // The trips, alerts, history and maintenance rows each log an analytics event and open
        // their screen with the imei extra; this screen stays open behind them.
        lnlAutomotorTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTrackingManagerRepository.logEvent("trips_detail_option_open");
                Intent tripsIntent = new Intent(AutomotorDetail.this, Trips.class);
                tripsIntent.putExtra("imei", imei);
                startActivity(tripsIntent);

            }
        });
        lnlAutomotorAlerts = (LinearLayout) findViewById(R.id.lnlAutomotorAlerts);
        lnlAutomotorAlerts.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsTrackingManagerRepository.logEvent("device_detail_total_alerts_open");
                Intent alertsIntent = new Intent(AutomotorDetail.this, Alerts.class);
                alertsIntent.putExtra("imei", imei);

                startActivity(alertsIntent);

            }
        });

        lnlAutomotorHistory = (LinearLayout) findViewById(R.id.lnlAutomotorHistory);
        lnlAutomotorHistory.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                AnalyticsTrackingManagerRepository.logEvent("device_detail_history_open");
                Intent historyIntent = new Intent(AutomotorDetail.this, History.class);
                historyIntent.putExtra("imei", imei);
                startActivity(historyIntent);

            }
        });


        lnlMaintenance = (LinearLayout) findViewById(R.id.lnlMaintenance);
        lnlMaintenance.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                AnalyticsTrackingManagerRepository.logEvent("maintenance_open");
                Intent maintenance = new Intent(AutomotorDetail.this, Maintenance.class);
                maintenance.putExtra("imei", imei);
                startActivity(maintenance);

            }
        });

        lnlSafeParking = (LinearLayout) findViewById(R.id.lnlSafeParking);
        lnlSafeParking.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                AnalyticsTrackingManagerRepository.logEvent("safe_parking_open");
                // Fetches the current online info first; on success, updateOnlineInfo stores the
                // position and address and then shows the confirmation sheet.
                invalidateSafeParkingMessage();
            }
        });


        lnlShareTrip = (LinearLayout) findViewById(R.id.lnlShareTrip);
        lnlShareTrip.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // latLng is set only after a position has arrived, through addMarker or
                // updateOnlineInfo; until then the tap does nothing. This screen closes after
                // opening the share screen.
                if (latLng == null) return;
                AnalyticsTrackingManagerRepository.logEvent("share_location_settings_open");
                Intent shareTrip = new Intent(AutomotorDetail.this, ShareTrip.class);
                shareTrip.putExtra("imei", imei);
                shareTrip.putExtra("lat", latLng.latitude);
                shareTrip.putExtra("lng", latLng.longitude);
                shareTrip.putExtra("previewActivity", "AutomotorDetail");
                startActivity(shareTrip);
                finish();

            }
        });

        // Opens the notifications mailbox without an imei extra.
        linearLayoutNotificationsMailbox = (LinearLayout) findViewById(R.id.natifications_mailbox_linear_layout);
        linearLayoutNotificationsMailbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTrackingManagerRepository.logEvent("notifications_open");
                Intent notificationIntent = new Intent(AutomotorDetail.this, NotificationsMailbox.class);
                startActivity(notificationIntent);
            }
        });
        // showDeviceInfo shows this row only when the unit reports canbus; the tap opens
        // CanbusStatusActivity for this imei.
        linearLayoutCanbusStatus = (LinearLayout) findViewById(R.id.canbus_status_linear_layout);
        linearLayoutCanbusStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AutomotorDetail.this, CanbusStatusActivity.class);
                intent.putExtra("imei", imei);
                startActivity(intent);
            }
        });


        // Toggles between map and overview. Showing the overview gives it weight 1 and hides the
        // address row. Hiding it gives weight 0, shows the address row and fills it once the
        // reverse lookup for latLng returns; before a position has arrived nothing is looked up. A
        // lookup error leaves the text as it was.
        findViewById(R.id.btnExpandMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AnalyticsTrackingManagerRepository.logEvent("online_device_detail_map_expand");
                // The overview is GONE after a previous collapse, so this branch restores it.
                if (findViewById(R.id.vehicleOverview).getVisibility() == View.GONE) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    params.weight = 1;
                    params.height = 0;
                    findViewById(R.id.vehicleOverview).setLayoutParams(params);
                    v.setBackground(getResources().getDrawable(R.drawable.btn_maximize));
                    findViewById(R.id.vehicleOverview).setVisibility(View.VISIBLE);
                    lnlAutomotorAddress.setVisibility(View.GONE);
                    // Both branches hide the connected driver buttons.
                    connectedDriver.setVisibility(View.GONE);
                    connectedDriverGSM.setVisibility(View.GONE);

                } else {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    params.weight = 0;
                    params.height = 0;
                    findViewById(R.id.vehicleOverview).setLayoutParams(params);
                    v.setBackground(getResources().getDrawable(R.drawable.btn_minimize));
                    findViewById(R.id.vehicleOverview).setVisibility(View.GONE);
                    lnlAutomotorAddress.setVisibility(View.VISIBLE);
                    connectedDriver.setVisibility(View.GONE);
                    connectedDriverGSM.setVisibility(View.GONE);

                    if (latLng == null) return;
                    new QLocation(AuthenticationManager.accessToken(getApplicationContext()),
                            AuthenticationManager.refreshToken(getApplicationContext()),
                            AppStateManager.getUserSkin(),
                            getApplicationContext(),
                            AutomotorDetail.this,
                            AutomotorDetail.this)
                            .getAddressComplete(latLng, new SimpleCallback<Response<JsonNode>>() {
                                @Override
                                public void done(Response<JsonNode> result) {
                                    if (result.error != null) {
                                        return;
                                    }
                                    // The address comes from value.fullAddress in the response.
                                    txtAddressInfo.setText(result.value.get("value").get("fullAddress").asText());
                                    lnlAutomotorAddress.setVisibility(View.VISIBLE);
                                }
                            });
                }
            }
        });


        btnSendPoleoCommand = (ImageView) findViewById(R.id.btnPoleoCommand);
        btnSendPoleoCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTrackingManagerRepository.logEvent("request_location_command_send");
                // Status as last stored by this screen, a broadcast or a socket callback.
                int requestStatus = AppStateManager.getRequestLocationCommandStatus();

                btnSendPoleoCommand.setEnabled(true);
                // A tap on a finished command sends nothing: Success or Fail is reset to
                // NotSupported and the button is redrawn. Example: after a Fail, the first tap
                // returns the button to its request icon and the second tap sends a new command.
                if (requestStatus == DeviceCommandStatus.Success || requestStatus == DeviceCommandStatus.Fail) {
                    AppStateManager.setCommandStatusByKey("RequestLocationCommandStatus", DeviceCommandStatus.NotSupported);
                    invalidateRequestButton();
                    return;
                }
                // Stays disabled until invalidateRequestButton runs again for a new status.
                btnSendPoleoCommand.setEnabled(false);
                RequestLocationCommand command = new RequestLocationCommand();

                // The command is filled in for the request-location type with status 0 and a ttl
                // of 60. The reply is requested by push, addressed to this device's ANDROID_ID,
                // and the user id is both owner and sender.
                command.id = 0;
                command.user_id = AppStateManager.getUserId();
                command.imei = imei;

                command.ttl = 60;
                command.parse_receiver_id = android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                command.reply_using_parse = true;
                command.sender_id = AppStateManager.getUserId();
                command.source = Main.packageName;
                command.type = DeviceCommandType.RequestLocation;
                command.status = 0;

                sendRequestLocationCommand(command);

            }
        });

        lnlAutomotorAddress = (LinearLayout) findViewById(R.id.lnlAutomotorAddress);
        lnlAutomotorAddress.setVisibility(View.GONE);
        txtAddressInfo = (TextView) findViewById(R.id.txtAddressInfo);

        temperatureSensorsListView = findViewById(R.id.temperature_sensors_listview);
        temperatureSensorsListView.setVisibility(View.GONE);

        humiditySensorsListView = findViewById(R.id.humidity_sensors_list_view);
        humiditySensorsListView.setVisibility(View.GONE);

        initSafeParkingConfirmation();


    }

    /**
     * Sends the command over REST, tagged with the user id and the socket connectionId. The
     * response is ignored; the button learns the outcome from the socket callback or the command
     * broadcast.
     */
    private void sendRequestLocationCommand(RequestLocationCommand command) {
        new QCommands(AuthenticationManager.accessToken(getApplicationContext()),
                AuthenticationManager.refreshToken(getApplicationContext()),
                AppStateManager.getUserSkin(),
                getApplicationContext(),
                this,
                this)
                .sendCommand(String.valueOf(AppStateManager.getUserId()), connectionId, command, new SimpleCallback<Response<JsonNode>>() {
                    @Override
                    public void done(Response<JsonNode> result) {

                    }
                });
    }

    /**
     * Wires the confirmation sheet. Both confirm and cancel first pop the sheet off the back
     * stack. Confirm then asks the server to set the opposite of the stored SafeParking status and
     * handles the reply.
     */
    private void initSafeParkingConfirmation() {
        safeParkingConfirmation.setSafeParkingConfirmationListener(new SafeParkingConfirmationFragment.SafeParkingConfirmationListener() {
            @Override
            public void onConfirm() {
                getSupportFragmentManager().popBackStackImmediate();
                //analitycs
                Boolean currentStatus = AppStateManager.getSafeParkingStatus();
                Map<String, String> safeParkingParams = new HashMap<>();
                safeParkingParams.put("safe_parking_active", String.valueOf(currentStatus));
                AnalyticsTrackingManagerRepository.logEvent("safe_parking_request", safeParkingParams);
                // Requests !currentStatus; the stored status is flipped below only once the server
                // confirms.
                new QDevices(
                        AuthenticationManager.accessToken(getApplicationContext()),
                        AuthenticationManager.refreshToken(getApplicationContext()),
                        AppStateManager.getUserSkin(),
                        getApplicationContext(),
                        AutomotorDetail.this,
                        AutomotorDetail.this)
                        .setSafeParkingStatus(imei, !currentStatus, new SimpleCallback<Response<JsonNode>>() {
                            @Override
                            public void done(Response<JsonNode> result) {
                                if (result.error != null) {
                                    return;
                                }
                                // The reply carries success and ignitionState. When the new state
                                // is active, its address and latLng are read as the parking point.
                                Boolean success = result.value.get("success").asBoolean();
                                int ignitionStatus = result.value.get("ignitionState").asInt();
                                // Read again here because the stored value is still the one from
                                // before the request; a confirmed change flips it.
                                Boolean currentStatus = AppStateManager.getSafeParkingStatus();
                                String msg;
                                // Only a successful reply with the ignition off changes the state.
                                // Example: stored false plus a reply with success true and
                                // ignition OFF gives stored true, a circle drawn at the returned
                                // latLng and an activation message naming the returned address. A
                                // reply with success false and ignition OFF matches neither error
                                // branch below and shows nothing.
                                if (success && ignitionStatus == IgnitionStatus.OFF) {
                                    AppStateManager.setSafeParkingStatus(!currentStatus);
                                    if(AppStateManager.getSafeParkingStatus()){
                                        msg = MessageFormat.format(getResources().getString(R.string.activate_safe_parking_address_on),result.value.get("address").asText());

                                    }else{
                                        // The deactivation message names lastSafeParkingAddress,
                                        // which still holds the address of the circle about to be
                                        // removed, because deleteRadio does not clear it.
                                        msg = MessageFormat.format(getResources().getString(R.string.desactivate_safe_parking_address_on),lastSafeParkingAddress);
                                    }
                                    if(AppStateManager.getSafeParkingStatus()){
                                        // This local latLng shadows the field, so the vehicle
                                        // position kept in the field is not changed.
                                        LatLng latLng = new LatLng(result.value.get("latLng").get("lat").asDouble(), result.value.get("latLng").get("lng").asDouble());
                                        addRadio(latLng.latitude, latLng.longitude,result.value.get("address").asText());
                                        MessageBox messageBox = new MessageBox();
                                        messageBox.setMessage(msg).show(getFragmentManager(), MessageBox.class.toString());

                                    }else{
                                        deleteRadio();
                                        MessageBox messageBox = new MessageBox();
                                        messageBox.setMessage(msg).show(getFragmentManager(), MessageBox.class.toString());
                                    }


                                } else {
                                    // Ignition ON and ignition UNKNOWN each get their own message.
                                    // While SafeParking is off, the preview circle drawn by
                                    // updateOnlineInfo is removed.
                                    if (ignitionStatus == IgnitionStatus.ON) {
                                        msg = getString(R.string.error_safe_parking_ignition_on);
                                        new MessageBox().setMessage(msg).show(
                                                getFragmentManager(), MessageBox.class.toString());
                                        if(!AppStateManager.getSafeParkingStatus()){
                                            deleteRadio();
                                        }

                                    } else if (ignitionStatus == IgnitionStatus.UNKNOWN) {
                                        msg = getString(R.string.error_safe_parking_ignition_unknown);
                                        new MessageBox().setMessage(msg).show(
                                                getFragmentManager(), MessageBox.class.toString());
                                        if(!AppStateManager.getSafeParkingStatus()){
                                            deleteRadio();
                                        }
                                    }
                                }
                            }
                        });
            }

            @Override
            public void onCancel() {
                // Cancelling leaves the state unchanged. It removes the preview circle unless
                // SafeParking is active, in which case the circle shown is the stored parking
                // area.
                getSupportFragmentManager().popBackStackImmediate();
                if(!AppStateManager.getSafeParkingStatus()){
                    deleteRadio();
                }
            }

            @Override
            public void onPause() {
            }
        });
    }

    /**
     * Starts the SafeParking flow by loading the current online info for this imei;
     * onGetOnlineInfoCompleted continues it.
     */
    private void invalidateSafeParkingMessage() {
        new QDevices(
                AuthenticationManager.accessToken(getApplicationContext()),
                AuthenticationManager.refreshToken(getApplicationContext()),
                AppStateManager.getUserSkin(),
                getApplicationContext(),
                this,
                this)
                .getOnlineInfo(imei, new SimpleCallback<Response<JsonNode>>() {
                    @Override
                    public void done(Response<JsonNode> result) {
                        onGetOnlineInfoCompleted(result);
                    }
                });

    }

    /**
     * Reads the SafeParking state from the server. An error stores false and leaves any circle in
     * place. A reply removes the circle and redraws it at the returned latLng only when "success"
     * is true. It runs from onCreate, from every invalidateOnlineInfo and from onMapReady, so the
     * circle follows the latest server answer.
     */
    private void getSafeParkingStatus() {
        new QDevices(
                AuthenticationManager.accessToken(getApplicationContext()),
                AuthenticationManager.refreshToken(getApplicationContext()),
                AppStateManager.getUserSkin(),
                getApplicationContext(),
                this,
                this)
                .getSafeParkingStatus(imei, new SimpleCallback<Response<JsonNode>>() {
                    @Override
                    public void done(Response<JsonNode> result) {
                        if(result.error != null){
                            AppStateManager.setSafeParkingStatus(false);
                            return;
                        }
                        AppStateManager.setSafeParkingStatus(result.value.get("success").asBoolean());
                        deleteRadio();
                        if(AppStateManager.getSafeParkingStatus()){
                            LatLng latLng = new LatLng(result.value.get("latLng").get("lat").asDouble(), result.value.get("latLng").get("lng").asDouble());
                            addRadio(latLng.latitude, latLng.longitude,result.value.get("address").asText());
                        }
                    }
                });
    }

    /**
     * A failed request ends the flow without showing the sheet.
     */
    private void onGetOnlineInfoCompleted(Response<JsonNode> response) {
        if (response.error != null) {
            return;
        }
        updateOnlineInfo(response);
    }

    /**
     * Returns at once when the sheet is already on screen, since the FragmentManager rejects
     * adding the same fragment twice. Otherwise it stores the position and address, and it draws a
     * preview circle there while SafeParking is off, which also sets lastSafeParkingAddress. It
     * then shows the sheet.
     */
    public void updateOnlineInfo(Response<JsonNode> response) {
        if (safeParkingConfirmation != null) {
            if (safeParkingConfirmation.isAdded()) {
                return;
            }
        }

        double lat = response.value.get("latitude").asDouble();
        double lng = response.value.get("longitude").asDouble();
        latLng = new LatLng(lat, lng);

        currentAddres = response.value.get("address").asText();
        if(!AppStateManager.getSafeParkingStatus()){
            addRadio(latLng.latitude, latLng.longitude,currentAddres);
        }
        showSafeParkingFragment();


    }

    /**
     * The sheet text depends on the stored status. When it is active, the deactivation message
     * with lastSafeParkingAddress is used; otherwise the activation message with currentAddres.
     * The sheet is added over automotorDeviceWrapper with slide animations and put on the back
     * stack, which the listener pops.
     */
    private void showSafeParkingFragment() {
        int currentStatus = AppStateManager.getSafeParkingStatus() ? 1 : 0;
        String confirmationMessage = currentStatus == 1 ? MessageFormat.format(getResources().getString(R.string.deactivate_safe_parking_confirmation_message),lastSafeParkingAddress) : MessageFormat.format(getResources().getString(R.string.activate_safe_parking_confirmation_message),currentAddres);
        safeParkingConfirmation.setConfirmationText(confirmationMessage);
        getSupportFragmentManager().beginTransaction().setCustomAnimations(
                R.anim.slide_in_bottom, R.anim.slide_out_bottom,
                R.anim.slide_in_bottom, R.anim.slide_out_bottom)
                .add(R.id.automotorDeviceWrapper, safeParkingConfirmation, SafeParkingConfirmationFragment.class.getName()).addToBackStack(null).commit();
        // Runs the commit now, so isAdded is already true if another tap reaches updateOnlineInfo.
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Only one circle exists at a time, and any previous one is removed first. The radius is in
     * meters, so this marks 100 m around the point. zIndex 1 draws it above items at the default
     * zIndex 0. Nothing is drawn until onMapReady has set mapView.
     */
    private void addRadio(Double latitude,Double longitude, String address) {
        if (mapView == null) return;
        if (circle != null)
            circle.remove();
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(new LatLng(
                latitude,
                longitude));
        circleOptions.radius(100);
        circleOptions.strokeWidth(4);
        circleOptions.strokeColor(Color.parseColor("#AA0731AF"));
        circleOptions.fillColor(Color.parseColor("#270731AF"));
        circle = mapView.addCircle(circleOptions);
        circle.setZIndex(1);
        // Also set for preview circles, so after updateOnlineInfo it equals the current address.
        lastSafeParkingAddress = address;


    }

    /**
     * Network access is checked first, then driver permission, then that a position has arrived.
     * Only then is the last position passed on and this screen closed.
     */
    private void openConnectedDriverModule() {
        if (!Utility.haveNetworkConnection()) {
            Toast.makeText(AutomotorDetail.this, getResources().getString(R.string.error_connecting_message), Toast.LENGTH_LONG).show();
            return;
        }
        if (!AppStateManager.isUserDriver()) {
            Toast.makeText(AutomotorDetail.this, getResources().getString(R.string.connected_driver_permission), Toast.LENGTH_LONG).show();
            return;
        }
        if (latLng == null) return;
        Intent connectedDriverIntent = new Intent(AutomotorDetail.this, DrivingAssistantHome.class);
        connectedDriverIntent.putExtra("imei", imei);
        connectedDriverIntent.putExtra("lat", latLng.latitude);
        connectedDriverIntent.putExtra("lng", latLng.longitude);
        startActivity(connectedDriverIntent);
        finish();
    }

    /**
     * Removes the circle from the map. The field and lastSafeParkingAddress keep their values, and
     * addRadio replaces the field next time.
     */
    private void deleteRadio() {

        if (circle != null)
            circle.remove();
    }

    /**
     * Records the position in latLng even without a map, removes the previous marker and picks the
     * share-trip pin when isSharingTrip is set. When the map exists, it centers the camera on the
     * point at zoom 16 with an animation.
     */
    private void addMarker(Double lat, Double lng) {

        if (deviceMarker != null)
            deviceMarker.remove();

        MarkerOptions markerOptions;
        latLng = new LatLng(
                lat,
                lng);
        if (isSharingTrip) {
            markerOptions = new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.pushpin_share_trip));
        } else {
            markerOptions = new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker));
        }

        // Until onMapReady has delivered the map only the position is kept; onMapReady draws it.
        if (mapView == null) return;
        deviceMarker = mapView.addMarker(markerOptions);

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)
                .zoom(16)
                .build();
        mapView.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

    }

    /**
     * Two chained requests. The first fetches the trace event token for this imei and stores it in
     * AppStateManager; a null or empty token ends the chain. The second fetches the trace event
     * for that token, and when it succeeds isSharingTrip is set and the marker is redrawn with the
     * share-trip pin at latLng. invalidateOnlineInfo calls this right after addMarker, so latLng
     * is set by then.
     */
    private void getTraceEventToken() {
        new QDevices(
                AuthenticationManager.accessToken(getApplicationContext()),
                AuthenticationManager.refreshToken(getApplicationContext()),
                AppStateManager.getUserSkin(),
                getApplicationContext(),
                this,
                this)
                .getTraceeventToken(imei, new SimpleCallback<Response<String>>() {
                    @Override
                    public void done(Response<String> result) {
                        if (result.error != null) {
                            return;
                        }
                        if (result.value == null || result.value.equals("")) {
                            return;
                        }
                        AppStateManager.setTokenEvent(result.value);
                        new QDevices(
                                AuthenticationManager.accessToken(getApplicationContext()),
                                AuthenticationManager.refreshToken(getApplicationContext()),
                                AppStateManager.getUserSkin(),
                                getApplicationContext(),
                                AutomotorDetail.this,
                                AutomotorDetail.this)
                                .getTraceevent(AppStateManager.getTokenEvent(), new SimpleCallback<Response<TraceEvent>>() {
                                    @Override
                                    public void done(Response<TraceEvent> result) {

                                        if (result.error != null) {
                                            return;
                                        }

                                        isSharingTrip = true;
                                        addMarker(latLng.latitude, latLng.longitude);
                                    }
                                });
                    }
                });
    }

    /**
     * Fills the header and hands the unit's online info to invalidateOnlineInfo. The device is
     * cast to Automotor, so this screen needs a vehicle device. Example: plate "ABC123" and alias
     * "Truck" give "ABC123 / Truck", while an empty plate gives "Truck". The title is also stored
     * as the device name.
     */
    public void showDeviceInfo(Device info) {
        txtImei.setText(info.unit.imei);

        Automotor appAutomotor = (Automotor) info;
        if (appAutomotor.plate.isEmpty()) {
            txtName.setText(MessageFormat.format("{0}", info.unit.alias));
        } else {
            txtName.setText(MessageFormat.format("{0} / {1}", appAutomotor.plate, info.unit.alias));
        }


        AppStateManager.setDeviceName(txtName.getText().toString());
        // Shows the canbus row when the unit has canbus; nothing here hides it again.
        if(info.unit.hasCanbus){
            linearLayoutCanbusStatus.setVisibility(View.VISIBLE);
        }

        invalidateOnlineInfo(info.unit.onlineInfo);
    }



    /**
     * Applies one OnlineInfo to every status row, the marker and the sensor lists. It first
     * re-reads the SafeParking state and, after placing the marker, checks for a shared trip, so
     * both follow each update. Rows are set by separate ifs, so a state that matches none of them
     * leaves the previous icon and text.
     */
    private void invalidateOnlineInfo(OnlineInfo info) {

        getSafeParkingStatus();

        // Formats in the device's default locale: full weekday name, day, short month, year and
        // 24-hour time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd MMM, yyyy HH:mm:ss");
        Calendar c = Calendar.getInstance();

        DecimalFormat decimalFormat = new DecimalFormat("0.00");

        // The epochs are in seconds. Casting to long first makes the multiplication by 1000 run in
        // long; in int arithmetic, any value above 2,147,483 seconds would overflow.
        c.setTimeInMillis((long) info.epochLastGenerateTime * 1000L);
        txtLastTransmission.setText(dateFormat.format(c.getTime()));

        c.setTimeInMillis((long) info.epochLastMessagetime * 1000L);
        txtLastPosition.setText(dateFormat.format(c.getTime()));
        // Moves the marker and stores latLng before getTraceEventToken, which redraws the marker
        // at latLng.
        addMarker(info.lat, info.lng);
        getTraceEventToken();
        List<Sensor> temperatureSensorList = new ArrayList<>();

        // Builds the temperature list from readings above -800. Lower readings are skipped, but
        // each label keeps the sensor's position. Example: readings 21.5, -900 and 19 give "Sensor
        // 1" with "21.50 º" and "Sensor 3" with "19.00 º" in a locale with a point separator.
        for (int i = 0; i <= info.temperatureSensorsOnlineInfo.size() - 1; i++) {
            if (info.temperatureSensorsOnlineInfo.get(i).value > -800) {
                Sensor t = new Sensor();
                t.Number = "Sensor ".concat(String.valueOf(i + 1));
                t.Value = MessageFormat.format("{0} º", decimalFormat.format(Main.round(info.temperatureSensorsOnlineInfo.get(i).value, 2)));
                temperatureSensorList.add(t);
            }
        }


        //Info Transmission
        if (info.gpsReportState == GpsReportStates.OldGps) {
            // The GPS report state picks the icon and text shown through imgTransmissionStatus and
            // txtTransmissionStatus.
            imgTransmissionStatus.setImageResource(R.drawable.icon_gps_unknown);
            imgTransmissionStatus.setVisibility(View.VISIBLE);
            txtTransmissionStatus.setText(R.string.gps_old);
        }
        if (info.gpsReportState == GpsReportStates.NoGps) {
            imgTransmissionStatus.setImageResource(R.drawable.icon_gps_off);
            txtTransmissionStatus.setText(R.string.Off);
            imgTransmissionStatus.setVisibility(View.VISIBLE);
        }

        if (info.gpsReportState == GpsReportStates.GpsOk) {
            imgTransmissionStatus.setImageResource(R.drawable.icon_gps_on);
            txtTransmissionStatus.setText(R.string.on);
            imgTransmissionStatus.setVisibility(View.VISIBLE);
        }

        //Info GPS
        if (info.gprsReportState == GprsReportStates.OfOrOutOffCoverage) {
            // The GPRS state picks the icon on imgGpsStatus. Out of coverage also shrinks the text
            // to 14 sp, and Online does not restore that size. The icon is made visible whatever
            // the state.
            imgGpsStatus.setImageResource(R.drawable.icon_transmission_off);
            txtGpsStatus.setTextSize(14);
            txtGpsStatus.setText(R.string.out_of_cover);
        }

        if (info.gprsReportState == GprsReportStates.Online) {
            imgGpsStatus.setImageResource(R.drawable.icon_transmision_on);
            txtGpsStatus.setText(R.string.online);
        }
        imgGpsStatus.setVisibility(View.VISIBLE);

        //Info Battery

        if (info.batteryLevel <= 100 && info.batteryLevel > 50) {

            // Internal battery icon: above 50 up to 100 is full, above 25 up to 50 is middle,
            // above 0 up to 25 is low, and anything else (0, negative or over 100) gets the empty
            // icon. Example: 30 gives middle and 0 gives empty.
            imgBatteryStatus.setImageResource(R.drawable.icon_battery_full);

        } else if (info.batteryLevel <= 50 && info.batteryLevel > 25) {

            imgBatteryStatus.setImageResource(R.drawable.icon_battery_middle);

        } else if (info.batteryLevel <= 25 && info.batteryLevel > 0) {

            imgBatteryStatus.setImageResource(R.drawable.icon_battery_low);
        } else {
            imgBatteryStatus.setImageResource(R.drawable.icon_battery_null);
        }

        txtBatteryStatus.setText(MessageFormat.format("{0} %", info.batteryLevel));

        // The battery row is hidden here and shown again below only when the unit is not on
        // external power.
        linearBatteryInfo.setVisibility(View.GONE);

        //Info Ignition

        if (info.ignitionState == IgnitionStates.On) {
            // Ignition on, off and unknown each set the icon, its visibility and the text.
            imgIgnitionStatus.setImageResource(R.drawable.icon_ignition_on);
            imgIgnitionStatus.setVisibility(View.VISIBLE);
            txtIgnitionStatus.setText(R.string.ignition_on);
        }
        if (info.ignitionState == IgnitionStates.Off) {
            imgIgnitionStatus.setImageResource(R.drawable.icon_ignition_off);
            imgIgnitionStatus.setVisibility(View.VISIBLE);
            txtIgnitionStatus.setText(R.string.ignition_off);
        }
        if (info.ignitionState == IgnitionStates.Unknown) {
            imgIgnitionStatus.setImageResource(R.drawable.icon_ignition_unknown);
            imgIgnitionStatus.setVisibility(View.VISIBLE);
            txtIgnitionStatus.setText(R.string.ignition_unknown);
        }

        if (!info.externalPowerSupply) {
            linearBatteryInfo.setVisibility(View.VISIBLE);
        }

        // The header shows the first of sensors 0 to 3 whose value is above -800. An index the
        // list does not hold does not qualify. If none of the four qualifies, the whole
        // temperature block is hidden.
        if (info.temperatureSensorsOnlineInfo.size() > 0 && info.temperatureSensorsOnlineInfo.get(0).value > -800) {
            imgTemperatureStatus.setVisibility(View.VISIBLE);
            txtTemperatureStatus.setVisibility(View.VISIBLE);
            txtTemperatureStatus.setText(MessageFormat.format("{0}º", decimalFormat.format(Main.round(info.temperatureSensorsOnlineInfo.get(0).value, 2))));

        } else if (info.temperatureSensorsOnlineInfo.size() > 1 && info.temperatureSensorsOnlineInfo.get(1).value > -800) {
            imgTemperatureStatus.setVisibility(View.VISIBLE);
            txtTemperatureStatus.setVisibility(View.VISIBLE);
            txtTemperatureStatus.setText(MessageFormat.format("{0}º", decimalFormat.format(Main.round(info.temperatureSensorsOnlineInfo.get(1).value, 2))));
        } else if (info.temperatureSensorsOnlineInfo.size() > 2 && info.temperatureSensorsOnlineInfo.get(2).value > -800) {
            imgTemperatureStatus.setVisibility(View.VISIBLE);
            txtTemperatureStatus.setVisibility(View.VISIBLE);
            txtTemperatureStatus.setText(MessageFormat.format("{0}º", decimalFormat.format(Main.round(info.temperatureSensorsOnlineInfo.get(2).value, 2))));
        } else if (info.temperatureSensorsOnlineInfo.size() > 3 && info.temperatureSensorsOnlineInfo.get(3).value > -800) {
            imgTemperatureStatus.setVisibility(View.VISIBLE);
            txtTemperatureStatus.setVisibility(View.VISIBLE);
            txtTemperatureStatus.setText(MessageFormat.format("{0}º", decimalFormat.format(Main.round(info.temperatureSensorsOnlineInfo.get(3).value, 2))));
        } else {
            linearLayoutTemperatureInfo.setVisibility(View.GONE);

        }

        // Mileage is rounded to whole km and passed as a String, so MessageFormat adds no grouping
        // separators; 12345.6 becomes "12346 Km". The same rounded value is stored as the current
        // odometer.
        txtOdometerStatus.setText(MessageFormat.format("{0} Km", String.valueOf(Math.round(info.currentMileage))));
        AppStateManager.setCurrentOdometer(Math.round(info.currentMileage));

        // Speed uses String.format with the default locale, so 42.5 prints as "42.50" or "42,50"
        // depending on the locale.
        txtLastSpeed.setText(MessageFormat.format("{0} {1} Km/h", this.getResources().getString(R.string.last_speed), String.format("%.2f", info.speed)));

        // Users who are not drivers lose the connected driver button.
        if (!AppStateManager.isUserDriver()) {
            connectedDriver.setVisibility(View.GONE);
        }
        // With two or more kept readings, the list replaces the single header text and is resized
        // to fit every row. With one or none, the header set above stays.
        if (temperatureSensorList.size() > 1) {
            temperatureSensorsListView.setVisibility(View.VISIBLE);
            txtTemperatureStatus.setVisibility(View.GONE);
            temperatureSensorAdapter = new TemperatureSensorListAdapter(Main.context, temperatureSensorList);
            temperatureSensorsListView.setAdapter(temperatureSensorAdapter);
            setTemperatureSensorsListViewAutoSize();
            txtTemperatureStatus.setVisibility(View.GONE);
        }
        List<Sensor> humiditySensorList = new ArrayList<>();

        for (int i = 0; i <= info.humiditySensorsOnlineInfo.size() - 1; i++) {
            if (info.humiditySensorsOnlineInfo.get(i).value > -800) {
                Sensor t = new Sensor();
                t.Number = "Sensor ".concat(String.valueOf(i + 1));
                t.Value = MessageFormat.format("{0}%", decimalFormat.format(Main.round(Double.parseDouble(String.valueOf(info.humiditySensorsOnlineInfo.get(i).value)), 2)));
                humiditySensorList.add(t);
            }
        }
        // One kept humidity reading is shown as text in the humidity row, and two or more fill the
        // list instead. With none, the row keeps its earlier visibility, hidden unless a previous
        // update showed it. The value goes through String and back to double before formatting, so
        // 55 becomes "55.00%".
        if (humiditySensorList.size() == 1) {
            linearLayoutHumidityInfo.setVisibility(View.VISIBLE);
            txtHumidityStatus.setVisibility(View.VISIBLE);
            txtHumidityStatus.setText(MessageFormat.format("{0}", humiditySensorList.get(0).Value));
        }

        if (humiditySensorList.size() > 1) {
            linearLayoutHumidityInfo.setVisibility(View.VISIBLE);
            humiditySensorsListView.setVisibility(View.VISIBLE);
            txtHumidityStatus.setVisibility(View.GONE);
            humiditySensorAdapter = new HumiditySensorListAdapter(Main.context, humiditySensorList);
            humiditySensorsListView.setAdapter(humiditySensorAdapter);
            setHumiditySensorsListViewAutoSize();

        }

        // The external battery row shows only when webExternalBatteryColor is not empty. The icon
        // is red for 0 to 20, orange above 20 and below 50, and green for 50 to 100; a level
        // outside 0 to 100 keeps the previous icon. Example: 35 gives orange.
        if (!info.webExternalBatteryColor.isEmpty()) {
            if (info.externalBatteryLevel >= 0 && info.externalBatteryLevel <= 20) {
                imgExternalBattery.setImageResource(R.drawable.icon_external_battery_red);
            } else if (info.externalBatteryLevel > 20 && info.externalBatteryLevel < 50) {
                imgExternalBattery.setImageResource(R.drawable.icon_external_battery_orange);
            } else if (info.externalBatteryLevel >= 50 && info.externalBatteryLevel <= 100) {
                imgExternalBattery.setImageResource(R.drawable.icon_external_battery_green);
            }

            linearLayoutExternalBattery.setVisibility(View.VISIBLE);
            txtExternalBatteryLevel.setText(String.valueOf(info.externalBatteryLevel).concat(" %"));
        } else {

            linearLayoutExternalBattery.setVisibility(View.GONE);
        }
    }

    /**
     * Work goes through runOnUiThread, so the view changes happen on the UI thread whatever thread
     * the socket uses. It stores the registered command as the request-location status and shows
     * the progress icon, leaving the enabled state as the tap set it.
     */
    @Override
    public void onRequestLocationCommandRegistered(final DeviceCommand deviceCommand) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AppStateManager.setCommandStatusByKey("RequestLocationCommandStatus", deviceCommand);

                btnSendPoleoCommand.setBackground(getResources().getDrawable(R.drawable.icon_poleo_progress));
            }

        });
    }

    /**
     * Shows the rejection dialog. The positive button's listener is replaced after show because
     * the dialog's buttons exist only once it is shown. That listener resets the status to
     * NotSupported, redraws the button and dismisses the dialog itself, since a replaced listener
     * no longer closes it. The negative button just closes it and leaves the status unchanged.
     */
    @Override
    public void onRequestLocationCommandRejected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder dialog = createDialog(getResources().getString(R.string.request_location_command_rejected));
                final AlertDialog alert = dialog.create();
                alert.show();
                Button btn = alert.getButton(DialogInterface.BUTTON_POSITIVE);

                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppStateManager.setCommandStatusByKey("RequestLocationCommandStatus", DeviceCommandStatus.NotSupported);
                        invalidateRequestButton();
                        alert.dismiss();
                    }
                });
            }
        });
    }

    /**
     * The Inmobilize, Deinmobilize and OpenDoors callbacks have no effect on this screen.
     */
    @Override
    public void onInmobilizeCommandRegistered(DeviceCommand deviceCommandMessage) {
    }

    @Override
    public void onInmobilizeCommandRejected() {
    }

    @Override
    public void onDeinmobilizeCommandRegistered(DeviceCommand deviceCommandMessage) {
    }

    @Override
    public void onDeinmobilizeCommandRejected() {

    }

    /**
     * Takes connectionId from any socket message that carries one, replacing the previous value. A
     * message without it, or invalid JSON, only prints a stack trace.
     */
    @Override
    public void onCommandMessage(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            this.connectionId = jsonObject.getString("connectionId");

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onOpenDoorsCommandRegistered(DeviceCommand deviceCommandMessage) {

    }

    @Override
    public void onOpenDoorsCommandRejected() {

    }

    /**
     * Maps the stored status to the button. By default it shows the enabled request icon; Pending,
     * Sent and Received show the disabled progress icon; Success and Fail show their own enabled
     * icon and start the 60-second reset timer. NotSupported and any other value keep the default.
     * It posts to the UI thread because broadcast receivers and socket and network callbacks call
     * it.
     */
    private void invalidateRequestButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                int requestLocationCommandStatus = AppStateManager.getRequestLocationCommandStatus();

                btnSendPoleoCommand.setBackground(getResources().getDrawable(R.drawable.icon_poleo_request));
                btnSendPoleoCommand.setEnabled(true);

                if (requestLocationCommandStatus == DeviceCommandStatus.Pending || requestLocationCommandStatus == DeviceCommandStatus.Sent || requestLocationCommandStatus == DeviceCommandStatus.Received) {
                    btnSendPoleoCommand.setBackground(getResources().getDrawable(R.drawable.icon_poleo_progress));
                    btnSendPoleoCommand.setEnabled(false);
                }

                if (requestLocationCommandStatus == DeviceCommandStatus.Success) {
                    btnSendPoleoCommand.setBackground(getResources().getDrawable(R.drawable.icon_poleo_success));
                    btnSendPoleoCommand.setEnabled(true);
                    updatePoleoIcon();
                }
                if (requestLocationCommandStatus == DeviceCommandStatus.Fail) {
                    btnSendPoleoCommand.setBackground(getResources().getDrawable(R.drawable.icon_poleo_fail));
                    btnSendPoleoCommand.setEnabled(true);
                    updatePoleoIcon();
                }
            }
        });
    }

    /**
     * After 60 000 ms, counted in 1 000 ms ticks that do nothing, the button returns to the
     * enabled request icon. Only the icon is reset; the stored status stays Success or Fail, so
     * the next tap still clears it instead of sending. Each call starts its own timer, and none is
     * cancelled.
     */
    private void updatePoleoIcon() {
        new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                btnSendPoleoCommand.setEnabled(true);
                btnSendPoleoCommand.setBackground(getResources().getDrawable(R.drawable.icon_poleo_request));
            }
        }.start();
    }

    /**
     * Builds a dialog from generic_dialog that shows only the message, with OK and Cancel buttons
     * whose listeners are empty, so by default either button just closes it.
     */
    private AlertDialog.Builder createDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View alertlayout = inflater.inflate(R.layout.generic_dialog, null, false);
        TextView text = (TextView) alertlayout.findViewById(R.id.lblName);
        text.setText(message);
        alertlayout.findViewById(R.id.lblHint).setVisibility(View.GONE);
        alertlayout.findViewById(R.id.txtValue).setVisibility(View.GONE);
        builder.setView(alertlayout)
                .setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setNegativeButton(getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        return builder;
    }

    @Override
    public void onCustomCoachMarkButtonClick() {
    }

    /**
     * Sizes the list to show every row: the sum of each row's unconstrained height plus one
     * divider between each pair. Example: three 48 px rows with 2 px dividers give 144 + 2 × 2 =
     * 148 px.
     */
    private void setTemperatureSensorsListViewAutoSize() {
        ListAdapter adapter = temperatureSensorsListView.getAdapter();
        if (adapter != null) {
            int totalHeight = 0;
            for (int i = 0; i < adapter.getCount(); i++) {
                View view = adapter.getView(i, null, temperatureSensorsListView);
                if (view != null) {
                    // measure(0, 0) passes MeasureSpec UNSPECIFIED for both dimensions, so each
                    // row reports its natural height.
                    view.measure(0, 0);
                    totalHeight += view.getMeasuredHeight();
                }
            }
            ViewGroup.LayoutParams layoutParams = temperatureSensorsListView.getLayoutParams();
            layoutParams.height = totalHeight + (temperatureSensorsListView.getDividerHeight())
                    * (adapter.getCount() - 1);
            temperatureSensorsListView.setLayoutParams(layoutParams);
            temperatureSensorsListView.requestLayout();
        }
    }

    /**
     * Same sizing as the temperature list, applied to the humidity list; here every row view is
     * measured without a null check.
     */
    private void setHumiditySensorsListViewAutoSize() {
        ListAdapter adapter = humiditySensorsListView.getAdapter();
        if (adapter != null) {
            int totalHeight = 0;
            for (int i = 0; i < adapter.getCount(); i++) {
                View view = adapter.getView(i, null, humiditySensorsListView);
                view.measure(0, 0);
                totalHeight += view.getMeasuredHeight();
            }
            ViewGroup.LayoutParams layoutParams = humiditySensorsListView.getLayoutParams();
            layoutParams.height = totalHeight + (humiditySensorsListView.getDividerHeight())
                    * (adapter.getCount() - 1);
            humiditySensorsListView.setLayoutParams(layoutParams);
            humiditySensorsListView.requestLayout();
        }
    }

    /**
     * A 401 signs the user out; other HTTP errors are ignored here.
     */
    @Override
    public void onHttpError(HttpError error) {
        if(error.getHttpStatusCode() == 401){
            AppStateManager.signOut();
        }
    }

    /**
     * Keeps the map for later drawing and enables the zoom controls and map toolbar. When the
     * native map flag is off, it hides the base map and draws 256 × 256 px tiles from the app's
     * tile service URL instead.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapView = googleMap;
        if (mapView == null) return;
        mapView.getUiSettings().setZoomControlsEnabled(true);
        mapView.getUiSettings().setMapToolbarEnabled(true);

        if (!Boolean.valueOf(AppStateManager.getHasMobileNativeMap())) {
            mapView.setMapType(GoogleMap.MAP_TYPE_NONE);
            String url = getString(R.string.lw_tile_service_url);
            MyUrlTileProvider tileProvider = new MyUrlTileProvider(256, 256, url);
            mapView.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
        }

        // Logs a zoom event only for REASON_API_ANIMATION moves, which the Maps SDK reports for
        // non-gesture user actions such as the zoom controls. The camera animation in addMarker
        // counts as a developer animation and is not logged.
        mapView.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                if(reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION){
                    AnalyticsTrackingManagerRepository.logEvent("device_detail_map_zoom_select");
                }
            }
        });
        // A position that arrived before the map is drawn now, with the safe parking circle.
        if (latLng != null) {
            addMarker(latLng.latitude, latLng.longitude);
            getSafeParkingStatus();
        }
    }

    /**
     * Stores the refreshed tokens, so later queries, which read AuthenticationManager when they
     * are built, use them.
     */
    @Override
    public void onRefreshToken(Authentication authentication) {
        AuthenticationManager.upsertAuthInfo(authentication,this);
    }
}
