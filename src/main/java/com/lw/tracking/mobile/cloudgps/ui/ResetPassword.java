/*
 * Runs a two-step password reset: the user enters an email, the server returns that account's
 * secret question, and then the answer is sent for checking. The click handlers set up in initView
 * drive both steps. enableViews switches the screen from the email step to the answer step only
 * after the server reports the email as valid. A shared TextWatcher keeps each action button
 * enabled only while its field holds usable input. Each request builds a new QUsers with the
 * stored tokens and passes this activity as its HTTP-error and token-refresh listener.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.lw.plsapidal.core.SimpleCallback;
import com.lw.plsapidal.model.entities.Authentication;
import com.lw.plsapidal.model.entities.Response;
import com.lw.plsapidal.model.queries.QUsers;
import com.lw.plsapidal.rest.HttpError;
import com.lw.plsapidal.rest.OnHttpErrorListener;
import com.lw.plsapidal.rest.OnRefreshTokenListener;
import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;
import com.lw.tracking.mobile.cloudgps.repositories.AnalyticsTrackingManagerRepository;

/**
 * Implements both listener interfaces so that every QUsers request created here reports HTTP
 * errors and refreshed tokens back to this activity.
 */
public class ResetPassword extends Activity implements OnHttpErrorListener, OnRefreshTokenListener {

    private EditText txtEmail;
    private TextView lblEmailHint;
    private TextView lblSecretQuestion;
    private ProgressButton btnNext;
    private Button btnCancel;
    private EditText txtAnswer;
    private ProgressButton btnResetPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_password);

        // Must follow setContentView, because initView looks up every widget by id in the inflated
        // layout.
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation, so returning to this screen logs another
        // screen view.
        AnalyticsTrackingManagerRepository.setScreenView(
                this, getClass().getName(), "reset_access_screen");
    }

    private void initView() {
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        // textWatcher is set by a field initializer, which runs before onCreate, so it is already
        // non-null here.
        txtEmail.addTextChangedListener(this.textWatcher);

        txtAnswer = (EditText) findViewById(R.id.txtAnswer);
        txtAnswer.addTextChangedListener(this.textWatcher);

        lblSecretQuestion = (TextView) findViewById(R.id.lblSecretQuestionMessage);

        lblEmailHint = (TextView) findViewById(R.id.lblResetPasswordMessage);

        btnNext = (ProgressButton) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTrackingManagerRepository.logEvent("reset_access_email_validate");

                // With an invalid email, the click only logs the analytics event; no request is
                // sent and no message is shown.
                if (Main.isValidEmail(txtEmail.getText().toString())) {
                    // Cancel stays disabled while the request is running. The error and
                    // invalid-email paths re-enable it, and so does enableViews on success.
                    btnCancel.setEnabled(false);
                    btnNext.showLoading((RelativeLayout) findViewById(R.id.btnLoading));

                    // Tokens are read again on each click, so a refresh saved earlier by
                    // onRefreshToken is used by the next request.
                    String accessToken = AuthenticationManager.accessToken(getApplicationContext());
                    String refreshToken = AuthenticationManager.refreshToken(getApplicationContext());
                    String userSkin = AppStateManager.getUserSkin();
                    QUsers usersQuery =
                            new QUsers(accessToken, refreshToken, userSkin, getApplicationContext(), ResetPassword.this, ResetPassword.this);
                    usersQuery.getSecretQuestion(
                            txtEmail.getText().toString(),
                            new SimpleCallback<Response<JsonNode>>() {
                                @Override
                                public void done(Response<JsonNode> response) {
                                    // Hiding the spinner before checking the result means it stops
                                    // on every outcome.
                                    btnNext.hideLoading((RelativeLayout) findViewById(R.id.btnLoading));
                                    if (response.error != null) {
                                        new MessageBox()
                                                .setMessage(getString(R.string.critical_service_error))
                                                .show(getFragmentManager(), MessageBox.class.toString());
                                        btnCancel.setEnabled(true);
                                        return;
                                    }
                                    Boolean isValidEmail = response.value.get("isValidEmail").asBoolean();

                                    // When the server says the email is unknown, the screen stays
                                    // on the email step so the user can correct it.
                                    if (!isValidEmail) {
                                        new MessageBox()
                                                .setMessage(getString(R.string.email_doesnt_exist))
                                                .show(getFragmentManager(), MessageBox.class.toString());
                                        btnCancel.setEnabled(true);
                                        return;
                                    }
                                    enableViews();
                                    // The question text comes from the reply's "question" field
                                    // and becomes visible through enableViews just above.
                                    lblSecretQuestion.setText(response.value.get("question").asText());
                                }
                            }
                    );
                }
            }
        });

        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTrackingManagerRepository.logEvent("reset_access_email_cancel");
                goToLogin();
            }
        });

        btnResetPassword = (ProgressButton) findViewById(R.id.btnResetPassword);
        btnResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTrackingManagerRepository.logEvent("secret_question_answer_validate");
                // An empty answer makes the click do nothing beyond logging the event.
                if (!txtAnswer.getText().toString().isEmpty()) {
                    btnCancel.setEnabled(false);
                    btnResetPassword.showLoading((RelativeLayout) findViewById(R.id.btnResetLoading));

                    String accessToken = AuthenticationManager.accessToken(getApplicationContext());
                    String refreshToken = AuthenticationManager.refreshToken(getApplicationContext());
                    String userSkin = AppStateManager.getUserSkin();
                    QUsers usersQuery =
                            new QUsers(accessToken, refreshToken, userSkin, getApplicationContext(), ResetPassword.this, ResetPassword.this);
                    usersQuery.verifySecretAnswer(
                            txtEmail.getText().toString(),
                            txtAnswer.getText().toString(),
                            new SimpleCallback<Response<JsonNode>>() {
                                @Override
                                public void done(Response<JsonNode> response) {
                                    btnResetPassword.hideLoading((RelativeLayout) findViewById(R.id.btnResetLoading));

                                    if (response.error != null) {
                                        new MessageBox()
                                                .setMessage(getString(R.string.critical_service_error))
                                                .show(getFragmentManager(), MessageBox.class.toString());

                                        btnCancel.setEnabled(true);
                                        return;
                                    }
                                    Boolean success = response.value.get("success").asBoolean();

                                    // A wrong answer keeps the answer step showing, with Cancel
                                    // re-enabled, so the user can try again.
                                    if (!success) {
                                        new MessageBox()
                                                .setMessage(getString(R.string.answer_incorrect))
                                                .show(getFragmentManager(), MessageBox.class.toString());

                                        btnCancel.setEnabled(true);
                                        return;
                                    }
                                    // Everything is ok
                                    new MessageBox()
                                            .setMessage(getString(R.string.password_restarted),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Finishing happens only from the dialog's click
                                                            // listener, so the success message stays on screen
                                                            // until the user dismisses it.
                                                            goToLogin();
                                                        }
                                                    })
                                            .show(getFragmentManager(), MessageBox.class.toString());
                                }
                            });
                }
            }
        });

        invalidateNextButton();
    }

    /**
     * Finishing removes this activity from the back stack, so the screen that launched it shows
     * again. No new login activity is started.
     */
    private void goToLogin() {
        finish();
    }

    /**
     * Shared by both input fields. Any edit re-checks both buttons, whichever field changed. For
     * example, typing into the answer field also re-runs the email check for Next.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            btnNext.setEnabled(Main.isValidEmail(txtEmail.getText().toString()));
            btnResetPassword.setEnabled(!Main.isNullOrEmpty(txtAnswer.getText().toString()));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Swaps the email step for the answer step. Focus moves to the answer field, and Cancel,
     * disabled when the email request started, is enabled again.
     */
    private void enableViews() {
        txtEmail.setVisibility(View.GONE);
        lblEmailHint.setVisibility(View.GONE);
        btnNext.setVisibility(View.GONE);

        txtAnswer.setVisibility(View.VISIBLE);
        txtAnswer.requestFocus();
        lblSecretQuestion.setVisibility(View.VISIBLE);
        btnResetPassword.setVisibility(View.VISIBLE);

        btnCancel.setEnabled(true);
    }

    /**
     * Pre-fills the email stored in AppStateManager. If that email is empty, both buttons keep the
     * enabled state the layout gives them.
     */
    private void invalidateNextButton() {
        if (!AppStateManager.getUserEmail().isEmpty()) {
            // setText also fires textWatcher, which reads btnNext and btnResetPassword. This is
            // why initView calls this method only after both buttons are assigned.
            this.txtEmail.setText(AppStateManager.getUserEmail());
            this.btnNext.setEnabled(Main.isValidEmail(txtEmail.getText().toString()));
            this.btnResetPassword.setEnabled(!Main.isNullOrEmpty(txtAnswer.getText().toString()));
        }
    }

    @Override
    public void onHttpError(HttpError httpError) {
        // Shows only the numeric HTTP status code, for example "500", as a short toast.
        Toast.makeText(this, String.valueOf(httpError.getHttpStatusCode()), Toast.LENGTH_SHORT).show();
        // A 401 additionally signs the user out through AppStateManager.
        if (httpError.getHttpStatusCode() == 401)
            AppStateManager.signOut();
    }

    @Override
    public void onRefreshToken(Authentication authentication) {
        // Saves the refreshed tokens so that the next QUsers built here reads them through
        // AuthenticationManager.
        AuthenticationManager.upsertAuthInfo(authentication, this);
    }
}
