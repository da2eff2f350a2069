/*
 * Shows the inactive-service feedback layout and forwards a tap on its close button to the
 * listener the host registered. The host obtains the fragment from newInstance and must call
 * setListener before the button can be tapped. Everything that follows the close is left to the
 * host.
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

public class NotActiveServiceFeedbackFragment extends Fragment {

    private NotActiveServiceFragmentListener listener;

    public void setListener(NotActiveServiceFragmentListener listener) {
        this.listener = listener;
    }

    static  NotActiveServiceFeedbackFragment newInstance() {
        return new NotActiveServiceFeedbackFragment();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false, because the fragment manager attaches the returned view to the
        // container itself.
        return initViews((ViewGroup) inflater.inflate(R.layout.not_active_service_feedback, container, false));
    }

    private View initViews(ViewGroup container) {
        View closeButton = container.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the tap only; the fragment neither removes itself nor changes state.
                listener.onClose();
            }
        });

        return container;
    }

    interface NotActiveServiceFragmentListener {
        void onClose();
    }
}
