package com.lw.tracking.mobile.cloudgps.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.lw.plsapidal.core.Mapper;
import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.account.SignIn;
import com.lw.tracking.mobile.cloudgps.repositories.DrivingSectionRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Every screen no other test opens, opened after ana signs in from the intent its callers build
 * (the same extras, her devices' imeis), shows its layout without throwing.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** ana's Automotor "Camión 01" (CAN-bus, trips, alerts), at its last position. */
    private static final String TRUCK = "356938035643809";
    private static final double LAT = 4.6865, LNG = -74.0412;

    /** An intent for the screen with extras given as key, value, key, value... */
    private static Intent to(Class<? extends Activity> screen, Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) {
            String key = (String) extras[i];
            Object value = extras[i + 1];
            if (value instanceof Double) {
                intent.putExtra(key, (double) value);
            } else {
                intent.putExtra(key, (String) value);
            }
        }
        return intent;
    }

    /** Opens the screen of the intent and checks that a view of its layout is there. */
    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent, int viewId) {
        Class<? extends Activity> screen;
        try {
            screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // The replies to the requests the screen sends as it opens arrive after its first layout,
        // as on a phone (a map can only fit bounds once it has a size).
        PausedExecutorService network = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(network);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        network.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.getSimpleName() + " shows its layout", activity.findViewById(viewId).isShown());
        return activity;
    }

    /** Taps the first row once the list has one; returns the screen it opens. */
    private static Intent firstRow(Activity screen, int listId) {
        ListView list = screen.findViewById(listId);
        Await.until("rows in " + screen.getClass().getSimpleName(),
                () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.performItemClick(null, 0, 0);
        return SignIn.nextStarted();
    }

    /** B3: Home's rows open one detail screen per device kind with the row's imei. */
    @Test
    public void detailScreensOpenWithTheImei() {
        SignIn.home("ana@cloudgps.test", "Ana12345");
        Object[][] screens = {
                {to(AutomotorDetail.class, "imei", TRUCK), R.id.lblVehicleDevicePlate},
                {to(TainerDetail.class, "imei", "356938035643811"), R.id.lblTainerId},
                {to(LockDetail.class, "imei", "356938035643812"), R.id.lblLockId},
                // A PersonalLocator: every kind but Automotor, Tainer and Lock.
                {to(CommonDeviceDetail.class, "imei", "356938035643813"), R.id.lblCommonDevicePlate},
        };
        for (Object[] screen : screens) {
            ((Intent) screen[0]).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            open((Intent) screen[0], (int) screen[1]);
        }
    }

    /** C1-C8, B10, B11: the truck's screens open from a detail screen's and CommandsFragment's intents. */
    @Test
    public void deviceScreensOpenWithTheImei() {
        SignIn.home("ana@cloudgps.test", "Ana12345");
        Object[][] screens = {
                {to(History.class, "imei", TRUCK), R.id.tabHost},
                {to(Maintenance.class, "imei", TRUCK), R.id.odometer_textview},
                {to(ShareTrip.class, "imei", TRUCK, "lat", LAT, "lng", LNG, "previewActivity", "AutomotorDetail"),
                        R.id.share_actual_button},
                {to(NotificationsMailbox.class), R.id.contentView},
                {to(CanbusStatusActivity.class, "imei", TRUCK), R.id.fragmentContainer},
                {to(RemoteOpening.class, "imei", TRUCK), R.id.btnRemoteOpen},
                {to(PreventiveLock.class, "imei", TRUCK), R.id.btnPreventiveLock},
                {to(SettingOdometer.class, "imei", TRUCK), R.id.btnSendOdometer},
        };
        for (Object[] screen : screens) {
            open((Intent) screen[0], (int) screen[1]);
        }
        // The connected-driver button's screen, without the location permissions yet, hands the
        // imei and position on to the permission screen.
        open(to(DrivingAssistantHome.class, "imei", TRUCK, "lat", LAT, "lng", LNG), R.id.speed_textView);
        open(SignIn.nextStarted(), R.id.allow_permissions_button);
        // Trips and Alerts; TripDetail and AlertDetail open from the first row of their lists.
        open(firstRow(open(to(Trips.class, "imei", TRUCK), R.id.lstTrips), R.id.lstTrips), R.id.txtTripHeader);
        open(firstRow(open(to(Alerts.class, "imei", TRUCK), R.id.lstAlerts), R.id.lstAlerts), R.id.alertOverview);
    }

    /** A1, A3, B4, C9, C10, D: the launcher, the terms screen, the map, markers, checklists, a driving section. */
    @Test
    public void otherScreensOpen() {
        SignIn.home("ana@cloudgps.test", "Ana12345");
        Object[][] screens = {
                {to(UpdateActivity.class), R.id.view_main},
                {to(TermsConditionsFeedbackActivity.class), R.id.fragmentContainer},
                {to(DevicesViewerActivity.class), R.id.mapView},
                {to(Markers.class), R.id.btnCreateMarker},
                {to(AddMarker.class, "markerLatitude", 4.6097, "markerLongitude", -74.0817), R.id.nameEditText},
        };
        for (Object[] screen : screens) {
            open((Intent) screen[0], (int) screen[1]);
        }
        // Checklists: the first form, then its first device.
        Activity forms = open(to(DynamicFormsActivity.class), R.id.dynamicFormsList);
        Activity devices = open(firstRow(forms, R.id.dynamicFormsList), R.id.dynamicFormsDevicesList);
        open(firstRow(devices, R.id.dynamicFormsDevicesList), R.id.dynamic_form_webView);
        // A driving section as DrivingAssistantHome hands it on when the driver closes it.
        DrivingSectionRepository.save("section-1");
        DrivingSectionRepository.save("section-1", new LatLng(4.6097, -74.0817));
        DrivingSectionRepository.save("section-1", new LatLng(4.6201, -74.0752), 17);
        Intent section = to(DrivingAssistantDrivingSection.class,
                "route", Mapper.Serialize(DrivingSectionRepository.getRoute("section-1")),
                "alertsOverview", Mapper.Serialize(DrivingSectionRepository.getAlertOverview("section-1").toMap()),
                "drivingScore", DrivingSectionRepository.getDrivingScore("section-1"),
                "mileage", DrivingSectionRepository.getMileage("section-1"));
        open(section, R.id.device_name_textview);
    }
}
