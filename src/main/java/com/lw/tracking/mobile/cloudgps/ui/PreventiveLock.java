/*
 * Lets the user lock or unlock a tracked device by IMEI, with a step that asks for a code from a
 * coordinate matrix. onResume calls fetchDeviceStatus, which reads the device state and the last
 * command result from the server. A press on the send button opens a confirmation dialog, then
 * asks the server for a challenge (row and column), then validates the typed code, and only after
 * that sendLockCommand posts the command. Command progress comes back through the
 * DeviceCommandsListener callbacks and a broadcast receiver. Both store a status in
 * AppStateManager and redraw through invalidateImmobilizeButtons or invalidateDeimmobilizeButtons.
 * Those methods share immobilizing, validateFromPush, the challenge fields and the socket
 * connectionId.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fasterxml.jackson.databind.JsonNode;
import com.lw.plsapidal.core.DeviceCommandsListener;
import com.lw.plsapidal.core.DeviceCommandsManager;
import com.lw.plsapidal.core.SimpleCallback;
import com.lw.plsapidal.model.entities.Authentication;
import com.lw.plsapidal.model.entities.DeviceCommand;
import com.lw.plsapidal.model.entities.DeviceCommandLegacy;
import com.lw.plsapidal.model.entities.Response;
import com.lw.plsapidal.model.queries.QCommands;
import com.lw.plsapidal.model.queries.QDevices;
import com.lw.plsapidal.model.queries.QUsers;
import com.lw.plsapidal.rest.HttpError;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.plsapidal.rest.OnRefreshTokenListener;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;
import com.lw.tracking.mobile.cloudgps.repositories.AnalyticsTrackingManagerRepository;
import com.lw.tracking.mobile.cloudgps.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself as the HTTP error, token refresh and command listener to each query object and to
 * the socket command manager it builds. As a result, errors, refreshed tokens and command progress
 * for all requests on this screen come back through the overrides at the end of the class.
 */
public class PreventiveLock extends AppCompatActivity implements OnHttpErrorListener, DeviceCommandsListener, OnRefreshTokenListener {

    /**
     * Depending on immobilizing, the same send button starts either a lock or an unlock request.
     * It is disabled while a command is in flight and enabled again by the invalidate methods.
     */
    private Button btnSendCommand;
    private Button btnAccept;
    private Button btnCancel;
    private TextView txtLockCommandStatus;
    private TextView txtLockRequestCommandStatus;
    /**
     * layoutStatus and layoutActivation take turns. showCommandConfirmationRequestlayout hides the
     * first and shows the second, and hideCommandConfirmationRequestlayout reverses that.
     */
    private RelativeLayout layoutStatus;
    /**
     * Banner that shows command progress or a result. Its colour and text are set only by the
     * invalidate methods and the accept handler.
     */
    private RelativeLayout lnCommandStatus;
    private RelativeLayout layoutActivation;
    private TextView txtMatrixInfo;
    private EditText txtVerificationCode;

    /**
     * Read once in onCreate and sent with each status query and command, so the whole screen is
     * bound to one device.
     */
    private String imei;
    /**
     * Socket connection id, set by onCommandMessage and passed to sendCommand. It stays null until
     * a message that carries it has been parsed.
     */
    private String connectionId;

    /**
     * Request code that onRequestPermissionsResult compares against before it reopens a request
     * dialog.
     */
    private final  int                       REQUEST_PERMISSION_LOCATION    = 0;
    /**
     * Challenge from the server, filled by onGetCommandRequestAuthorization. confirmationId goes
     * back with the typed code, and the row and column are written into the matrix prompt.
     */
    private        String                    confirmationId                 = "";
    private        String                    coordinateCol                  = "";
    private        String                    coordinateRow                  = "";

    /**
     * True while the device is reported as immobilized. It decides whether the send button
     * requests a lock or an unlock. It is updated from the server in fetchDeviceStatus, set
     * directly in sendLockCommand and in the send*Request methods, and set back when a command
     * fails.
     */
    private        boolean                   immobilizing                   = false;
    /**
     * Set to true only by the broadcast receiver. While it is true, the invalidate methods show
     * the coloured success or failure banner and then reset it to false. Statuses that arrive from
     * the socket or the server leave the result banner hidden.
     */
    private        boolean                   validateFromPush               = false;
    /**
     * Built on a background thread in initSocket. It stays null if construction throws.
     */
    private DeviceCommandsManager commandManager;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it receives only while this
     * activity exists.
     */
    BroadcastReceiver         receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preventive_lock);

        // The launching intent must carry extras with an "imei" string. Without extras this line
        // throws before anything else is set up.
        imei            = getIntent().getExtras().getString("imei");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast must hold a serializable DeviceCommandLegacy under "command".
                DeviceCommandLegacy command = (DeviceCommandLegacy)intent.getExtras().getSerializable("command");

                // Any type other than ImmobilizeOn is treated as an unlock result and stored under
                // the unlock key. In both branches validateFromPush is set before the redraw, so
                // the result banner becomes visible.
                if (command.type == Main.DeviceCommandType.ImmobilizeOn) {
                    AppStateManager.setCommandStatusByKey("InmobilizeCommandStatus", command);
                    validateFromPush = true;
                    invalidateImmobilizeButtons();
                }
                else {
                    validateFromPush = true;
                    AppStateManager.setCommandStatusByKey("DeinmobilizeCommandStatus", command);
                    invalidateDeimmobilizeButtons();
                }
            }
        };

        // The receiver is not exported, so other apps cannot deliver this action to it.
        ContextCompat.registerReceiver(this, receiver, new IntentFilter("com.lw.tracking.mobile.cloudgps.DeviceCommand"), ContextCompat.RECEIVER_NOT_EXPORTED);
        initSocket();
        initActionBar();
        initView();
    }

    /**
     * Opens the command socket inside an AsyncTask, so the connection setup runs off the main
     * thread. Any exception is only printed. In that case no socket messages arrive, and
     * connectionId and the listener callbacks stay unused.
     */
    private synchronized void initSocket() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    commandManager = new DeviceCommandsManager(PreventiveLock.this, getApplicationContext());
                    // The user id is passed twice, once as a number and once as a string, together
                    // with the stored socket address and the app package name.
                    commandManager.initSocket(AppStateManager.getUserId(), AppStateManager.retrieveWebSocket(), getApplicationContext().getPackageName(), String.valueOf(AppStateManager.getUserId()));
                }
                catch(Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();
    }

    /**
     * Any exception here, such as a null support action bar, is swallowed. The screen then works
     * without the custom bar.
     */
    private void initActionBar() {
        try {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_back);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.action_bar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setElevation(2);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }
        catch (Exception e) {
        }
    }

    /**
     * Binds the views and the send button's click handler. Accept and Cancel start disabled and
     * are enabled only when a challenge is shown.
     */
    private void initView() {
        lnCommandStatus      = (RelativeLayout) findViewById(R.id.ryStatus);

        btnSendCommand = (Button) findViewById(R.id.btnPreventiveLock);
        btnSendCommand.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsTrackingManagerRepository.logEvent("preventivelock_command");

                    // If Utility reports that location permission is missing, this press does
                    // nothing more.
                    if(Utility.isLocationPermissionGranted(PreventiveLock.this)) {
                        // With immobilizing false the press asks to lock. With it true the press
                        // asks to unlock.
                        if(!immobilizing) {
                            sendImmobilizeRequest();
                        }
                        else {
                            sendDeimmobilizeRequest();
                        }
                    }
                }
            }
        );

        layoutStatus           = (RelativeLayout) findViewById(R.id.layoutStatus);
        layoutActivation       = (RelativeLayout) findViewById(R.id.layoutActivation);
        txtMatrixInfo          = (TextView) findViewById(R.id.txtMatrixInfo);
        txtVerificationCode    = (EditText) findViewById(R.id.txtVerificationCode);
        txtLockRequestCommandStatus       = (TextView) findViewById(R.id.txtLockRequestCommandStatus);
        txtLockCommandStatus                   = (TextView) findViewById(R.id.txtPreventiveLockStatus);

        btnAccept        = (Button) findViewById(R.id.btnAccept);
        btnAccept.setEnabled(false);

        btnCancel        = (Button) findViewById(R.id.btnNo);
        btnCancel.setEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsTrackingManagerRepository.setScreenView(this, this.getClass().getName(), "preventivelock_screen");
        fetchDeviceStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow in the action bar acts like the back key.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Reads the state in two steps. isImmobilized sets the flag and the label. If a status for the
     * opposite command is tracked locally, the last result of that command is fetched and stored.
     * An error at either step returns silently and leaves the screen as it was. For example, a
     * locked device gives immobilizing = true, so the unlock status is checked and the unlock
     * redraw runs.
     */
    private void fetchDeviceStatus() {
        QDevices qDevices = new QDevices(AuthenticationManager.accessToken(getApplicationContext()), AuthenticationManager.refreshToken(getApplicationContext()), AppStateManager.getUserSkin(), this.getApplicationContext(), this, this);
        qDevices.isImmobilized(imei,
            new SimpleCallback<Response<JsonNode>>() {
                @Override
                public void done(Response<JsonNode> nodeResponse) {
                    if(nodeResponse.error != null) {
                        return;
                    }

                    // The response must hold an "isInmobilized" field. Its value overwrites
                    // whatever the flag was set to locally.
                    immobilizing = nodeResponse.value.get("isInmobilized").asBoolean();

                    if(immobilizing) {
                        txtLockCommandStatus.setVisibility(TextView.VISIBLE);
                        txtLockCommandStatus.setText(R.string.request_device_lock);
                    }
                    else {
                        txtLockCommandStatus.setVisibility(TextView.VISIBLE);
                        txtLockCommandStatus.setText(R.string.request_device_unlock);
                    }

                    // Picks the stored status of the command that the next press would send: the
                    // unlock status when the device is locked, and the lock status otherwise.
                    int currentState = immobilizing ? AppStateManager.getDeinmobilizeCommandStatus() : AppStateManager.getInmobilizeCommandStatus();

                    // This class writes NotSupported to clear a status. Here it means nothing is
                    // tracked locally, so the buttons are redrawn without asking the server.
                    if(currentState == Main.DeviceCommandStatus.NotSupported) {
                        if(!immobilizing) {
                            invalidateImmobilizeButtons();
                        }
                        else {
                            invalidateDeimmobilizeButtons();
                        }
                        return;
                    }

                    // Which of the two nested queries runs depends on the flag read just above, so
                    // the server's last lock or unlock result replaces the local status.
                    if (!immobilizing) {
                        QDevices qDevices = new QDevices(AuthenticationManager.accessToken(getApplicationContext()), AuthenticationManager.refreshToken(getApplicationContext()), AppStateManager.getUserSkin(), getApplicationContext(), PreventiveLock.this, PreventiveLock.this);
                        qDevices.getLastImmobilizeCommandResult(imei,
                            new SimpleCallback<Response<JsonNode>>() {
                                @Override
                                public void done(Response<JsonNode> nodeResponse) {
                                    if(nodeResponse.error != null) {
                                        return;
                                    }

                                    // When the server reports "noCommand", the stored status and
                                    // the screen are left as they were.
                                    boolean nocommand = nodeResponse.value.get("noCommand").asBoolean();

                                    if(nocommand) {
                                        return;
                                    }

                                    // The numeric "status" is stored first, so the redraw below
                                    // reads the server's value.
                                    AppStateManager.setCommandStatusByKey("InmobilizeCommandStatus", nodeResponse.value.get("status").asInt());
                                    invalidateImmobilizeButtons();
                                }
                            }
                        );
                    }
                    else {
                        QDevices qDevices = new QDevices(AuthenticationManager.accessToken(getApplicationContext()), AuthenticationManager.refreshToken(getApplicationContext()), AppStateManager.getUserSkin(), getApplicationContext(), PreventiveLock.this, PreventiveLock.this);
                        qDevices.getLastDeimmobilizeCommandResult(imei,
                            new SimpleCallback<Response<JsonNode>>() {
                                @Override
                                public void done(Response<JsonNode> nodeResponse) {
                                    if(nodeResponse.error != null) {
                                        return;
                                    }

                                    boolean nocommand = nodeResponse.value.get("noCommand").asBoolean();

                                    if(nocommand) {
                                        return;
                                    }

                                    AppStateManager.setCommandStatusByKey("DeinmobilizeCommandStatus", nodeResponse.value.get("status").asInt());
                                    invalidateDeimmobilizeButtons();
                                }
                            }
                        );
                    }
                }
            }
        );
    }

    /**
     * Redraws the screen from the stored lock status inside runOnUiThread, so it can be called
     * from listener and network callbacks. It first restores a base state (banner hidden, button
     * enabled), then applies the status. Pending, Sent and Received disable the button and show
     * the sending banner. Success and Fail handle the result.
     */
    private void invalidateImmobilizeButtons() {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        int currentState = AppStateManager.getInmobilizeCommandStatus();

                        // Base state for any status not matched below, including NotSupported.
                        lnCommandStatus.setVisibility(TextView.INVISIBLE);
                        btnSendCommand.setEnabled(true);

                        // A command in flight blocks a second press. For example, Pending leaves
                        // the button disabled until a Success or Fail status arrives.
                        if (currentState == Main.DeviceCommandStatus.Pending || currentState == Main.DeviceCommandStatus.Sent || currentState == Main.DeviceCommandStatus.Received) {
                            btnSendCommand.setEnabled(false);
                            lnCommandStatus.setVisibility(TextView.VISIBLE);
                            lnCommandStatus.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                            txtLockRequestCommandStatus.setText(getResources().getString(R.string.sending_lock_command));
                        }

                        if (currentState == Main.DeviceCommandStatus.Success) {
                            // Only a result delivered by broadcast shows the green banner. A
                            // success that was read back from the server stays silent.
                            if (validateFromPush) {
                                lnCommandStatus.setVisibility(TextView.VISIBLE);
                                lnCommandStatus.setBackgroundColor(Color.parseColor("#8DC63F"));
                                txtLockRequestCommandStatus.setText(getResources().getString(R.string.successful_request));

                                validateFromPush = false;
                                // After a successful lock the label shows the same text that
                                // fetchDeviceStatus uses for a locked device.
                                txtLockCommandStatus.setText(R.string.request_device_lock);
                            }
                            else {
                                lnCommandStatus.setVisibility(TextView.INVISIBLE);
                            }

                            // The device state has just changed, so the status is re-read. This
                            // flips the button to the opposite action and updates the status
                            // label. The success is cleared first, so a re-read that finds the
                            // same success on the server does not redraw and re-read again.
                            AppStateManager.setCommandStatusByKey("InmobilizeCommandStatus", Main.DeviceCommandStatus.NotSupported);
                            fetchDeviceStatus();
                        }

                        if (currentState == Main.DeviceCommandStatus.Fail) {
                            // A failed lock leaves the device unlocked, so the next press retries
                            // the lock.
                            immobilizing = false;

                            if (validateFromPush) {
                                lnCommandStatus.setVisibility(TextView.VISIBLE);
                                lnCommandStatus.setBackgroundColor(Color.parseColor("#E2312D"));
                                txtLockRequestCommandStatus.setText(getResources().getString(R.string.failed_request));
                                validateFromPush = false;
                            }
                            else {
                                lnCommandStatus.setVisibility(TextView.INVISIBLE);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Mirror of invalidateImmobilizeButtons for the unlock status. It uses the unlock text for the
     * sending banner and the label, and a failed unlock sets immobilizing back to true.
     */
    private void invalidateDeimmobilizeButtons() {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Only the unlock status is read here. The lock status is left to the
                        // other redraw method.
                        int currentState = AppStateManager.getDeinmobilizeCommandStatus();

                        lnCommandStatus.setVisibility(TextView.INVISIBLE);
                        btnSendCommand.setEnabled(true);

                        if (currentState == Main.DeviceCommandStatus.Pending || currentState == Main.DeviceCommandStatus.Sent || currentState == Main.DeviceCommandStatus.Received) {
                            btnSendCommand.setEnabled(false);
                            lnCommandStatus.setVisibility(TextView.VISIBLE);
                            lnCommandStatus.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                            txtLockRequestCommandStatus.setText(getResources().getString(R.string.sending_unlock_command));
                        }

                        if (currentState == Main.DeviceCommandStatus.Success) {
                            if (validateFromPush) {
                                lnCommandStatus.setVisibility(TextView.VISIBLE);
                                lnCommandStatus.setBackgroundColor(Color.parseColor("#8DC63F"));
                                txtLockRequestCommandStatus.setText(getResources().getString(R.string.successful_request));

                                validateFromPush = false;
                                txtLockCommandStatus.setText(R.string.request_device_unlock);
                            }
                            else {
                                lnCommandStatus.setVisibility(TextView.INVISIBLE);
                            }

                            // Same clear-then-re-read step as on the lock side, so the button
                            // flips to lock once the server confirms.
                            AppStateManager.setCommandStatusByKey("DeinmobilizeCommandStatus", Main.DeviceCommandStatus.NotSupported);
                            fetchDeviceStatus();
                        }

                        if (currentState == Main.DeviceCommandStatus.Fail) {
                            btnSendCommand.setEnabled(true);
                            // A failed unlock leaves the device locked.
                            immobilizing = true;

                            if (validateFromPush) {
                                lnCommandStatus.setVisibility(TextView.VISIBLE);
                                lnCommandStatus.setBackgroundColor(Color.parseColor("#E2312D"));
                                txtLockRequestCommandStatus.setText(getResources().getString(R.string.failed_request));
                                validateFromPush = false;
                            }
                            else {
                                lnCommandStatus.setVisibility(TextView.INVISIBLE);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Opens the lock confirmation dialog. A confirmed dialog leads to the authorization request.
     */
    private void sendImmobilizeRequest() {
        int currentState = AppStateManager.getInmobilizeCommandStatus();

        // When the previous lock has finished, both stored statuses are cleared and both redraws
        // run before the dialog opens, so an old result banner disappears. A finished success also
        // sets immobilizing to false, so the request that follows is built as a lock.
        if (currentState == Main.DeviceCommandStatus.Success || currentState == Main.DeviceCommandStatus.Fail) {
            if (currentState == Main.DeviceCommandStatus.Success) {
                immobilizing = false;
            }

            AppStateManager.setCommandStatusByKey("InmobilizeCommandStatus", Main.DeviceCommandStatus.NotSupported);
            invalidateImmobilizeButtons();

            AppStateManager.setCommandStatusByKey("DeinmobilizeCommandStatus", Main.DeviceCommandStatus.NotSupported);
            invalidateDeimmobilizeButtons();
        }

        // The dialog text is the same for lock and unlock. What is sent is decided later from
        // immobilizing.
        AlertDialog.Builder builder = createDialog(getResources().getString(R.string.preventive_lock_command_confirmation));
        AlertDialog dialog = builder.create();

        dialog.show();
        // Touching outside does not close the dialog. It closes through its buttons or the back
        // key.
        dialog.setCanceledOnTouchOutside(false);

        // Setting a listener on the button view replaces the dialog's own click handling, which
        // would otherwise dismiss it. That is why each handler calls dismiss itself.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTrackingManagerRepository.logEvent("preventivelock_command_confirm");
                    // Only the positive button moves the flow on to the authorization request.
                    sendCommandRequestAuthorization();
                    dialog.dismiss();
                }
            }
        );

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTrackingManagerRepository.logEvent("preventivelock_command_cancel");
                    dialog.dismiss();
                }
            }
        );
    }

    /**
     * Mirror of sendImmobilizeRequest for unlocking. A finished unlock success sets immobilizing
     * to true before the dialog opens, so the request that follows is built as an unlock.
     */
    private void sendDeimmobilizeRequest() {
        int currentState = AppStateManager.getDeinmobilizeCommandStatus();

        // Both statuses are cleared here too, not only the unlock one. This removes any leftover
        // banner from either command.
        if (currentState == Main.DeviceCommandStatus.Success || currentState == Main.DeviceCommandStatus.Fail) {
            if (currentState == Main.DeviceCommandStatus.Success) {
                immobilizing = true;
            }

            AppStateManager.setCommandStatusByKey("InmobilizeCommandStatus", Main.DeviceCommandStatus.NotSupported);
            invalidateImmobilizeButtons();

            AppStateManager.setCommandStatusByKey("DeinmobilizeCommandStatus", Main.DeviceCommandStatus.NotSupported);
            invalidateDeimmobilizeButtons();
        }

        AlertDialog.Builder builder = createDialog(getResources().getString(R.string.preventive_lock_command_confirmation));
        AlertDialog dialog = builder.create();

        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTrackingManagerRepository.logEvent("preventivelock_command_confirm");
                    sendCommandRequestAuthorization();
                    dialog.dismiss();
                }
            }
        );

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTrackingManagerRepository.logEvent("preventivelock_command_cancel");
                    dialog.dismiss();
                }
            }
        );
    }

    /**
     * Asks the server for an authorization challenge. It sends the user, the IMEI, the command
     * type and name, the last GPS position and a description of the phone. The two branches send
     * the same request and differ only in whether a runtime permission check comes first. The
     * reply is handled in onGetCommandRequestAuthorization.
     */
    private void sendCommandRequestAuthorization() {
        // For example, this builds "Model: <device model> Android Version: 13" from the system
        // build fields.
        String mobilePlatform = "Model: " + Build.MODEL + " Android Version: " + Build.VERSION.RELEASE;
        double latitude = 0;

        // Below API 23 location permission is granted at install time, so the last fix is read
        // without a runtime check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            double longitude = 0;

            try {
                LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                // getLastKnownLocation can return null when there is no fix. The resulting
                // exception is caught and printed, and the position stays at 0, 0.
                Location currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                latitude = currentLocation.getLatitude();
                longitude = currentLocation.getLongitude();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The command is chosen from the current flag. false gives ImmobilizeOn with the
            // activation name, and true gives ImmobilizeOff with the deactivation name.
            int commandType = !immobilizing ? Main.DeviceCommandType.ImmobilizeOn : Main.DeviceCommandType.ImmobilizeOff;
            String commandName = !immobilizing ? "Activar Bloqueo Preventivo" : "Desactivar Bloqueo Preventivo";

            QUsers qUsers = new QUsers(AuthenticationManager.accessToken(getApplicationContext()), AuthenticationManager.refreshToken(getApplicationContext()), AppStateManager.getUserSkin(), getApplicationContext(), this, this);
            // The same type is sent again later by sendLockCommand, derived from immobilizing at
            // that point.
            qUsers.getCommandRequestAuthorization(AppStateManager.getUserId(), imei, commandType, commandName, latitude, longitude, mobilePlatform,
                    new SimpleCallback<Response<JsonNode>>() {
                        @Override
                        public void done(Response<JsonNode> nodeResponse) {
                            onGetCommandRequestAuthorization(nodeResponse);
                        }
                    }
            );
        }
        else {
            double longitude = 0;

            // Without the location permission the request is sent with a zero position
            try {
                // Reads the position only when fine location permission is held at run time.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                    Location currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    latitude = currentLocation.getLatitude();
                    longitude = currentLocation.getLongitude();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                longitude = 0;
            }

            int commandType = !immobilizing ? Main.DeviceCommandType.ImmobilizeOn : Main.DeviceCommandType.ImmobilizeOff;
            String commandName = !immobilizing ? "Activar Bloqueo Preventivo" : "Desactivar Bloqueo Preventivo";

            QUsers qUsers = new QUsers(AuthenticationManager.accessToken(getApplicationContext()), AuthenticationManager.refreshToken(getApplicationContext()), AppStateManager.getUserSkin(), getApplicationContext(), this, this);
            qUsers.getCommandRequestAuthorization(AppStateManager.getUserId(), imei, commandType, commandName, latitude, longitude, mobilePlatform,
                    new SimpleCallback<Response<JsonNode>>() {
                        @Override
                        public void done(Response<JsonNode> nodeResponse) {
                            onGetCommandRequestAuthorization(nodeResponse);
                        }
                    }
            );
        }
    }

    /**
     * For the location request code, reopens a request dialog chosen from the flag. For example,
     * immobilizing true maps to ImmobilizeOn and so calls sendImmobilizeRequest. The dialog
     * reopens whatever grantResults contains.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        int selectedCommandType = immobilizing ? Main.DeviceCommandType.ImmobilizeOn : Main.DeviceCommandType.ImmobilizeOff;

        if(requestCode == REQUEST_PERMISSION_LOCATION) {
            if(selectedCommandType == Main.DeviceCommandType.ImmobilizeOn)  {
                sendImmobilizeRequest();
            }
            else if(selectedCommandType == Main.DeviceCommandType.ImmobilizeOff) {
                sendDeimmobilizeRequest();
            }
        }
    }

    /**
     * A transport error and a reply with success false show the same generic error and stop.
     * Otherwise the challenge is stored and the code entry layout is shown.
     */
    private void onGetCommandRequestAuthorization(Response<JsonNode> nodeResponse) {
        if(nodeResponse.error != null) {
            new MessageBox().setMessage(getString(R.string.critical_service_error), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {}
            }).show(getFragmentManager(), MessageBox.class.toString());

            return;
        }

        // The reply must hold "success". A missing field would make get return null, and the call
        // on it would throw.
        Boolean success = nodeResponse.value.get("success").asBoolean();

        if(!success) {
            new MessageBox().setMessage(getString(R.string.critical_service_error), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {}
            }).show(getFragmentManager(), MessageBox.class.toString());

            return;
        }

        // confirmationId arrives as a number and is kept as its decimal string, so 42 becomes
        // "42". Row and column are kept as plain text.
        confirmationId = String.valueOf(nodeResponse.value.get("confirmationId").asInt());
        coordinateCol  = nodeResponse.value.get("col").asText();
        coordinateRow  = nodeResponse.value.get("row").asText();
        showCommandConfirmationRequestlayout();
    }

    /**
     * Swaps the status area for the code entry area and clears the code field. It writes the
     * challenge coordinates into the prompt and binds Accept and Cancel.
     */
    private void showCommandConfirmationRequestlayout() {
        layoutStatus.setVisibility(View.GONE);
        layoutActivation.setVisibility(View.VISIBLE);
        btnAccept.setEnabled(true);
        btnCancel.setEnabled(true);

        txtVerificationCode.setText("");

        // The resource text holds "[row]" and "[col]" markers, and each is replaced with the
        // coordinates. For example, row "2" and column "C" turn "[row]/[col]" into "2/C".
        String matrixString = getResources().getString(R.string.command_request_info);
        matrixString = matrixString.replace("[row]", coordinateRow);
        matrixString = matrixString.replace("[col]", coordinateCol);
        txtMatrixInfo.setText(matrixString);

        // The listeners are assigned again each time this layout is shown, so they always use the
        // current confirmationId.
        btnAccept.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsTrackingManagerRepository.logEvent("preventivelock_command_request");

                        QUsers qUsers = new QUsers(AuthenticationManager.accessToken(getApplicationContext()), AuthenticationManager.refreshToken(getApplicationContext()), AppStateManager.getUserSkin(), getApplicationContext(), PreventiveLock.this, PreventiveLock.this);
                        // The code is sent exactly as typed, including an empty field. The server
                        // decides whether it matches.
                        qUsers.validateCommandRequestAuthorization(confirmationId, String.valueOf(txtVerificationCode.getText()),
                            new SimpleCallback<Response<JsonNode>>() {
                                @Override
                                public void done(Response<JsonNode> nodeResponse) {
                                    // A transport error closes the entry layout only when the
                                    // message is acknowledged.
                                    if(nodeResponse.error != null) {
                                        new MessageBox().setMessage(getString(R.string.critical_service_error), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                hideCommandConfirmationRequestlayout();
                                            }
                                        }).show(getFragmentManager(), MessageBox.class.toString());

                                        return;
                                    }

                                    Boolean success = nodeResponse.value.get("success").asBoolean();

                                    // A wrong code closes the entry layout and re-reads the device
                                    // state, so the button matches the server again.
                                    if(!success) {
                                        new MessageBox().setMessage(getString(R.string.authorization_bad_code), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                hideCommandConfirmationRequestlayout();
                                                fetchDeviceStatus();
                                            }
                                        }).show(getFragmentManager(), MessageBox.class.toString());

                                        return;
                                    }

                                    // A valid code turns into the real command. The button stays
                                    // disabled until a status update re-enables it.
                                    hideCommandConfirmationRequestlayout();

                                    // An unlocked device gets a lock command, and a locked one
                                    // gets an unlock.
                                    if(!immobilizing) {
                                        layoutStatus.setVisibility(View.VISIBLE);
                                        btnSendCommand.setEnabled(false);
                                        lnCommandStatus.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                                        sendLockCommand(true);
                                    }
                                    else {
                                        layoutStatus.setVisibility(View.VISIBLE);
                                        lnCommandStatus.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                                        btnSendCommand.setEnabled(false);
                                        sendLockCommand(false);
                                    }
                                }
                            }
                        );
                    }
                }
        );

        btnCancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsTrackingManagerRepository.logEvent("preventivelock_coordenates_cancel");
                        hideCommandConfirmationRequestlayout();
                    }
                }
        );
    }

    /**
     * Sends the actual lock (true) or unlock (false) command. immobilizing is updated right away,
     * before the device confirms it, and set back if the send is refused or the command fails.
     * Progress is reported later through the socket listener and the broadcast receiver, not
     * through this callback.
     */
    private void sendLockCommand(boolean lockAction) {
        DeviceCommand command = new DeviceCommand();

        // id, ttl and status are sent with fixed values. type and the immobilizing flag are set
        // from lockAction below.
        command.id                 = 0;
        command.imei               = imei;
        command.ttl                = 60;

        if(lockAction) { // true => Bloquear Vehiculo - false => Desbloquear Vehiculo
            immobilizing = true;
            command.type = Main.DeviceCommandType.ImmobilizeOn;
        }

        if(!lockAction) {
            immobilizing = false;
            command.type = Main.DeviceCommandType.ImmobilizeOff;
        }

        // The signed-in user is both the user and the sender, and the long id is narrowed to int.
        command.user_id            = (int)AppStateManager.getUserId();
        command.sender_id          = (int)AppStateManager.getUserId();
        command.status             = 0;
        command.source             = Main.packageName;
        // Asks for replies to be delivered to this phone, which is identified by its ANDROID_ID
        // from system settings.
        command.reply_using_parse  = true;
        command.parse_receiver_id  = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        QCommands qCommands = new QCommands(AuthenticationManager.accessToken(getApplicationContext()), AuthenticationManager.refreshToken(getApplicationContext()), AppStateManager.getUserSkin(), getApplicationContext(), this, this);
        // connectionId is whatever onCommandMessage stored last, and it is null if no socket
        // message has arrived yet.
        qCommands.sendCommand(String.valueOf(AppStateManager.getUserId()), connectionId, command,
            new SimpleCallback<Response<JsonNode>>() {
                @Override
                public void done(Response<JsonNode> nodeResponse) {
                    // A refused send changes nothing on the device: the flag and the button are
                    // restored and the error is shown.
                    if(nodeResponse.error != null) {
                        // Restores the flag to the value it had before the call. For example, a
                        // refused lock sets immobilizing back to false.
                        immobilizing = !lockAction;
                        btnSendCommand.setEnabled(true);
                        new MessageBox().setMessage(getString(R.string.critical_service_error), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {}
                        }).show(getFragmentManager(), MessageBox.class.toString());
                    }
                }
            }
        );
    }

    /**
     * Reverses showCommandConfirmationRequestlayout. Accept and Cancel are disabled, so a stale
     * challenge cannot be submitted until a new one is shown.
     */
    private void hideCommandConfirmationRequestlayout() {
        layoutActivation.setVisibility(View.INVISIBLE);
        layoutStatus.setVisibility(View.VISIBLE);
        btnAccept.setEnabled(false);
        btnCancel.setEnabled(false);
    }

    /**
     * Socket update for a lock command. The command's status is stored and the screen redrawn.
     * validateFromPush is left as it is, so this path alone does not show the result banner.
     */
    @Override
    public void onInmobilizeCommandRegistered(DeviceCommand command) {
        AppStateManager.setCommandStatusByKey("InmobilizeCommandStatus", command);
        invalidateImmobilizeButtons();
    }

    /**
     * Shows the rejection message on the UI thread. Only the OK button clears the lock status and
     * redraws. Cancel keeps the builder's empty handler and just closes the dialog.
     */
    @Override
    public void onInmobilizeCommandRejected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = createDialog(getResources().getString(R.string.preventive_lock_command_rejected));
                AlertDialog dialog = builder.create();
                dialog.show();
                // The OK listener is attached after show, because the button belongs to the shown
                // dialog.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                AppStateManager.setCommandStatusByKey("InmobilizeCommandStatus", Main.DeviceCommandStatus.NotSupported);
                                invalidateImmobilizeButtons();

                                dialog.dismiss();
                            }
                        }
                );
            }
        });
    }

    /**
     * Unlock counterpart of onInmobilizeCommandRegistered. It stores the status under the unlock
     * key and redraws the unlock state.
     */
    @Override
    public void onDeinmobilizeCommandRegistered(DeviceCommand command) {
        AppStateManager.setCommandStatusByKey("DeinmobilizeCommandStatus", command);
        invalidateDeimmobilizeButtons();
    }

    /**
     * Unlock counterpart of the lock rejection dialog. Only OK clears the unlock status.
     */
    @Override
    public void onDeinmobilizeCommandRejected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = createDialog(getResources().getString(R.string.preventive_lock_command_rejected));
                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                AppStateManager.setCommandStatusByKey("DeinmobilizeCommandStatus", Main.DeviceCommandStatus.NotSupported);
                                invalidateDeimmobilizeButtons();

                                dialog.dismiss();
                            }
                        }
                );
            }
        });
    }

    /**
     * This screen takes no action for door and location command events.
     */
    @Override
    public void onOpenDoorsCommandRegistered(DeviceCommand command) {

    }

    @Override
    public void onOpenDoorsCommandRejected() {

    }

    @Override
    public void onRequestLocationCommandRegistered(DeviceCommand command) {

    }

    @Override
    public void onRequestLocationCommandRejected() {

    }

    /**
     * Any message that parses as JSON with a "connectionId" replaces the stored id. A message that
     * is not JSON or lacks the key throws JSONException, which is printed, and the previous id is
     * kept.
     */
    @Override
    public void onCommandMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            connectionId = json.getString("connectionId");
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a message dialog from the shared generic layout, with the hint and the input field
     * hidden so only the text shows. Both button handlers are empty, so a click just dismisses
     * unless a caller replaces the listener on the shown button.
     */
    private AlertDialog.Builder createDialog(String content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View dialogView = getLayoutInflater().inflate(R.layout.generic_dialog, null, false);
        ((TextView)dialogView.findViewById(R.id.lblName)).setText(content);
        dialogView.findViewById(R.id.lblHint).setVisibility(Button.GONE);
        dialogView.findViewById(R.id.txtValue).setVisibility(EditText.GONE);

        builder.setView(dialogView).setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        }).setNegativeButton(getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        return builder;
    }

    /**
     * Shows the bare HTTP status code as a toast, for example "500".
     */
    @Override
    public void onHttpError(HttpError httpError) {
        Toast toast = Toast.makeText(this, String.valueOf(httpError.getHttpStatusCode()), Toast.LENGTH_SHORT);
        toast.show();

        // A 401 signs the user out through AppStateManager.
        if(httpError.getHttpStatusCode() == 401) {
            AppStateManager.signOut();
        }
    }

    /**
     * Stores refreshed tokens. Each query here reads its tokens from AuthenticationManager when it
     * is built, so later requests use the new ones.
     */
    @Override
    public void onRefreshToken(Authentication auth) {
        AuthenticationManager.upsertAuthInfo(auth, this);
    }
}
