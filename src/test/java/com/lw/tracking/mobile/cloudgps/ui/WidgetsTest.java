/*
 * Exercises the widgets shared by the app's screens, hosted in a TermsConditionsFeedbackActivity:
 * MessageBox dialogs, the Alert banner, the ProgressView overlay and ProgressButton, plus
 * LockDetail's coach mark. pass() advances the paused main looper's clock, so posted delays such
 * as banner timeouts and overlay fades run only when a test moves time forward. Each test gets its
 * own activity and content frame through the instance fields. Alert and ProgressView draw into
 * that frame, and the tests read its children or texts.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.Views;
import com.lw.tracking.mobile.cloudgps.account.SignIn;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.utils.Alert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A9: the widgets the screens share, on a screen of the app. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh activity; frame is its
     * content root, into which banners and overlays are added.
     */
    private final TermsConditionsFeedbackActivity screen = Robolectric.buildActivity(TermsConditionsFeedbackActivity.class).setup().get();
    private final FrameLayout frame = screen.findViewById(android.R.id.content);

    private static void pass(long millis) {
        // Runs every task due within the given time on the main looper; pass(0) runs only tasks
        // already posted, such as a pending fragment commit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** OK and Cancel reach their listeners; a box without listeners has OK alone, which closes it. */
    @Test
    public void messageBoxButtons() {
        List<String> clicked = new ArrayList<>();
        new MessageBox().setMessage("Delete?", (d, w) -> clicked.add("ok"), (d, w) -> clicked.add("cancel"))
                .show(screen.getFragmentManager(), "box");
        // DialogFragment.show only schedules its commit, so the looper must run before the latest
        // dialog can be read.
        pass(0);
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete?", shadowOf(box).getMessage().toString());
        assertEquals(screen.getString(R.string.ok), box.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(screen.getString(R.string.cancel), box.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        box.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        pass(0);
        // Only the cancel listener ran; OK's listener was never called.
        assertEquals(List.of("cancel"), clicked);
        // Not cancelable, so back or an outside touch cannot close it without going through a
        // button.
        assertFalse(shadowOf(box).isCancelable());

        new MessageBox().setMessage("Saved").show(screen.getFragmentManager(), "plain");
        pass(0);
        AlertDialog plain = ShadowAlertDialog.getLatestAlertDialog();
        // With no listeners, the negative button is hidden, leaving OK alone.
        assertEquals(View.GONE, plain.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        plain.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pass(0);
        assertFalse(plain.isShowing());
    }

    /** The banner shows its message, one at a time, and closes after its timeout; Extended needs an id and can be opted out of. */
    @Test
    public void alertBanner() {
        // The last argument is the timeout; three seconds of looper time below are enough for a
        // banner given 2 to close.
        new Alert(frame, screen).show("No devices", Main.AlertModes.Normal, 2);
        assertTrue(Views.texts(frame).contains("No devices"));
        new Alert(frame, screen).show("Second", Main.AlertModes.Normal, 2);
        // A banner already showing blocks a second one instead of being replaced by it.
        assertFalse(Views.texts(frame).contains("Second"));
        pass(3000);
        assertFalse(Views.texts(frame).contains("No devices"));

        try {
            new Alert(frame, screen).show("x", Main.AlertModes.Extended, 0, null);
            // AssertionError is not a RuntimeException, so the catch below lets it through and the
            // test fails if no exception came.
            throw new AssertionError("Extended without an id was shown");
        } catch (RuntimeException expected) {
            // The message must mention extended mode, so an unrelated RuntimeException does not
            // pass the test.
            assertTrue(expected.getMessage().contains("extended mode"));
        }
        AppStateManager.setUserEmail("ana@cloudgps.test");
        new Alert(frame, screen).show("Tip", Main.AlertModes.Extended, 0, "tip1");
        assertTrue(Views.texts(frame).contains("Tip"));
        List<View> stop = new ArrayList<>();
        // findViewsWithText takes an ArrayList<View>, hence the cast through List<?>; it collects
        // the views whose text contains the given string.
        frame.findViewsWithText((ArrayList<View>) (List<?>) stop, screen.getString(R.string.stop_showing_this_message), View.FIND_VIEWS_WITH_TEXT);
        stop.get(0).performClick();
        // Gives the click's closing work time to run before the same banner is asked for again.
        pass(500);
        new Alert(frame, screen).show("Tip", Main.AlertModes.Extended, 0, "tip1");
        // The same id "tip1" is now refused, so the opt-out is remembered per id.
        assertFalse(Views.texts(frame).contains("Tip"));
    }

    /** The overlay covers the container while loading and fades out 0.8 s after hide unless shown again; show(alpha) keeps the container's colour. */
    @Test
    public void progressView() {
        // A white container makes the derived colour checkable: show(0x80) keeps the RGB and
        // applies alpha 0x80, giving 0x80FFFFFF.
        frame.setBackgroundColor(Color.WHITE);
        ProgressView loading = new ProgressView(frame);
        // The overlay is added as the frame's last child and starts hidden.
        View overlay = frame.getChildAt(frame.getChildCount() - 1);
        assertEquals(View.GONE, overlay.getVisibility());
        loading.show(0x80);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(0x80FFFFFF, ((ColorDrawable) overlay.getBackground()).getColor());
        loading.hide();
        pass(500);
        // 500 ms is still inside the fade delay, so the overlay stays visible; by 1500 ms the
        // delay has passed and it is GONE.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        pass(1000);
        assertEquals(View.GONE, overlay.getVisibility());
        loading.show();
        loading.hide();
        pass(500);
        // A show within the delay cancels the pending fade: hidden at t, shown at t+500 ms, still
        // visible at t+1500 ms.
        loading.show();
        pass(1000);
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    /** The button is disabled under a box with a spinner until hideLoading. */
    @Test
    public void progressButton() {
        RelativeLayout box = new RelativeLayout(screen);
        frame.addView(box);
        ProgressButton button = new ProgressButton(screen);
        box.addView(button);
        // The box is passed explicitly: showLoading adds a spinner child to it (1 child to 2) and
        // disables the button; hideLoading removes the spinner and enables the button again.
        button.showLoading(box);
        assertFalse(button.isEnabled());
        assertEquals(2, box.getChildCount());
        button.hideLoading(box);
        assertTrue(button.isEnabled());
        assertEquals(1, box.getChildCount());
    }

    /** A detail screen's coach mark shows, closes and stops showing after "never again". */
    @Test
    public void coachMarkShowsAndCloses() {
        // A signed-in session exists before LockDetail opens with the device's IMEI extra.
        SignIn.home("ana@cloudgps.test", "Ana12345");
        Intent intent = new Intent().putExtra("imei", "356938035643812");
        LockDetail detail = Robolectric.buildActivity(LockDetail.class, intent).setup().get();
        View pager = detail.getWindow().getDecorView().findViewById(R.id.coach_mark_content);
        // The coach mark's root is the pager's parent, kept so its dimming background can still be
        // checked after close.
        View coachMark = (View) pager.getParent();
        detail.getWindow().getDecorView().findViewById(R.id.closeBtn).performClick();
        assertNull(detail.getWindow().getDecorView().findViewById(R.id.coach_mark_content));
        assertNull("the screen is left dimmed", coachMark.getBackground());
        // One showing is recorded under "coachMark" plus the class name. The mark still shows on
        // the next open, as the click on never-show-again proves.
        assertEquals(1, detail.getSharedPreferences("CoachMarkData", Context.MODE_PRIVATE).getInt("coachMark" + LockDetail.class.getName(), 0));

        LockDetail again = Robolectric.buildActivity(LockDetail.class, intent).setup().get();
        again.getWindow().getDecorView().findViewById(R.id.neverShowAgainBtn).performClick();
        LockDetail third = Robolectric.buildActivity(LockDetail.class, intent).setup().get();
        // After never-show-again, a third open has no coach mark at all.
        assertNull(third.getWindow().getDecorView().findViewById(R.id.coach_mark_content));
    }
}
