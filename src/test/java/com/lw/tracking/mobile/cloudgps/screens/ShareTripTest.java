/*
 * Drives the share-trip screen end to end under Robolectric: sign in, open a device's detail
 * screen, wait for its map marker, then open ShareTrip and press its buttons. share() opens the
 * screen and waits for its first server answer. liveShare() starts a live share for a chosen
 * number of hours, and shared() reads the link that a tap hands to the system chooser. reopened()
 * starts a new ShareTrip from the old screen's intent and checks the validity it shows. It waits
 * for the selected-time row, so it must only be called after a live share exists for that device.
 */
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
import com.lw.tracking.mobile.cloudgps.ui.Home;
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
        // The tap must start a chooser; the link is the EXTRA_TEXT of the send intent wrapped in
        // its EXTRA_INTENT, not of the chooser itself.
        Intent chooser = SignIn.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static void idle(ShareTrip share) {
        // A request counts as answered once the progress bar is GONE; callers read the screen's
        // state only after this.
        Await.until("the server's answer", () -> share.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    private static boolean choosing(ShareTrip share) {
        // The six-hour option row being visible is taken as the screen offering a choice of
        // duration, which the test expects when no live share is running for the device.
        return share.findViewById(R.id.six_hours_linearlayout).getVisibility() == View.VISIBLE;
    }

    /** Opens the share screen from the device's detail screen, once the detail shows the position. */
    private static ShareTrip share(Home home, String alias) {
        Activity detail = Screens.detail(home, alias);
        GoogleMap map = Views.map((androidx.fragment.app.FragmentActivity) detail, R.id.automorotMapView);
        // ShareTrip is opened only once the detail map has at least one marker, so the device's
        // position has loaded first.
        Await.until("the device's position", () -> !map.getMarkers().isEmpty());
        ShareTrip share = Screens.open(detail, R.id.lnlShareTrip, ShareTrip.class);
        idle(share);
        return share;
    }

    private static String liveShare(ShareTrip share, int hours) {
        // Order matters: the real-time button reveals the hour options, the hour button starts the
        // share, idle() waits for the server, and only then does the selected-option button send
        // the link.
        share.findViewById(R.id.share_on_real_time_button).performClick();
        share.findViewById(hours).performClick();
        idle(share);
        return shared(share, R.id.option_selected_button);
    }

    private static ShareTrip reopened(ShareTrip share, String validity) {
        // A fresh screen from the same intent must find the running share by itself, since nothing
        // carries over from the old instance.
        ShareTrip again = (ShareTrip) Screens.start(share.getIntent());
        Await.until("the live share", () -> again.findViewById(R.id.selected_time_option_linearlayout).getVisibility() == View.VISIBLE);
        // For example, a validity of "12" expects "12 " followed by the hours string.
        assertEquals(validity + " " + again.getString(R.string.hours), ((TextView) again.findViewById(R.id.selected_time_option_textview)).getText().toString());
        return again;
    }

    @Test
    public void shareLocationThenLiveTripAndStop() {
        Home home = SignIn.home("ana@cloudgps.test", "Ana12345");
        // Vehículo 09 is shared live for 6 h first.
        ShareTrip nine = share(home, "Vehículo 09");
        // A second device's live share exists before Vehículo 10 is shared, so the later checks
        // can tell whether each screen returns its own link rather than the other's.
        String nineLink = liveShare(nine, R.id.six_hours_event_button);
        assertTrue(nineLink.contains("/t/"));

        ShareTrip share = share(home, "Vehículo 10");
        assertTrue(choosing(share));

        // The current location goes out as the server's short link for that point.
        String point = Base64.encodeToString("4.67610,-74.04800".getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        // The flags give URL-safe Base64 with no '=' padding and no line breaks, so the shared
        // text ends in exactly this encoded form of the point.
        assertTrue(shared(share, R.id.share_actual_button).endsWith("/p/" + point));

        // A live share for 12 h, then its link shared.
        String tenLink = liveShare(share, R.id.twelve_hours_event_button);
        assertTrue(tenLink.contains("/t/"));

        // Opened again, each screen finds its own live share and offers its own link again.
        assertEquals(tenLink, shared(reopened(share, "12"), R.id.option_selected_button));
        // Vehículo 09's six-hour share must still be found after Vehículo 10 has started its own
        // twelve-hour share.
        ShareTrip again = reopened(nine, "6");
        assertEquals(nineLink, shared(again, R.id.option_selected_button));

        // Stop ends that share.
        again.findViewById(R.id.stop_share_button).performClick();
        Await.until("the stop", () -> choosing(again));
        // A new screen from the same intent confirms the stop reached the server and is not only
        // shown locally.
        ShareTrip after = (ShareTrip) Screens.start(nine.getIntent());
        idle(after);
        assertTrue(choosing(after));
    }
}
