package com.lw.tracking.mobile.cloudgps.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.Views;
import com.lw.tracking.mobile.cloudgps.account.SignIn;
import com.lw.tracking.mobile.cloudgps.ui.ShareTrip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** C3: sharing Vehículo 10, which stands at 4.6761, -74.0480. */
@RunWith(RobolectricTestRunner.class)
public class ShareTripTest {

    /** The text that a tap hands to the share sheet. */
    private static String shared(Activity screen, int button) {
        screen.findViewById(button).performClick();
        Intent chooser = SignIn.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static void idle(ShareTrip share) {
        Await.until("the server's answer", () -> share.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    private static boolean choosing(ShareTrip share) {
        return share.findViewById(R.id.six_hours_linearlayout).getVisibility() == View.VISIBLE;
    }

    @Test
    public void shareLocationThenLiveTripAndStop() {
        Activity detail = Screens.detail("Vehículo 10");
        GoogleMap map = Views.map((androidx.fragment.app.FragmentActivity) detail, R.id.automorotMapView);
        Await.until("the device's position", () -> !map.getMarkers().isEmpty());
        ShareTrip share = Screens.open(detail, R.id.lnlShareTrip, ShareTrip.class);
        idle(share);
        assertTrue(choosing(share));

        // The current location goes out as the server's short link for that point.
        String point = Base64.encodeToString("4.67610,-74.04800".getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        assertTrue(shared(share, R.id.share_actual_button).endsWith("/p/" + point));

        // A live share for 12 h, then its link shared.
        share.findViewById(R.id.share_on_real_time_button).performClick();
        share.findViewById(R.id.twelve_hours_event_button).performClick();
        idle(share);
        assertTrue(shared(share, R.id.option_selected_button).contains("/t/"));

        // Opened again, the screen finds the live share and offers it again; stop ends it.
        ShareTrip again = (ShareTrip) Screens.start(share.getIntent());
        Await.until("the live share", () -> again.findViewById(R.id.selected_time_option_linearlayout).getVisibility() == View.VISIBLE);
        assertEquals("12 " + again.getString(R.string.hours), ((TextView) again.findViewById(R.id.selected_time_option_textview)).getText().toString());
        again.findViewById(R.id.stop_share_button).performClick();
        Await.until("the stop", () -> choosing(again));
        ShareTrip after = (ShareTrip) Screens.start(share.getIntent());
        idle(after);
        assertTrue(choosing(after));
    }
}
