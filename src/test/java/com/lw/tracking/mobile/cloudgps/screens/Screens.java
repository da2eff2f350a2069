/*
 * Shared navigation for the screen tests: sign in, reach Home, tap a device or a drawer entry,
 * then open whatever screen each click starts. Every screen is built through start(), which runs
 * setup inside beforeAnswers, so requests queued during setup are replayed only after the screen
 * is laid out. answered() drains the executors and the main looper at the end of a test.
 * nextPageFailsThenFlingAgain swaps the static API addresses for an unreachable one and restores
 * them afterwards.
 */
package com.lw.tracking.mobile.cloudgps.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.material.navigation.NavigationView;
import com.lw.plsapidal.core.Url;
import com.lw.plsapidal.model.entities.devices.Device;
import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.Views;
import com.lw.tracking.mobile.cloudgps.account.SignIn;
import com.lw.tracking.mobile.cloudgps.ui.Home;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** Ana's screens as she reaches them: Home's device list, a detail screen, the screens it opens. */
final class Screens {

    private Screens() {
    }

    /** Signs ana in and taps the device with this alias in Home's list; returns the detail screen. */
    static Activity detail(String alias) {
        // Signs in again on every call, so each detail screen opens from a fresh Home.
        return detail(SignIn.home("ana@cloudgps.test", "Ana12345"), alias);
    }

    /** Taps the device with this alias in Home's list; returns the detail screen. */
    static Activity detail(Home home, String alias) {
        ListView list = home.findViewById(R.id.lstHomeDevices);
        // The row is looked up again after the wait, because the list may have been refilled
        // meanwhile.
        Await.until("the device " + alias + " in Home's list", () -> row(list, alias) >= 0);
        // A null view and id 0 are enough for the list to call its item listener with this
        // position.
        list.performItemClick(null, row(list, alias), 0);
        return start(SignIn.nextStarted());
    }

    private static int row(ListView list, String alias) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every adapter item is cast to Device; the first matching alias wins, and -1 means
            // the alias is absent.
            if (alias.equals(((Device) list.getAdapter().getItem(i)).unit.alias)) {
                return i;
            }
        }
        return -1;
    }

    /** Clicks the view with this id on a screen and opens the screen that the click starts. */
    static <T extends Activity> T open(Activity from, int id, Class<T> expected) {
        from.findViewById(id).performClick();
        Intent intent = SignIn.nextStarted();
        // Fails at once with the class names when the click started a different screen, rather
        // than with a later cast error.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return expected.cast(start(intent));
    }

    /**
     * Starts the screen. On a phone its first frame is laid out long before the fleet server
     * answers; the stand-in here answers while the screen is still starting, so the screen's
     * requests wait until it has been laid out.
     */
    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) {
        Activity[] started = new Activity[1];
        beforeAnswers(() -> {
            try {
                // The class is loaded from the intent's component so any screen can be started; a
                // missing class becomes an AssertionError.
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                // setup() takes the activity through create, start and resume and makes it
                // visible.
                started[0] = Robolectric.buildActivity(type, intent).setup().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        });
        // Read after beforeAnswers has released the held requests.
        return started[0];
    }

    /** Runs a step with the app's requests held back, as if the network were slow; sends them after. */
    static void beforeAnswers(Runnable step) {
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask executed while the step runs goes into held instead of running.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            step.run();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
            // The executor is restored first, then the held tasks are replayed in submission order
            // on the serial executor; this also happens when the step throws, before the exception
            // passes on.
            held.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
        }
    }

    /**
     * Runs the main looper until every request the app has started is answered and handled, so that
     * none of them lands in the next test, where it would read that test's stored state.
     */
    static void answered() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Done only when no thread-pool task is running, none is queued and the main looper has
        // nothing pending.
        Await.until("the app's requests", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * A fling to the end of the list while the fleet server can't be reached (its address on a
     * closed port), then, with the server back, a scroll up and a fling to the end again.
     */
    static void nextPageFailsThenFlingAgain(ScrollView scroll) {
        // Saved so the finally block can restore them even if the wait fails.
        String api = Url.API;
        String history = Url.HISTORY_API;
        // Port 1 on localhost makes the requests fail quickly; the {skin} placeholder is kept so
        // the addresses still resolve the same way.
        Url.API = "https://localhost:1/api/{skin}";
        Url.HISTORY_API = "https://localhost:1/history/{skin}";
        try {
            Views.fling(scroll);
            // Any latest toast counts as the shown failure.
            Await.until("the failure", () -> ShadowToast.getLatestToast() != null);
        } finally {
            Url.API = api;
            Url.HISTORY_API = history;
        }
        // Scrolling back to the top lets the next fling reach the end again and ask for the page
        // once more.
        scroll.scrollTo(0, 0);
        Views.fling(scroll);
    }

    /** Signs ana in and taps the entry with this title in Home's drawer; returns the screen it opens. */
    static Activity drawer(String title) {
        Home home = SignIn.home("ana@cloudgps.test", "Ana12345");
        Menu menu = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            Menu sub = menu.getItem(i).getSubMenu();
            // Only entries inside submenus of top-level items are searched; top-level items
            // without a submenu are skipped.
            for (int j = 0; sub != null && j < sub.size(); j++) {
                if (sub.getItem(j).getTitle().toString().equals(title)) {
                    ((MenuBuilder) menu).performItemAction(sub.getItem(j), 0);
                    // The drawer action starts a screen, whose intent is then built through
                    // start().
                    return start(SignIn.nextStarted());
                }
            }
        }
        // Reached when no submenu entry has exactly this title.
        throw new AssertionError("no drawer entry " + title);
    }
}
