/*
 * Handles Parse push messages in two cases: when a push arrives and when the user taps its
 * notification. The message type comes from the "messageType" key, or from "type" when that key is
 * missing. If a push arrives while no app activity is visible, Parse's default handling shows it.
 * While an activity is visible, alerts are dropped, and a command response goes out as a
 * permission-restricted broadcast when the screen for that command is in front; otherwise it gets
 * the default notification. A tap on an alert opens the alerts screen. A tap on a command response
 * saves the command status, then opens either the splash screen or the command's screen, depending
 * on sign-in state.
 */
package com.lw.tracking.mobile.cloudgps.background;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lw.plsapidal.model.entities.DeviceCommandLegacy;
import com.lw.plsapidal.model.entities.PushInfo;
import com.lw.plsapidal.model.entities.payload.Payload;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.ui.Alerts;
import com.lw.tracking.mobile.cloudgps.ui.AutomotorDetail;
import com.lw.tracking.mobile.cloudgps.ui.CommonDeviceDetail;
import com.lw.tracking.mobile.cloudgps.ui.Home;
import com.lw.tracking.mobile.cloudgps.ui.LockDetail;
import com.lw.tracking.mobile.cloudgps.ui.PreventiveLock;
import com.lw.tracking.mobile.cloudgps.ui.RemoteOpening;
import com.lw.tracking.mobile.cloudgps.ui.Splash;
import com.lw.tracking.mobile.cloudgps.ui.TainerDetail;
import com.parse.ParsePushBroadcastReceiver;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PushBroadcastReceiver extends ParsePushBroadcastReceiver {

    @Override
    protected void onPushDismiss(Context context, Intent intent) {

        // Passes the dismissal to the default handling unchanged.
        super.onPushDismiss(context, intent);
    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {

        // The payload is only inspected while an app activity is visible.
        if(!Main.isActivityVisible()) {
            super.onPushReceive(context, intent);
            return;
        }

        try {

            JSONObject jsonData = new JSONObject(intent.getStringExtra(KEY_PUSH_DATA));
            int messageType = -1;

            // If neither key exists, JSONObject.get throws JSONException, which the catch logs, so
            // the push is neither shown nor forwarded.
            if (jsonData.has("messageType"))
                messageType = jsonData.getInt("messageType");
            else if(jsonData.get("type") != null)        // Fallback to the "type" key.
                messageType = jsonData.getInt("type");

            // An alert that arrives while the app is visible gets no notification.
            if (messageType == Main.PushMessageType.DeviceAlert)
                return;

            // Types other than alert and command response fall through this block, so with the app
            // visible nothing is shown for them.
            if(messageType == Main.PushMessageType.DeviceCommandResponse) {

                // The "payload" value is itself a JSON string, parsed with Jackson; its
                // pushInfo.deviceCommand holds the command result.
                Payload payload = new ObjectMapper().readValue(jsonData.getString("payload"), Payload.class);
                DeviceCommandLegacy dc = payload.pushInfo.deviceCommand;

                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // Each branch looks at the top activity of the most recent task. For example, an
                // OpenDoors response while RemoteOpening is in front is broadcast; the same
                // response while Home is in front falls through to a notification.
                if ((dc.type == Main.DeviceCommandType.OpenDoors) && am.getRunningTasks(1).get(0).topActivity.getClassName().compareTo((RemoteOpening.class).getName()) == 0) {
                    sendBroadcastIntent("com.lw.tracking.mobile.cloudgps.DeviceCommand", dc, context);
                    return;
                } else if(((dc.type == Main.DeviceCommandType.ImmobilizeOn) || (dc.type == Main.DeviceCommandType.ImmobilizeOff)) && am.getRunningTasks(1).get(0).topActivity.getClassName().compareTo((PreventiveLock.class).getName()) == 0) {
                    sendBroadcastIntent("com.lw.tracking.mobile.cloudgps.DeviceCommand", dc, context);
                    return;
                } else if((dc.type == Main.DeviceCommandType.RequestLocation) && (am.getRunningTasks(1).get(0).topActivity.getClassName().compareTo((AutomotorDetail.class).getName()) == 0 || am.getRunningTasks(1).get(0).topActivity.getClassName().compareTo((CommonDeviceDetail.class).getName()) == 0 || am.getRunningTasks(1).get(0).topActivity.getClassName().compareTo((LockDetail.class).getName()) == 0 || am.getRunningTasks(1).get(0).topActivity.getClassName().compareTo((TainerDetail.class).getName()) == 0)) {
                    sendBroadcastIntent("com.lw.tracking.mobile.cloudgps.DeviceCommand", dc, context);
                    return;
                }

                // No matching screen is in front, so the standard notification is shown.
                super.onPushReceive(context, intent);
            }
        } catch (JSONException | IOException e) {

            Log.e("Exception", e.toString());
        }
    }

    /**
     * Only receivers that hold Main.Keys.PUSH_BROADCAST_PERMISSION get this broadcast; the command
     * travels as the "command" extra.
     */
    protected void sendBroadcastIntent(String action, DeviceCommandLegacy deviceCommand, Context context) {

        Intent intent = new Intent();
        intent.setAction(action);

        intent.putExtra("command", deviceCommand);
        context.sendBroadcast(intent, Main.Keys.PUSH_BROADCAST_PERMISSION);
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {

        /*
            Events:
                Cuando se hace clic en una notificación de push se lanza esta función.
         */

        try {

            JSONObject jsonData = new JSONObject(intent.getStringExtra(KEY_PUSH_DATA));
            int messageType = -1;

            // Same type detection as in onPushReceive, with the same exception when both keys are
            // missing.
            if (jsonData.has("messageType"))
                messageType = jsonData.getInt("messageType");
            else if(jsonData.get("type") != null)        // Fallback to the "type" key.
                messageType = jsonData.getInt("type");

            if (messageType == Main.PushMessageType.DeviceAlert) {

                Payload payload = new ObjectMapper().readValue(jsonData.getString("payload"), Payload.class);
                PushInfo pushInfo = payload.pushInfo;

                Intent i = new Intent(context, Alerts.class);
                i.putExtra("imei", pushInfo.imei);
                i.putExtra("alertId", pushInfo.alertId);
                i.putExtra("fromPush", true);
                i.putExtra("messageKey", pushInfo.messageKey);
                // The original push extras are copied after the named extras, so any push extra
                // with the same key replaces them. FLAG_ACTIVITY_NEW_TASK is needed because the
                // activity is started from a receiver context.
                i.putExtras(intent.getExtras());
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                return;

            } else if(messageType == Main.PushMessageType.DeviceCommandResponse) {

                Payload payload = new ObjectMapper().readValue(jsonData.getString("payload"), Payload.class);

                DeviceCommandLegacy dc = payload.pushInfo.deviceCommand;

                if (dc.type == Main.DeviceCommandType.OpenDoors) {

                    // The status is stored under its key before either screen is launched.
                    AppStateManager.setCommandStatusByKey("OpenDoorsCommandStatus", dc);

                    Intent i;
                    int state = AppStateManager.getUserState();

                    // NoUser and SignedOut lead to Splash with the push extras and CLEAR_TOP; any
                    // other state opens the command's screen with the device imei.
                    if (state == Main.UserStates.NoUser || state == Main.UserStates.SignedOut) {

                        // Si el usuario no está logueado, lanzo el Splash.
                        i = new Intent(context, Splash.class);
                        i.putExtras(intent.getExtras());
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Esto hace que el intent nuevo cierre el ancestros que estaban abiertos.
                    } else {

                        // Si el usuario está logueado, puedo ir directamente al RemoteOpening.
                        i = new Intent(context, RemoteOpening.class);
                        i.putExtra("imei", dc.imei);
                        i.putExtras(intent.getExtras());
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }

                    context.startActivity(i);
                    return;

                } else if((dc.type == Main.DeviceCommandType.ImmobilizeOn) || (dc.type == Main.DeviceCommandType.ImmobilizeOff)) {

                    // On and off results go under different keys, but both open PreventiveLock.
                    if (dc.type == Main.DeviceCommandType.ImmobilizeOn)
                        AppStateManager.setCommandStatusByKey("InmobilizeCommandStatus", dc);

                    if (dc.type == Main.DeviceCommandType.ImmobilizeOff)
                        AppStateManager.setCommandStatusByKey("DeinmobilizeCommandStatus", dc);

                    Intent i;
                    int state = AppStateManager.getUserState();

                    if (state == Main.UserStates.NoUser || state == Main.UserStates.SignedOut) {

                        // Si el usuario no está logueado, lanzo el Splash.
                        i = new Intent(context, Splash.class);
                        i.putExtras(intent.getExtras());
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Esto hace que el intent nuevo cierre el ancestros que estaban abiertos.
                    } else {

                        // Si el usuario está logueado, puedo ir directamente al PreventiveLock.
                        i = new Intent(context, PreventiveLock.class);
                        i.putExtra("imei", dc.imei);
                        i.putExtras(intent.getExtras());
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }

                    context.startActivity(i);
                    return;

                }  else if(dc.type == Main.DeviceCommandType.RequestLocation) {

                    // A location response opens Home rather than a detail screen.
                    AppStateManager.setCommandStatusByKey("RequestLocationCommandStatus", dc);

                    Intent i;
                    int state = AppStateManager.getUserState();

                    if (state == Main.UserStates.NoUser || state == Main.UserStates.SignedOut) {

                        // Si el usuario no está logueado, lanzo el Splash.
                        i = new Intent(context, Splash.class);
                        i.putExtras(intent.getExtras());
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Esto hace que el intent nuevo cierre el ancestros que estaban abiertos.
                    } else {

                        // Si el usuario está logueado, puedo ir directamente al Home.
                        i = new Intent(context, Home.class);
                        i.putExtra("imei", dc.imei);
                        i.putExtras(intent.getExtras());
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }

                    context.startActivity(i);
                    return;
                }

                // A command response of any other type gets the default open handling.
                super.onPushOpen(context, intent);
            }

            // Types other than alert and command response get Parse's default open handling here.
            super.onPushOpen(context, intent);

        } catch (JSONException| IOException e) {
            // A parse failure prints the stack trace, and no activity is launched.
            e.printStackTrace();
        }
    }


}
