/*
 * Builds and wires the view for one coach mark page. Though it extends View, createView returns an
 * inflated coach_mark_page layout rather than itself. It sets the foreground image, an optional
 * background and the three buttons, whose visibility comes from CoachMarkButtonSettings, and adds
 * a dot indicator when there is more than one page. All three buttons route to onClick, which
 * notifies the host activity on close and custom taps, records never-show-again through CoachMark,
 * logs analytics events and tears the coach mark down.
 */
package com.lw.tracking.mobile.cloudgps.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.repositories.AnalyticsTrackingManagerRepository;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("ALL")
public class CoachMarkPage extends View implements View.OnClickListener {

    private int position;
    private Integer image;
    private Integer backgroundImage;
    private Bitmap bitmapImage;
    private Bitmap bitmapBackgroundImage;
    private  Integer numberOfPages;
    private CoachMarkButtonSettings coachMarkButtonSettings;
    private Boolean isSourceBitmaps = false;
    private CoachMarkInterface coachMarkInterface;
    /**
     * Set by createView and used on dismissal to reach the parent layout of the pager.
     */
    private ViewGroup container;

    /**
     * Resource-mode page: image and backgroundImage are drawable resource ids, and a null
     * backgroundImage means no background.
     */
    public CoachMarkPage(Context context, int position, Integer image, Integer backgroundImage, Integer numberOfPages, CoachMarkButtonSettings coachMarkButtonSettings) {
        super(context);
        this.position = position;
        this.image = image;
        this.numberOfPages = numberOfPages;
        this.coachMarkButtonSettings = coachMarkButtonSettings;
        this.backgroundImage = backgroundImage;
    }

    public CoachMarkPage(Context context, int position, Bitmap bitmapImage, Bitmap bitmapBackgroundImage, Integer numberOfPages, CoachMarkButtonSettings coachMarkButtonSettings, Boolean isSourceBitmaps) {
        super(context);
        this.position = position;
        this.bitmapImage = bitmapImage;
        this.numberOfPages = numberOfPages;
        this.coachMarkButtonSettings = coachMarkButtonSettings;
        this.bitmapBackgroundImage = bitmapBackgroundImage;
        this.isSourceBitmaps = isSourceBitmaps;
    }

    /**
     * Stores the container before filling the page, since dismissal later needs it. The layout is
     * inflated without attaching, which leaves adding it to the adapter.
     */
    public  View createView(LayoutInflater li, ViewGroup container) {
        this.container = container;
        View pageView = li.inflate(R.layout.coach_mark_page, container, false);
        managePageView(numberOfPages, position, pageView, coachMarkButtonSettings);
        return pageView;
    }

    private void managePageView(int numberOfPages, int currentPosition, View pageView, CoachMarkButtonSettings buttonSettings) {
        managePageButtons(pageView, buttonSettings);
        managePageImageView(pageView);
        // The background view is left untouched when neither kind of background was given.
        if ( ((backgroundImage != null) || (bitmapBackgroundImage != null)) ) {
            managePageBackgroundImageView(pageView);
        }
        // A single-page coach mark gets no dots.
        if (numberOfPages > 1)
            buildDotPagerIndicator(numberOfPages, currentPosition, pageView);
    }

    private void managePageButtons(View coachMark, CoachMarkButtonSettings buttonSettings) {
        Button closeBtn = coachMark.findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(this);
        closeBtn.setVisibility(buttonSettings.closeButtonVisibility);

        Button customBtn = coachMark.findViewById(R.id.customBtn);
        customBtn.setOnClickListener(this);
        customBtn.setVisibility(buttonSettings.customButtonVisibility);

        Button neverShowAgainBtn = coachMark.findViewById(R.id.neverShowAgainBtn);
        neverShowAgainBtn.setTextColor(Color.WHITE);
        neverShowAgainBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        neverShowAgainBtn.setText(getContext().getResources().getString(R.string.stop_showing_this_screen));
        neverShowAgainBtn.setPadding(spToPixels(10), spToPixels(5), spToPixels(10), spToPixels(5));
        neverShowAgainBtn.setOnClickListener(this);
        neverShowAgainBtn.setVisibility(buttonSettings.neverShowAgainButtonVisibility);
    }

    /**
     * In resource mode the drawable is set as the view's background, while in bitmap mode it is
     * set as image content; managePageImageView splits the same way.
     */
    private void managePageBackgroundImageView(View pageView) {
        ImageView backgroundImageView = pageView.findViewById(R.id.coahMarkBackgroundImage);
        if (isSourceBitmaps) {
            backgroundImageView.setImageBitmap(bitmapBackgroundImage);
        }
        else {
            backgroundImageView.setBackgroundResource(this.backgroundImage);
        }
    }

    private void managePageImageView(View pageView) {
        ImageView coachMarkImage = pageView.findViewById(R.id.coachMarkImage);
        if (isSourceBitmaps) {
            coachMarkImage.setImageBitmap(bitmapImage);
        }
        else {
            coachMarkImage.setBackgroundResource(this.image);
        }
    }

    /**
     * Adds one dot per page to the layout's dot row and dims the current page's dot to half
     * opacity. Example: 3 pages at position 1 give alphas 1.0, 0.5, 1.0. The right margin of 4 is
     * in raw pixels, not sp.
     */
    private void buildDotPagerIndicator(int numberOfPages, int currentPosition, View pageView) {
        ImageView imageView;
        LinearLayout linearLayout = pageView.findViewById(R.id.linearDotLayout);
        for (int i = 0; i < numberOfPages ; i++) {
            imageView = new ImageView(getContext());
            imageView.setImageResource(R.drawable.carousel_page_indicator);
            if (currentPosition == i) {
                imageView.setAlpha(0.5f);
            }
            else {
                imageView.setAlpha(1.0f);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 4, 0);

            imageView.setLayoutParams(params);

            linearLayout.addView(imageView);
        }
    }

    /**
     * Close and custom taps cast the context to CoachMarkInterface, so the host activity must
     * implement it or a ClassCastException follows. Both notify the same callback, and only close
     * logs an event. Never-show-again raises the stored count through CoachMark and logs a skip
     * event. The event params carry the zero-based page position and the page count.
     */
    @Override
    public void onClick(View v) {
        Map<String, String> eventParams = new HashMap<String, String>();
        eventParams.put("swipe_current_screen", String.valueOf(position));
        eventParams.put("swipe_screenview_counter", String.valueOf(numberOfPages));

        int viewId = v.getId();
        if (viewId == R.id.closeBtn) {
            setInterface((CoachMarkInterface) getContext());
            coachMarkInterface.onCustomCoachMarkButtonClick();
            removeFragmentFromCurrentStack();

            AnalyticsTrackingManagerRepository.logEvent("carousel_close", eventParams);
        } else if (viewId == R.id.customBtn) {
            setInterface((CoachMarkInterface) getContext());
            coachMarkInterface.onCustomCoachMarkButtonClick();
            removeFragmentFromCurrentStack();
        } else if (viewId == R.id.neverShowAgainBtn) {
            CoachMark.neverShowCoachMarkAgain();
            removeFragmentFromCurrentStack();

            AnalyticsTrackingManagerRepository.logEvent("carousel_skip", eventParams);
        }
    }

    /**
     * Removes every child of the pager's parent, which takes out the pager and its siblings. It
     * then clears the system UI flags so the navigation bar hidden by CoachMark comes back.
     */
    private void removeFragmentFromCurrentStack() {
        ((ViewGroup) container.getParent()).removeAllViews();
        Activity activity = (Activity)getContext();
        activity.getWindow().getDecorView().
                setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    public void setInterface(CoachMarkInterface coachMarkInterface) {
        this.coachMarkInterface = coachMarkInterface;
    }

    /**
     * Returns the zero-based position as text, e.g. "2" for the third page.
     */
    public static String getTitle(Context context, int position) {
        return String.valueOf(position);
    }

    /**
     * Converts sp to pixels with the display's scaled density, truncating to an int.
     */
    private int spToPixels(int sp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                sp,
                getContext().getResources().getDisplayMetrics()
        );
    }

}
