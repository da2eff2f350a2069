/*
 * Helpers shared by the device tests. home() signs the test account in and waits for the first
 * page of ten rows. open() taps a row and builds the activity from the intent that tap started,
 * and text() and rowText() read TextViews. open() and rowText() idle the main looper first, so
 * pending layout and binding have run before rows are touched.
 */
package com.lw.tracking.mobile.cloudgps.devices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.account.SignIn;
import com.lw.tracking.mobile.cloudgps.ui.Home;

import org.robolectric.Robolectric;

import java.time.Duration;

/** What the device tests share: ana's Home with its first page, and rows as shown. */
final class Screens {

    private Screens() {
    }

    static Home home() {
        Home home = SignIn.home("ana@cloudgps.test", "Ana12345");
        // Waiting for ten rows means the list is filled before any caller taps a row.
        rows(home, 10);
        return home;
    }

    /** Waits until Home's list shows this many rows; returns the list. */
    static ListView rows(Home home, int count) {
        ListView list = home.findViewById(R.id.lstHomeDevices);
        // Polls until the adapter exists and holds exactly count rows; a list that is still
        // loading, or that holds more rows, keeps it waiting.
        Await.until(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    /** Taps row i of Home's list as the user does; returns the screen it opens, built from that intent. */
    static <T extends Activity> T open(Home home, int row, Class<T> screen) {
        ListView list = home.findViewById(R.id.lstHomeDevices);
        // Runs pending main-looper work so the list has laid out its children; before that,
        // getChildAt(row) can return null.
        shadowOf(Looper.getMainLooper()).idle();
        // The row index is passed as both the position and the item id to the click listener.
        list.performItemClick(list.getChildAt(row), row, row);
        Intent intent = SignIn.nextStarted();
        // The target class is checked before the activity is built, so a tap that opened a
        // different screen fails with that screen's name instead of a cast error.
        if (!screen.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("opened " + intent.getComponent().getClassName());
        }
        // setup() runs create, start and resume with this intent, so the returned activity is
        // already visible.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The texts of row i as the list lays it out. */
    static String rowName(ListView list, int i) {
        return rowText(list, i, R.id.txtDeviceIdName);
    }

    static String rowText(ListView list, int i, int id) {
        // Idles 20 ms of main-looper time so any pending rebinding of the row's views has run
        // before its text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return ((TextView) list.getChildAt(i).findViewById(id)).getText().toString();
    }
}
