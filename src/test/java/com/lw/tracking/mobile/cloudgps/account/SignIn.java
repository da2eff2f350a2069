/*
 * Shared steps for the account tests, which drive the real sign-in screens under Robolectric.
 * splash prepares the app and waits for the sign-in box; email and password fill their field and
 * press that step's button; passwordStep reports whether the password row is visible. nextBox and
 * nextStarted wait on Robolectric's record of dialogs and started activities. home chains all of
 * these and returns a built Home. Callers must wait for passwordStep between email and password,
 * since the e-mail step answers later.
 */
package com.lw.tracking.mobile.cloudgps.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.view.View;
import android.widget.EditText;

import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.ui.Home;
import com.lw.tracking.mobile.cloudgps.ui.Splash;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Drives Splash as the user does: its start, the e-mail step and the password step.
 */
public final class SignIn {

    private SignIn() {
    }

    /**
     * The app's start as a phone runs it, creating the content providers that the manifest declares
     * (Robolectric leaves them to the first lookup), then Splash until the sign-in box shows.
     */
    public static Splash splash() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            // Each declared provider is acquired once and its client closed at once; only the side
            // effect of creating the provider matters. An unknown package name becomes a test
            // failure.
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                app.getContentResolver().acquireContentProviderClient(provider.authority).close();
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The helper returns only once Splash has made the sign-in box visible.
        Await.until("the sign-in box", () -> splash.findViewById(R.id.signinBoxSplash).getVisibility() == View.VISIBLE);
        return splash;
    }

    public static void email(Splash splash, String email) {
        ((EditText) splash.findViewById(R.id.txtEmailSplash)).setText(email);
        splash.findViewById(R.id.btnNext).performClick();
    }

    /**
     * Used as a wait condition by the tests in this package.
     */
    static boolean passwordStep(Splash splash) {
        return splash.findViewById(R.id.lnlPassword).getVisibility() == View.VISIBLE;
    }

    public static void password(Splash splash, String password) {
        ((EditText) splash.findViewById(R.id.txtPasswordSplash)).setText(password);
        splash.findViewById(R.id.btnSignIn).performClick();
    }

    /** The message of the dialog shown after the one last seen, waiting for it. */
    public static String nextBox(AlertDialog before) {
        // Three conditions must hold: a dialog exists, it is not the one the caller already
        // handled, and it is showing. When before is null, the first showing dialog is enough.
        Await.until("a message box", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    public static Intent nextStarted() {
        // peek leaves the intent queued while waiting; getNextStartedActivity then removes it, so
        // each call consumes exactly one started screen.
        Await.until("a screen to open", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Signs in through both steps and opens Home from the intent Splash starts. */
    public static Home home(String email, String password) {
        Splash splash = splash();
        email(splash, email);
        // The password is typed only once its row is visible, which happens after the e-mail
        // lookup answers.
        Await.until("the password step", () -> passwordStep(splash));
        password(splash, password);
        Intent home = nextStarted();
        // Home is built from Splash's own intent, so it receives whatever extras Splash put in it.
        return Robolectric.buildActivity(Home.class, home).setup().get();
    }
}
