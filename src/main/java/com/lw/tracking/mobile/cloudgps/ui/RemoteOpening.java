/*
 * Runs the screen that sends a remote open-doors command to one device, identified by the "imei"
 * intent extra. Tapping the send button opens a confirmation dialog. It then asks the server for a
 * command authorization, sending the last-known GPS position. The server answers with a
 * confirmation id and a row/column coordinate, and the user's typed answer is validated against
 * them. Only after a successful validation is an OpenDoorsCommand built and sent with the socket
 * connectionId. Command progress is kept in AppStateManager under "OpenDoorsCommandStatus". It is
 * written by the socket listener, by the broadcast receiver and by the last-result fetch on
 * resume, and invalidateRequestButton turns that stored status into the banner and button state.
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
import android.view.LayoutInflater;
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
import com.lw.plsapidal.model.entities.OpenDoorsCommand;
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
 * Acts as the HTTP error listener, the device-command socket listener and the token-refresh
 * listener for every query object it builds, so server callbacks from QDevices, QUsers and
 * QCommands land back in this activity.
 */
public class RemoteOpening extends AppCompatActivity implements OnHttpErrorListener, DeviceCommandsListener, OnRefreshTokenListener {


    /**
     * Assigned on the AsyncTask background thread in initSocket; stays null if construction or
     * socket setup throws, because that exception is swallowed.
     */
    private DeviceCommandsManager commandManager;
    private RelativeLayout lnCommandStatus;
    private RelativeLayout layoutStatus;
    private RelativeLayout layoutActivation;
    private EditText txtVerificationCode;
    private TextView txtMatrixInfo;
    private Button btnAccept,btnCancel;
    private Button btnSendCommand;

    /**
     * Filled only by onCommandMessage from the socket and passed unchanged to
     * QCommands.sendCommand; it is null until the first socket message parses.
     */
    private String connectionId;
    /**
     * Read from the launching intent in onCreate; used both for the authorization request and as
     * the command's target device.
     */
    private String imei;
    private TextView txtOpenCommandStatus;

    /**
     * Request code matched in onRequestPermissionsResult; value 0 is the only case handled there.
     */
    private final int REQUEST_PERMISSION_LOCATION = 0;

    /**
     * Start empty and are filled from a successful authorization response. confirmationId pairs
     * with answerCode in the validation call; coordinateRow/coordinateCol fill the prompt text.
     */
    private String confirmationId ="",coordinateCol="",coordinateRow="",answerCode="";
    BroadcastReceiver receiver;
    /**
     * Set only by the broadcast receiver so that the next Success or Fail render shows the
     * coloured result banner once; invalidateRequestButton clears it right after showing it.
     */
    private boolean validateFromPush = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_opening);
        Bundle extras = getIntent().getExtras();
        // Requires extras with an "imei" entry; a launch without extras would throw here before
        // anything else is set up.
        this.imei = extras.getString("imei");

        // Handles the app's command broadcast: the serialized DeviceCommandLegacy becomes the
        // stored open-doors status, and the push flag makes the following render show the result
        // banner.
        this.receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                DeviceCommandLegacy command =  (DeviceCommandLegacy)intent.getExtras().getSerializable("command");
                AppStateManager.setCommandStatusByKey("OpenDoorsCommandStatus", command);
                validateFromPush = true;
                invalidateRequestButton();
            }
        };
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from inside the app; the matching
        // unregister is in onDestroy.
        ContextCompat.registerReceiver(this, this.receiver, new IntentFilter("com.lw.tracking.mobile.cloudgps.DeviceCommand"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // initSocket returns at once because the work runs on a background task, so socket
        // callbacks can only arrive after the views below are bound on the main thread.
        this.initSocket();
        this.initActionBar();
        this.initView();
    }


    private synchronized void initSocket(){
        // The manager construction and socket connection run on a background thread to keep
        // network work off the main thread; any failure is swallowed and leaves the screen without
        // socket updates or a connectionId.
        new AsyncTask<Void,Void,Void>(){

            @Override
            protected Void doInBackground(Void... voids) {

                try {
                    String receiverId = getApplicationContext().getPackageName();
                    String userId = String.valueOf(AppStateManager.getUserId());

                    // The activity is passed as the DeviceCommandsListener, so socket events come
                    // back through onOpenDoorsCommandRegistered, onOpenDoorsCommandRejected and
                    // onCommandMessage.
                    RemoteOpening.this.commandManager = new DeviceCommandsManager(RemoteOpening.this, RemoteOpening.this.getApplicationContext());
                    RemoteOpening.this.commandManager.initSocket(
                            AppStateManager.getUserId(),
                            AppStateManager.retrieveWebSocket(),
                            receiverId,
                            userId);

                }catch (Exception err){
                    err.toString();
                }
                return null;
            }
        }.execute();


    }

    private void initActionBar() {
        // Any failure here, such as a missing support action bar, is swallowed so the screen still
        // opens without the custom bar.
        try {

            getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_back);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.action_bar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setElevation(2);
            getSupportActionBar().setDisplayUseLogoEnabled(true);

        }catch (Exception arr){

        }
    }

    private void initView() {
        lnCommandStatus = findViewById(R.id.ryStatus);

        btnSendCommand = (Button) findViewById(R.id.btnRemoteOpen);
        btnSendCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTrackingManagerRepository.logEvent("send_opendoors_command");
                // The command flow starts only when Utility reports location permission; otherwise
                // the click only logs the analytics event.
                if(Utility.isLocationPermissionGranted(RemoteOpening.this))
                    sendOpenDoorsCommand();
            }
        });

        layoutStatus = (RelativeLayout)findViewById(R.id.layoutStatus);
        layoutActivation = (RelativeLayout)findViewById(R.id.layoutActivation);
        txtMatrixInfo  =  (TextView)findViewById(R.id.txtMatrixInfo);
        txtVerificationCode = (EditText)findViewById(R.id.txtVerificationCode);
        btnAccept           = (Button)findViewById(R.id.btnAccept);
        // Accept and cancel stay disabled until showConfirmCommandRequestLayout enables them after
        // a successful authorization.
        btnAccept.setEnabled(false);
        btnCancel           = (Button) findViewById(R.id.btnNo);
        btnCancel.setEnabled(false);


        this.txtOpenCommandStatus = (TextView) findViewById(R.id.txtRemoteOpenStatus);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTrackingManagerRepository.setScreenView(this,this.getClass().getName(),"opendoor_screen");
        // Renders the cached status immediately, then fetchCommandStatus may replace it with the
        // server's last result and render again.
        invalidateRequestButton();
        fetchCommandStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(this.receiver);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // uparrow in app pressed
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** data fetching */


    private void fetchCommandStatus() {
        int status = AppStateManager.getOpenDoorsCommandStatus();
        // NotSupported is set after the user acknowledges a rejection, and from then on the server
        // is no longer asked for the last result.
        if(status == Main.DeviceCommandStatus.NotSupported) return;
        QDevices qDevices = new QDevices(
                AuthenticationManager.accessToken(this.getApplicationContext()),
                AuthenticationManager.refreshToken(this.getApplicationContext()),
                AppStateManager.getUserSkin(),
                this.getApplicationContext(), this,this);

        qDevices.getLastOpenDoorsCommandResult(imei, new SimpleCallback<Response<JsonNode>>() {
            @Override
            public void done(Response<JsonNode> jsonNodeResponse) {


                // Errors are dropped silently here because onHttpError already reports HTTP
                // failures to the user.
                if(jsonNodeResponse.error != null){
                    return;
                }

                // When the server reports no previous command, the cached status is left
                // untouched.
                if(jsonNodeResponse.value.get("noCommand").asBoolean()) return;

                // Stored as an int and re-rendered. Since validateFromPush is false on this path,
                // a fetched Success or Fail re-enables the button and keeps the banner hidden.
                int status = jsonNodeResponse.value.get("status").asInt();
                AppStateManager.setCommandStatusByKey("OpenDoorsCommandStatus", status);
                invalidateRequestButton();
            }
        });
    }

    @Override
    public void onOpenDoorsCommandRegistered(DeviceCommand command) {
        // Status pushed over the socket replaces the stored one, and the render then shows the
        // sending banner for Pending, Sent or Received.
        AppStateManager.setCommandStatusByKey("OpenDoorsCommandStatus",command);
        invalidateRequestButton();
    }

    @Override
    public void onInmobilizeCommandRegistered(DeviceCommand command) {

    }

    @Override
    public void onDeinmobilizeCommandRegistered(DeviceCommand command) {

    }

    @Override
    public void onRequestLocationCommandRegistered(DeviceCommand command) {

    }

    @Override
    public void onOpenDoorsCommandRejected() {
        // The listener callback is not guaranteed to be on the main thread, so the dialog is built
        // inside runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = createDialog(getResources().getString(R.string.open_doors_command_rejected));
                final AlertDialog dialog = builder.create();
                dialog.show();
                //prevent dissmis on button pressed
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Setting the listener after show() replaces the builder's default handler. The
                // dialog then closes only through this dismiss call, after status is set to
                // NotSupported and the screen re-rendered.
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppStateManager.setCommandStatusByKey("OpenDoorsCommandStatus", Main.DeviceCommandStatus.NotSupported);
                        invalidateRequestButton();
                        dialog.dismiss();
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
    public void onRequestLocationCommandRejected() {

    }

    private void invalidateRequestButton() {
        // Posted to the UI thread because callers include the socket listener, the broadcast
        // receiver and network callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                int state = AppStateManager.getOpenDoorsCommandStatus();
                // The banner starts hidden on every render, so a status outside the branches below
                // (NotSupported or any other value) leaves it invisible.
                lnCommandStatus.setVisibility(View.INVISIBLE);
                lnCommandStatus.setEnabled(true);
                // In-flight states show the sending banner. The send button is not touched here;
                // it keeps the disabled state set when the command was started.
                if(state == Main.DeviceCommandStatus.Pending  || state == Main.DeviceCommandStatus.Sent || state == Main.DeviceCommandStatus.Received)
                {
                    lnCommandStatus.setVisibility(View.VISIBLE);
                    lnCommandStatus.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    txtOpenCommandStatus.setText(getResources().getString(R.string.sending_command));
                    lnCommandStatus.setEnabled(false);
                }
                if(state == Main.DeviceCommandStatus.Success)
                {

                    // Example: a broadcast delivers Success, so the banner shows with the success
                    // text and the flag is cleared. On the next onResume the state is still
                    // Success but the flag is false, so the banner is hidden.
                    if(validateFromPush)
                    {
                        lnCommandStatus.setVisibility(View.VISIBLE);
                        lnCommandStatus.setBackgroundColor(Color.parseColor("#8DC63F"));
                        txtOpenCommandStatus.setText(getResources().getString(R.string.successful_request));
                        validateFromPush = false;
                        btnSendCommand.setEnabled(true);
                    }else
                    {
                        btnSendCommand.setEnabled(true);
                        lnCommandStatus.setVisibility(View.INVISIBLE);
                    }

                }
                if(state == Main.DeviceCommandStatus.Fail)
                {
                    // Same one-shot pattern as Success, with the failure colour and text.
                    if(validateFromPush)
                    {
                        lnCommandStatus.setVisibility(View.VISIBLE);
                        lnCommandStatus.setBackgroundColor(Color.parseColor("#E2312D"));
                        txtOpenCommandStatus.setText(getResources().getString(R.string.failed_request));
                        validateFromPush = false;
                        btnSendCommand.setEnabled(true);
                    }else
                    {
                        btnSendCommand.setEnabled(true);
                        lnCommandStatus.setVisibility(View.INVISIBLE);
                    }
                }

            }
        });
    }

    private void sendOpenDoorsCommand(){
        int state = AppStateManager.getOpenDoorsCommandStatus();
        // Disabled while the confirmation dialog is open; only the negative button or a later
        // error path turns it back on.
        btnSendCommand.setEnabled(false);

        AlertDialog.Builder builder = createDialog(getResources().getString(R.string.open_doors_command_confirmation));
        final AlertDialog dialog = builder.create();
        // Outside touches cannot close the dialog, so the user has to choose one of the two
        // buttons, and each of them sets the send button state.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // Listeners are attached after show() because getButton returns null before that. This
        // replaces createDialog's empty handlers, so each button dismisses explicitly.
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTrackingManagerRepository.logEvent("opendoors_command_confirm");
                btnSendCommand.setEnabled(false);
                // Starts the authorization request; the rest of the flow continues in
                // onGetCommandRequestAuthorization once the server answers.
                getCommandRequestAuthorization();
                dialog.dismiss();
            }
        });
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTrackingManagerRepository.logEvent("opendoors_command_cancel");
                btnSendCommand.setEnabled(true);
                dialog.dismiss();
            }

        });
    }






    private void showConfirmCommandRequestLayout() {
        // Swaps the status panel for the activation panel and turns on its two buttons.
        layoutStatus.setVisibility(View.INVISIBLE);
        btnSendCommand.setEnabled(false);

        layoutActivation.setVisibility(View.VISIBLE);
        btnAccept.setEnabled(true);
        btnCancel.setEnabled(true);

        // Clears any code typed in a previous round so a stale answer is not sent with a new
        // confirmationId.
        txtVerificationCode.setText("");
        String strInfo =  getResources().getString(R.string.command_request_info);
        // The localized template holds "[row]" and "[col]" placeholders. Example: row "3" and col
        // "B" turn "[row]" into "3" and "[col]" into "B".
        strInfo = strInfo.replace("[row]", coordinateRow);
        strInfo = strInfo.replace("[col]", coordinateCol);
        txtMatrixInfo.setText(strInfo);


        // Listeners are set each time the panel is shown, replacing the previous ones, so the
        // click always uses the current confirmationId.
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTrackingManagerRepository.logEvent("opendoors_command_request");
                // The typed text is sent as-is, so an empty field is still submitted and judged by
                // the server.
                answerCode = String.valueOf(txtVerificationCode.getText());
                String accessToken = AuthenticationManager.accessToken(getApplicationContext());
                String refreshToken = AuthenticationManager.refreshToken(getApplicationContext());
                String theme = AppStateManager.getUserSkin();
                QUsers qUsers      = new QUsers(accessToken,refreshToken,theme,getApplicationContext(),RemoteOpening.this,RemoteOpening.this);
                qUsers.validateCommandRequestAuthorization(confirmationId, answerCode, new SimpleCallback<Response<JsonNode>>() {
                    @Override
                    public void done(Response<JsonNode> jsonNodeResponse) {
                        // On a service error only the message is shown; the activation panel stays
                        // visible so the user can retry or cancel.
                        if(jsonNodeResponse.error != null){

                            new MessageBox()
                                    .setMessage(getString(R.string.critical_service_error), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                        }
                                    }).show(getFragmentManager(), MessageBox.class.toString());
                            return;
                        }
                        // A false "success" means the code was wrong. Acknowledging the message
                        // restores the status panel and the send button, so the whole
                        // authorization has to start again.
                        Boolean success = Boolean.valueOf(jsonNodeResponse.value.get("success").asBoolean());
                        if(!success){
                            new MessageBox()
                                    .setMessage(getString(R.string.authorization_bad_code), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            layoutStatus.setVisibility(View.VISIBLE);
                                            btnSendCommand.setEnabled(true);

                                            layoutActivation.setVisibility(View.INVISIBLE);
                                            btnAccept.setEnabled(false);
                                            btnCancel.setEnabled(false);
                                        }
                                    }).show(getFragmentManager(), MessageBox.class.toString());
                        }else
                        {
                            // Closes the activation panel before sending, so the same answer
                            // cannot be submitted twice.
                            layoutActivation.setVisibility(View.INVISIBLE);
                            btnAccept.setEnabled(false);
                            btnCancel.setEnabled(false);

                            layoutStatus.setVisibility(View.VISIBLE);
                            // Id 0 and status 0 are sent as the initial values for a new command.
                            // The sender and the user are both the signed-in user, and type marks
                            // it as an open-doors command.
                            OpenDoorsCommand command = new OpenDoorsCommand();
                            command.id      = 0;
                            command.user_id = AppStateManager.getUserId();
                            command.imei    = imei;
                            command.ttl     = 60;
                            // The device's ANDROID_ID is used as the receiver id, and
                            // reply_using_parse is set so the result can come back as the push
                            // broadcast handled by the receiver in onCreate.
                            command.parse_receiver_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                            command.reply_using_parse = true;
                            command.sender_id = AppStateManager.getUserId();
                            command.source = Main.packageName;
                            command.type   = Main.DeviceCommandType.OpenDoors;
                            command.status = 0;
                            // Resets the banner to the primary colour so a later in-flight render
                            // does not keep the previous success or failure colour.
                            lnCommandStatus.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                            btnSendCommand.setEnabled(false);
                            requestOpenDoorCommand(command);
                        }
                    }
                });
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTrackingManagerRepository.logEvent("opendoors_coordenates_cancel");
                layoutStatus.setVisibility(View.VISIBLE);
                btnSendCommand.setEnabled(true);

                layoutActivation.setVisibility(View.INVISIBLE);
                btnAccept.setEnabled(false);
                btnCancel.setEnabled(false);
            }
        });



    }

    private void requestOpenDoorCommand(OpenDoorsCommand command)
    {
        // A new query object is built per call so it always carries the tokens stored by
        // AuthenticationManager at that moment.
        QCommands qCommands = new QCommands(
                AuthenticationManager.accessToken(this.getApplicationContext()),
                AuthenticationManager.refreshToken(this.getApplicationContext()),
                AppStateManager.getUserSkin(),
                this.getApplicationContext(), this, this);
        String userId = String.valueOf(AppStateManager.getUserId());
        // Uses the connectionId last delivered over the socket so that progress for this command
        // can be routed back to this session.
        qCommands.sendCommand(userId,connectionId, command, new SimpleCallback<Response<JsonNode>>() {

            // A refused send re-enables the button and shows the error; progress is shown only
            // from socket or push updates.
            @Override
            public void done(Response<JsonNode> jsonNodeResponse) {
                if(jsonNodeResponse.error != null){
                    btnSendCommand.setEnabled(true);
                    new MessageBox()
                            .setMessage(getString(R.string.critical_service_error), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            }).show(getFragmentManager(), MessageBox.class.toString());
                }
            }
        });

    }

    private void  getCommandRequestAuthorization() {

            // Device model and OS release are sent with the request as plain text context.
            String deviceInfo = "Model: "+ Build.MODEL +" Android Version: "+Build.VERSION.RELEASE;
            int granted = PackageManager.PERMISSION_GRANTED;
            // These 0.0 defaults are what the server receives when the permission is missing or no
            // fix can be read.
            double lati = 0.0;
            double longi =  0.0;
                // From Android M on, location is a runtime permission and is checked before
                // reading; on older versions it is granted at install, so the fix is read
                // directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {

                        if (ActivityCompat.checkSelfPermission(this,
                                Manifest.permission.ACCESS_FINE_LOCATION) ==
                                granted) { //Can add more as per requirement

                            LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                            // getLastKnownLocation can return null when GPS has no cached fix. The
                            // following call then throws, the exception is caught, and the
                            // coordinates stay at 0.0 while the request still goes out.
                            Location location =  lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            lati = location.getLatitude();
                            longi =  location.getLongitude();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    QUsers qUsers      = new QUsers(AuthenticationManager.accessToken(this.getApplicationContext()),AuthenticationManager.refreshToken(this.getApplicationContext()),AppStateManager.getUserSkin(),this.getApplicationContext(),this,this);
                    // Both version branches send the same request and hand the response to
                    // onGetCommandRequestAuthorization.
                    qUsers.getCommandRequestAuthorization(AppStateManager.getUserId(), this.imei, Main.DeviceCommandType.OpenDoors,
                            "Apertura de Puertas",lati,longi,deviceInfo,
                            new SimpleCallback<Response<JsonNode>>() {
                                @Override
                                public void done(Response<JsonNode> jsonNodeResponse) {
                                    onGetCommandRequestAuthorization(jsonNodeResponse);
                                }
                            });



                } else {
                    try {
                        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                        Location location =  lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        lati = location.getLatitude();
                        longi =  location.getLongitude();
                    } catch (Exception ex) {
                    }
                    QUsers qUsers      = new QUsers(AuthenticationManager.accessToken(this.getApplicationContext()),AuthenticationManager.refreshToken(this.getApplicationContext()),AppStateManager.getUserSkin(),this.getApplicationContext(),this,this);
                    qUsers.getCommandRequestAuthorization(AppStateManager.getUserId(), this.imei, Main.DeviceCommandType.OpenDoors,
                            "Apertura de Puertas",lati,longi,deviceInfo,
                            new SimpleCallback<Response<JsonNode>>() {
                                @Override
                                public void done(Response<JsonNode> jsonNodeResponse) {
                                    onGetCommandRequestAuthorization(jsonNodeResponse);
                                }
                            });
                }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Whatever the grant results are, request code 0 reopens the confirmation dialog, and that
        // disables the send button again.
        switch (requestCode) {
            case REQUEST_PERMISSION_LOCATION: {
                sendOpenDoorsCommand();
            }
        }
    }



    /**
     * Returns an unbuilt builder so callers can create, show and then replace the button handlers.
     * The generic layout's hint and value fields are hidden, leaving only the message.
     */
    private AlertDialog.Builder createDialog(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.generic_dialog, null, false);
        TextView txtNotifyMsg = (TextView) view.findViewById(R.id.lblName);
        txtNotifyMsg.setText(text);

        //hide unwanted fields
        View txtHint =  view.findViewById(R.id.lblHint);
        txtHint.setVisibility(View.GONE);

        View txtValue = view.findViewById(R.id.txtValue);
        txtValue.setVisibility(View.GONE);


        // Both button handlers are empty; each caller overrides them after show() with behaviour
        // that decides when to dismiss.
        builder.setView(view)
                // Add action buttons
                .setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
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
    public void onCommandMessage(String messageJSON) {
        try {
            JSONObject jsonObject    = new JSONObject(messageJSON);
            // Socket messages are expected to carry a "connectionId". On a JSON error the previous
            // value is kept, so connectionId may remain null.
            this.connectionId = jsonObject.getString("connectionId");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onGetCommandRequestAuthorization(Response<JsonNode> jsonNodeResponse )
    {
        // On a service error, acknowledging the message re-enables the send button, which is the
        // only recovery path from this step.
        if(jsonNodeResponse.error != null){

            new MessageBox()
                    .setMessage(getString(R.string.critical_service_error), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            btnSendCommand.setEnabled(true);                                                                }
                    }).show(getFragmentManager(), MessageBox.class.toString());
            return;
        }

        // A false "success" shows the same service message instead of the bad-code one and also
        // re-enables the button on acknowledgement.
        Boolean success = Boolean.valueOf(jsonNodeResponse.value.get("success").asBoolean());
        if(!success){
            new MessageBox()
                    .setMessage(getString(R.string.critical_service_error), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            btnSendCommand.setEnabled(true);                                                                }
                    }).show(getFragmentManager(), MessageBox.class.toString());
        }else
        {
            // The id is read as a number and kept as text for the validation call, for example 42
            // becomes "42". col and row are kept as text because they are only substituted into
            // the prompt.
            confirmationId  = String.valueOf(jsonNodeResponse.value.get("confirmationId").asInt());
            coordinateCol   = jsonNodeResponse.value.get("col").asText();
            coordinateRow   = jsonNodeResponse.value.get("row").asText();

            showConfirmCommandRequestLayout();


        }
    }

    @Override
    public void onHttpError(HttpError e) {
        // Every HTTP failure from the query objects shows its numeric status code. A 401 also
        // signs the user out through AppStateManager.
        Toast.makeText(this, String.valueOf(e.getHttpStatusCode()), Toast.LENGTH_SHORT).show();
        if(e.getHttpStatusCode() == 401) AppStateManager.signOut();
    }


    @Override
    public void onRefreshToken(Authentication authentication) {
        // Stores renewed tokens so that later queries, which read their tokens from
        // AuthenticationManager each time, use the refreshed credentials.
        AuthenticationManager.upsertAuthInfo(authentication, this);
    }

}
