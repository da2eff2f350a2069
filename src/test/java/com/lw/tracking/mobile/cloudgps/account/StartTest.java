/*
 * Checks what the app does when it starts. The first test waits until the Parse installation is
 * saved, reads it back through ParseRest and checks its fields. It then polls until every older
 * installation with the same UUID has Enabled false, and finally checks the API and websocket
 * addresses. The second test seeds a signed-in state and a channel data version on the
 * installation and lets Splash route to Home. It then lowers the version and starts the app again,
 * expecting the session to be cleared.
 */
package com.lw.tracking.mobile.cloudgps.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lw.plsapidal.core.Url;
import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;
import com.lw.tracking.mobile.cloudgps.ui.Home;
import com.lw.tracking.mobile.cloudgps.ui.Splash;
import com.parse.ParseInstallation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A1 Main's start and A4 Splash's channel data version check. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** A1: the installation reaches Parse, invalidateInstallation runs, Remote Config sets Url. */
    @Test
    public void mainSavesTheInstallationAndSetsTheApi() throws Exception {
        // Blanks the API address, so the final assertions pass only if it is set again while the
        // test runs.
        Url.API = "";
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // The object id appears only once the save has reached the server.
        Await.until("the installation saved", () -> installation.getObjectId() != null);
        JSONObject saved = ParseRest.find("_Installation",
                "{\"installationId\":\"" + installation.getInstallationId() + "\"}").getJSONObject(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.gcm_sender_id), saved.getString("GCMSenderId"));
        assertEquals("5b2c9e81d07a4f36", saved.getString("UUID"));
        // invalidateInstallation disables this phone's older installations (same UUID).
        String older = "{\"UUID\":\"5b2c9e81d07a4f36\",\"createdAt\":{\"$lt\":{\"__type\":\"Date\",\"iso\":\""
                + saved.getString("createdAt") + "\"}}}";
        // The where clause selects installations with the same UUID created strictly before this
        // one, using Parse's Date type for the comparison.
        Await.until("older installations disabled", () -> {
            try {
                JSONArray list = ParseRest.find("_Installation", older);
                for (int i = 0; i < list.length(); i++) {
                    // A missing Enabled field counts as enabled, so any such record keeps the wait
                    // going.
                    if (list.getJSONObject(i).optBoolean("Enabled", true)) {
                        return false;
                    }
                }
                // An empty result also keeps the wait going, so the test needs at least one older
                // installation on the server.
                return list.length() > 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("https://localhost:8443/api/{skin}", Url.API);
        assertEquals("https://localhost:8443/unskinned", Url.UNSKINNED_API);
        assertEquals("wss://localhost:8443", AppStateManager.retrieveWebSocket());
    }

    /** A4: a signed-in user goes to Home while the installation holds the channel's data version, and must sign in again once it is older. */
    @Test
    public void olderChannelDataVersionSignsOut() {
        // Seeds the state a previous sign-in would leave, so Splash can skip the sign-in box.
        AppStateManager.setUserState(Main.UserStates.SignedIn);
        AppStateManager.setUserId(101);
        // Version 1 is the channel data version the sign-in test expects on the server, so Splash
        // goes straight to Home.
        ParseInstallation.getCurrentInstallation().put(Main.Keys.DistributionChannelDataVersion, 1);
        Robolectric.buildActivity(Splash.class).setup();
        assertEquals(Home.class.getName(), SignIn.nextStarted().getComponent().getClassName());

        // Version 0 is older, so the next start must sign out. SignIn.splash returns only once the
        // sign-in box shows.
        ParseInstallation.getCurrentInstallation().put(Main.Keys.DistributionChannelDataVersion, 0);
        SignIn.splash();
        assertEquals(Main.UserStates.SignedOut, AppStateManager.getUserState());
        assertTrue(AuthenticationManager.accessToken(RuntimeEnvironment.getApplication()).isEmpty());
    }
}
