/*
 * Shows one tracked device on a detail screen. The IMEI from the launching intent keys every
 * query, and the device record from getMe fills the header. invalidateOnlineInfo then paints the
 * position, status icons, sensor readings, odometer and speed. Fresh online info arrives as
 * broadcasts only while the screen is resumed, because onResume starts OnlineInfoBackgroundService
 * and onPause stops it. The request-location button sends a command using a connection id learned
 * from the command socket, and it mirrors a status kept in AppStateManager under
 * RequestLocationCommandStatus. Safe parking is toggled through a confirmation fragment and drawn
 * as a circle on a map that loads asynchronously, so the asynchronous callbacks share the latLng,
 * marker and circle fields.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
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
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the error, token-refresh, command, coach-mark and map-ready listener at once. Each query
 * object below is built from the current access and refresh tokens, the user skin and the app
 * context, with this activity passed twice as the last two arguments. Every request result comes
 * back here through a SimpleCallback.
 */
public class CommonDeviceDetail extends AppCompatActivity
        implements OnHttpErrorListener, DeviceCommandsListener, CoachMarkInterface, OnMapReadyCallback,
        OnRefreshTokenListener {

    /**
     * Progress overlay over the wrapper frame. It is created in initViews, shown once the first
     * getMe request is queued, and hidden in onGetMeCompleted, which also runs on an error
     * response.
     */
    ProgressView loading;

    ArrayNode commandsIds;
    /**
     * Read from the launching intent in onCreate and never reassigned. It keys every query and
     * picks the matching entry out of online-info broadcasts.
     */
    private String imei;
    /**
     * Overwritten by each socket message in onCommandMessage and sent with every request-location
     * command. It stays null until the first message carrying a connectionId is parsed.
     */
    private String connectionId;
    /**
     * Created on a background thread in initSocket, so it may still be null while the screen is
     * already showing.
     */
    private DeviceCommandsManager commandManager;
    /**
     * Null until onMapReady. addMarker and addRadio return early while it is null, and onMapReady
     * redraws what they skipped.
     */
    private GoogleMap mapView;

    /**
     * View references bound in initViews. invalidateOnlineInfo and the click handlers rely on them
     * being set before any callback arrives.
     */
    private TextView txtName;
    private TextView txtImei;
    private TextView txtBatteryStatus;
    private TextView txtIgnitionStatus;
    private TextView txtLastTransmission;
    private TextView txtLastPosition;
    private TextView txtTransmissionStatus;
    private TextView txtGpsStatus;
    private TextView txtAddressInfo;
    private TextView txtOdometerStatus;
    private TextView txtTemperatureStatus;
    private TextView txtCommonLastSpeed;

    private ImageView imgTransmissionStatus;
    private ImageView imgGpsStatus;
    private ImageView imgBatteryStatus;
    private ImageView imgIgnitionStatus;
    private ImageView imgTemperatureStatus;
    private ImageView btnSendPoleoCommand;

    private LinearLayout linearTemperatureInfo;
    private LinearLayout linearIgnitionInfo;
    private LinearLayout linearBatteryInfo;
    private LinearLayout linearLayoutPatchOdometer;
    private LinearLayout linearLayoutNotificationsMailbox;

    private LinearLayout lnCommandsList;
    private LinearLayout lnlShareTrip;
    private LinearLayout lnOpenDoorCommand;
    private LinearLayout lnLockCommand;
    private Button connectedDriver;


    private LinearLayout lnlCommonTrips;
    private LinearLayout lnlCommonAlerts;
    private LinearLayout lnlCommonHistory;

    private LinearLayout lnlMaintenance;
    private LinearLayout lnlSafeParking;
    private LinearLayout lnSendCommandsTitle;
    private LinearLayout lnlCommonAddress;
    private LinearLayout linearLayoutHumidityInfo;

    private boolean validateFromPush = false;

    /**
     * Both adapters are rebuilt from scratch on each invalidateOnlineInfo call that finds more
     * than one passing sensor of their kind.
     */
    private TemperatureSensorListAdapter sensorAdapter;
    private HumiditySensorListAdapter humiditySensorAdapter;
    /**
     * The single safe parking circle on the map. addRadio is the only place that adds a circle and
     * it removes the previous one first, so at most one is drawn.
     */
    private Circle circle;

    private ListView temperatureSensorsListView;
    private ListView humiditySensorsListView;
    private TextView txtHumidityStatus;

    /**
     * One fragment instance serves every confirmation for the life of the activity.
     * showSafeParkingFragment checks isAdded, so a second tap does not add it twice.
     */
    private SafeParkingConfirmationFragment safeParkingConfirmation = SafeParkingConfirmationFragment.newInstance();
    /**
     * Address of the latest position fetched by updateOnlineInfo; it fills the confirmation
     * message.
     */
    private String currentAddres = "";
    /**
     * Address of the circle drawn last by addRadio, used in the deactivation message.
     * updateOnlineInfo draws its preview circle only while safe parking is off, so while it is on
     * this holds the address of the active area.
     */
    private String lastSafeParkingAddress = "";
    private Marker deviceMarker;
    /**
     * Last known device position, set by addMarker and updateOnlineInfo and never cleared. The
     * share, driver, address and map-ready paths all return or skip while it is null.
     */
    private LatLng latLng;
    /**
     * Set to true once a trace event is fetched, after which addMarker draws the share-trip
     * pushpin instead of the normal marker. Nothing in this class sets it back to false.
     */
    private Boolean isSharingTrip = false;

    /**
     * Order matters here. The IMEI must be read before any query, and initViews must run before
     * the getMe callback and the receivers touch views. getSafeParkingStatus runs before the map
     * exists, so addRadio skips its circle; onMapReady repeats the call once a position is known.
     * The command receiver lives from here to onDestroy, while the online-info receiver follows
     * onResume and onPause.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_device_detail);
        // Precondition: the launching intent must carry an "imei" string extra. Without any
        // extras, getExtras returns null and this line throws.
        imei = getIntent().getExtras().getString("imei");
        showCarousel();
        initSocket();
        initActionBar();
        initViews();
        getSafeParkingStatus();
        // The request carries the current locale's language code, such as "en", and its response
        // is handled in onGetMeCompleted.
        new QDevices(AuthenticationManager.accessToken(getApplicationContext()),
                AuthenticationManager.refreshToken(getApplicationContext()), AppStateManager.getUserSkin(),
                getApplicationContext(), this, this)
                .getMe(
                        imei, getResources().getConfiguration().locale.getLanguage().toString(),
                        new SimpleCallback<Response<Device>>() {
                            @Override
                            public void done(Response<Device> response) {
                                onGetMeCompleted(response);
                            }
                        }
                );
        // Shown after the request is queued. onGetMeCompleted hides it whether the response
        // succeeded or not.
        loading.show();
        // The broadcast extra "data" holds JSON mapping device IMEIs to OnlineInfo objects. Only
        // the entry whose key equals this screen's IMEI is rendered. Map keys are unique, so a
        // batch for several devices causes at most one invalidateOnlineInfo call.
        newOnlineInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String data = intent.getExtras().getString("data");
                try {
                    ObjectMapper objectMapper = new ObjectMapper();
                    Map<String, OnlineInfo> map = objectMapper.readValue(data,
                            new TypeReference<Map<String, OnlineInfo>>() {
                            });
                    for (Map.Entry<String, OnlineInfo> parentInfo : map.entrySet()) {
                        OnlineInfo onlineInfo = parentInfo.getValue();
                        if (imei.equals(parentInfo.getKey().toString())) {
                            invalidateOnlineInfo(onlineInfo);
                        }
                    }
                } catch (IOException e) {
                    Log.e("Exception", e.toString());
                }
            }
        };
        // Receives request-location status updates. The status is stored first, so
        // invalidateRequestButton reads the new value. On Success the device is fetched again, so
        // the new position reaches the map through onGetMeCompleted. On every status the button is
        // redrawn.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                // Precondition: the "command" extra must be present as a serialized
                // DeviceCommandLegacy, since its status field is read below.
                DeviceCommandLegacy command = (DeviceCommandLegacy) extras.getSerializable("command");
                AppStateManager.setCommandStatusByKey("RequestLocationCommandStatus", command);
                validateFromPush = true;
                if (command.status == Main.DeviceCommandStatus.Success) {


                    new QDevices(
                            AuthenticationManager.accessToken(getApplicationContext()),
                            AuthenticationManager.refreshToken(getApplicationContext()),
                            AppStateManager.getUserSkin(), getApplicationContext(), CommonDeviceDetail.this,
                            CommonDeviceDetail.this)
                            .getMe(imei,
                                    getResources().getConfiguration().locale.getLanguage().toString(),
                                    new SimpleCallback<Response<Device>>() {
                                        @Override
                                        public void done(Response<Device> response) {
                                            onGetMeCompleted(response);
                                        }
                                    });

                }
                invalidateRequestButton();
            }
        };
        // Registered as not exported, so broadcasts from other apps are not delivered to this
        // receiver.
        ContextCompat.registerReceiver(this, receiver,
                new IntentFilter("com.lw.tracking.mobile.cloudgps.DeviceCommand"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Builds the command manager and opens its socket on an AsyncTask thread, keeping this work
     * off the main thread. Any exception is caught and dropped. The screen then runs without
     * socket messages, and connectionId stays null for later commands.
     */
    private synchronized void initSocket() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    commandManager = new DeviceCommandsManager(CommonDeviceDetail.this, getApplicationContext());
                    commandManager.initSocket(AppStateManager.getUserId(),
                            AppStateManager.retrieveWebSocket(),
                            getApplicationContext().getPackageName(),
                            String.valueOf(AppStateManager.getUserId()));
                } catch (Exception e) {

                }
                return null;
            }
        }.execute();
    }

    /**
     * Mirrors onResume, so the online-info receiver and the background service exist only while
     * the screen is in the foreground. The unregister must stay paired with the registration in
     * onResume, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(newOnlineInfoReceiver);
        Intent intent = new Intent(this, OnlineInfoBackgroundService.class);
        stopService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTrackingManagerRepository
                .setScreenView(this, this.getClass().getName(), "device_detail_screen");
        ContextCompat.registerReceiver(this, newOnlineInfoReceiver,
                new IntentFilter(Main.IntentFilters.NewOnlineInfo),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        Intent intent = new Intent(this, OnlineInfoBackgroundService.class);
        // From API 26 the service is started with startForegroundService; older versions use plain
        // startService.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        // Re-reads the last command result from the server on every resume, so the button reflects
        // the server state even when no command broadcast arrived.
        fetchCommandStatus();
    }

    /**
     * Both are assigned in onCreate. The first follows onResume and onPause; the second lives from
     * onCreate to onDestroy.
     */
    BroadcastReceiver newOnlineInfoReceiver;
    BroadcastReceiver receiver;

    /**
     * Builds a coach mark with a single image, the location-request carousel picture, and shows it
     * over this activity. The numeric settings are passed to CoachMark as they stand.
     */
    private void showCarousel() {
        ArrayList<Integer> coachMarkImage = new ArrayList<>();
        coachMarkImage.add(R.drawable.carousel_location_request);
        CoachMarkButtonSettings coachMarkButtonSettings = new CoachMarkButtonSettings(0, 4, 0);
        CoachMark coachMark = new CoachMark(this, 1, coachMarkImage,
                coachMarkButtonSettings);
        coachMark.showCoachMarkOnActivity(5);
    }

    /**
     * Restores the request-location button from the server's last result. Nothing is fetched while
     * the stored status is NotSupported, which is also the value the button tap and the rejection
     * dialog store to reset the button. An error response leaves the stored status and the button
     * untouched. Otherwise the server's numeric status is stored and invalidateRequestButton maps
     * it to an icon.
     */
    private void fetchCommandStatus() {

        if (AppStateManager.getRequestLocationCommandStatus() == Main.DeviceCommandStatus.NotSupported) {
            return;
        }
        new QDevices(
                AuthenticationManager.accessToken(getApplicationContext()),
                AuthenticationManager.refreshToken(getApplicationContext()),
                AppStateManager.getUserSkin(), getApplicationContext(), this, this)
                .getLastRequestLocationCommandResult(imei, new SimpleCallback<Response<JsonNode>>() {
                    @Override
                    public void done(Response<JsonNode> response) {
                        if (response.error != null) return;
                        // With no command for this device, another device's result must not stay.
                        if (response.value.get("noCommand").asBoolean()) {
                            AppStateManager.setCommandStatusByKey("RequestLocationCommandStatus",
                                    Main.DeviceCommandStatus.NotSupported);
                            invalidateRequestButton();
                            return;
                        }
                        AppStateManager.setCommandStatusByKey("RequestLocationCommandStatus",
                                response.value.get("status").asInt());
                        invalidateRequestButton();
                    }
                });
    }

    /**
     * Configures the support action bar with a custom layout and a back arrow. getSupportActionBar
     * returns null when the theme has no action bar; the catch turns that into a printed stack
     * trace instead of a crash.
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
            ex.printStackTrace();
        }
    }

    /**
     * The action bar's back arrow behaves like the system back key. Other items go to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pairs with the command receiver registration in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * Binds every view and click handler, so it must run before any callback that touches views.
     * The map is requested asynchronously, and onMapReady sets mapView later.
     */
    private void initViews() {
        loading = new ProgressView((FrameLayout) findViewById(R.id.commonDeviceWrapper));
        // initViews runs only from onCreate, where mapView is still null, so the map is requested
        // once per creation.
        if (mapView == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.commonMapView))
                    .getMapAsync(this);
        }
        txtName = (TextView) findViewById(R.id.lblCommonDevicePlate);
        txtImei = (TextView) findViewById(R.id.lblCommonDeviceImei);
        txtLastTransmission = (TextView) findViewById(R.id.txtCommonLastTransmission);
        txtLastPosition = (TextView) findViewById(R.id.txtCommonLastPosition);
        txtIgnitionStatus = (TextView) findViewById(R.id.lblCommonIgnitionStatus);
        txtCommonLastSpeed = (TextView) findViewById(R.id.txtCommonLastSpeed);
        txtTransmissionStatus = (TextView) findViewById(R.id.lblCommonTransmissionStatus);
        txtGpsStatus = (TextView) findViewById(R.id.lblCommonGpsStatus);
        txtBatteryStatus = (TextView) findViewById(R.id.lblCommonBatteryStatus);
        txtOdometerStatus = (TextView) findViewById(R.id.lblCommonOdometerStatus);
        txtTemperatureStatus = (TextView) findViewById(R.id.common_temperature_status_textview);
        txtHumidityStatus = (TextView) findViewById(R.id.common_humidity_sensor_status_text_view);
        linearIgnitionInfo = (LinearLayout) findViewById(R.id.lnlCommonIgnition);
        linearBatteryInfo = (LinearLayout) findViewById(R.id.lnlCommonBatteryInfo);
        linearTemperatureInfo = (LinearLayout) findViewById(R.id.lnlCommonTemperatureInfo);
        linearLayoutPatchOdometer = (LinearLayout) findViewById(R.id.linearLayoutPatchOdometer);
        linearLayoutHumidityInfo = (LinearLayout) findViewById(R.id.humidity_info_linear_layout);
        // The humidity block starts hidden. invalidateOnlineInfo shows it once at least one
        // humidity sensor passes.
        linearLayoutHumidityInfo.setVisibility(View.GONE);


        imgTransmissionStatus = (ImageView) findViewById(R.id.commonGpsStatus);
        imgGpsStatus = (ImageView) findViewById(R.id.commonTransmissionStatus);
        imgBatteryStatus = (ImageView) findViewById(R.id.commonBatteryStatus);
        imgIgnitionStatus = (ImageView) findViewById(R.id.commonIgnitionStatus);
        imgTemperatureStatus = (ImageView) findViewById(R.id.commonTemperatureStatus);
        connectedDriver = (Button) findViewById(R.id.connected_driver);

        lnlCommonTrips = (LinearLayout) findViewById(R.id.lnlCommonTrips);
        // The trips, alerts, history and maintenance rows each open their screen with the IMEI as
        // the only extra.
        lnlCommonTrips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CommonDeviceDetail.this, Trips.class);
                intent.putExtra("imei", imei);
                startActivity(intent);
            }
        });
        lnlCommonAlerts = (LinearLayout) findViewById(R.id.lnlCommonAlerts);
        lnlCommonAlerts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CommonDeviceDetail.this, Alerts.class);
                intent.putExtra("imei", imei);
                startActivity(intent);
            }
        });
        lnlCommonHistory = (LinearLayout) findViewById(R.id.lnlCommonHistory);
        lnlCommonHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CommonDeviceDetail.this, History.class);
                intent.putExtra("imei", imei);
                startActivity(intent);
            }
        });
        lnlMaintenance = (LinearLayout) findViewById(R.id.lnlMaintenance);
        lnlMaintenance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CommonDeviceDetail.this, Maintenance.class);
                intent.putExtra("imei", imei);
                startActivity(intent);
            }
        });
        lnlSafeParking = (LinearLayout) findViewById(R.id.lnlSafeParking);
        lnlSafeParking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation only appears after fresh online info arrives, through
                // onGetOnlineInfoCompleted and updateOnlineInfo.
                invalidateSafeParkingMessage();
            }
        });
        // Toggles between two layouts. With the overview hidden, a tap gives it weight 1 and
        // height 0, so its height comes from its weight share. It also switches to the maximize
        // icon and hides the address row. With the overview visible, a tap gives it weight 0,
        // hides it, switches to the minimize icon, shows the address row and then looks up the
        // address of latLng.
        findViewById(R.id.btnExpandMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (findViewById(R.id.commonOverview).getVisibility() == View.GONE) {
                    LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT);
                    params.weight = 1.0f;
                    params.height = 0;
                    findViewById(R.id.commonOverview).setLayoutParams(params);
                    v.setBackground(getResources().getDrawable(R.drawable.btn_maximize));
                    lnlCommonAddress.setVisibility(View.GONE);
                    findViewById(R.id.commonOverview).setVisibility(View.VISIBLE);
                } else {
                    LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT);
                    params.weight = 0f;
                    params.height = 0;
                    findViewById(R.id.commonOverview).setLayoutParams(params);
                    v.setBackground(getResources().getDrawable(R.drawable.btn_minimize));
                    // The row is shown before the lookup starts, so on an error response it keeps
                    // whatever text it held before.
                    lnlCommonAddress.setVisibility(View.VISIBLE);
                    findViewById(R.id.commonOverview).setVisibility(View.GONE);
                    // Before a position has arrived there is nothing to look up.
                    if (latLng == null) return;
                    new QLocation(
                            AuthenticationManager.accessToken(getApplicationContext()),
                            AuthenticationManager.refreshToken(getApplicationContext()),
                            AppStateManager.getUserSkin(), getApplicationContext(), CommonDeviceDetail.this,
                            CommonDeviceDetail.this)
                            .getAddressComplete(latLng,
                                    new SimpleCallback<Response<JsonNode>>() {
                                        @Override
                                        public void done(Response<JsonNode> response) {
                                            if (response.error != null) {
                                                return;
                                            }
                                            // The address is read from value.fullAddress in the
                                            // response body.
                                            txtAddressInfo
                                                    .setText(response.value.get("value").get("fullAddress").asText());
                                            lnlCommonAddress.setVisibility(View.VISIBLE);
                                        }
                                    });
                }
            }
        });

        lnlShareTrip = (LinearLayout) findViewById(R.id.lnlShareTrip);
        lnlShareTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // latLng is set only once a position has arrived, through addMarker or
                // updateOnlineInfo; until then this tap does nothing. finish() closes this screen
                // after ShareTrip is opened.
                if (latLng == null) return;
                Intent intent = new Intent(CommonDeviceDetail.this, ShareTrip.class);
                intent.putExtra("imei", imei);
                intent.putExtra("lat", latLng.latitude);
                intent.putExtra("lng", latLng.longitude);
                intent.putExtra("previewActivity", "CommonDeviceDetail");
                startActivity(intent);
                finish();
            }
        });

        // Opens the notifications mailbox with no extras, so that screen gets no IMEI from here.
        linearLayoutNotificationsMailbox = (LinearLayout) findViewById(R.id.natifications_mailbox_linear_layout);
        linearLayoutNotificationsMailbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CommonDeviceDetail.this, NotificationsMailbox.class);
                startActivity(intent);
            }
        });

        btnSendPoleoCommand = (ImageView) findViewById(R.id.btnCommonPoleoCommand);
        // A tap while the stored status is Success or Fail only resets it to NotSupported, which
        // invalidateRequestButton shows as the idle request icon. Any other status sends a new
        // command. The button is disabled before sending. Only a later invalidateRequestButton
        // call enables it again: from the command broadcast, the rejection dialog's OK, a resume
        // fetch, or the countdown it starts.
        btnSendPoleoCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int status = AppStateManager.getRequestLocationCommandStatus();
                btnSendPoleoCommand.setEnabled(true);
                if (status == Main.DeviceCommandStatus.Success ||
                        status == Main.DeviceCommandStatus.Fail) {
                    AppStateManager.setCommandStatusByKey("RequestLocationCommandStatus",
                            Main.DeviceCommandStatus.NotSupported);
                    invalidateRequestButton();
                } else {
                    // The command names this user as both user and sender, sets the app package as
                    // source, and fills parse_receiver_id with the device's ANDROID_ID while
                    // reply_using_parse is set. Its status starts at 0.
                    RequestLocationCommand command = new RequestLocationCommand();
                    command.user_id = AppStateManager.getUserId();
                    command.imei = imei;
                    command.ttl = 60;
                    command.parse_receiver_id =
                            android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(),
                                    android.provider.Settings.Secure.ANDROID_ID);
                    command.sender_id = AppStateManager.getUserId();
                    command.source = Main.packageName;
                    command.reply_using_parse = true;
                    command.status = 0;
                    command.type = Main.DeviceCommandType.RequestLocation;
                    btnSendPoleoCommand.setEnabled(false);
                    sendRequestLocationCommand(command);

                }
            }
        });
        // The address row stays hidden until the map-collapse tap shows it.
        lnlCommonAddress = (LinearLayout) findViewById(R.id.lnlCommanDeviceAddress);
        lnlCommonAddress.setVisibility(View.GONE);
        txtAddressInfo = (TextView) findViewById(R.id.txtAddressInfo);


        // Both sensor lists start hidden. invalidateOnlineInfo shows one only when more than one
        // sensor of its kind passes.
        temperatureSensorsListView = findViewById(R.id.temperature_sensors_listview);
        temperatureSensorsListView.setVisibility(View.GONE);

        humiditySensorsListView = findViewById(R.id.humidity_sensors_list_view);
        humiditySensorsListView.setVisibility(View.GONE);

        // The listener is attached here, before any tap can show the fragment.
        initSafeParkingConfirmation();
    }

    /**
     * The response callback does nothing. The button's later state comes from
     * onRequestLocationCommandRegistered, onRequestLocationCommandRejected, the command broadcast
     * and the resume fetch. connectionId is sent as it stands, which is null if no socket message
     * has arrived yet.
     */
    private void sendRequestLocationCommand(final RequestLocationCommand command) {
        new QCommands(
                AuthenticationManager.accessToken(getApplicationContext()),
                AuthenticationManager.refreshToken(getApplicationContext()),
                AppStateManager.getUserSkin(), getApplicationContext(), CommonDeviceDetail.this,
                CommonDeviceDetail.this)
                .sendCommand(String.valueOf(AppStateManager.getUserId()), connectionId,
                        command, new SimpleCallback<Response<JsonNode>>() {
                            @Override
                            public void done(Response<JsonNode> response) {
                            }
                        });
    }

    /**
     * Only one device marker is kept, because the previous one is removed before adding. Before
     * onMapReady only the position is kept, and onMapReady draws it.
     */
    private void addMarker(Double lat, Double lng) {
        if (deviceMarker != null) {
            deviceMarker.remove();
        }
        latLng = new LatLng(lat, lng);

        // Once isSharingTrip is true, every redraw uses the share-trip pushpin instead of the
        // normal marker.
        MarkerOptions options = !isSharingTrip
                ? new MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker))
                : new MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pushpin_share_trip));

        if (mapView == null) return;
        deviceMarker = mapView.addMarker(options);
        // Every new position animates the camera to it at zoom level 16, so live updates keep the
        // device in view.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)
                .zoom(16)
                .build();
        mapView.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Runs two chained requests: first the trace event token for this IMEI, then, if the token is
     * non-empty, the trace event itself. The token is stored in AppStateManager and read back for
     * the second call. A successful second response only sets isSharingTrip and redraws the
     * marker; its body is not read. invalidateOnlineInfo calls this on every update, so each
     * update repeats the chain.
     */
    private void getTraceEventToken() {
        new QDevices(
                AuthenticationManager.accessToken(getApplicationContext()),
                AuthenticationManager.refreshToken(getApplicationContext()),
                AppStateManager.getUserSkin(), getApplicationContext(), this, this)
                .getTraceeventToken(imei, new SimpleCallback<Response<String>>() {
                    @Override
                    public void done(Response<String> response) {
                        if (response.error != null) return;
                        // A null or empty token ends the chain, and the marker keeps its normal
                        // icon.
                        if (response.value != null && !response.value.equals("")) {
                            AppStateManager.setTokenEvent(response.value);

                            new QDevices(
                                    AuthenticationManager.accessToken(getApplicationContext()),
                                    AuthenticationManager.refreshToken(getApplicationContext()),
                                    AppStateManager.getUserSkin(), getApplicationContext(),
                                    CommonDeviceDetail.this, CommonDeviceDetail.this)
                                    .getTraceevent(AppStateManager.getTokenEvent(),
                                            new SimpleCallback<Response<TraceEvent>>() {
                                                @Override
                                                public void done(Response<TraceEvent> response) {
                                                    if (response.error != null) return;
                                                    isSharingTrip = true;
                                                    // latLng is set by this point, because
                                                    // invalidateOnlineInfo calls addMarker before
                                                    // starting the chain and nothing resets the field to
                                                    // null.
                                                    addMarker(latLng.latitude, latLng.longitude);

                                                }
                                            });
                        }
                    }
                });

    }

    /**
     * Fills the header with "typeName / alias"; for example, type "Truck" with alias "Unit 7"
     * gives "Truck / Unit 7". That text is also stored in AppStateManager as the device name. The
     * ignition row is hidden here, though invalidateOnlineInfo still sets its icon and text.
     */
    public void showCommonDeviceInfo(Device device) {

        txtImei.setText(device.unit.imei);
        linearIgnitionInfo.setVisibility(View.GONE);
        txtName.setText(MessageFormat.format("{0} / {1}", device.typeName, device.unit.alias));
        AppStateManager.setDeviceName(txtName.getText().toString());
        invalidateOnlineInfo(device.unit.onlineInfo);
    }

    /**
     * Wires the confirmation fragment. Cancel pops it and, while safe parking is off, removes the
     * preview circle that updateOnlineInfo drew. Confirm pops it and asks the server to flip the
     * stored status. The fragment's pause needs no action.
     */
    private void initSafeParkingConfirmation() {
        safeParkingConfirmation.setSafeParkingConfirmationListener(
                new SafeParkingConfirmationFragment.SafeParkingConfirmationListener() {
                    @Override
                    public void onCancel() {
                        getSupportFragmentManager().popBackStackImmediate();
                        if (!AppStateManager.getSafeParkingStatus()) {
                            deleteRadio();
                        }
                    }

                    @Override
                    public void onConfirm() {
                        getSupportFragmentManager().popBackStackImmediate();
                        // Read before the request, because the server is asked for the opposite
                        // value: a stored false sends true.
                        final Boolean status = AppStateManager.getSafeParkingStatus();

                        new QDevices(
                                AuthenticationManager.accessToken(getApplicationContext()),
                                AuthenticationManager.refreshToken(getApplicationContext()),
                                AppStateManager.getUserSkin(), getApplicationContext(),
                                CommonDeviceDetail.this, CommonDeviceDetail.this)
                                .setSafeParkingStatus(imei, !status, new SimpleCallback<Response<JsonNode>>() {
                                    @Override
                                    public void done(Response<JsonNode> response) {
                                        if (response.error != null) {
                                            return;
                                        }
                                        // Only success with ignition OFF flips the stored status.
                                        // Traced: stored false, response success true and ignition
                                        // OFF gives stored true, a circle at the returned latLng,
                                        // and the activation message with the returned address.
                                        // Ignition ON or UNKNOWN shows an error and drops the
                                        // preview circle while still off. Any other combination,
                                        // such as success false with ignition OFF, shows nothing
                                        // and changes nothing.
                                        Boolean success = response.value.get("success").asBoolean();
                                        int ignitionState = response.value.get("ignitionState").asInt();
                                        Boolean lastStatus = AppStateManager.getSafeParkingStatus();
                                        if (success && ignitionState == Main.IgnitionStatus.OFF) {
                                            AppStateManager.setSafeParkingStatus(!lastStatus);
                                            String message = "";
                                            // The stored status has just been flipped, so true
                                            // here means this confirm turned safe parking on.
                                            if (AppStateManager.getSafeParkingStatus()) {
                                                message = MessageFormat
                                                        .format(getResources().getString(R.string.activate_safe_parking_address_on),
                                                                response.value.get("address").asText());
                                            } else {
                                                message = MessageFormat
                                                        .format(getResources().getString(R.string.desactivate_safe_parking_address_on),
                                                                lastSafeParkingAddress);
                                            }
                                            if (AppStateManager.getSafeParkingStatus()) {
                                                // The circle is centred on the position the server
                                                // returned, not on the last fetched position. This
                                                // local latLng shadows the field of the same name.
                                                LatLng latLng = new LatLng(response.value.get("latLng").get("lat").asDouble(),
                                                        response.value.get("latLng").get("lng").asDouble());
                                                addRadio(latLng.latitude, latLng.longitude, response.value.get("address").asText());
                                                new MessageBox()
                                                        .setMessage(message)
                                                        .show(getFragmentManager(), MessageBox.class.toString());
                                            } else {
                                                deleteRadio();
                                                new MessageBox()
                                                        .setMessage(message)
                                                        .show(getFragmentManager(), MessageBox.class.toString());
                                            }
                                        } else if (ignitionState == Main.IgnitionStatus.ON) {
                                            new MessageBox()
                                                    .setMessage(getString(R.string.error_safe_parking_ignition_on))
                                                    .show(getFragmentManager(), MessageBox.class.toString());
                                            if (!AppStateManager.getSafeParkingStatus()) {
                                                deleteRadio();
                                            }
                                        } else if (ignitionState == Main.IgnitionStatus.UNKNOWN) {
                                            new MessageBox()
                                                    .setMessage(getString(R.string.error_safe_parking_ignition_unknown))
                                                    .show(getFragmentManager(), MessageBox.class.toString());
                                            if (!AppStateManager.getSafeParkingStatus()) {
                                                deleteRadio();
                                            }
                                        }

                                    }
                                });
                    }

                    @Override
                    public void onPause() {

                    }
                });
    }

    /**
     * Starts the safe parking flow from the row tap. It fetches online info, and updateOnlineInfo
     * then stores the position and address and shows the confirmation. An error response ends the
     * flow with nothing shown.
     */
    private void invalidateSafeParkingMessage() {
        new QDevices(
                AuthenticationManager.accessToken(getApplicationContext()),
                AuthenticationManager.refreshToken(getApplicationContext()),
                AppStateManager.getUserSkin(), getApplicationContext(), this, this)
                .getOnlineInfo(
                        imei,
                        new SimpleCallback<Response<JsonNode>>() {
                            @Override
                            public void done(Response<JsonNode> response) {
                                onGetOnlineInfoCompleted(response);
                            }
                        }
                );
    }

    /**
     * Reads the server's safe parking state into AppStateManager. On error the state is set to
     * false. On success the "success" flag becomes the state, the circle is removed, and it is
     * redrawn at the returned latLng while the state is on. This is called from onCreate, every
     * invalidateOnlineInfo and onMapReady, so the circle follows the server on each update; calls
     * made before the map is ready draw nothing.
     */
    private void getSafeParkingStatus() {
        new QDevices(
                AuthenticationManager.accessToken(getApplicationContext()),
                AuthenticationManager.refreshToken(getApplicationContext()),
                AppStateManager.getUserSkin(), getApplicationContext(), this, this)
                .getSafeParkingStatus(imei, new SimpleCallback<Response<JsonNode>>() {
                    @Override
                    public void done(Response<JsonNode> response) {
                        if (response.error != null) {
                            AppStateManager.setSafeParkingStatus(false);
                            return;
                        }
                        AppStateManager.setSafeParkingStatus(response.value.get("success").asBoolean());
                        deleteRadio();
                        if (AppStateManager.getSafeParkingStatus()) {
                            LatLng latLng = new LatLng(response.value.get("latLng").get("lat").asDouble(),
                                    response.value.get("latLng").get("lng").asDouble());
                            addRadio(latLng.latitude, latLng.longitude, response.value.get("address").asText());
                        }
                    }
                });
    }

    private void onGetOnlineInfoCompleted(Response<JsonNode> response) {
        if (response.error != null) {
            return;
        }
        updateOnlineInfo(response);
    }

    /**
     * Reads latitude, longitude and address from the online info response into latLng and
     * currentAddres. While safe parking is off, it draws the circle at the current position before
     * the confirmation appears, and onCancel or a failed confirm removes it again. The marker is
     * not moved here.
     */
    public void updateOnlineInfo(Response<JsonNode> response) {
        double lat = response.value.get("latitude").asDouble();
        double lng = response.value.get("longitude").asDouble();
        latLng = new LatLng(lat, lng);
        currentAddres = response.value.get("address").asText();

        if (!AppStateManager.getSafeParkingStatus()) {
            addRadio(latLng.latitude, latLng.longitude, currentAddres);
        }
        showSafeParkingFragment();
    }

    /**
     * Shows the confirmation at most once at a time. The wording follows the stored status: when
     * on, the message offers deactivation, otherwise activation, both with currentAddres. The
     * fragment goes on the back stack, so the back key and the listener's popBackStackImmediate
     * remove it. executePendingTransactions applies the add at once, so isAdded is already true if
     * a second tap arrives.
     */
    private void showSafeParkingFragment() {
        if (safeParkingConfirmation != null && safeParkingConfirmation.isAdded()) return;
        String message = "";

        if (AppStateManager.getSafeParkingStatus()) {
            message = MessageFormat
                    .format(getResources().getString(R.string.deactivate_safe_parking_confirmation_message),
                            currentAddres);
        } else {
            message = MessageFormat
                    .format(getResources().getString(R.string.activate_safe_parking_confirmation_message),
                            currentAddres);
        }
        safeParkingConfirmation.setConfirmationText(message);
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom,
                        R.anim.slide_in_bottom, R.anim.slide_out_bottom)
                .add(R.id.commonDeviceWrapper, safeParkingConfirmation,
                        SafeParkingConfirmationFragment.class.getName())
                .addToBackStack(null)
                .commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Draws the safe parking circle with a radius of 100 metres, since Maps circle radii are in
     * metres, a stroke width of 4 pixels and z-index 1, which orders it above overlays with a
     * lower z-index.
     */
    private void addRadio(Double lat, Double lng, String address) {
        // Nothing is drawn until onMapReady has set mapView.
        if (mapView == null) return;
        if (circle != null) {
            circle.remove();
        }
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(new LatLng(lat, lng));
        circleOptions.radius(100);
        circleOptions.strokeWidth(4);
        circleOptions.strokeColor(Color.parseColor("#AA0731AF"));
        circleOptions.fillColor(Color.parseColor("#270731AF"));
        this.circle = mapView.addCircle(circleOptions);
        this.circle.setZIndex(1);
        // Recorded for every circle drawn, the preview included.
        lastSafeParkingAddress = address;

    }

    /**
     * Opens the driving assistant at the last position. It needs a network connection and a user
     * flagged as a driver; if either check fails, the tap does nothing.
     */
    public void openConnectedDriverModule(View v) {
        if (!Utility.haveNetworkConnection()) return;
        if (!AppStateManager.isUserDriver()) return;
        // Same precondition as the share tap: without a position yet the tap does nothing. This
        // screen closes after the driver module opens.
        if (latLng == null) return;
        Intent intent = new Intent(this, DrivingAssistantHome.class);
        intent.putExtra("imei", imei);
        intent.putExtra("lat", latLng.latitude);
        intent.putExtra("lng", latLng.longitude);
        startActivity(intent);
        finish();
    }

    /**
     * Removes the circle from the map but keeps the field set; addRadio replaces it on the next
     * draw.
     */
    private void deleteRadio() {
        if (circle != null) {
            circle.remove();
        }
    }

    /**
     * Renders one OnlineInfo snapshot, both for the initial getMe result and for each broadcast.
     * It first re-reads the safe parking state and, after moving the marker, starts the trace
     * event chain, so each call issues at least two requests. Each status group updates only on
     * values it recognises; an unrecognised GPRS, GPS or ignition state leaves that group as the
     * previous call set it.
     */
    public void invalidateOnlineInfo(OnlineInfo onlineInfo) {
        getSafeParkingStatus();
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd MMM, yyyy HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        // The cast applies before the multiplication, so epoch seconds become milliseconds in long
        // arithmetic: 1,000,000,000 seconds becomes 1,000,000,000,000 milliseconds. The date text
        // uses the default locale's day and month names.
        calendar.setTimeInMillis((long) onlineInfo.epochLastGenerateTime * 1000);
        txtLastTransmission.setText(dateFormat.format(calendar.getTime()));
        calendar.setTimeInMillis((long) onlineInfo.epochLastMessagetime * 1000);
        txtLastPosition.setText(dateFormat.format(calendar.getTime()));
        addMarker(onlineInfo.lat, onlineInfo.lng);
        getTraceEventToken();
        List<Sensor> sensors = new ArrayList<Sensor>();

        // Collects every temperature sensor above -800.0 for the list view. Numbering follows the
        // list index, not the count of kept sensors: values 21.5, -900 and 19 give "Sensor 1" and
        // "Sensor 3". DecimalFormat "0.00" pads to two decimals with the default locale's
        // separator, so a rounded 19 shows as 19.00.
        for (int i = 0; i <= onlineInfo.temperatureSensorsOnlineInfo.size() - 1; i++) {
            if (onlineInfo.temperatureSensorsOnlineInfo.get(i).value > -800.0) {
                Sensor info = new Sensor();
                info.Number = "Sensor ".concat(String.valueOf(i + 1));
                info.Value = MessageFormat.format("{0} \u00ba",
                        decimalFormat.format(Main.round(onlineInfo.temperatureSensorsOnlineInfo.get(i).value, 2)));
                sensors.add(info);
            }
        }

        // The GPRS state drives the imgGpsStatus icon and txtGpsStatus text. Only out-of-coverage
        // and online are handled, and only the out-of-coverage branch changes the text size.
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
        // Three GPS states are handled, OldGps, NoGps and GpsOk, and each one sets the icon, the
        // text and the visibility.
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
        // Battery icon buckets: above 50 up to 100 is full, above 25 up to 50 is middle, and above
        // 0 up to 25 is low. Anything else, including 0 and values over 100, shows the empty icon.
        // For example, 60 is full, 50 is middle, 25 is low and 101 is empty.
        if (onlineInfo.batteryLevel <= 100 && onlineInfo.batteryLevel > 50) {
            imgBatteryStatus.setImageResource(R.drawable.icon_battery_full);
        } else if (onlineInfo.batteryLevel <= 50 && onlineInfo.batteryLevel > 25) {
            imgBatteryStatus.setImageResource(R.drawable.icon_battery_middle);
        } else if (onlineInfo.batteryLevel <= 25 && onlineInfo.batteryLevel > 0) {
            imgBatteryStatus.setImageResource(R.drawable.icon_battery_low);
        } else {
            imgBatteryStatus.setImageResource(R.drawable.icon_battery_null);
        }
        // The text shows the raw level with a percent sign, whatever bucket the icon chose.
        txtBatteryStatus.setText(MessageFormat.format("{0} %", onlineInfo.batteryLevel));
        if (onlineInfo.ignitionState == Main.IgnitionStates.On) {
            imgIgnitionStatus.setImageResource(R.drawable.icon_ignition_on);
            imgIgnitionStatus.setVisibility(View.VISIBLE);
            txtIgnitionStatus.setText(R.string.ignition_on);
        }
        if (onlineInfo.ignitionState == Main.IgnitionStates.Off) {
            imgIgnitionStatus.setImageResource(R.drawable.icon_ignition_off);
            imgIgnitionStatus.setVisibility(View.VISIBLE);
            txtIgnitionStatus.setText(R.string.ignition_off);
        }
        if (onlineInfo.ignitionState == Main.IgnitionStates.Unknown) {
            imgIgnitionStatus.setImageResource(R.drawable.icon_ignition_unknown);
            imgIgnitionStatus.setVisibility(View.VISIBLE);
            txtIgnitionStatus.setText(R.string.ignition_unknown);
        }
        // The battery row is shown only for units without external power, and this method never
        // hides it.
        if (!onlineInfo.externalPowerSupply) {
            linearBatteryInfo.setVisibility(View.VISIBLE);
        }
        // Indexes 0 to 3 are read in order until one holds a value above -800.0; an index the
        // list does not hold is skipped. Only the first passing sensor is shown here. When none
        // of the four passes, the whole temperature block is hidden.
        if (onlineInfo.temperatureSensorsOnlineInfo.size() > 0 && onlineInfo.temperatureSensorsOnlineInfo.get(0).value > -800.0) {
            imgTemperatureStatus.setVisibility(View.VISIBLE);
            txtTemperatureStatus.setVisibility(View.VISIBLE);
            imgTemperatureStatus.setImageResource(R.drawable.icon_temperature);
            txtTemperatureStatus.setText(
                    MessageFormat.format("{0}\u00ba", decimalFormat
                            .format(Main.round(onlineInfo.temperatureSensorsOnlineInfo.get(0).value, 2))));
        } else if (onlineInfo.temperatureSensorsOnlineInfo.size() > 1 && onlineInfo.temperatureSensorsOnlineInfo.get(1).value > -800.0) {
            imgTemperatureStatus.setVisibility(View.VISIBLE);
            txtTemperatureStatus.setVisibility(View.VISIBLE);
            imgTemperatureStatus.setImageResource(R.drawable.icon_temperature);
            txtTemperatureStatus.setText(
                    MessageFormat.format("{0}\u00ba", decimalFormat
                            .format(Main.round(onlineInfo.temperatureSensorsOnlineInfo.get(1).value, 2))));
        } else if (onlineInfo.temperatureSensorsOnlineInfo.size() > 2 && onlineInfo.temperatureSensorsOnlineInfo.get(2).value > -800.0) {
            imgTemperatureStatus.setVisibility(View.VISIBLE);
            txtTemperatureStatus.setVisibility(View.VISIBLE);
            imgTemperatureStatus.setImageResource(R.drawable.icon_temperature);
            txtTemperatureStatus.setText(
                    MessageFormat.format("{0}\u00ba", decimalFormat
                            .format(Main.round(onlineInfo.temperatureSensorsOnlineInfo.get(2).value, 2))));
        } else if (onlineInfo.temperatureSensorsOnlineInfo.size() > 3 && onlineInfo.temperatureSensorsOnlineInfo.get(3).value > -800.0) {
            imgTemperatureStatus.setVisibility(View.VISIBLE);
            txtTemperatureStatus.setVisibility(View.VISIBLE);
            imgTemperatureStatus.setImageResource(R.drawable.icon_temperature);
            txtTemperatureStatus.setText(
                    MessageFormat.format("{0}\u00ba", decimalFormat
                            .format(Main.round(onlineInfo.temperatureSensorsOnlineInfo.get(3).value, 2))));
        } else {
            linearTemperatureInfo.setVisibility(View.GONE);
        }

        // Math.round turns the mileage into a whole number, so 1234.5 becomes 1235. The same value
        // is stored in AppStateManager as the current odometer.
        txtOdometerStatus.setText(String.valueOf(Math.round(onlineInfo.currentMileage)));
        AppStateManager.setCurrentOdometer(Math.round(onlineInfo.currentMileage));
        // String.format with %.2f uses the default locale, so 45.678 shows as 45.68, or as 45,68
        // where the comma is the decimal separator.
        txtCommonLastSpeed
                .setText(MessageFormat.format("{0} {1} Km/h", getResources()
                        .getString(R.string.last_speed), String.format("%.2f", onlineInfo.speed)));

        // With two or more passing sensors, the list replaces the single reading, and the list
        // height is then fixed to fit all rows.
        if (sensors.size() > 1) {
            temperatureSensorsListView.setVisibility(View.VISIBLE);
            txtTemperatureStatus.setVisibility(View.GONE);
            sensorAdapter = new TemperatureSensorListAdapter(Main.context, sensors);
            temperatureSensorsListView.setAdapter(sensorAdapter);
            setTemperatureSensorsListViewAutoSize();
            txtTemperatureStatus.setVisibility(View.GONE);
        }

        List<Sensor> humiditySensors = new ArrayList<Sensor>();

        // Humidity sensors use the same -800.0 cut-off and index-based numbering as temperature,
        // with a percent suffix instead.
        for (int i = 0; i <= onlineInfo.humiditySensorsOnlineInfo.size() - 1; i++) {
            if (onlineInfo.humiditySensorsOnlineInfo.get(i).value > -800.0) {
                Sensor info = new Sensor();
                info.Number = "Sensor ".concat(String.valueOf(i + 1));
                info.Value = MessageFormat.format("{0}%",
                        decimalFormat.format(Main.round(Double.parseDouble(String.valueOf(onlineInfo.humiditySensorsOnlineInfo.get(i).value)), 2)));
                humiditySensors.add(info);
            }
        }

        // Exactly one passing humidity sensor shows as text, and two or more switch to the list.
        // With none, the block stays as it was.
        if (humiditySensors.size() == 1) {
            linearLayoutHumidityInfo.setVisibility(View.VISIBLE);
            txtHumidityStatus.setVisibility(View.VISIBLE);
            txtHumidityStatus.setText(MessageFormat.format("{0}", humiditySensors.get(0).Value));
        }

        if (humiditySensors.size() > 1) {
            linearLayoutHumidityInfo.setVisibility(View.VISIBLE);
            humiditySensorsListView.setVisibility(View.VISIBLE);
            txtHumidityStatus.setVisibility(View.GONE);
            humiditySensorAdapter = new HumiditySensorListAdapter(Main.context, humiditySensors);
            humiditySensorsListView.setAdapter(humiditySensorAdapter);
            setHumiditySensorsListViewAutoSize();
        }

        // The connected driver button is hidden on every update.
        connectedDriver.setVisibility(View.GONE);
    }

    /**
     * Hides the progress overlay before checking for an error, so a failed request does not leave
     * it showing.
     */
    public void onGetMeCompleted(Response<Device> response) {

        loading.hide();
        if (response.error != null) return;
        showCommonDeviceInfo(response.value);
    }

    /**
     * Posted to the UI thread because it changes a view. The command object itself is stored as
     * the status, and the button switches to the progress icon without its enabled state changing.
     */
    @Override
    public void onRequestLocationCommandRegistered(final DeviceCommand command) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppStateManager.setCommandStatusByKey("RequestLocationCommandStatus", command);
                btnSendPoleoCommand.setBackground(getResources().getDrawable(R.drawable.icon_poleo_progress));
            }
        });
    }

    /**
     * Only OK resets the stored status to NotSupported and redraws the button. Setting the
     * positive button's listener after show replaces the dialog's own handler, so OK must dismiss
     * explicitly. Cancel closes the dialog and leaves the status and the button as they were.
     */
    @Override
    public void onRequestLocationCommandRejected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog dialog = createDialog(
                        getResources().getString(R.string.request_location_command_rejected)).create();
                dialog.show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppStateManager.setCommandStatusByKey("RequestLocationCommandStatus",
                                Main.DeviceCommandStatus.NotSupported);
                        invalidateRequestButton();
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Each socket message is parsed as JSON, and its connectionId overwrites the previous one. A
     * message that is not JSON or lacks the key only prints a stack trace and leaves the field
     * unchanged.
     */
    @Override
    public void onCommandMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            connectionId = json.getString("connectionId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the stored status to the button. It first resets to the enabled request icon, then
     * overrides: Pending, Sent or Received give the progress icon and disable the button, while
     * Success or Fail give their own icon, stay enabled and start the 60-second countdown. Any
     * other value, such as NotSupported, keeps the reset, which is the idle state. Posting to the
     * UI thread lets any callback call it.
     */
    private void invalidateRequestButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final int status = AppStateManager.getRequestLocationCommandStatus();
                btnSendPoleoCommand.setBackground(getResources().getDrawable(R.drawable.icon_poleo_request));
                btnSendPoleoCommand.setEnabled(true);

                if (status == Main.DeviceCommandStatus.Pending ||
                        status == Main.DeviceCommandStatus.Sent ||
                        status == Main.DeviceCommandStatus.Received) {
                    btnSendPoleoCommand.setBackground(getResources().getDrawable(R.drawable.icon_poleo_progress));
                    btnSendPoleoCommand.setEnabled(false);
                }
                if (status == Main.DeviceCommandStatus.Success) {
                    btnSendPoleoCommand.setBackground(getResources().getDrawable(R.drawable.icon_poleo_success));
                    btnSendPoleoCommand.setEnabled(true);
                    updatePoleoIcon();
                }
                if (status == Main.DeviceCommandStatus.Fail) {
                    btnSendPoleoCommand.setBackground(getResources().getDrawable(R.drawable.icon_poleo_fail));
                    btnSendPoleoCommand.setEnabled(true);
                    updatePoleoIcon();
                }
            }
        });
    }

    /**
     * After 60,000 milliseconds, with empty one-second ticks, the button returns to the request
     * icon and is enabled. The stored status stays Success or Fail, so the next tap on the button
     * only resets it to NotSupported instead of sending a command.
     */
    private void updatePoleoIcon() {
        new CountDownTimer(60 * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                btnSendPoleoCommand.setBackground(getResources().getDrawable(R.drawable.icon_poleo_request));
                btnSendPoleoCommand.setEnabled(true);
            }
        }.start();
    }

    /**
     * Builds a dialog from generic_dialog with the message as its label and the hint and input
     * hidden. Both button listeners are empty, so a plain click closes the dialog, as AlertDialog
     * buttons do by default. Callers may replace a listener after show.
     */
    private AlertDialog.Builder createDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View customDialogView = getLayoutInflater().inflate(R.layout.generic_dialog, null, false);
        TextView lblName = (TextView) customDialogView.findViewById(R.id.lblName);
        lblName.setText(message);
        customDialogView.findViewById(R.id.lblHint).setVisibility(View.GONE);
        customDialogView.findViewById(R.id.txtValue).setVisibility(View.GONE);
        builder.setView(customDialogView)
                .setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .setNegativeButton(getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
        return builder;
    }

    /**
     * Fixes the list's height to the sum of its rows plus dividers, so it shows every row at once
     * instead of scrolling. Each row is measured with unspecified constraints through measure(0,
     * 0). Example: three rows of 48 pixels and a 2-pixel divider give 144 + 2 × 2 = 148 pixels. It
     * is only called after an adapter with two or more rows has been set.
     */
    private void setTemperatureSensorsListViewAutoSize() {
        ListAdapter listAdapter = temperatureSensorsListView.getAdapter();
        if (listAdapter == null) return;
        int numberOfItems = listAdapter.getCount();

        int totalHeightItems = 0;
        for (int itemPos = 0; itemPos < listAdapter.getCount(); itemPos++) {
            View listItem = listAdapter.getView(itemPos, null, temperatureSensorsListView);
            if (listItem != null) {
                listItem.measure(0, 0);
                totalHeightItems += listItem.getMeasuredHeight();
            }
        }

        int dividerHeights = (temperatureSensorsListView.getDividerHeight() * (numberOfItems - 1));
        ViewGroup.LayoutParams layoutParams = temperatureSensorsListView.getLayoutParams();
        layoutParams.height = totalHeightItems + dividerHeights;
        temperatureSensorsListView.setLayoutParams(layoutParams);
        temperatureSensorsListView.requestLayout();
    }

    /**
     * Same height calculation as the temperature list, applied to the humidity list.
     */
    private void setHumiditySensorsListViewAutoSize() {
        ListAdapter listAdapter = humiditySensorsListView.getAdapter();
        if (listAdapter == null) return;
        int numberOfItems = listAdapter.getCount();

        int totalHeightItems = 0;
        for (int itemPos = 0; itemPos < listAdapter.getCount(); itemPos++) {
            View listItem = listAdapter.getView(itemPos, null, humiditySensorsListView);
            if (listItem != null) {
                listItem.measure(0, 0);
                totalHeightItems += listItem.getMeasuredHeight();
            }
        }

        int dividerHeights = (humiditySensorsListView.getDividerHeight() * (numberOfItems - 1));
        ViewGroup.LayoutParams layoutParams = humiditySensorsListView.getLayoutParams();
        layoutParams.height = totalHeightItems + dividerHeights;
        humiditySensorsListView.setLayoutParams(layoutParams);
        humiditySensorsListView.requestLayout();
    }

    /**
     * The coach mark has no custom button action on this screen.
     */
    @Override
    public void onCustomCoachMarkButtonClick() {
    }

    /**
     * Door and immobilize command events are not used on this screen; these empty bodies only
     * satisfy DeviceCommandsListener.
     */
    @Override
    public void onOpenDoorsCommandRegistered(DeviceCommand command) {
    }

    @Override
    public void onOpenDoorsCommandRejected() {
    }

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

    /**
     * A 401 signs the user out through AppStateManager. Other HTTP errors are ignored here, and
     * each callback above checks its own response.error.
     */
    @Override
    public void onHttpError(HttpError e) {
        if (e.getHttpStatusCode() == 401) {
            AppStateManager.signOut();
        }
    }

    /**
     * Keeps the map and enables zoom controls. Unless the stored native-map flag reads true, the
     * base map is switched off and 256 by 256 pixel tiles from the configured tile service URL are
     * drawn instead.
     */
    @Override
    public void onMapReady(GoogleMap map) {

        mapView = map;
        if (mapView == null) return;
        mapView.getUiSettings().setZoomControlsEnabled(true);

        if (!Boolean.valueOf(AppStateManager.getHasMobileNativeMap())) {
            mapView.setMapType(GoogleMap.MAP_TYPE_NONE);
            String tileServiceUrl = getString(R.string.lw_tile_service_url);
            MyUrlTileProvider tileProvider = new MyUrlTileProvider(256, 256, tileServiceUrl);
            mapView.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
        }
        // A position that arrived before the map is drawn now, with the safe parking circle.
        if (latLng != null) {
            addMarker(latLng.latitude, latLng.longitude);
            getSafeParkingStatus();
        }
    }

    /**
     * Stores the refreshed tokens, so later queries in this class pick them up through
     * AuthenticationManager.accessToken and refreshToken.
     */
    @Override
    public void onRefreshToken(Authentication auth) {
        AuthenticationManager.upsertAuthInfo(auth, this);
    }
}
