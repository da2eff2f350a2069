/*
 * Shows the details of one tracking device, picked by the "imei" extra of the launching intent. It
 * loads the device through QDevices.getMe and fills status texts, icons and one map marker from
 * its OnlineInfo. Fresh OnlineInfo arrives by broadcast while the screen is resumed, and command
 * results arrive by a second broadcast for the whole life of the activity. The request-location
 * button reads and writes its status under the AppStateManager key "RequestLocationCommandStatus",
 * and invalidateRequestButton redraws the button from it. The map loads asynchronously, so
 * addMarker keeps the last position in latLng for onMapReady to draw. connectionId comes from the
 * command socket and is needed when a command is sent.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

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
import com.google.android.gms.maps.model.TileProvider;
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
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself to each query as both the HTTP error listener and the token refresh listener. It
 * is also the command listener for the DeviceCommandsManager that initSocket creates.
 */
public class TainerDetail extends AppCompatActivity implements OnHttpErrorListener, DeviceCommandsListener, CoachMarkInterface, OnMapReadyCallback, OnRefreshTokenListener {
    /**
     * Progress overlay on tainerDeviceWrapper. It is created in initViews, shown in onCreate and
     * hidden when getMe answers.
     */
    ProgressView loading;

    /**
     * Stays null until onMapReady runs. Until then addMarker only stores the position.
     */
    private GoogleMap mapView;
    private Marker deviceMarker;
    /**
     * Position of the most recent addMarker call. onMapReady reads it to draw a position that came
     * before the map, and the expand button reads it for the address lookup.
     */
    private LatLng latLng;

    private TextView txtName, txtImei, txtLastTransmission, txtLastPosition, txtTainerLastSpeed, txtAddressInfo;
    private TextView txtTransmissionStatus, txtGpsStatus, txtBatteryStatus, txtChargeStatus, txtTainerLockStatus;
    private ImageView imgTainerTransmissionStatus, imgTainerGpsStatus, imgTainerBatteryStatus, imgTainerChargeStatus, imgTainerLockStatus;

    private LinearLayout linearBatteryInfo, lnlTainerAddress;
    private String imei;
    private ImageView btnSendPoleoCommand;
    /**
     * Taken from the "connectionId" field of a socket message in onCommandMessage. It stays null
     * until such a message arrives, and it is passed unchanged to sendCommand.
     */
    private String connectionId;
    private boolean validateFromPush = false;
    /**
     * Assigned on a background thread by initSocket. Nothing in this file reads it after that.
     */
    private DeviceCommandsManager commandManager;
    private LinearLayout lnlTainerTrips;
    private LinearLayout lnlTainerAlerts;
    private LinearLayout lnlTainerHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tainer_detail);

        // The launching intent must carry extras with "imei", or getExtras() returns null and this
        // line throws.
        imei = getIntent().getExtras().getString("imei");

        this.showCarousel();
        this.initSocket();
        this.initActionBar();
        this.initViews();

        // loading is assigned inside initViews, so initViews has to run before this call.
        loading.show();
        // Builds the query with the stored access and refresh tokens and the user skin, then asks
        // for this device in the UI language code. onGetMeCompleted receives the result.
        new QDevices(AuthenticationManager.accessToken(getApplicationContext()),
                AuthenticationManager.refreshToken(getApplicationContext()),
                AppStateManager.getUserSkin(),
                getApplicationContext(), this, this).getMe(
                        imei,
                        getResources().getConfiguration().locale.getLanguage().toString(),
                        new SimpleCallback<Response<Device>>() {
            @Override
            public void done(Response<Device> response) {
                onGetMeCompleted(response);
            }
        });

        // The "data" extra is JSON mapping each IMEI to its OnlineInfo. Only the entry for this
        // screen's imei updates the views, and entries for other devices are ignored.
        newOnlineInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String json = intent.getExtras().getString("data");
                try {
                    // When parsing fails the exception is only logged and the views keep their
                    // last values.
                    Map<String, OnlineInfo> onlineInfoByImei = new ObjectMapper().readValue(json, new TypeReference<Map<String, OnlineInfo>>(){});

                    for (Map.Entry<String, OnlineInfo> entry : onlineInfoByImei.entrySet()) {
                        if (imei.equals(entry.getKey().toString())) {
                            invalidateOnlineInfo(entry.getValue());
                        }
                    }

                } catch (IOException e) {
                    Log.e("Exception", e.toString());
                }
            }
        };

        // Registered here and unregistered in onDestroy, so command results still reach the
        // activity while it is paused.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DeviceCommandLegacy command = (DeviceCommandLegacy) intent.getExtras().getSerializable("command");
                // Stores the incoming command as the current status before the button is redrawn,
                // because invalidateRequestButton reads the status back from AppStateManager.
                AppStateManager.setCommandStatusByKey("RequestLocationCommandStatus", command);
                validateFromPush = true;

                // A successful location request triggers a fresh getMe, so the map and texts show
                // the position the device just reported.
                if (command.status == Main.DeviceCommandStatus.Success) {
                    new QDevices(AuthenticationManager.accessToken(getApplicationContext()),
                            AuthenticationManager.refreshToken(getApplicationContext()),
                            AppStateManager.getUserSkin(),
                            getApplicationContext(), TainerDetail.this, TainerDetail.this).getMe(
                            imei,
                            getResources().getConfiguration().locale.getLanguage().toString(),
                            new SimpleCallback<Response<Device>>() {
                                @Override
                                public void done(Response<Device> response) {
                                    onGetMeCompleted(response);
                                }
                            });
                }

                // Runs for every status, so Pending, Fail and the other states redraw the button
                // too, not just Success.
                invalidateRequestButton();
            }
        };
        registerAppReceiver(receiver, new IntentFilter("com.lw.tracking.mobile.cloudgps.DeviceCommand"));
    }

    /**
     * From Android 13 (TIRAMISU) a runtime-registered receiver must declare whether other apps may
     * send to it. RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
     */
    private void registerAppReceiver(BroadcastReceiver broadcastReceiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, filter);
        }
    }

    private void showCarousel() {
        ArrayList<Integer> slidesImages = new ArrayList<>();
        slidesImages.add(R.drawable.carousel_location_request);

        CoachMarkButtonSettings nextButtonSettings = new CoachMarkButtonSettings(0, 4, 0);
        CoachMark coachMark = new CoachMark(this, 1, slidesImages, nextButtonSettings);
        coachMark.showCoachMarkOnActivity(5);
    }

    /**
     * Runs on AsyncTask's shared executor, off the UI thread. Any exception is swallowed, which
     * leaves commandManager unset and connectionId null.
     */
    private synchronized void initSocket() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    commandManager = new DeviceCommandsManager(TainerDetail.this, getApplicationContext());
                    commandManager.initSocket(
                            AppStateManager.getUserId(),
                            AppStateManager.retrieveWebSocket(),
                            getApplicationContext().getPackageName(),
                            String.valueOf(AppStateManager.getUserId())
                    );
                } catch (Exception e) {

                }
            }
        });
    }


    /**
     * Assigned in onCreate. It is registered in onResume and unregistered in onPause.
     */
    BroadcastReceiver newOnlineInfoReceiver;
    /**
     * Assigned in onCreate. It is registered once in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver receiver;

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Each pause undoes exactly one resume.
        unregisterReceiver(newOnlineInfoReceiver);
        // The online info service runs only while this screen is in front and is restarted on the
        // next onResume.
        stopService(new Intent(this, OnlineInfoBackgroundService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTrackingManagerRepository.setScreenView(this, this.getClass().getName(), "device_detail_screen");
        registerAppReceiver(newOnlineInfoReceiver, new IntentFilter(Main.IntentFilters.NewOnlineInfo));

        // From Android O the service is started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, OnlineInfoBackgroundService.class));
        } else {
            startService(new Intent(this, OnlineInfoBackgroundService.class));
        }
        // Refreshes the command status on every return to the screen, so a result that came while
        // the screen was away is shown.
        this.fetchCommandStatus();
    }

    /**
     * Asks the server only when a status other than NotSupported is stored. For example, a stored
     * Sent status leads to a query, and the reply's "status" integer replaces it.
     */
    private void fetchCommandStatus() {
        if (AppStateManager.getRequestLocationCommandStatus() != Main.DeviceCommandStatus.NotSupported) {
            new QDevices(AuthenticationManager.accessToken(getApplicationContext()),
                    AuthenticationManager.refreshToken(getApplicationContext()),
                    AppStateManager.getUserSkin(),
                    getApplicationContext(), this, this).getLastRequestLocationCommandResult(imei, new SimpleCallback<Response<JsonNode>>() {
                @Override
                public void done(Response<JsonNode> result) {
                    // On an error the stored status and the button stay as they were.
                    if (result.error != null) {
                        return;
                    }

                    // A successful response must contain "noCommand". When it is true there is no
                    // last command for this device, and NotSupported is stored so that a status left
                    // by another device's command does not stay.
                    if (result.value.get("noCommand").asBoolean()) {
                        AppStateManager.setCommandStatusByKey("RequestLocationCommandStatus", Main.DeviceCommandStatus.NotSupported);
                        invalidateRequestButton();
                        return;
                    }

                    // The server's integer status is stored as is, and invalidateRequestButton
                    // maps it to an icon.
                    AppStateManager.setCommandStatusByKey("RequestLocationCommandStatus", result.value.get("status").asInt());
                    invalidateRequestButton();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registerAppReceiver call in onCreate.
        unregisterReceiver(receiver);
    }

    /**
     * Any exception is printed and ignored, for example when getSupportActionBar() returns null.
     * The screen then opens without these bar settings.
     */
    private void initActionBar() {
        try {
            this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_back);
            this.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            this.getSupportActionBar().setCustomView(R.layout.action_bar);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setElevation(2f);
            this.getSupportActionBar().setDisplayUseLogoEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow in the action bar behaves like the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        // getMapAsync calls onMapReady later on the main thread, and that call sets mapView.
        if (mapView == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.tainerMapView);
            mapFragment.getMapAsync(this);
        }

        loading = new ProgressView((FrameLayout) findViewById(R.id.tainerDeviceWrapper));
        txtName = (TextView) findViewById(R.id.lblTainerId);
        txtImei = (TextView) findViewById(R.id.lblTainerDeviceImei);
        txtLastTransmission = (TextView) findViewById(R.id.txtTainerLastTransmission);
        txtLastPosition = (TextView) findViewById(R.id.txtTainerLastPosition);
        txtTainerLastSpeed = (TextView) findViewById(R.id.txtTainerLastSpeed);

        linearBatteryInfo = (LinearLayout) findViewById(R.id.lnlTainerBatteryStatus);
        txtTransmissionStatus = (TextView) findViewById(R.id.lblTainerTransmissionStatus);
        txtGpsStatus = (TextView) findViewById(R.id.lblTainerGpsStatus);
        txtBatteryStatus = (TextView) findViewById(R.id.lblTainerBaterryStatus);
        txtChargeStatus = (TextView) findViewById(R.id.lblTainerChargeStatus);
        txtTainerLockStatus = (TextView) findViewById(R.id.lblTainerLockStatus);
        imgTainerTransmissionStatus = (ImageView) findViewById(R.id.imgTainerGpsStatus);
        imgTainerGpsStatus = (ImageView) findViewById(R.id.imgTainerTransmissionStatus);
        imgTainerBatteryStatus = (ImageView) findViewById(R.id.imgTainerBatteryStatus);
        imgTainerLockStatus = (ImageView) findViewById(R.id.imgTainerLockStatus);
        imgTainerChargeStatus = (ImageView) findViewById(R.id.imgTainerChargeStatus);

        lnlTainerTrips = (LinearLayout) findViewById(R.id.lnlTainerTrips);
        lnlTainerAlerts = (LinearLayout) findViewById(R.id.lnlTainerAlerts);
        lnlTainerHistory = (LinearLayout) findViewById(R.id.lnlTainerHistory);

        // Each of the three navigation rows opens its screen with this device's imei as the "imei"
        // extra.
        lnlTainerTrips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent trips = new Intent(TainerDetail.this, Trips.class);
                trips.putExtra("imei", imei);
                startActivity(trips);
            }
        });

        lnlTainerAlerts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent alerts = new Intent(TainerDetail.this, Alerts.class);
                alerts.putExtra("imei", imei);
                startActivity(alerts);
            }
        });

        lnlTainerHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent history = new Intent(TainerDetail.this, History.class);
                history.putExtra("imei", imei);
                startActivity(history);
            }
        });

        // Toggles between two states. When tainerOverview is hidden, it is shown with the address
        // panel hidden. Otherwise the overview is hidden, the address panel is shown and the
        // address is looked up again.
        findViewById(R.id.btnExpandMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (findViewById(R.id.tainerOverview).getVisibility() == View.GONE) {
                    LinearLayout.LayoutParams props = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    // A weight of 1 with height 0 makes the overview share the LinearLayout's
                    // leftover height. In the other branch a weight of 0 with height 0 collapses
                    // it.
                    props.weight = 1;
                    props.height = 0;
                    findViewById(R.id.tainerOverview).setLayoutParams(props);
                    view.setBackground(getResources().getDrawable(R.drawable.btn_maximize));
                    findViewById(R.id.tainerOverview).setVisibility(View.VISIBLE);
                    // lnlTainerAddress is assigned at the end of initViews, after this listener is
                    // set. That works because a click can only happen after initViews has
                    // returned.
                    lnlTainerAddress.setVisibility(View.GONE);
                }
                else {
                    LinearLayout.LayoutParams props = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    props.weight = 0;
                    props.height = 0;
                    findViewById(R.id.tainerOverview).setLayoutParams(props);
                    view.setBackground(getResources().getDrawable(R.drawable.btn_minimize));
                    findViewById(R.id.tainerOverview).setVisibility(View.GONE);
                    lnlTainerAddress.setVisibility(View.VISIBLE);

                    // The address panel was made visible just above, before this lookup. On an
                    // error it keeps whatever text it already had. latLng is the position of the
                    // last marker added, and before the first one nothing is looked up.
                    if (latLng == null) return;
                    new QLocation(AuthenticationManager.accessToken(getApplicationContext()),
                            AuthenticationManager.refreshToken(getApplicationContext()),
                            AppStateManager.getUserSkin(), getApplicationContext(), TainerDetail.this, TainerDetail.this)
                            .getAddressComplete(latLng, new SimpleCallback<Response<JsonNode>>() {
                                @Override
                                public void done(Response<JsonNode> result) {
                                    if (result.error != null) {
                                        return;
                                    }

                                    // The address is read from value.fullAddress of the reply.
                                    txtAddressInfo.setText(result.value.get("value").get("fullAddress").asText());
                                    lnlTainerAddress.setVisibility(View.VISIBLE);
                                }
                            });
                }
            }
        });

        btnSendPoleoCommand = (ImageView) findViewById(R.id.btnTainerPoleoCommand);
        btnSendPoleoCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After a finished command (Success or Fail), a click only clears the status to
                // NotSupported and redraws the button. The next click sends a new command.
                int status = AppStateManager.getRequestLocationCommandStatus();
                btnSendPoleoCommand.setEnabled(true);

                if (status == Main.DeviceCommandStatus.Success || status == Main.DeviceCommandStatus.Fail) {
                    AppStateManager.setCommandStatusByKey("RequestLocationCommandStatus", Main.DeviceCommandStatus.NotSupported);
                    invalidateRequestButton();
                    return;
                }

                // A fresh command with id 0 and status 0, addressed to this imei and attributed to
                // the current user as both user and sender.
                RequestLocationCommand newCommand = new RequestLocationCommand();
                newCommand.id = 0;
                newCommand.user_id = AppStateManager.getUserId();
                newCommand.imei = imei;
                newCommand.ttl = 1*60;
                newCommand.parse_receiver_id = Secure.getString(getApplicationContext().getContentResolver(), Secure.ANDROID_ID);
                newCommand.reply_using_parse = true;
                newCommand.sender_id = AppStateManager.getUserId();
                newCommand.source = Main.packageName;
                newCommand.type = Main.DeviceCommandType.RequestLocation;
                newCommand.status = 0;

                // The command goes out through QCommands with the socket's connectionId.
                sendRequestLocationCommand(newCommand);
            }
        });

        lnlTainerAddress = (LinearLayout) findViewById(R.id.lnlTainerAddress);
        // Hidden until the expand button collapses the overview and shows it.
        lnlTainerAddress.setVisibility(View.GONE);
        txtAddressInfo = (TextView) findViewById(R.id.txtAddressInfo);
    }

    /**
     * The reply is ignored. The button changes only through the command listener callbacks and the
     * command broadcast.
     */
    private void sendRequestLocationCommand(RequestLocationCommand newCommand) {
        new QCommands(AuthenticationManager.accessToken(getApplicationContext()),
                AuthenticationManager.refreshToken(getApplicationContext()),
                AppStateManager.getUserSkin(),
                getApplicationContext(), this, this).sendCommand(
                String.valueOf(AppStateManager.getUserId()),
                connectionId,
                newCommand,
                new SimpleCallback<Response<JsonNode>>() {
            @Override
            public void done(Response<JsonNode> result) {

            }
        });
    }

    /**
     * Only one marker is kept: the previous one is removed before the new one is added. Until
     * onMapReady has set mapView only the position is kept, and onMapReady draws it.
     */
    private void addMarker(Double lat, Double lng)  {
        if (deviceMarker != null) {
            deviceMarker.remove();
        }

        latLng = new LatLng(lat, lng);
        MarkerOptions options = new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker));
        // options are built but not added while the map is missing, and onMapReady calls this
        // method again with latLng.
        if (mapView == null) return;
        deviceMarker = mapView.addMarker(options);

        // Centers on the new position at zoom level 16 and animates the move on every update.
        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(16).build();
        mapView.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * The title is the device type and alias joined by " / ", for example typeName "Box" and alias
     * "A1" give "Box / A1".
     */
    public void showTainerDeviceInfo(Device device) {
        txtImei.setText(device.unit.imei);
        txtName.setText(MessageFormat.format("{0} / {1}", device.typeName, device.unit.alias));
        invalidateOnlineInfo(device.unit.onlineInfo);
    }

    public void invalidateOnlineInfo(OnlineInfo info) {
        // The pattern uses the default locale for weekday and month names. Both timestamps below
        // reuse one Calendar and format.
        SimpleDateFormat format = new SimpleDateFormat("EEEE, dd MMM, yyyy HH:mm:ss");
        Calendar calendar = Calendar.getInstance();

        // The epoch values are in seconds; the whole seconds become milliseconds in long math.
        calendar.setTimeInMillis((long) info.epochLastGenerateTime * 1000L);
        txtLastTransmission.setText(format.format(calendar.getTime()));

        calendar.setTimeInMillis((long) info.epochLastMessagetime * 1000L);
        txtLastPosition.setText(format.format(calendar.getTime()));

        // Every online info update moves the single marker and recenters the camera.
        addMarker(info.lat, info.lng);

        // The three checks are separate ifs. A gpsReportState that matches none of them leaves the
        // previous icon and text in place.
        if (info.gpsReportState == Main.GpsReportStates.OldGps) {
            imgTainerTransmissionStatus.setImageResource(R.drawable.icon_gps_unknown);
            imgTainerTransmissionStatus.setVisibility(View.VISIBLE);
            txtTransmissionStatus.setText(R.string.gps_old);
        }

        if (info.gpsReportState == Main.GpsReportStates.NoGps) {
            imgTainerTransmissionStatus.setImageResource(R.drawable.icon_gps_off);
            txtTransmissionStatus.setText(R.string.Off);
            imgTainerTransmissionStatus.setVisibility(View.VISIBLE);
        }

        if (info.gpsReportState == Main.GpsReportStates.GpsOk) {
            imgTainerTransmissionStatus.setImageResource(R.drawable.icon_gps_on);
            txtTransmissionStatus.setText(R.string.on);
            imgTainerTransmissionStatus.setVisibility(View.VISIBLE);
        }

        // The text size is set to 14 only for out of coverage and is not reset when Online comes
        // back. Other states leave the earlier icon and text.
        if (info.gprsReportState == Main.GprsReportStates.OfOrOutOffCoverage) {
            imgTainerGpsStatus.setImageResource(R.drawable.icon_transmission_off);
            txtGpsStatus.setTextSize(14);
            txtGpsStatus.setText(R.string.out_of_cover);
        }

        if (info.gprsReportState == Main.GprsReportStates.Online) {
            imgTainerGpsStatus.setImageResource(R.drawable.icon_transmision_on);
            txtGpsStatus.setText(R.string.online);
        }

        imgTainerGpsStatus.setVisibility(View.VISIBLE);


        // Ranges: 51–100 shows the full icon, 26–50 the middle icon, 1–25 the low icon. Anything
        // else, including 0, negatives and values above 100, shows the null icon. For example 30
        // shows the middle icon.
        if(info.batteryLevel <= 100 && info.batteryLevel > 50) {
            imgTainerBatteryStatus.setImageResource(R.drawable.icon_battery_full);
        } else if(info.batteryLevel <= 50 && info.batteryLevel > 25) {
            imgTainerBatteryStatus.setImageResource(R.drawable.icon_battery_middle);
        } else if(info.batteryLevel <= 25 && info.batteryLevel > 0) {
            imgTainerBatteryStatus.setImageResource(R.drawable.icon_battery_low);
        } else {
            imgTainerBatteryStatus.setImageResource(R.drawable.icon_battery_null);
        }

        // MessageFormat formats the number for the default locale, so a level of 30 reads "30 %".
        txtBatteryStatus.setText(MessageFormat.format("{0} %", info.batteryLevel));

        // The battery panel is only ever made visible here. A later update that reports external
        // power does not hide it again.
        if (!info.externalPowerSupply) {
            linearBatteryInfo.setVisibility(View.VISIBLE);
        }

        if(info.isChargerConnected) {
            txtChargeStatus.setText("Conectado");
            imgTainerChargeStatus.setImageResource(R.drawable.icon_charging);
        } else {
            txtChargeStatus.setText("Desconectado");
            imgTainerChargeStatus.setImageResource(R.drawable.icon_no_charging);
        }

        // Any lockState other than Open is shown as locked.
        if (info.lockState == Main.LockStates.Open) {
            txtTainerLockStatus.setText("Abierto");
            imgTainerLockStatus.setImageResource(R.drawable.icon_unlocked);
        } else {
            txtTainerLockStatus.setText("Cerrado");
            imgTainerLockStatus.setImageResource(R.drawable.icon_locked);
        }

        // String.format rounds the speed to two decimals in the default locale, so 12.5 becomes
        // "12.50". The full text is the last_speed string, then "12.50 Km/h".
        txtTainerLastSpeed.setText(MessageFormat.format("{0} {1} Km/h", getResources().getString(R.string.last_speed), String.format("%.2f", info.speed)));
    }

    /**
     * Hides the progress view on both error and success. On an error the views keep their earlier
     * contents.
     */
    public void onGetMeCompleted (Response<Device> response) {
        loading.hide();

        if (response.error != null) {
            return;
        }

        this.showTainerDeviceInfo(response.value);
    }

    @Override
    public void onRequestLocationCommandRegistered(final DeviceCommand deviceCommand) {
        // Posts the work to the UI thread before it touches the button.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stores the registered command as the current status, then shows the in-progress
                // icon.
                AppStateManager.setCommandStatusByKey("RequestLocationCommandStatus", deviceCommand);

                btnSendPoleoCommand.setBackground(getResources().getDrawable(R.drawable.icon_poleo_progress));
            }
        });
    }

    /**
     * Commands other than location requests do not change this screen, so their callbacks here do
     * nothing.
     */
    @Override
    public void onInmobilizeCommandRegistered(DeviceCommand inmobilizeCommand) {

    }

    @Override
    public void onDeinmobilizeCommandRegistered(DeviceCommand deinmobilizeCommand) {

    }

    @Override
    public void onOpenDoorsCommandRegistered(DeviceCommand openDoorsCommand) {

    }

    /**
     * A rejected location request shows a dialog. Only its positive button clears the status. The
     * negative button closes the dialog and keeps the stored status.
     */
    @Override
    public void onRequestLocationCommandRejected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog = createDialog(getResources().getString(R.string.request_location_command_rejected));
                final AlertDialog alertDialog = dialog.create();
                alertDialog.show();
                // getButton returns null until the dialog is shown, so the listener is set after
                // show(). Because this listener replaces the default one, the dialog closes only
                // through the dismiss() call below.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppStateManager.setCommandStatusByKey("RequestLocationCommandStatus", Main.DeviceCommandStatus.NotSupported);
                        invalidateRequestButton();
                        alertDialog.dismiss();
                    }
                });
            }
        });
    }

    @Override
    public void onInmobilizeCommandRejected() {

    }

    @Override
    public void onDeinmobilizeCommandRejected() {

    }

    @Override
    public void onOpenDoorsCommandRejected() {

    }

    /**
     * A message without a "connectionId" string is logged, and the previous connectionId is kept.
     */
    @Override
    public void onCommandMessage(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            connectionId = jsonObject.getString("connectionId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * First resets the button to the enabled request icon, then applies the status. Pending, Sent
     * and Received show the progress icon and disable the button. Success and Fail show their icon
     * and start the reset timer. Any other status, such as NotSupported, keeps the request icon.
     */
    private void invalidateRequestButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int status = AppStateManager.getRequestLocationCommandStatus();
                btnSendPoleoCommand.setBackground(getResources().getDrawable(R.drawable.icon_poleo_request));
                btnSendPoleoCommand.setEnabled(true);

                if (status == Main.DeviceCommandStatus.Pending || status == Main.DeviceCommandStatus.Sent || status == Main.DeviceCommandStatus.Received) {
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

    private void updatePoleoIcon() {
        // A one-minute timer (1*60*1000 ms) with one-second ticks that do nothing. Only the icon
        // is reset, and the stored status stays Success or Fail. Each call starts its own timer.
        new CountDownTimer(1*60*1000, 1000) {
            public void onFinish() {
                btnSendPoleoCommand.setBackground(getResources().getDrawable(R.drawable.icon_poleo_request));
            }
            public void onTick(long millisUntilFinished) { }
        }.start();
    }

    /**
     * Reuses generic_dialog with only the message label visible. Both button listeners are empty,
     * so each button closes the dialog unless a caller replaces the listener after show().
     */
    private AlertDialog.Builder createDialog(String message) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater factory = getLayoutInflater();
        View dialogView = factory.inflate(R.layout.generic_dialog, null, false);
        ((TextView) dialogView.findViewById(R.id.lblName)).setText(message);
        dialogView.findViewById(R.id.lblHint).setVisibility(View.GONE);
        dialogView.findViewById(R.id.txtValue).setVisibility(View.GONE);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) { }
        });
        dialogBuilder.setNegativeButton(getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) { }
        });
        return dialogBuilder;
    }
    @Override
    public void onCustomCoachMarkButtonClick() {

    }

    @Override
    public void onHttpError(HttpError error) {
        // A 401 from any query signs the user out. Other status codes are ignored here.
        if (error.getHttpStatusCode() == 401) {
            AppStateManager.signOut();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapView = googleMap;
        // The Maps SDK normally passes a non-null map, and this check guards against a null one.
        if (mapView == null) {
            Toast.makeText(getApplicationContext(), "Sorry! unable to create the map", Toast.LENGTH_SHORT).show();
            return;
        }

        mapView.getUiSettings().setZoomControlsEnabled(true);

        // Unless the stored flag reads true, the base map is hidden and tiles from the tile
        // service URL are drawn over it instead.
        if (!Boolean.valueOf(AppStateManager.getHasMobileNativeMap())) {
            mapView.setMapType(GoogleMap.MAP_TYPE_NONE);
            String tileUrl = getString(R.string.lw_tile_service_url);

            // Tiles are requested at 256 by 256 pixels.
            TileProvider tileProvider = new MyUrlTileProvider(256, 256, tileUrl);
            mapView.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
        }
        // A position that arrived before the map is drawn now.
        if (latLng != null) addMarker(latLng.latitude, latLng.longitude);
    }

    @Override
    public void onRefreshToken (Authentication tokenResponse) {
        AuthenticationManager.upsertAuthInfo(tokenResponse, this);
    }
}
