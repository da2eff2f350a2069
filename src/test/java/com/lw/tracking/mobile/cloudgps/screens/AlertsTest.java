/*
 * Exercises the Alerts screen for one device against the test fleet data. The list loads in pages
 * of ten, a fling to the bottom fetches the rest, and tapping a row opens AlertDetail. Robolectric
 * records started intents instead of running them, so each activity an action starts is taken from
 * SignIn.nextStarted and launched with Screens.start. The push tests build the data a Parse open
 * broadcast carries; the app's receiver then opens Alerts, and once the alert with the pushed
 * messageKey is in the list, its detail.
 */
package com.lw.tracking.mobile.cloudgps.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lw.plsapidal.model.entities.Collection;
import com.lw.plsapidal.model.entities.DeviceAlert;
import com.lw.plsapidal.model.entities.Response;
import com.lw.plsapidal.model.queries.QDevices;
import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.Views;
import com.lw.tracking.mobile.cloudgps.account.SignIn;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;
import com.lw.tracking.mobile.cloudgps.ui.AlertDetail;
import com.lw.tracking.mobile.cloudgps.ui.Alerts;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * C4: Camión 01's alerts: its three trips give 12 (ignition on and off at each end plus six on
 * the way), newest first: ignition off at Calle 100; the oldest, ignition on at Carrera 10.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    /**
     * The device's IMEI in the fleet data; pushes and the alerts query name the device by it.
     */
    private static final String CAMION_01 = "356938035643809";

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void pagesAndOpensAnAlert() {
        Alerts alerts = Screens.open(Screens.detail("Camión 01"), R.id.lnlAutomotorAlerts, Alerts.class);
        ListView list = alerts.findViewById(R.id.lstAlerts);
        // Pages arrive asynchronously and the adapter stays null until the first response, so both
        // are polled.
        Await.until("the first page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        // A fling that reaches the end of the list loads the next page.
        Views.fling(alerts.findViewById(R.id.alertsScrollView));
        Await.until("the second page", () -> list.getAdapter().getCount() == 12);

        // Row 0 is the newest alert, the ignition off at the end of the last trip.
        list.performItemClick(null, 0, 0);
        AlertDetail detail = (AlertDetail) Screens.start(SignIn.nextStarted());
        assertEquals("Ignition off", text(detail, R.id.txtAlertName));
        assertEquals("Calle 100 #8A-55, Bogotá", text(detail, R.id.txtAlertAddress));
    }

    @Test
    public void aLaterPageThatCouldNotBeFetchedIsAskedForAgain() {
        Alerts alerts = Screens.open(Screens.detail("Camión 01"), R.id.lnlAutomotorAlerts, Alerts.class);
        ListView list = alerts.findViewById(R.id.lstAlerts);
        Await.until("the first page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        // The server can't be reached for the second page; the next scroll to the end asks again.
        Screens.nextPageFailsThenFlingAgain(alerts.findViewById(R.id.alertsScrollView));
        // Exactly 12 after the retry shows the failed page was fetched again and not added twice.
        Await.until("the second page", () -> list.getAdapter().getCount() == 12);
    }

    /** Hands the app the push that opens this alert of Camión 01; returns the Alerts screen it opens. */
    private static Alerts pushed(String messageKey) throws Exception {
        // alertId stays 35 in both pushes below, yet they open different alerts, so messageKey is
        // what picks the alert.
        JSONObject pushInfo = new JSONObject().put("imei", CAMION_01).put("alertId", 35).put("messageKey", messageKey);
        // Type 3 marks an alert push; the command-result push in Commands uses 2.
        JSONObject data = new JSONObject().put("type", 3).put("payload", new JSONObject().put("pushInfo", pushInfo));
        // setPackage limits the broadcast to the app's own receiver, which then starts Alerts.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.parse.push.intent.OPEN")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("com.parse.Data", data.toString()));
        return (Alerts) Screens.start(SignIn.nextStarted());
    }

    @Test
    public void alertPushOpensThatAlert() throws Exception {
        // Signing in stores the tokens the fleet query below needs.
        SignIn.home("ana@cloudgps.test", "Ana12345");
        // The alerts' keys, newest first, as the fleet server puts them in the push.
        List<DeviceAlert> all = new ArrayList<>();
        // Queries the fleet server directly to learn the alerts' messageKeys; with 0 and 20 the
        // one response holds all 12, and the two lambdas ignore errors and other callbacks.
        new QDevices(AuthenticationManager.accessToken(RuntimeEnvironment.getApplication()),
                AuthenticationManager.refreshToken(RuntimeEnvironment.getApplication()), AppStateManager.getUserSkin(),
                RuntimeEnvironment.getApplication(), e -> { }, a -> { })
                .getAlertsOverview(CAMION_01, 0, 20, (Response<Collection<DeviceAlert>> r) -> all.addAll(r.value.items));
        Await.until("the alerts", () -> all.size() == 12);

        // Index 11 is the oldest alert, on the second page, so Alerts must load that page before
        // it can open the detail.
        pushed(all.get(11).messageKey);
        AlertDetail detail = (AlertDetail) Screens.start(SignIn.nextStarted());
        assertEquals("Ignition on", text(detail, R.id.txtAlertName));
        assertEquals("Carrera 10 #10-15, Bogotá", text(detail, R.id.txtAlertAddress));

        // The newest is found on the first page; the page scrolled to after it opens nothing more.
        Alerts alerts = pushed(all.get(0).messageKey);
        // The newest alert opens straight from the first page, without any scroll.
        assertEquals("Ignition off", text(Screens.start(SignIn.nextStarted()), R.id.txtAlertName));
        ListView list = alerts.findViewById(R.id.lstAlerts);
        Views.fling(alerts.findViewById(R.id.alertsScrollView));
        Await.until("the second page", () -> list.getAdapter().getCount() == 12);
        // After the second page loads, no further activity is queued, so the pushed alert opens
        // only once.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }
}
