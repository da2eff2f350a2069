package com.lw.tracking.mobile.cloudgps.ui;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.repositories.AnalyticsTrackingManagerRepository;

/**
 * Handles the user's safe parking confirmation process, prompting the user for
 * positive or negative confirmation.
 */
public class SafeParkingConfirmationFragment extends Fragment {
    /* A listener for the user's confirmation */
    SafeParkingConfirmationListener listener;

    /* The view holding the background dim and outside click region */
    RelativeLayout wrapper;

    /* The confirmation text */
    String text;

    /**
     * Creates a new instance of this fragment
     */
    public static SafeParkingConfirmationFragment newInstance() {
        return new SafeParkingConfirmationFragment();
    }

    /**
     * Sets the listener to handle user confirmation
     *
     * @param listener The safe parking confirmation listener
     */
    public void setSafeParkingConfirmationListener(SafeParkingConfirmationListener listener) {
        // Must be set before the fragment pauses, before Yes is tapped and before a cancel fade
        // ends. All three call it without a null check.
        this.listener = listener;
    }

    /**
     * Sets the text to be shown when asking for confirmation of their action.
     *
     * @param text The confirmation message
     */
    public void setConfirmationText(String text) {
        // Must be called before onCreateView. The text is read once in initViews, and later calls
        // do not change what is shown.
        this.text = text;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.safe_parking_confirmation_fragment, container, false);

        initViews(view);

        return view;
    }

    @Override
    public void onPause() {
        // The dim is cleared before pausing. The listener is told only after super.onPause
        // returns.
        wrapper.setBackgroundColor(Color.TRANSPARENT);
        super.onPause();
        listener.onPause();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation superAnimation = super.onCreateAnimation(transit, enter, nextAnim);
        // When the superclass gives no animation but a resource id was passed, it is loaded here
        // so the listener below can still be attached.
        if (superAnimation == null && nextAnim != 0) {
            superAnimation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        }

        if (superAnimation != null) {
            superAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    int toColor = Color.parseColor("#00333333");
                    ObjectAnimator.ofObject(wrapper, "backgroundColor", new ArgbEvaluator(), Color.TRANSPARENT, toColor)
                            .setDuration(200)
                            .start();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }


        return superAnimation;
    }

    /**
     * Attach event handlers to all the views
     *
     * @param rootView The view to query for inner views
     */
    private void initViews(final ViewGroup rootView) {
        wrapper = (RelativeLayout) rootView.findViewById(R.id.safeParkingConfirmationPopupWrapper);
        // A tap on the wrapper cancels like No, but without logging the analytics event.
        wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });

        TextView txtConfirmationText = (TextView) rootView.findViewById(R.id.txtConfirmationText);
        txtConfirmationText.setText(text);

        rootView.findViewById(R.id.btnNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTrackingManagerRepository.logEvent("safe_parking_cancel");
                cancel();
            }
        });

        rootView.findViewById(R.id.btnYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm is reported at once, with no fade. Removing the fragment is left to the
                // listener.
                listener.onConfirm();
            }
        });
    }

    /**
     * Cancels the popup.
     */
    private void cancel() {
        // onCancel is reported only when the 200 ms fade ends; the fragment itself is not removed
        // here.
        int fromColor = Color.parseColor("#00333333");
        ObjectAnimator animator = ObjectAnimator.ofObject(wrapper, "backgroundColor", new ArgbEvaluator(), fromColor, Color.TRANSPARENT)
                .setDuration(200);

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onCancel();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animator.start();
    }

    /**
     * Handles the user's confirmation
     */
    public interface SafeParkingConfirmationListener {

        /**
         * Called when the user has confirmed safe parking.
         */
        void onConfirm();

        /**
         * Called when the confirmation has been cancelled.
         */
        void onCancel();

        /**
         * Called when the fragment is paused.
         */
        void onPause();
    }
}
