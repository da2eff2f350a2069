/*
 * Sends the remote-opening command for Camión 01 through confirmation and card code, follows the
 * socket's sending and done states in the status banner, then delivers the push and checks that
 * the banner shows success.
 */
package com.lw.tracking.mobile.cloudgps.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.ui.RemoteOpening;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C8: remote opening of Camión 01's doors (it supports the command and reports now). */
@RunWith(RobolectricTestRunner.class)
public class RemoteOpeningTest {

    private static String status(RemoteOpening screen) {
        return ((TextView) screen.findViewById(R.id.txtRemoteOpenStatus)).getText().toString();
    }

    @Test
    public void opensByCardSocketAndPush() {
        Commands.allowLocation();
        Activity detail = Screens.detail("Camión 01");
        Await.until("the opening command", () -> detail.findViewById(R.id.linearLayoutOpenCommand).getVisibility() == View.VISIBLE);
        RemoteOpening opening = Screens.open(detail, R.id.linearLayoutOpenCommand, RemoteOpening.class);
        // The socket is brought up before the press, so its progress can show in the banner.
        Commands.socketUp(opening);

        Commands.confirm(opening, R.id.btnRemoteOpen);
        Commands.answer(opening, Commands.cardCode(opening));
        String sending = opening.getString(R.string.sending_command);
        // The socket's sent state: the status reads the sending text while the banner is shown.
        Await.until("the socket's sent", () -> status(opening).equals(sending) && opening.findViewById(R.id.ryStatus).isShown());
        // The banner hides once the socket reports done.
        Await.until("the socket's done", () -> !opening.findViewById(R.id.ryStatus).isShown());

        // The identifier addresses Camión 01; right after the push the banner is shown again with
        // the success text.
        Commands.push(opening, "356938035643809", 1, 4);
        assertTrue(opening.findViewById(R.id.ryStatus).isShown());
        assertEquals(opening.getString(R.string.successful_request), status(opening));
    }
}
