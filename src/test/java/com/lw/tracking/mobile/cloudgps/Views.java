/*
 * Helpers for reading a Robolectric screen. map() waits through Await for the map callback, and
 * texts() walks the view tree depth first. fling() drives a scroll animation by hand.
 */
package com.lw.tracking.mobile.cloudgps;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What the tests read off a screen: its map, its visible texts, and a fling of its scroll view.
 */
public final class Views {

    private Views() {
    }

    /** The map that the screen's map fragment hands to the screen. */
    public static GoogleMap map(FragmentActivity screen, int id) {
        // A one-element array lets the lambda store the map, since a local captured by a lambda
        // must be effectively final.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(id)).getMapAsync(m -> map[0] = m);
        Await.until("the map", () -> map[0] != null);
        return map[0];
    }

    /** Every visible text under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        collect(view, found);
        return found;
    }

    private static void collect(View view, List<String> found) {
        // Unlike AppStart's isShown, only the view's own visibility is checked, but the walk stops
        // at a hidden group, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /**
     * A fling up to the end of the list. Robolectric draws no frames, so each frame's scroll step
     * (computeScroll, which drawing runs) is run here until the fling stops.
     */
    public static void fling(ScrollView scroll) {
        // A positive velocity of 20000 px/s scrolls toward the end of the content.
        scroll.fling(20000);
        int last = -1;
        // Stops when scrollY did not change over one frame, or after 300 frames, about 4.8 s of 16
        // ms frames.
        for (int frame = 0; frame < 300 && scroll.getScrollY() != last; frame++) {
            last = scroll.getScrollY();
            // 16 ms is about one frame at 60 Hz, and advancing the looper moves the clock that the
            // scroller reads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            scroll.computeScroll();
        }
    }
}
