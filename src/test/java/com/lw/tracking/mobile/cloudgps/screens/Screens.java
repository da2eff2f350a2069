package com.lw.tracking.mobile.cloudgps.screens;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.lw.plsapidal.model.entities.devices.Device;
import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.account.SignIn;
import com.lw.tracking.mobile.cloudgps.ui.Home;

import org.robolectric.Robolectric;

/** Ana's screens as she reaches them: Home's device list, a detail screen, the screens it opens. */
final class Screens {

    private Screens() {
    }

    /** Signs ana in and taps the device with this alias in Home's list; returns the detail screen. */
    static Activity detail(String alias) {
        Home home = SignIn.home("ana@cloudgps.test", "Ana12345");
        ListView list = home.findViewById(R.id.lstHomeDevices);
        Await.until("the device " + alias + " in Home's list", () -> row(list, alias) >= 0);
        list.performItemClick(null, row(list, alias), 0);
        return start(SignIn.nextStarted());
    }

    private static int row(ListView list, String alias) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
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
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return expected.cast(start(intent));
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
