/*
 * Shows the login-redirect feedback layout and passes a tap on its close button to a registered
 * listener. The host creates the fragment with newInstance and must call setListener before the
 * button can be tapped. The host then decides what closing means, because the fragment only
 * forwards the event.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lw.tracking.mobile.cloudgps.R;

public class LoginRedirectFeedbackFragment extends Fragment {

    private LoginRedirectFragmentListener listener;

    public void setListener(LoginRedirectFragmentListener listener) {
        this.listener = listener;
    }

    static LoginRedirectFeedbackFragment newInstance() {
        return new LoginRedirectFeedbackFragment();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root is inflated with attachToRoot false, because the fragment manager adds the
        // returned view to the container itself.
        return initViews((ViewGroup) inflater.inflate(R.layout.login_redirect_feedback, container, false));
    }

    private View initViews(ViewGroup container) {
        View closeButton = container.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClose();
            }
        });

        return container;
    }

    interface LoginRedirectFragmentListener {
        void onClose();
    }
}
