/*
 * Replays GV300W unit sentences from an asset set before sign-in, so Home opens the driving screen
 * fed by BackgroundParsingService instead of the phone's GPS. fri() builds GTFRI position reports
 * and replayAlert() appends a GTHBM or GTSPD report after two of them. The tests check the shown
 * speed, the end-of-replay toast, the single route entry kept per 5 s window, the driving mode
 * before and after the replay, and that destroying the service stops the replay.
 */
package com.lw.tracking.mobile.cloudgps.driving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.account.SignIn;
import com.lw.tracking.mobile.cloudgps.background.BackgroundParsingService;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.parsing.model.entities.Route;
import com.lw.tracking.mobile.cloudgps.repositories.DrivingSectionRepository;
import com.lw.tracking.mobile.cloudgps.ui.DrivingAssistantHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Locale;

/** D6: with unit sentences in the asset, Home hands over to the driving screen, which replays them. */
@RunWith(RobolectricTestRunner.class)
public class RobotReplayTest {

    /** A GV300W position report (GTFRI) from Camión 01's unit: accuracy 1, 45.5 km/h. */
    static String fri(double lat, double lng) {
        // Locale.US keeps a point as the decimal separator; longitude is written before latitude
        // in the sentence.
        return String.format(Locale.US, "+RESP:GTFRI,278601,%s,GV,0,10,1,1,45.5,30,2600.0,%.5f,%.5f,20240101120000,0334,0020,1A2B,3C4D,,123.4,0:10,,,,21,,,,20240101120005,0A$",
                Drive.IMEI, lng, lat);
    }

    /** Ten reports up Avenida Carrera 7: the screen shows the unit's speed and the section keeps the last. */
    @Test
    public void homeOpensTheDrivingScreenThatReplaysTheUnit() {
        Drive phone = new Drive();
        StringBuilder asset = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            // Step i moves 0.0001° north and 0.00006° east; the tenth report (i = 9) is at 4.6106,
            // -74.08116.
            asset.append(fri(4.6097 + i * 0.0001, -74.0817 + i * 0.00006)).append('\n');
        }
        // The asset is set before signing in, since Home decides on the driving screen from it.
        phone.robotAsset(asset.toString());
        SignIn.home("ana@cloudgps.test", "Ana12345");
        // The screen is opened from whatever Home started.
        DrivingAssistantHome screen = phone.open(SignIn.nextStarted());
        String section = AppStateManager.getCurrentDrivingSectionId();
        TextView speed = screen.findViewById(R.id.speed_textView);

        // The reports' 45.5 km/h is shown rounded as "46".
        Await.until("the unit's speed", () -> speed.getText().toString().equals("46"));
        Await.until("the end of the replay", () -> ShadowToast.showedToast("ACABO EL TRAMO"));
        ArrayList<Route> route = DrivingSectionRepository.getRoute(section);
        // one report per 5 s window, the window's last accurate one: all ten came within the first
        assertEquals(1, route.size());
        // 4.6097 + 9 × 0.0001 = 4.6106 and -74.0817 + 9 × 0.00006 = -74.08116, the last report's
        // position.
        assertEquals(4.6106, route.get(0).latitude, 1e-9);
        assertEquals(-74.08116, route.get(0).longitude, 1e-9);
        // After the replay ends the driving mode is empty; in the stopping test it is still
        // "Test".
        assertEquals("", AppStateManager.getDrivingModuloMode());
    }

    /** The service stopped after the first report: the rest of the asset is not replayed. */
    @Test
    public void stoppingTheServiceEndsTheReplay() {
        Drive phone = new Drive();
        phone.robotAsset(fri(4.6097, -74.0817) + "\n" + fri(4.6098, -74.0816) + "\n" + fri(4.6099, -74.0815));
        SignIn.home("ana@cloudgps.test", "Ana12345");
        phone.open(SignIn.nextStarted());
        // The service is destroyed right after the screen opens, before the later reports are
        // read.
        phone.services.get(BackgroundParsingService.class).destroy();
        for (int i = 0; i < 3; i++) {
            // Three Drive.second() calls; without the service, no end toast follows.
            Drive.second();
        }
        assertFalse(ShadowToast.showedToast("ACABO EL TRAMO"));
        assertEquals("Test", AppStateManager.getDrivingModuloMode());
    }

    /**
     * Replays two position reports and then this unit report with its report type; returns the
     * screen's alert indicator once shown.
     */
    private static ImageView replayAlert(Drive phone, String report, String reportType) {
        // The third line puts the report prefix into the format string itself; only the IMEI and
        // the report type are substituted.
        phone.robotAsset(fri(4.6097, -74.0817) + "\n" + fri(4.6098, -74.0816) + "\n"
                + String.format(Locale.US, report + ",278601,%s,GV,,%s,1,1,60.0,45,10.0,-74.08150,4.60990,20240101120000,0334,0020,1A2B,3C4D,,300.0,20240101120005,0C$",
                Drive.IMEI, reportType));
        SignIn.home("ana@cloudgps.test", "Ana12345");
        DrivingAssistantHome screen = phone.open(SignIn.nextStarted());
        ImageView alert = screen.findViewById(R.id.alert_indicator_imageView);
        // Waits for the unit's alert because the replay runs asynchronously after the screen
        // opens.
        Await.until("the unit's alert", () -> alert.getVisibility() == View.VISIBLE);
        return alert;
    }

    /** The unit's harsh braking (GTHBM, kind 0) is shown, sounded and counted in the section. */
    @Test
    public void unitHarshBrakingShowsTheBrakingAlert() {
        Drive phone = new Drive();
        // Report type "20" is what this test pairs with the braking icon and sound.
        ImageView alert = replayAlert(phone, "+RESP:GTHBM", "20");
        String section = AppStateManager.getCurrentDrivingSectionId();
        assertEquals(R.drawable.harsh_behavior_braking_icon, shadowOf(alert.getBackground()).getCreatedFromResId());
        assertEquals(R.raw.frenado_brusco, phone.lastSound());
        // The unit's braking must also reach the section's alert overview, as a phone-detected
        // braking does.
        Await.until("the braking in the section", () -> DrivingSectionRepository.getAlertOverview(section).getInt("harshBraking") == 1);
    }

    /** The unit's speeding report (GTSPD) is shown and sounded. */
    @Test
    public void unitSpeedingShowsTheSpeedingAlert() {
        Drive phone = new Drive();
        // Report type "10" with GTSPD is expected to give the generic speeding icon and sound, not
        // the road-segment ones.
        ImageView alert = replayAlert(phone, "+RESP:GTSPD", "10");
        assertEquals(R.drawable.harsh_speeding_icon, shadowOf(alert.getBackground()).getCreatedFromResId());
        assertEquals(R.raw.exceso_velocidad, phone.lastSound());
    }
}
