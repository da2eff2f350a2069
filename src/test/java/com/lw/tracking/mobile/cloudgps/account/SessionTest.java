/*
 * Checks how the stored session token is handled against the fleet API. After signing in and
 * waiting for Home's device list, the test asks the test server to expire the issued tokens, then
 * opens a new Home. That Home must still load every device while the stored access token changes.
 * The test then overwrites the stored access token with a value the server does not know and opens
 * Home again, expecting Splash to start and the user to be signed out. The devices helper polls
 * until the list has an adapter with rows, so it returns only after a load has completed.
 */
package com.lw.tracking.mobile.cloudgps.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.widget.ListView;

import com.lw.plsapidal.model.entities.Authentication;
import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;
import com.lw.tracking.mobile.cloudgps.ui.Home;
import com.lw.tracking.mobile.cloudgps.ui.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

/** A6: an expired token is refreshed and Home's request replayed; an unknown token signs out. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private static ListView devices(Home home) {
        ListView list = home.findViewById(R.id.lstHomeDevices);
        Await.until("Home's devices", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    @Test
    public void expiredTokenRefreshesAndUnknownTokenSignsOut() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        devices(SignIn.home("ana@cloudgps.test", "Ana12345"));
        String before = AuthenticationManager.accessToken(app);
        // The test server's admin endpoint invalidates the issued tokens. The 200 check makes sure
        // the expiry took place before the rest of the test relies on it.
        HttpURLConnection expire = (HttpURLConnection) new URL("https://localhost:8443/admin/expire-tokens").openConnection();
        expire.setRequestMethod("POST");
        assertEquals(200, expire.getResponseCode());

        // Ten rows is the full device list for this account, the same count the sign-in test
        // expects, so the replayed request returned everything.
        assertEquals(10, devices(Robolectric.buildActivity(Home.class).setup().get()).getAdapter().getCount());
        assertNotEquals(before, AuthenticationManager.accessToken(app));

        // The stored record is read, changed and written back, so only the access token differs.
        Authentication unknown = AuthenticationManager.retrieveAuthInfo(app);
        unknown.access_token = "unknown";
        AuthenticationManager.upsertAuthInfo(unknown, app);
        // The built Home is not kept; the check is only that it starts Splash.
        Robolectric.buildActivity(Home.class).setup();
        assertEquals(Splash.class.getName(), SignIn.nextStarted().getComponent().getClassName());
        assertEquals(Main.UserStates.SignedOut, AppStateManager.getUserState());
    }
}
