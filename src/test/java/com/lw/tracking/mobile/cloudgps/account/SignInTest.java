/*
 * Covers Splash's two sign-in steps against the test fleet API and Parse server. The e-mail test
 * runs several accounts through one Splash: an unknown address, an account with two businesses
 * that goes through BusinessSelector and back, and an account with a single business. The password
 * test signs in and checks the stored state and the server's installation record. The refusal test
 * walks the error dialogs in order. Dialogs are chained through SignIn.nextBox by passing the last
 * one seen, and started intents are taken one at a time with SignIn.nextStarted, so the order of
 * the steps matters.
 */
package com.lw.tracking.mobile.cloudgps.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lw.plsapidal.core.Url;
import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.Views;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.ui.BusinessSelector;
import com.lw.tracking.mobile.cloudgps.ui.Home;
import com.lw.tracking.mobile.cloudgps.ui.Splash;
import com.lw.tracking.mobile.cloudgps.ui.TermsConditionsFeedbackActivity;
import com.parse.ParseInstallation;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A2 and A3: Splash's e-mail and password steps against the fleet API and Parse. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** A2: one business, several (BusinessSelector), unknown e-mail, back arrow; A3: bruno, no admin, is one by his features. */
    @Test
    public void emailStepFindsTheBusinesses() {
        Splash splash = SignIn.splash();
        SignIn.email(splash, "nobody@cloudgps.test");
        // This is the first dialog of the run, so null is passed as the previous one.
        assertEquals(splash.getString(R.string.signin_error), SignIn.nextBox(null));

        SignIn.email(splash, "bruno@cloudgps.test");
        // An account with several businesses makes Splash start BusinessSelector instead of
        // showing the password step.
        Intent selector = SignIn.nextStarted();
        assertEquals(BusinessSelector.class.getName(), selector.getComponent().getClassName());
        BusinessSelector chooser = Robolectric.buildActivity(BusinessSelector.class, selector).setup().get();
        ListView rows = chooser.findViewById(R.id.lstBusinesses);
        assertEquals(2, rows.getAdapter().getCount());
        // Position 1 picks the second row, whose business sets the user's skin checked next.
        rows.performItemClick(null, 1, 1);
        assertEquals("fleetco", AppStateManager.getUserSkin());
        // Robolectric does not return activity results by itself, so the selector's result code is
        // handed back to Splash by hand; Splash then shows the password step.
        shadowOf(splash).receiveResult(selector, shadowOf(chooser).getResultCode(), null);
        assertTrue(SignIn.passwordStep(splash));
        // His commands feature (code 7, read and write) follows his checklists feature.
        SignIn.password(splash, "Bruno123");
        assertEquals(Home.class.getName(), SignIn.nextStarted().getComponent().getClassName());
        // The account must end up counted as admin and with form read permission.
        assertTrue(AppStateManager.isAdminUser() && AppStateManager.getDynamicFormReadPermission());

        // Cancel returns the same Splash to the e-mail step, so the next account starts from
        // there.
        splash.findViewById(R.id.btnCancel).performClick();
        assertFalse(SignIn.passwordStep(splash));
        SignIn.email(splash, "ana@cloudgps.test");
        Await.until("the password step", () -> SignIn.passwordStep(splash));
        // Signing in with a single-business account puts the default skin back in place of the one
        // chosen earlier.
        assertEquals("cloudgps", AppStateManager.getUserSkin());
        assertEquals("wss://localhost:8443", AppStateManager.retrieveWebSocket());
    }

    /** A3: password step to Home with ana's devices and the channel's content stored. */
    @Test
    public void passwordStepSignsInToHome() throws Exception {
        Home home = SignIn.home("ana@cloudgps.test", "Ana12345");
        ListView devices = home.findViewById(R.id.lstHomeDevices);
        // The device list fills later; waiting for a nonzero count avoids reading an empty
        // adapter.
        Await.until("ana's devices", () -> devices.getAdapter() != null && devices.getAdapter().getCount() > 0);
        assertEquals(10, devices.getAdapter().getCount());
        // The user, client and channel ids are fixed values of the test server's data.
        assertEquals(101, AppStateManager.getUserId());
        assertEquals(501, AppStateManager.getClientId());
        assertTrue(AppStateManager.isAdminUser() && AppStateManager.getDynamicFormReadPermission() && !AppStateManager.isUserDriver());
        assertEquals(1, AppStateManager.getDistributionChannelId());
        assertTrue(AppStateManager.getClickToCallEntries().contains("+18005550101"));
        // Reads the server's own copy of this device's installation to confirm that sign-in wrote
        // the user id, skin and channel data version there.
        JSONObject installation = ParseRest.find("_Installation",
                "{\"installationId\":\"" + ParseInstallation.getCurrentInstallation().getInstallationId() + "\"}").getJSONObject(0);
        assertEquals(101, installation.getInt("UserId"));
        assertEquals("cloudgps", installation.getString("Skin"));
        assertEquals(1, installation.getInt("DistributionChannelDataVersion"));
    }

    /** A3: wrong password, server out of reach, no devices (diego), terms not accepted (carla). */
    @Test
    public void passwordStepRefusals() {
        Splash splash = SignIn.splash();
        SignIn.email(splash, "ana@cloudgps.test");
        Await.until("the password step", () -> SignIn.passwordStep(splash));
        SignIn.password(splash, "Wrong123");
        assertEquals(splash.getString(R.string.wrong_credentials), SignIn.nextBox(null));
        AlertDialog wrong = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the wrong-credentials box must bring the sign-in box back on the same Splash.
        wrong.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until("the sign-in box again", () -> splash.findViewById(R.id.signinBoxSplash).getVisibility() == View.VISIBLE);

        // The fleet API out of reach: OK on the server error box brings the sign-in box back.
        String api = Url.API;
        Url.API = "https://localhost:1/api/{skin}";
        try {
            SignIn.password(splash, "Ana12345");
            // The previous dialog is passed so the wait skips the wrong-credentials box that was
            // already confirmed.
            assertEquals(splash.getString(R.string.message_error_server), SignIn.nextBox(wrong));
        } finally {
            Url.API = api;
        }
        AlertDialog unreachable = ShadowAlertDialog.getLatestAlertDialog();
        unreachable.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until("the sign-in box again", () -> splash.findViewById(R.id.signinBoxSplash).getVisibility() == View.VISIBLE);

        splash.findViewById(R.id.btnCancel).performClick();
        SignIn.email(splash, "diego@cloudgps.test");
        Await.until("the password step", () -> SignIn.passwordStep(splash));
        SignIn.password(splash, "Diego123");
        // An account with no devices gets the inactive-device message instead of reaching Home.
        assertEquals(splash.getString(R.string.device_inactive_message), SignIn.nextBox(unreachable));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        splash.findViewById(R.id.btnCancel).performClick();
        SignIn.email(splash, "carla@cloudgps.test");
        Await.until("the password step", () -> SignIn.passwordStep(splash));
        SignIn.password(splash, "Carla123");
        // An account that has not accepted the terms is sent to the feedback screen and stays
        // signed out.
        Intent terms = SignIn.nextStarted();
        assertEquals(TermsConditionsFeedbackActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(Main.UserStates.SignedOut, AppStateManager.getUserState());
        TermsConditionsFeedbackActivity feedback = Robolectric.buildActivity(TermsConditionsFeedbackActivity.class, terms).setup().get();
        // Searches every text in the screen's view tree for the Spanish phrase, so the check
        // depends on that string resource.
        assertTrue(Views.texts(feedback.getWindow().getDecorView()).toString().contains("aceptar los términos de uso"));
    }
}
