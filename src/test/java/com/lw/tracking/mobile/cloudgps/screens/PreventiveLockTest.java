/*
 * Runs the preventive lock screen of three devices through confirmation, card code, socket
 * progress and push result. Every test opens the screen through the detail screen and brings the
 * socket up before acting. It then waits on the status texts, which must be both correct and
 * shown. Pushes are delivered through Commands.push with a device identifier. Where the screen
 * re-reads state after a push, the requests are held back by Screens.beforeAnswers and then
 * drained by Screens.answered so none leaks into the next test.
 */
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * C7: preventive lock of Camioneta 02 and Camión 01 (they support lock and unlock, and report now)
 * and of Vehículo 08 (it supports them too, but is out of coverage).
 */
@RunWith(RobolectricTestRunner.class)
public class PreventiveLockTest {

    /**
     * Device identifiers passed to Commands.push to address Camioneta 02 and Vehículo 08; they
     * must match the fleet data.
     */
    private static final String CAMIONETA_02 = "356938035643810";
    private static final String VEHICULO_08 = "356938035643816";

    private static PreventiveLock open(String alias) {
        // Commands.allowLocation runs before the detail screen opens.
        Commands.allowLocation();
        Activity detail = Screens.detail(alias);
        Await.until("the lock command", () -> detail.findViewById(R.id.linearLayoutLockCommand).getVisibility() == View.VISIBLE);
        PreventiveLock lock = Screens.open(detail, R.id.linearLayoutLockCommand, PreventiveLock.class);
        // Commands.socketUp runs before returning, so every test starts with the socket already
        // up.
        Commands.socketUp(lock);
        return lock;
    }

    private static String text(PreventiveLock lock, int id) {
        return ((TextView) lock.findViewById(id)).getText().toString();
    }

    private static void await(PreventiveLock lock, int id, int text) {
        String expected = lock.getString(text);
        // isShown also requires every ancestor to be visible, so correct text inside a hidden
        // banner keeps the wait going.
        Await.until(expected, () -> text(lock, id).equals(expected)
                && lock.findViewById(id).isShown());
    }

    /** Unlocked, the screen sends the lock: the socket reports it sent and done, then the push's success shows. */
    @Test
    public void lockByCardSocketAndPush() throws Exception {
        PreventiveLock lock = open("Camioneta 02");
        await(lock, R.id.txtPreventiveLockStatus, R.string.request_device_unlock);
        // Confirm the press, then answer with the card code the screen asks for; the status should
        // move through sending to locked.
        Commands.confirm(lock, R.id.btnPreventiveLock);
        Commands.answer(lock, Commands.cardCode(lock));
        await(lock, R.id.txtLockRequestCommandStatus, R.string.sending_lock_command);
        await(lock, R.id.txtPreventiveLockStatus, R.string.request_device_lock);
        // The banner shows the push's success until the state that the screen then re-reads comes back.
        Screens.beforeAnswers(() -> {
            // Inside beforeAnswers the screen's requests are held back, so the banner can be
            // checked before the re-read state replaces it.
            Commands.push(lock, CAMIONETA_02, 5, 4);
            assertTrue(lock.findViewById(R.id.ryStatus).isShown());
            assertEquals(lock.getString(R.string.successful_request), text(lock, R.id.txtLockRequestCommandStatus));
        });
        // Lets the released requests finish and be handled, so none of them runs during the next
        // test.
        Screens.answered();
    }

    /** Camión 01 locked, then unlocked: once the unlock is shown, the screen asks the server nothing more. */
    @Test
    public void lockThenUnlockThenQuiet() {
        PreventiveLock lock = open("Camión 01");
        await(lock, R.id.txtPreventiveLockStatus, R.string.request_device_unlock);
        Commands.confirm(lock, R.id.btnPreventiveLock);
        Commands.answer(lock, Commands.cardCode(lock));
        await(lock, R.id.txtPreventiveLockStatus, R.string.request_device_lock);
        // Once locked, the same button sends the unlock, again through confirmation and the card
        // code.
        Commands.confirm(lock, R.id.btnPreventiveLock);
        Commands.answer(lock, Commands.cardCode(lock));
        await(lock, R.id.txtLockRequestCommandStatus, R.string.sending_unlock_command);
        await(lock, R.id.txtPreventiveLockStatus, R.string.request_device_unlock);
        List<Runnable> started = new ArrayList<>();
        // From here every AsyncTask submitted is captured instead of run, so a single entry means
        // the screen started a request.
        ShadowPausedAsyncTask.overrideExecutor(started::add);
        try {
            long end = System.currentTimeMillis() + 1500;
            // Ends at the first captured task or once 1.5 seconds have passed, whichever comes
            // first.
            Await.until("a request or a quiet 1.5 s", () -> !started.isEmpty() || System.currentTimeMillis() > end);
        } finally {
            // Restored in finally so that later code runs its tasks again.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        assertEquals(0, started.size());
    }

    /** Vehículo 08's lock fails and the device reports it by push: the next press tries the lock again. */
    @Test
    public void failedLockIsTriedAgain() {
        PreventiveLock lock = open("Vehículo 08");
        await(lock, R.id.txtPreventiveLockStatus, R.string.request_device_unlock);
        Commands.confirm(lock, R.id.btnPreventiveLock);
        Commands.answer(lock, Commands.cardCode(lock));
        await(lock, R.id.txtLockRequestCommandStatus, R.string.sending_lock_command);
        // The lock button being enabled again marks that the socket reported the failure.
        Await.until("the socket's fail", () -> lock.findViewById(R.id.btnPreventiveLock).isEnabled());
        Commands.push(lock, VEHICULO_08, 5, 8);
        // The failure text is expected right after Commands.push returns, with no wait.
        assertEquals(lock.getString(R.string.failed_request), text(lock, R.id.txtLockRequestCommandStatus));
        // The same confirm and card flow sends the lock again and reaches the sending status.
        Commands.confirm(lock, R.id.btnPreventiveLock);
        Commands.answer(lock, Commands.cardCode(lock));
        await(lock, R.id.txtLockRequestCommandStatus, R.string.sending_lock_command);
    }

    @Test
    public void wrongCardCodeIsRefused() {
        PreventiveLock lock = open("Camioneta 02");
        Commands.confirm(lock, R.id.btnPreventiveLock);
        // 00 is used as a wrong card code; the refusal arrives as a box rather than a status text.
        Commands.answer(lock, "00");
        assertEquals(lock.getString(R.string.authorization_bad_code), SignIn.nextBox(null));
    }
}
