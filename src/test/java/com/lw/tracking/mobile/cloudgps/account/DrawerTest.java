/*
 * Exercises Home's navigation drawer for a user who has just signed in through SignIn.home, and
 * each test signs in afresh. The select helper finds a drawer entry by its title in the menu's
 * submenus, performs its action, and returns the intent that action started. The Call Center test
 * builds the started activity from that intent and checks its list and the dial intent that a row
 * tap fires. The settings test checks the push switch against the server's installation record,
 * read through ParseRest. The log-out test checks the started screen and the cleared session
 * state. Each started intent is taken off Robolectric's queue, so the intents are consumed in the
 * order they were started.
 */
package com.lw.tracking.mobile.cloudgps.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.material.navigation.NavigationView;
import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;
import com.lw.tracking.mobile.cloudgps.ui.CallCenterActivity;
import com.lw.tracking.mobile.cloudgps.ui.Home;
import com.lw.tracking.mobile.cloudgps.ui.Settings;
import com.lw.tracking.mobile.cloudgps.ui.Splash;
import com.parse.ParseInstallation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Home's drawer after ana signs in: B5 Call Center, A7 Settings, A8 log out. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /** Taps the drawer entry with this title; returns the screen it opens, if any. */
    private static Intent select(Home home, String title) {
        // Only items inside submenus are searched: the sub != null guard skips top-level items
        // that have no submenu, so an entry placed outside a group is not found.
        Menu menu = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        MenuItem found = null;
        for (int i = 0; i < menu.size(); i++) {
            Menu sub = menu.getItem(i).getSubMenu();
            for (int j = 0; sub != null && j < sub.size(); j++) {
                // Titles are compared exactly. If two entries share a title, the later one is
                // kept, because the search goes on after a match.
                if (sub.getItem(j).getTitle().toString().equals(title)) {
                    found = sub.getItem(j);
                }
            }
        }
        // Fails here with the title in the message, rather than later with a null item in
        // performItemAction.
        assertNotNull("drawer entry " + title, found);
        ((MenuBuilder) menu).performItemAction(found, 0);
        // Takes the intent that the entry's action queued and consumes it, so later nextStarted
        // calls see only newer screens.
        return SignIn.nextStarted();
    }

    /**
     * B5: Home shows the seed's co-branding banner (64 x 16); the seed's visible MenuEntry "Call
     * Center" lists the click-to-call entries; a tap dials.
     */
    @Test
    public void callCenterDialsAnEntry() {
        Home home = SignIn.home("ana@cloudgps.test", "Ana12345");
        ImageView banner = home.findViewById(R.id.img_cobranding_banner);
        // The banner fills in later, so the test polls until the ImageView holds a BitmapDrawable
        // before casting it.
        Await.until("the co-branding banner", () -> banner.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, banner.getVisibility());
        Bitmap image = ((BitmapDrawable) banner.getDrawable()).getBitmap();
        assertEquals(64, image.getWidth());
        assertEquals(16, image.getHeight());
        // Robolectric only records the started intent, so the activity is built from that intent
        // by hand.
        CallCenterActivity calls = Robolectric.buildActivity(CallCenterActivity.class, select(home, "Call Center")).setup().get();
        ListView rows = calls.findViewById(R.id.lstCallCenter);
        // Two rows are expected. The row order is not assumed: the expected number is chosen from
        // the first row's label.
        assertEquals(2, rows.getAdapter().getCount());
        // A null view with position 0 and id 0 is enough to fire the list's item-click listener
        // for the first row.
        rows.performItemClick(null, 0, 0);
        Intent dial = SignIn.nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        String number = dial.getData().getSchemeSpecificPart();
        String name = (String) rows.getAdapter().getItem(0);
        // Example: if row 0 reads "Roadside assistance", the dialled number must be +18005550101;
        // otherwise it must be +18005550102.
        assertEquals(name.equals("Roadside assistance") ? "+18005550101" : "+18005550102", number);
    }

    /** A7: the switch sets the installation's Enabled on Parse and shows it on reopening. */
    @Test
    public void settingsSwitchSetsEnabled() throws Exception {
        Home home = SignIn.home("ana@cloudgps.test", "Ana12345");
        Intent open = select(home, home.getString(R.string.settings));
        Settings settings = Robolectric.buildActivity(Settings.class, open).setup().get();
        Switch push = settings.findViewById(R.id.switchNotificationsStatus);
        // The switch starts checked, so a fresh installation is treated as enabled.
        assertTrue(push.isChecked());
        push.setChecked(false);
        // A Parse where clause that matches the server's record for this device by its
        // installation id.
        String where = "{\"installationId\":\"" + ParseInstallation.getCurrentInstallation().getInstallationId() + "\"}";
        Await.until("Enabled false on Parse", () -> {
            try {
                // A missing Enabled field counts as true, so the wait ends only once the server
                // holds an explicit false. REST errors are rethrown as AssertionError so the
                // lambda needs no checked exception.
                return !ParseRest.find("_Installation", where).getJSONObject(0).optBoolean("Enabled", true);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // A second Settings instance built from the same intent must show the stored state, not
        // the first instance's switch.
        Settings again = Robolectric.buildActivity(Settings.class, open).setup().get();
        assertFalse(((Switch) again.findViewById(R.id.switchNotificationsStatus)).isChecked());
    }

    /** A8: log out returns to Splash signed out. */
    @Test
    public void logOutReturnsToSplash() {
        Home home = SignIn.home("ana@cloudgps.test", "Ana12345");
        Intent splash = select(home, home.getString(R.string.log_out));
        assertEquals(Splash.class.getName(), splash.getComponent().getClassName());
        assertEquals(Main.UserStates.SignedOut, AppStateManager.getUserState());
        assertTrue(AuthenticationManager.accessToken(RuntimeEnvironment.getApplication()).isEmpty());
    }
}
