/*
 * Shows the no-unit-access feedback layout and reports taps on its close button to a listener
 * registered by the host. The host creates it with newInstance and must call setListener first,
 * because the click handler calls the listener directly. What closing does is decided by the host.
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

public class NotUnitAccessFeedbackFragment extends Fragment {

    private NotUnitAccessFragmentListener listener;

    public void setListener(NotUnitAccessFragmentListener listener) {
        this.listener = listener;
    }

    static NotUnitAccessFeedbackFragment newInstance() {
        return new NotUnitAccessFeedbackFragment();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated without attaching, and the fragment manager places it in the
        // container.
        return initViews((ViewGroup) inflater.inflate(R.layout.not_unit_access_feedback, container, false));
    }

    private View initViews(ViewGroup container) {
        View closeButton = container.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the tap only; dismissing the fragment is up to the listener.
                listener.onClose();
            }
        });

        return container;
    }

    interface NotUnitAccessFragmentListener {
        void onClose();
    }
}
