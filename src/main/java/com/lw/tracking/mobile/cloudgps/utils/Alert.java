/*
 * Builds a dark message banner in code and slides it into a host FrameLayout from the top. It
 * slides out again on a close tap, a timeout or a "stop showing this" tap. The constructor
 * assembles the view tree once. Each show call stores the mode and id, checks whether the user
 * opted out of that id, and hands the text to showMessage. A static flag shared by every instance
 * keeps to one banner on screen: showMessage sets it and the end of the close animation clears it.
 * Opt-outs persist through AppStateManager under a key built from the alert id and the user's
 * email.
 */
package com.lw.tracking.mobile.cloudgps.utils;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lw.tracking.mobile.cloudgps.Main;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.core.AppStateManager;

public class Alert {
    LinearLayout messageBox;
    RelativeLayout messageBoxWrapper;
    FrameLayout container;
    Button btnStopShowingThis;
    TextView lblMessage;
    int mode;
    Context context;
    String id;

    /**
     * Shared by all Alert instances. While it is true, further showMessage calls return without
     * displaying anything, so a second banner is dropped rather than queued.
     */
    static Boolean isAlertVisible = false;

    public Alert (FrameLayout container, Context context) {
        this.container = container;
        this.context = context;

        createView();
    }

    /**
     * Order matters: the message box must exist before its children are added. The children stack
     * top to bottom in the order added: close button, label, then the opt-out button.
     */
    private void createView() {
        addMessageBox();
        addCloseButton();
        addLabel();
        addStopShowingThisButton();
    }

    /**
     * The wrapper fills the container and holds the box at its top. The box is made clickable so
     * touches on it are consumed by the box itself.
     */
    private void addMessageBox () {
        messageBoxWrapper = new RelativeLayout(context);
        RelativeLayout.LayoutParams messageBoxWrapperParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        messageBoxWrapper.setLayoutParams(messageBoxWrapperParams);

        messageBox = new LinearLayout(context);
        RelativeLayout.LayoutParams messageBoxParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        messageBox.setLayoutParams(messageBoxParams);
        messageBox.setBackgroundColor(Color.parseColor("#333333"));
        messageBox.setOrientation(LinearLayout.VERTICAL);
        messageBox.setClickable(true);

        messageBoxWrapper.addView(messageBox);
    }

    private void addCloseButton() {
        Button btnCloseMessage = new Button(context);
        LinearLayout.LayoutParams closeButtonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Top and right margins are given in sp and converted, so this spacing follows the user's
        // font scale; the padding below is in raw pixels.
        closeButtonParams.setMargins(0, spToPixels(10), spToPixels(5), 0);
        closeButtonParams.gravity = Gravity.RIGHT;

        btnCloseMessage.setBackground(context.getResources().getDrawable(R.drawable.oval_button));
        btnCloseMessage.setPadding(25, 10, 25, 10);
        btnCloseMessage.setTextColor(Color.WHITE);
        btnCloseMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        btnCloseMessage.setText(context.getResources().getString(R.string.close));
        btnCloseMessage.setLayoutParams(closeButtonParams);
        btnCloseMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMessage();
            }
        });

        messageBox.addView(btnCloseMessage);
    }

    private void addLabel() {
        lblMessage = new TextView(context);

        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        labelParams.setMargins(
                spToPixels(10),
                spToPixels(5),
                spToPixels(10),
                spToPixels(mode == Main.AlertModes.Extended ? 5 : 10)
        );

        lblMessage.setTextColor(Color.WHITE);
        lblMessage.setLayoutParams(labelParams);

        messageBox.addView(lblMessage);
    }

    /**
     * Converts a size in sp to whole pixels using the display's scaled density; the cast
     * truncates, e.g. 10 sp at a scale of 2.75 gives 27.5, stored as 27.
     */
    private int spToPixels(int sp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                sp,
                context.getResources().getDisplayMetrics()
        );
    }

    private void addStopShowingThisButton() {
        btnStopShowingThis = new Button(context);
        LinearLayout.LayoutParams btnStopShowingThisParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        btnStopShowingThisParams.gravity = Gravity.LEFT;
        btnStopShowingThisParams.setMargins(spToPixels(10), 0, spToPixels(10), spToPixels(10));

        // Starts hidden and taking no space; only the four-argument show in Extended mode makes it
        // visible.
        btnStopShowingThis.setVisibility(View.GONE);
        btnStopShowingThis.setLayoutParams(btnStopShowingThisParams);
        btnStopShowingThis.setTextColor(Color.parseColor("#AAAAAA"));
        btnStopShowingThis.setPadding(0,0,0,0);
        btnStopShowingThis.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        btnStopShowingThis.setText(context.getResources().getString(R.string.stop_showing_this_message));
        btnStopShowingThis.setBackgroundColor(Color.TRANSPARENT);
        btnStopShowingThis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the opt-out under "StopShowingThisMessage_<id>_<user email>". The
                // four-argument show reads the same key, so this alert id stays hidden for this
                // user on later Extended calls.
                AppStateManager.setBooleanValueByKey(
                        String.format(
                                "%s_%s_%s",
                                "StopShowingThisMessage",
                                id,
                                AppStateManager.getUserEmail()
                        ), true
                );

                closeMessage();
            }
        });

        messageBox.addView(btnStopShowingThis);
    }

    /**
     * Accepts only Normal mode; any other mode throws. The id is cleared before display. A timeout
     * above zero schedules an automatic close, while zero or less leaves the banner up until a tap
     * closes it.
     */
    public void show(String message, int mode, int timeout) {
        if (mode != Main.AlertModes.Normal) {
            throw new RuntimeException("Fatal error, alert mode not supported !");
        }

        this.mode = mode;
        id = null;
        this.showMessage(message);
        if (timeout > 0) {
            closeAfterNSeconds(timeout);
        }
    }

    /**
     * Extended mode requires a non-null id and reveals the opt-out button. The stored opt-out flag
     * suppresses the banner only in Extended mode. Example: Extended with a stored true flag shows
     * nothing and schedules no close, while Normal with the same flag still shows.
     */
    public void show(String message, int mode, int timeout, String id) {
        if (mode == Main.AlertModes.Extended && id == null) {
            throw new RuntimeException("Fatal error, extended mode must have an alert id !");
        }

        if (mode == Main.AlertModes.Extended) {
            btnStopShowingThis.setVisibility(View.VISIBLE);
        }

        this.mode = mode;
        this.id = id;
        Boolean shouldHideThisAlert = AppStateManager.getBooleanValueByKey(
                String.format(
                        "%s_%s_%s",
                        "StopShowingThisMessage",
                        id,
                        AppStateManager.getUserEmail()
                )
        );
        // Shown when the user has not opted out, or when the mode is not Extended.
        if (!shouldHideThisAlert || mode != Main.AlertModes.Extended) {
            this.showMessage(message);
            if (timeout > 0) {
                closeAfterNSeconds(timeout);
            }
        }
    }

    /**
     * Handler() binds to the calling thread's Looper, so this must run on a thread that has one,
     * normally the UI thread. The delay is in milliseconds, e.g. 5 seconds gives 5000 ms.
     */
    private void closeAfterNSeconds (int seconds) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeMessage();
            }
        }, 1000L * seconds);
    }

    /**
     * measure(0,0) uses unspecified constraints to get the box's natural height, which is the
     * distance it slides up over 200 ms. Only when that animation ends is the wrapper removed and
     * the shared flag cleared, so showMessage keeps refusing new banners until the old one has
     * gone.
     */
    private void closeMessage() {
        messageBox.measure(0,0);
        int height = messageBox.getMeasuredHeight();

        messageBox.animate()
                .translationY(-1f * height)
                .setDuration(200)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) { }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        container.removeView(messageBoxWrapper);
                        isAlertVisible = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) { }

                    @Override
                    public void onAnimationRepeat(Animator animation) { }
                })
                .start();
    }

    /**
     * Does nothing while any banner is visible. Otherwise the text is set before measuring so the
     * height fits the new message. The wrapper is then added, and a zero-length animation places
     * the box one height above its spot. When that animation ends, the box slides down to
     * translation 0 over 200 ms.
     */
    private void showMessage(String message) {
        if (Alert.isAlertVisible) {
            // WARNING ! Only 1 visible alert at all time
            return;
        }
        Alert.isAlertVisible = true;
        lblMessage.setText(message);

        messageBox.measure(0,0);
        int height = messageBox.getMeasuredHeight();
        container.addView(messageBoxWrapper);

        messageBox.animate()
                .y(-1f * height)
                .setDuration(0)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) { }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        messageBox.animate()
                                .translationY(0)
                                .setDuration(200)
                                .start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) { }

                    @Override
                    public void onAnimationRepeat(Animator animation) { }
                })
                .start();
    }

}
