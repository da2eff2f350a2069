/*
 * Walks the password reset flow end to end on one ResetPassword instance. It reaches Splash's
 * password step, follows the forgot-password link, then tries an unknown e-mail, a wrong answer
 * and the right answer. Each refusal is read with SignIn.nextBox, which is passed the previously
 * seen dialog so the wait ends only on a newer one, and that dialog is dismissed before the next
 * step. Confirming the last dialog must close the screen.
 */
package com.lw.tracking.mobile.cloudgps.account;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.ui.ResetPassword;
import com.lw.tracking.mobile.cloudgps.ui.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A5: Splash's forgot-password link to ResetPassword's secret question. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

    @Test
    public void resetsThroughTheSecretQuestion() {
        Splash splash = SignIn.splash();
        SignIn.email(splash, "ana@cloudgps.test");
        Await.until("the password step", () -> SignIn.passwordStep(splash));
        splash.findViewById(R.id.btnForgotPassword).performClick();
        // The link carries the e-mail already typed on Splash; the next check reads it as the
        // field's prefilled value.
        ResetPassword reset = Robolectric.buildActivity(ResetPassword.class, SignIn.nextStarted()).setup().get();
        EditText email = reset.findViewById(R.id.txtEmail);
        assertEquals("ana@cloudgps.test", email.getText().toString());

        // An address the server does not know must produce the email-doesn't-exist box rather than
        // a question.
        email.setText("nobody@cloudgps.test");
        reset.findViewById(R.id.btnNext).performClick();
        // No dialog has been seen yet, so null lets any showing dialog match.
        assertEquals(reset.getString(R.string.email_doesnt_exist), SignIn.nextBox(null));
        AlertDialog unknown = ShadowAlertDialog.getLatestAlertDialog();
        unknown.dismiss();

        email.setText("ana@cloudgps.test");
        reset.findViewById(R.id.btnNext).performClick();
        TextView question = reset.findViewById(R.id.lblSecretQuestionMessage);
        Await.until("the secret question", () -> question.getVisibility() == View.VISIBLE);
        assertEquals("What was the name of your first pet?", question.getText().toString());

        ((EditText) reset.findViewById(R.id.txtAnswer)).setText("Rex");
        reset.findViewById(R.id.btnResetPassword).performClick();
        // Passing the dismissed dialog keeps nextBox from returning its stale message.
        assertEquals(reset.getString(R.string.answer_incorrect), SignIn.nextBox(unknown));
        AlertDialog wrong = ShadowAlertDialog.getLatestAlertDialog();
        wrong.dismiss();

        ((EditText) reset.findViewById(R.id.txtAnswer)).setText("firulais");
        reset.findViewById(R.id.btnResetPassword).performClick();
        assertEquals(reset.getString(R.string.password_restarted), SignIn.nextBox(wrong));
        // Confirming the success box is what finishes the activity, and isFinishing is polled
        // until that happens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until("ResetPassword to close", reset::isFinishing);
    }
}
