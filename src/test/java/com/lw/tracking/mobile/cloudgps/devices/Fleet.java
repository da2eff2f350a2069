/*
 * Talks to the fleet server over HTTP as the signed-in user and fakes push delivery to the app.
 * call builds the URL from a base whose {skin} placeholder is replaced by the user's skin plus
 * "/devices/", adds the bearer access token and parses the reply as JSON; lastPush and devices
 * read parts of that reply. push and open broadcast a Parse-shaped intent to the app's own
 * package, and push first makes the given activity the top running task. Any failure is rethrown
 * as an AssertionError, which fails the calling test.
 */
package com.lw.tracking.mobile.cloudgps.devices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.lw.plsapidal.core.Url;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * The push side, which Google's push service carries on a phone: the command results the fleet
 * server pushed to the signed-in user (read back from its notification history), handed to the
 * app's push receiver as Parse's SDK hands them.
 */
final class Fleet {

    private Fleet() {
    }

    /** The pushInfo of the newest command-result push the server sent, or null. */
    static JSONObject lastCommandPush() {
        return lastPush(2);
    }

    /** The pushInfo of the newest push of this type (2 command result, 3 alert) the server sent, or null. */
    static JSONObject lastPush(int type) {
        try {
            // Page 1 with a page size of 1 returns at most one item, the first in the server's
            // order.
            JSONArray items = call("GET", Url.HISTORY_API, "pushnotificactions?notificationTypes=" + type + "&page=1&pageSize=1&userId="
                    + AppStateManager.getUserId()).getJSONObject("value").getJSONArray("items");
            // An empty items array gives null; RequestPositionTest treats null as no push yet.
            return items.length() == 0 ? null : items.getJSONObject(0).getJSONObject("pushInfo");
        } catch (JSONException e) {
            // JSON errors become AssertionError, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    /**
     * What the signed-in user does on the fleet API from elsewhere (the web site, another phone):
     * a request to the devices module with the user's token; returns the reply's value.
     */
    static JSONObject devices(String method, String actionAndQuery) throws JSONException {
        return call(method, Url.API, actionAndQuery).getJSONObject("value");
    }

    private static JSONObject call(String method, String base, String actionAndQuery) {
        try {
            // actionAndQuery is appended unchanged, so callers must encode it themselves, as
            // CanbusStatusTest does with '%20'.
            HttpURLConnection c = (HttpURLConnection) new URL(base.replace("{skin}", AppStateManager.getUserSkin() + "/devices/")
                    + actionAndQuery).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", "Bearer " + AuthenticationManager.accessToken(RuntimeEnvironment.getApplication()));
            // HttpURLConnection throws from getInputStream on an error status, and the catch below
            // turns that into a test failure.
            try (InputStream in = c.getInputStream()) {
                // The whole body is read as UTF-8 and must be a single JSON object.
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Delivers a push of this type while the screen is the phone's top activity. */
    static void push(Activity top, int messageType, JSONObject pushInfo) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top.getComponentName();
        // Robolectric's ActivityManager reports no tasks unless they are set; this single task
        // names the given screen as the top activity.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        send("com.parse.push.intent.RECEIVE", messageType, pushInfo);
    }

    /** The user taps the notification of a push of this type. */
    static void open(int messageType, JSONObject pushInfo) throws Exception {
        send("com.parse.push.intent.OPEN", messageType, pushInfo);
    }

    private static void send(String action, int messageType, JSONObject pushInfo) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // "alert" is the notification text Parse shows when the app does not take the push itself.
        JSONObject data = new JSONObject().put("messageType", messageType).put("alert", "CloudGPS")
                .put("payload", new JSONObject().put("pushInfo", pushInfo));
        // Restricting the broadcast to the app's own package keeps it to the app's receivers; the
        // data extra is JSON text, not an object.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra("com.parse.Data", data.toString()));
    }
}
