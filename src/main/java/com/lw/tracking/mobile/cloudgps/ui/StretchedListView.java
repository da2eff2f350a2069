/*
 * Only onMeasure changes: the width spec passes through, and the height spec is replaced before
 * ListView measures.
 */
package com.lw.tracking.mobile.cloudgps.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that measures to the full height of all its rows, so a ScrollView around it scrolls
 * the whole list instead of the list scrolling inside a clipped box.
 */
public class StretchedListView extends ListView {

    public StretchedListView(Context context) {
        super(context);
    }

    public StretchedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shifting right by 2 keeps the size within the 30 bits a MeasureSpec has for its size, since
     * the top 2 bits hold the mode.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest size a MeasureSpec can carry, as AT_MOST, makes ListView add up every row.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
