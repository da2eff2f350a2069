package com.lw.tracking.mobile.cloudgps.screens;

import static org.junit.Assert.assertEquals;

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

/**
 * C4: Camión 01's alerts: its three trips give 12 (ignition on and off at each end plus six on
 * the way), newest first: ignition off at Calle 100; the oldest, ignition on at Carrera 10.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    private static final String CAMION_01 = "356938035643809";

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void pagesAndOpensAnAlert() {
        Alerts alerts = Screens.open(Screens.detail("Camión 01"), R.id.lnlAutomotorAlerts, Alerts.class);
        ListView list = alerts.findViewById(R.id.lstAlerts);
        Await.until("the first page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        // A fling that reaches the end of the list loads the next page.
        Views.fling(alerts.findViewById(R.id.alertsScrollView));
        Await.until("the second page", () -> list.getAdapter().getCount() == 12);

        list.performItemClick(null, 0, 0);
        AlertDetail detail = (AlertDetail) Screens.start(SignIn.nextStarted());
        assertEquals("Ignition off", text(detail, R.id.txtAlertName));
        assertEquals("Calle 100 #8A-55, Bogotá", text(detail, R.id.txtAlertAddress));
    }

    @Test
    public void alertPushOpensThatAlert() throws Exception {
        SignIn.home("ana@cloudgps.test", "Ana12345");
        // The oldest alert's key, as the fleet server puts it in the push.
        DeviceAlert[] oldest = new DeviceAlert[1];
        new QDevices(AuthenticationManager.accessToken(RuntimeEnvironment.getApplication()),
                AuthenticationManager.refreshToken(RuntimeEnvironment.getApplication()), AppStateManager.getUserSkin(),
                RuntimeEnvironment.getApplication(), e -> { }, a -> { })
                .getAlertsOverview(CAMION_01, 1, 10, (Response<Collection<DeviceAlert>> r) -> oldest[0] = r.value.items.get(1));
        Await.until("the oldest alert", () -> oldest[0] != null);

        JSONObject pushInfo = new JSONObject().put("imei", CAMION_01).put("alertId", 35).put("messageKey", oldest[0].messageKey);
        JSONObject data = new JSONObject().put("type", 3).put("payload", new JSONObject().put("pushInfo", pushInfo));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.parse.push.intent.OPEN")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("com.parse.Data", data.toString()));

        Screens.start(SignIn.nextStarted());
        AlertDetail detail = (AlertDetail) Screens.start(SignIn.nextStarted());
        assertEquals("Ignition on", text(detail, R.id.txtAlertName));
        assertEquals("Carrera 10 #10-15, Bogotá", text(detail, R.id.txtAlertAddress));
    }
}
