/*
 * Launches the app the way the launcher would and follows which screen comes next. launch()
 * resolves the manifest's launch intent, checks that it names UpdateActivity, and builds that
 * activity. nextScreen() takes the next started intent off the activity's shadow and returns its
 * class name, or its action when it has no component. The update offer must be set before launch()
 * so that the check sees it. The sign-in state must be set first for the immediate-update case to
 * show a sign-out.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.google.android.play.core.appupdate.StoreAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** A1 without the servers' part: the manifest's launcher asks the store for an update, then Splash. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private UpdateActivity launch() {
        // The package manager resolves this from the manifest, so the assertion below fails if the
        // launcher entry names another activity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(UpdateActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(UpdateActivity.class, launcher).setup().get();
    }

    private static String nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Robolectric removes the intent from the queue, so each call returns the next start or
        // null once none is left. For example, the store's flow is started by action, with no
        // component, and reads as that action.
        return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
    }

    /** No update: Splash opens and shows the e-mail step of the sign-in box. */
    @Test
    public void launcherOpensSplashAtTheEmailStep() {
        UpdateActivity update = launch();
        // Splash is built from the exact intent UpdateActivity sent, so any extras it carries
        // reach Splash.
        Intent splashIntent = shadowOf(update).getNextStartedActivity();
        assertEquals(Splash.class.getName(), splashIntent.getComponent().getClassName());
        Splash splash = Robolectric.buildActivity(Splash.class, splashIntent).setup().get();
        // The sign-in box appears asynchronously; only after it is visible do the e-mail and
        // password checks mean anything.
        Await.until("the sign-in box", () -> splash.findViewById(R.id.signinBoxSplash).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.txtEmailSplash).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.lnlPassword).getVisibility());
    }

    /** An offered update runs the store's flow instead; declining it, or an update of neither type, goes on to Splash; an immediate one signs out first. */
    @Test
    public void offeredUpdateRunsTheStoreFlow() {
        StoreAppUpdateManager.offerUpdate(app, AppUpdateType.FLEXIBLE);
        UpdateActivity update = launch();
        // The flow start is recorded both as a for-result start, kept here to answer later, and as
        // a plain start, which nextScreen reads next.
        ShadowActivity.IntentForResult flow = shadowOf(update).getNextStartedActivityForResult();
        assertEquals(StoreAppUpdateManager.ACTION_UPDATE_FLOW, nextScreen(update));
        // Nothing else starts while the flow is pending; Splash waits for its result.
        assertNull(nextScreen(update));
        // Feeding RESULT_CANCELED for the flow's intent is the decline; only after it does Splash
        // start.
        shadowOf(update).receiveResult(flow.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Splash.class.getName(), nextScreen(update));
        // With no type given, the offer is neither flexible nor immediate, and the launch goes
        // straight on to Splash.
        StoreAppUpdateManager.offerUpdate(app);
        assertEquals(Splash.class.getName(), nextScreen(launch()));

        // The user is marked signed in first, so the check after the immediate flow shows the
        // launch itself signed them out.
        AppStateManager.setUserState(Main.UserStates.SignedIn);
        StoreAppUpdateManager.offerUpdate(app, AppUpdateType.IMMEDIATE);
        UpdateActivity immediate = launch();
        assertEquals(StoreAppUpdateManager.ACTION_UPDATE_FLOW, nextScreen(immediate));
        assertEquals(Main.UserStates.SignedOut, AppStateManager.getUserState());
    }
}
