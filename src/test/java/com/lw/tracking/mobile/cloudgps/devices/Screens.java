package com.lw.tracking.mobile.cloudgps.devices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.account.SignIn;
import com.lw.tracking.mobile.cloudgps.ui.Home;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the device tests share: ana's Home with its first page, rows as shown, visible texts. */
final class Screens {

    private Screens() {
    }

    static Home home() {
        Home home = SignIn.home("ana@cloudgps.test", "Ana12345");
        rows(home, 10);
        return home;
    }

    /** Waits until Home's list shows this many rows; returns the list. */
    static ListView rows(Home home, int count) {
        ListView list = home.findViewById(R.id.lstHomeDevices);
        Await.until(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    /** Taps row i of Home's list as the user does; returns the screen it opens, built from that intent. */
    static <T extends Activity> T open(Home home, int row, Class<T> screen) {
        ListView list = home.findViewById(R.id.lstHomeDevices);
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(row), row, row);
        Intent intent = SignIn.nextStarted();
        if (!screen.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("opened " + intent.getComponent().getClassName());
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The map a detail screen's map fragment hands out. */
    static GoogleMap map(AppCompatActivity screen, int fragmentId) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(fragmentId)).getMapAsync(m -> map[0] = m);
        Await.until("the map", () -> map[0] != null);
        return map[0];
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The texts of row i as the list lays it out. */
    static String rowName(ListView list, int i) {
        return rowText(list, i, R.id.txtDeviceIdName);
    }

    static String rowText(ListView list, int i, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return ((TextView) list.getChildAt(i).findViewById(id)).getText().toString();
    }

    /** Every visible text under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        collect(view, found);
        return found;
    }

    private static void collect(View view, List<String> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
