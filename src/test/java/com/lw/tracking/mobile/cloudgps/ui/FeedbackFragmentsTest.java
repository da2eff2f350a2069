/*
 * Checks that each feedback screen shows its close button and that a click reaches the right
 * handler. The activity's own close must finish it. Each fragment is then placed in the fragment
 * container of a fresh host activity, with its listener set beforehand. The recorded list shows
 * which listener ran and in what order.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.lw.tracking.mobile.cloudgps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A10: each feedback fragment shows, and its close button reaches the host's listener. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackFragmentsTest {

    @Test
    public void closeReachesTheListener() {
        // The login redirect, as the app hosts it: closing it ends TermsConditionsFeedbackActivity.
        TermsConditionsFeedbackActivity host = Robolectric.buildActivity(TermsConditionsFeedbackActivity.class).setup().get();
        View close = host.findViewById(R.id.close_button);
        // The button must be shown, not merely present, before the click counts.
        assertTrue(close.isShown());
        close.performClick();
        assertTrue(host.isFinishing());

        List<String> closed = new ArrayList<>();
        NotActiveServiceFeedbackFragment notActive = NotActiveServiceFeedbackFragment.newInstance();
        notActive.setListener(() -> closed.add("not active"));
        NotUnitAccessFeedbackFragment noUnit = NotUnitAccessFeedbackFragment.newInstance();
        noUnit.setListener(() -> closed.add("no unit"));
        for (Fragment fragment : new Fragment[] {notActive, noUnit}) {
            // Each fragment gets its own new host, since the first host is already finishing.
            TermsConditionsFeedbackActivity screen = Robolectric.buildActivity(TermsConditionsFeedbackActivity.class).setup().get();
            // commitNow runs the transaction at once, so getView() on the next line is not null.
            screen.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commitNow();
            assertTrue(fragment.getView().isShown());
            fragment.getView().findViewById(R.id.close_button).performClick();
        }
        // The exact list shows each close ran only its own listener, once, in loop order.
        assertEquals(List.of("not active", "no unit"), closed);
    }
}
