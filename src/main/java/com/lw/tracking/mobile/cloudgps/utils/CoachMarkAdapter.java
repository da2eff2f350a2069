/*
 * Supplies ViewPager pages for a coach mark, building each page's view through CoachMarkPage from
 * either resource ids or bitmaps. The page count is fixed at construction. instantiateItem returns
 * the inflated page view itself as the page key; isViewFromObject compares that key by identity
 * and destroyItem removes it from the pager.
 */
package com.lw.tracking.mobile.cloudgps.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
public class CoachMarkAdapter extends PagerAdapter {
    private Context context = null;
    private Integer numberOfPages = 0;
    private CoachMarkButtonSettings coachMarkButtonSettings;
    private ArrayList<Integer> images = new ArrayList<>();
    private ArrayList<Integer> backgroundImages = new ArrayList<>();
    private List<Bitmap> bitmapImages = new ArrayList<>();
    private List<Bitmap> bitmapBackgroundImages = new ArrayList<>();
    private Boolean isSourceBitmaps = false;

    public CoachMarkAdapter(Context context, Integer numberOfPages, ArrayList<Integer> images, CoachMarkButtonSettings coachMarkButtonSettings) {
        this.context = context;
        this.numberOfPages = numberOfPages;
        this.images = images;
        this.coachMarkButtonSettings = coachMarkButtonSettings;
    }

    public CoachMarkAdapter(Context context, Integer numberOfPages, ArrayList<Integer> backgroundImages, ArrayList<Integer> images, CoachMarkButtonSettings coachMarkButtonSettings) {
        this.context = context;
        this.numberOfPages = numberOfPages;
        this.images = images;
        this.backgroundImages = backgroundImages;
        this.coachMarkButtonSettings = coachMarkButtonSettings;
    }

    public CoachMarkAdapter(Context context, Integer numberOfPages, List<Bitmap> bitmapBackgroundImages, List<Bitmap> bitmapImages, CoachMarkButtonSettings coachMarkButtonSettings, Boolean isSourceBitmaps) {
        this.context = context;
        this.numberOfPages = numberOfPages;
        this.bitmapImages = bitmapImages;
        this.bitmapBackgroundImages = bitmapBackgroundImages;
        this.coachMarkButtonSettings = coachMarkButtonSettings;
        this.isSourceBitmaps = isSourceBitmaps;
    }

    @Override
    public int getCount() {
        return numberOfPages;
    }

    /**
     * Titles are just the zero-based position as text.
     */
    @Override
    public String getPageTitle(int position) {
        return CoachMarkPage.getTitle(context, position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        CoachMarkPage coachMarkPage;
        if (isSourceBitmaps) {
            // In bitmap mode, the foreground list is indexed directly and must hold at least
            // numberOfPages entries. A missing background gives null, as in resource mode.
            coachMarkPage = new CoachMarkPage(context,
                    position,
                    bitmapImages.get(position),
                    bitmapBackgroundImages.size() > position ? bitmapBackgroundImages.get(position) : null,
                    numberOfPages,
                    coachMarkButtonSettings,
                    isSourceBitmaps
            );
        }
        else {
            // Resource mode reads both lists through getImage, which tolerates short lists;
            // CoachMark has already checked that the foreground list covers every page.
            coachMarkPage = new CoachMarkPage(context,
                    position,
                    getImage(position, images),
                    getImage(position, backgroundImages),
                    numberOfPages,
                    coachMarkButtonSettings
            );
        }

        View pageView = coachMarkPage.createView(LayoutInflater.from(context), container);
        container.addView(pageView);
        return pageView;
    }
            
    /**
     * Returns null instead of throwing when the position is past the list end, e.g. position 2 of
     * a two-element list.
     */
    private Integer getImage (int position, ArrayList<Integer> list) {
        if (list.isEmpty() || list.size() <= position) {
            return null;
        }
        return list.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Takes out the view that instantiateItem added and returned as this page's key.
        container.removeView((View)object);
    }
}
