/*
 * Shows a swipeable series of coaching pages over an activity, at most a set number of times per
 * activity class. showCoachMarkOnActivity reads a per-class counter from the "CoachMarkData"
 * preferences, raises it, hides the navigation bar and inflates a ViewPager into the window's
 * top-level view. buildAdapter picks resource or bitmap images and fails when there are fewer
 * foreground images than pages. The identifier and preferences are static, so
 * neverShowCoachMarkAgain, called from a page button, acts on whichever activity last ran
 * showCoachMarkOnActivity.
 */
package com.lw.tracking.mobile.cloudgps.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lw.tracking.mobile.cloudgps.R;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
public class CoachMark {

    private Context context;
    private Integer numberOfPages;
    private CoachMarkButtonSettings coachMarkButtonSettings;
    private ArrayList<Integer> images = new ArrayList<> ();
    private ArrayList<Integer> backgroundImages = new ArrayList<> ();
    private List<Bitmap> bitmapImages= new ArrayList<> ();
    private List<Bitmap> bitmapBackgroundImages = new ArrayList<> ();
    private Boolean isSourceBitmaps = false;
    /**
     * Static so the static neverShowCoachMarkAgain can reach both; each showCoachMarkOnActivity
     * call overwrites them.
     */
    private static String coachMarkIdentifier;
    private static SharedPreferences coachMarkPreferences;

    private static final String NUMBER_OF_IMAGES_LESS_THAN_NUMBER_OF_PAGES
            = "Impossible to build Coach Mark at %s, number of images less than number of pages,";

    /**
     * Resource mode with foreground images only; backgrounds stay an empty list, so no page gets a
     * background.
     */
    public CoachMark(Context context, Integer numberOfPages, ArrayList<Integer> images, CoachMarkButtonSettings coachMarkButtonSettings) {
        this.context = context;
        this.numberOfPages = numberOfPages;
        this.images = images;
        this.coachMarkButtonSettings = coachMarkButtonSettings;
    }

    public CoachMark(Context context, Integer numberOfPages, ArrayList<Integer> backgroundImages, ArrayList<Integer> images, CoachMarkButtonSettings coachMarkButtonSettings) {
        this.numberOfPages = numberOfPages;
        this.images = images;
        this.backgroundImages = backgroundImages;
        this.coachMarkButtonSettings = coachMarkButtonSettings;
        this.context = context;
    }

    /**
     * The bitmap lists are read only when isSourceBitmaps is true. With false, buildAdapter checks
     * the empty resource list and throws for any page count above zero.
     */
    public CoachMark(Context context, Integer numberOfPages, List<Bitmap> bitmapBackgroundImages, List<Bitmap> bitmapImages, CoachMarkButtonSettings coachMarkButtonSettings, Boolean isSourceBitmaps) {
        this.context = context;
        this.numberOfPages = numberOfPages;
        this.bitmapImages = bitmapImages;
        this.bitmapBackgroundImages = bitmapBackgroundImages;
        this.coachMarkButtonSettings = coachMarkButtonSettings;
        this.isSourceBitmaps = isSourceBitmaps;
    }

    /**
     * An adapter failure is logged and swallowed, so the inflated layout is still added to the
     * view group, with a pager that has no adapter.
     */
    public View buildViewPager(LayoutInflater li, ViewGroup viewGroup) {
        View view = li.inflate(R.layout.coach_mark, viewGroup, false);
        ViewPager viewPager = view.findViewById(R.id.coach_mark_content);
        try {
            viewPager.setAdapter(buildAdapter());
        }
        catch (Exception e) {
            Log.e("Exception", e.toString());
        }
        viewGroup.addView(view);
        return view;
    }

    /**
     * Only foreground images are counted. Example: 4 pages with 3 foreground images throws, while
     * missing backgrounds just leave those pages plain.
     */
    private PagerAdapter buildAdapter() throws Exception {
        PagerAdapter pagerAdapter;
        if (isSourceBitmaps) {
            if (numberOfPages > bitmapImages.size()) {
                throw new Exception(String.format(NUMBER_OF_IMAGES_LESS_THAN_NUMBER_OF_PAGES, context.getClass().getName()));
            }
            pagerAdapter = new CoachMarkAdapter(context, numberOfPages, bitmapBackgroundImages, bitmapImages, coachMarkButtonSettings, isSourceBitmaps);
        }
        else {
            if (numberOfPages > images.size()) {
                throw new Exception(String.format(NUMBER_OF_IMAGES_LESS_THAN_NUMBER_OF_PAGES,context.getClass().getName()));
            }
            pagerAdapter = new CoachMarkAdapter(context, numberOfPages, backgroundImages, images, coachMarkButtonSettings);
        }
        return pagerAdapter;
    }

    /**
     * The context must be an Activity, or the cast fails. Returns null once the counter has
     * reached maxTimesToShow; otherwise the counter is raised before the view is built. Example:
     * with max 2, the first two calls show (counts 0 and 1) and the third returns null.
     */
    public View showCoachMarkOnActivity(int maxTimesToShow) {
        Activity activity = (Activity) context;
        setCoachMarkIdentifier(activity.getClass().getName());
        coachMarkPreferences = setSharedPreferencesFromActivity(activity);

        if(verifyRemainingTimesToShow(coachMarkPreferences, maxTimesToShow)) {
            updateRemainingTimesToShow();

            LayoutInflater li = LayoutInflater.from(activity);
            ViewGroup viewGroup = (ViewGroup) (
                    activity.findViewById(android.R.id.content)).getRootView();

            // Hides the navigation bar in sticky immersive mode; CoachMarkPage restores the bar on
            // dismissal.
            activity.getWindow().getDecorView().
                    setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            return buildViewPager(li, viewGroup);
        }
        return null;
    }

    private void setCoachMarkIdentifier(String className) {
        coachMarkIdentifier = "coachMark" + className;
    }

    private SharedPreferences setSharedPreferencesFromActivity(Activity activity) {
        return activity.getSharedPreferences("CoachMarkData", Context.MODE_PRIVATE);
    }

    private boolean verifyRemainingTimesToShow(SharedPreferences sharedPreferences, int maxTimesToShow) {
        return sharedPreferences.getInt(coachMarkIdentifier,0) < maxTimesToShow;
    }

    /**
     * Reads the current count and stores it plus one; commit writes synchronously.
     */
    private static void updateRemainingTimesToShow() {
        int timesShown = coachMarkPreferences.getInt(coachMarkIdentifier, 0);
        setTimesCoachMarkShowedOnSharedPreferences(coachMarkIdentifier, ++timesShown);
    }

    private static void setTimesCoachMarkShowedOnSharedPreferences(String coachMarkIdentifier, int timesToShowCoachMark) {
        SharedPreferences.Editor editor = coachMarkPreferences.edit();
        editor.putInt(coachMarkIdentifier, timesToShowCoachMark);
        editor.commit();
    }

    /**
     * Stores 1000 as the count, which blocks further showings for any maxTimesToShow up to 1000.
     * It uses the identifier and preferences from the latest showCoachMarkOnActivity call.
     */
    public static void neverShowCoachMarkAgain() {
        setTimesCoachMarkShowedOnSharedPreferences(coachMarkIdentifier, 1000);
    }

}
