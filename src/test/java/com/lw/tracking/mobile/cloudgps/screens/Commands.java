/*
 * Helpers for screens that send a device command the way the test user does: grant location, wait
 * for the command socket, confirm the send, read the challenge and answer it from the card, then
 * deliver the command-result push. They run in that order, since confirm waits for the challenge
 * layout that cardCode reads and answer submits. All waiting is polling through Await.until. push
 * idles the main looper, so its broadcast is handled before it returns.
 */
package com.lw.tracking.mobile.cloudgps.screens;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Sending a device command as ana does: confirm, answer the coordinate card's challenge, get the push. */
final class Commands {

    /** Ana's coordinate card (fleet data): column letter and row number to code. */
    private static final Map<String, String> CARD = Map.of("A1", "37", "B1", "81", "C1", "54", "A2", "12", "B2", "96",
            "C2", "40", "A3", "63", "B3", "28", "C3", "75");

    /**
     * No instances; every helper is static.
     */
    private Commands() {
    }

    /** The phone already lets the app read its location, which the command screens ask for. */
    static void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Waits for the command socket to hand the screen its connection id, which commands carry. */
    static void socketUp(Activity screen) {
        // connectionId is read by reflection, so this depends on the screen keeping a field of
        // exactly that name.
        Await.until("the command socket", () -> ReflectionHelpers.getField(screen, "connectionId") != null);
    }

    /** Taps the send button, accepts the confirmation box and waits for the card's challenge. */
    static void confirm(Activity screen, int send) {
        // Remembering the current dialog lets the wait tell the new confirmation box from one left
        // by an earlier step.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(send).performClick();
        Await.until("the confirmation box", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // layoutActivation turning visible marks that the challenge is shown.
        Await.until("the challenge", () -> screen.findViewById(R.id.layoutActivation).getVisibility() == View.VISIBLE);
    }

    /** The code of the cell that the challenge names, read off ana's card. */
    static String cardCode(Activity screen) {
        // Group 1 is the row after "fila", group 2 the column after "columna".
        Matcher cell = Pattern.compile("fila (\\w+), columna (\\w+)")
                .matcher(((TextView) screen.findViewById(R.id.txtMatrixInfo)).getText());
        if (!cell.find()) {
            throw new AssertionError("no cell in the challenge");
        }
        // CARD keys put the column first: "fila 2, columna B" looks up B2 and returns 96; a cell
        // missing from the card gives null.
        return CARD.get(cell.group(2) + cell.group(1));
    }

    static void answer(Activity screen, String code) {
        ((EditText) screen.findViewById(R.id.txtVerificationCode)).setText(code);
        screen.findViewById(R.id.btnAccept).performClick();
    }

    /**
     * The command-result push as Parse's SDK hands it to the app, with the screen on top of the
     * phone's task (what the receiver checks before passing it on).
     */
    static void push(Activity top, String imei, int type, int status) {
        // The fake task list makes the given screen the top activity, which the receiver checks
        // before passing the push on.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(top, top.getClass());
        shadowOf((ActivityManager) top.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        JSONObject data;
        try {
            JSONObject command = new JSONObject().put("imei", imei).put("type", type).put("status", status);
            // Type 2 marks a command result; its deviceCommand carries the imei, the command type
            // and the status.
            data = new JSONObject().put("type", 2)
                    .put("payload", new JSONObject().put("pushInfo", new JSONObject().put("deviceCommand", command)));
        } catch (JSONException e) {
            // The checked JSONException is turned into a test failure, so callers need no throws
            // clause.
            throw new AssertionError(e);
        }
        top.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(top.getPackageName())
                .putExtra("com.parse.Data", data.toString()));
        // Broadcasts are delivered on the main looper; idling makes the receiver run before push
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
