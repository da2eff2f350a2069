package com.lw.tracking.mobile.cloudgps.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.account.SignIn;
import com.lw.tracking.mobile.cloudgps.ui.PreventiveLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C7: preventive lock of Camioneta 02 (it supports lock and unlock, and reports now). */
@RunWith(RobolectricTestRunner.class)
public class PreventiveLockTest {

    private static final String CAMIONETA_02 = "356938035643810";

    private static PreventiveLock open() {
        Commands.allowLocation();
        Activity detail = Screens.detail("Camioneta 02");
        Await.until("the lock command", () -> detail.findViewById(R.id.linearLayoutLockCommand).getVisibility() == View.VISIBLE);
        PreventiveLock lock = Screens.open(detail, R.id.linearLayoutLockCommand, PreventiveLock.class);
        Commands.socketUp(lock);
        return lock;
    }

    private static String text(PreventiveLock lock, int id) {
        return ((TextView) lock.findViewById(id)).getText().toString();
    }

    private static void await(PreventiveLock lock, int id, int text) {
        String expected = lock.getString(text);
        Await.until(expected, () -> text(lock, id).equals(expected)
                && lock.findViewById(id).isShown());
    }

    /** Unlocked, the screen sends the lock: the socket reports it sent and done, then the push's success shows. */
    @Test
    public void lockByCardSocketAndPush() throws Exception {
        PreventiveLock lock = open();
        await(lock, R.id.txtPreventiveLockStatus, R.string.request_device_unlock);
        Commands.confirm(lock, R.id.btnPreventiveLock);
        Commands.answer(lock, Commands.cardCode(lock));
        await(lock, R.id.txtLockRequestCommandStatus, R.string.sending_lock_command);
        await(lock, R.id.txtPreventiveLockStatus, R.string.request_device_lock);
        // The banner shows the push's success until the state that the screen then re-reads comes back.
        Screens.beforeAnswers(() -> {
            Commands.push(lock, CAMIONETA_02, 5, 4);
            assertTrue(lock.findViewById(R.id.ryStatus).isShown());
            assertEquals(lock.getString(R.string.successful_request), text(lock, R.id.txtLockRequestCommandStatus));
        });
    }

    @Test
    public void wrongCardCodeIsRefused() {
        PreventiveLock lock = open();
        Commands.confirm(lock, R.id.btnPreventiveLock);
        Commands.answer(lock, "00");
        assertEquals(lock.getString(R.string.authorization_bad_code), SignIn.nextBox(null));
    }
}
