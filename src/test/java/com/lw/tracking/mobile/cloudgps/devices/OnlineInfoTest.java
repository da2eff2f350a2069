/*
 * Checks that Home starts the online-info service, that starting it twice still gives one poll per
 * 30 s, and that the poll's broadcast updates only the rows whose device reported recently. The
 * report times of row 0 and row 5 are read before the poll and compared after it.
 */
package com.lw.tracking.mobile.cloudgps.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.background.OnlineInfoBackgroundService;
import com.lw.tracking.mobile.cloudgps.ui.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** B2: the service Home starts polls every 30 s and its broadcast updates Home's rows. */
@RunWith(RobolectricTestRunner.class)
public class OnlineInfoTest {

    @Test
    public void pollUpdatesReportingRowsOnly() throws Exception {
        Home home = Screens.home();
        ListView list = Screens.rows(home, 10);
        String online = Screens.rowText(list, 0, R.id.txtDate);
        String offline = Screens.rowText(list, 5, R.id.txtDate);

        // The first service Home started must be the online-info one; its intent is reused to
        // build the service under Robolectric.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(OnlineInfoBackgroundService.class.getName(), started.getComponent().getClassName());
        // Started twice while running (Home resumed again): still one poll every 30 s.
        OnlineInfoBackgroundService service = Robolectric.buildService(OnlineInfoBackgroundService.class, started).create()
                .startCommand(0, 1).startCommand(0, 2).get();
        // Android refuses a foreground notification without a small icon.
        assertNotNull(shadowOf(service).getLastForegroundNotification().getSmallIcon());
        // Camión 01 keeps reporting, so a poll a second later carries a newer report time.
        Thread.sleep(1100);
        // The real sleep above lets the server's report time move past the one shown, because the
        // looper's fake clock does not change server data; this then advances one 30 s poll
        // period.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Await.until("the polled report time", () -> !Screens.rowText(list, 0, R.id.txtDate).equals(online));
        // A second sleep and a drained looper let any duplicate poll, due at the same fake time,
        // run before the broadcasts are counted.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one NewOnlineInfo broadcast shows that only one poll ran.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Main.IntentFilters.NewOnlineInfo.equals(i.getAction())).count());
        // Generador 06 last reported 3 days ago, outside the 60 s window: its row keeps its time.
        assertEquals(offline, Screens.rowText(list, 5, R.id.txtDate));
    }
}
