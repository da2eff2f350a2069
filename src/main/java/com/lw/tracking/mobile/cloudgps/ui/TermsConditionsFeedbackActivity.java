/*
 * Hosts a LoginRedirectFeedbackFragment in fragment_host and registers itself as the fragment's
 * listener, so the fragment's close reaches onClose.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lw.tracking.mobile.cloudgps.R;

/**
 * Shown when the user has not accepted the terms of use: the login redirect feedback tells them
 * to sign in on the web, and closing it returns to the sign-in box.
 */
public class TermsConditionsFeedbackActivity extends AppCompatActivity implements LoginRedirectFeedbackFragment.LoginRedirectFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_host);

        LoginRedirectFeedbackFragment fragment = LoginRedirectFeedbackFragment.newInstance();
        fragment.setListener(this);
        getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).commit();
    }

    @Override
    public void onClose() {
        // Finishing removes this screen, so the user lands on the activity below it.
        finish();
    }
}
