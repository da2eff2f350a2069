/*
 * Shows the remote-command options for one device, whose imei is read from the host activity's
 * intent. All option panels start hidden. A supported-commands query then reveals the open-doors,
 * lock and odometer panels the device supports, and does so only for admin users. After that
 * reply, a device-details query hides the odometer panel when the unit reports CAN-bus, so the two
 * requests run in that order for the hiding to stick. Tapping a panel logs an analytics event and
 * opens the matching activity with the imei.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.lw.plsapidal.core.SimpleCallback;
import com.lw.plsapidal.model.entities.Authentication;
import com.lw.plsapidal.model.entities.Response;
import com.lw.plsapidal.model.entities.devices.Device;
import com.lw.plsapidal.model.queries.QDevices;
import com.lw.plsapidal.rest.HttpError;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.plsapidal.rest.OnRefreshTokenListener;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;
import com.lw.tracking.mobile.cloudgps.repositories.AnalyticsTrackingManagerRepository;
import com.parse.Parse;

public class CommandsFragment extends Fragment implements OnHttpErrorListener, OnRefreshTokenListener {
    private String imei;
    private LinearLayout lnSendCommandsTitle;
    private LinearLayout lnCommandsList;
    private LinearLayout linearLayoutOpenCommand;
    private LinearLayout linearLayoutLockCommand;
    private LinearLayout linearLayoutPatchOdometer;
    /**
     * The supportedCommands array from the last reply; null when the reply has no such field.
     */
    ArrayNode commandsIds;
    /**
     * Copied from the device details in invalidateCanbus; starts false.
     */
    Boolean hasCanbus = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.commands_fragment, container, false);
        initView(fragmentView);
        return fragmentView;
    }

    private void initView(View fragmentView) {
        // The host activity must be started with an "imei" extra; getExtras() returns null when
        // the intent carries no extras.
        imei = getActivity().getIntent().getExtras().getString("imei");
        lnSendCommandsTitle = (LinearLayout) fragmentView.findViewById(R.id.lnSendCommadsTitle);
        lnCommandsList = (LinearLayout) fragmentView.findViewById(R.id.lnListCommands);
        this.linearLayoutOpenCommand = (LinearLayout)fragmentView.findViewById(R.id.linearLayoutOpenCommand);
        this.linearLayoutOpenCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each option logs its own analytics event before opening its screen with the same
                // imei.
                AnalyticsTrackingManagerRepository.logEvent("remote_opening_option_open");
                Intent intent = new Intent(getActivity(), RemoteOpening.class);
                intent.putExtra("imei", imei);
                startActivity(intent);
            }
        });
        this.linearLayoutLockCommand = (LinearLayout)fragmentView.findViewById(R.id.linearLayoutLockCommand);
        this.linearLayoutLockCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTrackingManagerRepository.logEvent("preventivelock_option_open");
                Intent intent = new Intent(getActivity(), PreventiveLock.class);
                intent.putExtra("imei", imei);
                startActivity(intent);
            }
        });

        this.linearLayoutPatchOdometer = (LinearLayout)fragmentView.findViewById(R.id.linearLayoutPatchOdometer);
        this.linearLayoutPatchOdometer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTrackingManagerRepository.logEvent("patch_odometer_option_open");
                Intent intent = new Intent(getActivity(), SettingOdometer.class);
                intent.putExtra("imei", imei);
                startActivity(intent);
            }
        });

        // Everything starts hidden, so nothing shows until the supported-commands reply says which
        // options apply.
        lnSendCommandsTitle.setVisibility(View.GONE);
        lnCommandsList.setVisibility(View.GONE);
        this.linearLayoutOpenCommand.setVisibility(View.GONE);
        this.linearLayoutLockCommand.setVisibility(View.GONE);
        this.linearLayoutPatchOdometer.setVisibility(View.GONE);

        QDevices qDevices = new QDevices(AuthenticationManager.accessToken(Main.context), AuthenticationManager.refreshToken(Main.context), AppStateManager.getUserSkin(),  Main.context, this, this);
        // The reply goes to onGetSupportedCommandsCompleted, which also starts the CAN-bus check.
        qDevices.getSupportedCommands(imei, new SimpleCallback<Response<JsonNode>>() {
            @Override
            public void done(Response<JsonNode> result) {
                onGetSupportedCommandsCompleted(result);
            }
        });
    }

    public void onGetSupportedCommandsCompleted(Response<JsonNode> result) {
        // The reply can arrive after the user has left the screen; a detached fragment has no
        // resources for the CAN-bus check below.
        if (result.error != null || !isAdded())
            return;

        // Each entry is compared as an int against the command-type constants in Main.
        commandsIds = (ArrayNode) result.value.get("supportedCommands");
        Integer i = 0;
        Boolean hasLock = false;
        Boolean hasOpen = false;
        Boolean hasOdometer = false;

        if (commandsIds != null) {
            while (i < commandsIds.size()) {
                // Either immobilize command, on or off, is enough to show the lock panel, and ids
                // that match none of the constants are ignored; for example, [OpenDoors,
                // ImmobilizeOff] sets hasOpen and hasLock.
                if(commandsIds.get(i).asInt() ==  Main.DeviceCommandType.OpenDoors)
                    hasOpen = true;
                else if(commandsIds.get(i).asInt() ==  Main.DeviceCommandType.ImmobilizeOn || commandsIds.get(i).asInt() ==  Main.DeviceCommandType.ImmobilizeOff)
                    hasLock = true;
                else if (commandsIds.get(i).asInt() ==  Main.DeviceCommandType.Odometer)
                    hasOdometer = true;

                i = i + 1;
            }
            // The shared title and list containers appear only with at least one panel, so an
            // admin whose device supports none of the three still sees nothing.
            if (AppStateManager.isAdminUser()) {
                if (hasOpen) {
                    lnSendCommandsTitle.setVisibility(View.VISIBLE);
                    lnCommandsList.setVisibility(View.VISIBLE);
                    this.linearLayoutOpenCommand.setVisibility(View.VISIBLE);
                }

                if (hasLock) {
                    lnSendCommandsTitle.setVisibility(View.VISIBLE);
                    lnCommandsList.setVisibility(View.VISIBLE);
                    this.linearLayoutLockCommand.setVisibility(View.VISIBLE);
                }

                if (hasOdometer) {
                    lnSendCommandsTitle.setVisibility(View.VISIBLE);
                    lnCommandsList.setVisibility(View.VISIBLE);
                    this.linearLayoutPatchOdometer.setVisibility(View.VISIBLE);
                }
            }
            else {
                // Non-admins never see the section; the individual panels stay hidden from
                // initView.
                lnSendCommandsTitle.setVisibility(View.GONE);
                lnCommandsList.setVisibility(View.GONE);
            }
        }


        // Runs even when the array is missing or the user is not an admin, and runs after the
        // visibility changes above so that its odometer hiding wins.
        invalidateCanbus();
    }

    private void invalidateCanbus(){
        QDevices qDevices = new QDevices(AuthenticationManager.accessToken(Parse.getApplicationContext()), AuthenticationManager.refreshToken(Parse.getApplicationContext()), AppStateManager.getUserSkin(), Parse.getApplicationContext(), this, this);
        // Sends the language code of the current locale, such as "es", with the details request.
        qDevices.getMe(imei, getResources().getConfiguration().locale.getLanguage().toString(), new SimpleCallback<Response<Device>>() {
            @Override
            public void done(Response<Device> result) {
                if (result.error != null)
                    return;

                // A reply without a device shows the critical-error dialog with a no-op click
                // handler and leaves the panels as they are.
                if (result.value == null) {
                    new MessageBox().setMessage(getString(R.string.critical_service_error), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show(getFragmentManager(), MessageBox.class.toString());
                    return;
                }

                hasCanbus = result.value.unit.hasCanbus;
                // The odometer panel is hidden for CAN-bus units even when the device listed the
                // odometer command; the attachment checks cover a reply that arrives after the
                // fragment was detached.
                if(hasCanbus && getActivity() != null && isAdded()) {
                    linearLayoutPatchOdometer.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onHttpError(HttpError httpError) {
        // Only 401 is handled, by signing out; other statuses are ignored here without any
        // message.
        if (httpError.getHttpStatusCode() == 401) {
            AppStateManager.signOut();
            return;
        }
    }

    @Override
    public void onRefreshToken(Authentication authentication) {
        // Stores the refreshed tokens so the next QDevices built here reads them through
        // AuthenticationManager.
        AuthenticationManager.upsertAuthInfo(authentication, Main.context);
    }
}
