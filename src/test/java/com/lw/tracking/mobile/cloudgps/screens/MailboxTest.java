/*
 * Opens the notifications mailbox from a truck's detail screen and checks its two tabs, paging by
 * fling, a retry after a failed page and session renewal. A list counts as loaded when the
 * progress bar is gone and the adapter holds an exact number of rows. Rows are inflated through
 * the adapter, so their text can be read without relying on what is laid out on screen. Each test
 * waits on the adapter count after every step because every page arrives asynchronously.
 */
package com.lw.tracking.mobile.cloudgps.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lw.plsapidal.core.Url;
import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.Views;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;
import com.lw.tracking.mobile.cloudgps.ui.NotificationsMailbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * C11: ana's mailbox. Device events: the 18 alerts of her trucks, a maintenance reminder and any
 * command results; outstanding: a welcome note, nine fleet notices and, oldest, a speeding summary.
 */
@RunWith(RobolectricTestRunner.class)
public class MailboxTest {

    private static NotificationsMailbox mailbox() {
        // The mailbox entry lives on the detail screen, so that screen is opened first.
        Activity detail = Screens.detail("Camión 01");
        return Screens.open(detail, R.id.natifications_mailbox_linear_layout, NotificationsMailbox.class);
    }

    private static ListView rows(NotificationsMailbox mailbox) {
        return mailbox.findViewById(R.id.lstNotifications);
    }

    private static boolean loaded(NotificationsMailbox mailbox, int count) {
        ListView list = rows(mailbox);
        // An exact count stops a list that is only half filled, or one still showing the previous
        // tab, from passing.
        return mailbox.findViewById(R.id.progressBar).getVisibility() == View.GONE && list.getAdapter() != null
                && list.getAdapter().getCount() == count;
    }

    @Test
    public void twoTabsAndPages() {
        NotificationsMailbox mailbox = mailbox();
        // The first page of device events holds 10 rows.
        Await.until("the first page of device events", () -> loaded(mailbox, 10));
        Views.fling(mailbox.findViewById(R.id.scrollView));
        // At least 19 rows: the 18 alerts plus the maintenance reminder, and command results may
        // add more, so no exact count is used.
        Await.until("the second page", () -> rows(mailbox).getAdapter().getCount() >= 19);

        mailbox.findViewById(R.id.btnOutstandingNotifications).performClick();
        Await.until("the outstanding notes", () -> loaded(mailbox, 10));
        // A null convert view makes the adapter inflate a fresh row for position 0.
        View welcome = rows(mailbox).getAdapter().getView(0, null, rows(mailbox));
        assertEquals("Bienvenida a CloudGPS, Ana.", ((TextView) welcome.findViewById(R.id.txtNotificationDescription)).getText().toString());
        // Their second page holds the speeding summary.
        Views.fling(mailbox.findViewById(R.id.scrollView));
        // The 10 first-page notes plus the speeding summary make 11; being the oldest, it sits
        // last, at index 10.
        Await.until("the second page of outstanding notes", () -> loaded(mailbox, 11));
        View summary = rows(mailbox).getAdapter().getView(10, null, rows(mailbox));
        assertEquals("Camión 01 exceeded the speed limit 3 times today.", ((TextView) summary.findViewById(R.id.txtNotificationDescription)).getText().toString());
    }

    @Test
    public void aLaterPageThatCouldNotBeFetchedIsAskedForAgain() {
        NotificationsMailbox mailbox = mailbox();
        Await.until("the first page of device events", () -> loaded(mailbox, 10));
        // The server can't be reached for the second page; the next scroll to the end asks again.
        Screens.nextPageFailsThenFlingAgain(mailbox.findViewById(R.id.scrollView));
        // Same threshold as in twoTabsAndPages: the retried fetch must still bring in the whole
        // second page.
        Await.until("the second page", () -> rows(mailbox).getAdapter().getCount() >= 19);
    }

    /** Opened with an expired session, the mailbox renews it and shows the events. */
    @Test
    public void expiredSessionIsRenewed() throws Exception {
        // The detail screen is reached before the tokens expire, so sign-in and the device list
        // run with a valid session.
        Activity detail = Screens.detail("Camión 01");
        Context app = RuntimeEnvironment.getApplication();
        String before = AuthenticationManager.accessToken(app);
        // The admin endpoint is built by swapping the unskinned path segment of the API address;
        // the 200 confirms the expiry before the mailbox opens.
        HttpURLConnection expire = (HttpURLConnection) new URL(Url.UNSKINNED_API.replace("/unskinned", "/admin/expire-tokens")).openConnection();
        expire.setRequestMethod("POST");
        assertEquals(200, expire.getResponseCode());
        NotificationsMailbox mailbox = Screens.open(detail, R.id.natifications_mailbox_linear_layout, NotificationsMailbox.class);
        Await.until("the device events", () -> loaded(mailbox, 10));
        // A different token after loading shows the session was renewed rather than the old token
        // reused.
        assertNotEquals(before, AuthenticationManager.accessToken(app));
    }
}
