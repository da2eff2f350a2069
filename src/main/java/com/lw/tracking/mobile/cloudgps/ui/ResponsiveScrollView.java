package com.lw.tracking.mobile.cloudgps.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * A {@code ScrollView} whose scrolling can be switched off with
 * {@link #disableScrolling()} and which reports scroll changes and
 * the end of a fling through its listeners.
 */
public class ResponsiveScrollView extends ScrollView {
    private OnEndScrollListener onEndScrollListener;
    private OnScrollChangedListener onScrollChangedListener;
    /**
     * Set by fling and cleared only when the bottom is reached. A fling that stops short leaves it
     * set, so a later drag that reaches the bottom also reports the end.
     */
    private boolean isFlinging;
    private boolean isScrollEnabled = true;


    /**
     * Notified when a fling reaches the end of the content.
     */
    public interface OnEndScrollListener {
        void onEndScroll();
    }

    /**
     * Notified on every scroll position change.
     */
    public interface OnScrollChangedListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    public ResponsiveScrollView(Context context) {
        this(context, null);
    }

    public ResponsiveScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ResponsiveScrollView(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
    }

    public void scrollToInitialPosition() {
        // Scrolls to x 0, y 100 pixels.
        this.scrollTo(0, 100);
    }

    @Override
    public void fling(int velocityY) {
        super.fling(velocityY);
        isFlinging = true;
    }

    @Override
    protected void onScrollChanged(
            int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangedListener != null)
            onScrollChangedListener.onScrollChanged(l, t, oldl, oldt);

        if (isFlinging) {
            // Checks the last child; for example, bottom 1500, height 800 and scrollY 700 give
            // diff 0, the exact bottom.
            View view = getChildAt(getChildCount() - 1);
            int diff = (view.getBottom() - (getHeight() + getScrollY()));
            // Occurs when we reached the end and we are still flinging
            if (diff == 0) {
                if (onEndScrollListener != null)
                    onEndScrollListener.onEndScroll();
                // Stop flinging
                isFlinging = false;
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While disabled the view neither intercepts nor consumes touches, so children still get
        // them but dragging does not scroll. Scrolling from code still works.
        return isScrollEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isScrollEnabled && super.onTouchEvent(ev);
    }

    public void enableScrolling() {
        isScrollEnabled = true;
    }

    public void disableScrolling() {
        isScrollEnabled = false;
    }

    /**
     * Sets the listener notified when a fling reaches the end of the content.
     */
    public void setOnEndScrollListener(
            OnEndScrollListener onEndScrollListener) {
        this.onEndScrollListener = onEndScrollListener;
    }

    /**
     * Sets the OnScrollChangedListener
     */
    public void setOnScrollChangedListener(
            OnScrollChangedListener onScrollChangedListener) {
        this.onScrollChangedListener = onScrollChangedListener;
    }
}
