package com.lw.tracking.mobile.cloudgps.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lw.tracking.mobile.cloudgps.R;

public class ProgressButton extends Button{

    private ProgressBar progress;
    RelativeLayout buttonBox;

    public ProgressButton(Context context)
    {
        super(context);
    }

    public ProgressButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

    }

    public ProgressButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

    }

    public void showLoading(RelativeLayout layout){

        buttonBox = new RelativeLayout(getContext());

        buttonBox.setBackgroundColor(Color.parseColor("#C7242424"));

        // Sized from the layout's current width and height, so the layout must already be laid
        // out; before layout both are 0.
        RelativeLayout.LayoutParams buttonBoxParams = new RelativeLayout.LayoutParams(layout.getWidth(),layout.getHeight());

        progress = new ProgressBar(getContext(),null,android.R.attr.progressBarStyleSmall);

        progress.setIndeterminate(true);

        progress.setVisibility(View.VISIBLE);

        progress.getIndeterminateDrawable().setColorFilter( getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);

        progress.setBackgroundColor(Color.parseColor("#00FA8200"));

        // The spinner is 5sp shorter than the box.
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(layout.getWidth(),layout.getHeight() - spToPixels(5));

        progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        buttonBoxParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        progress.setLayoutParams(progressBarParams);

        buttonBox.setLayoutParams(buttonBoxParams);

        buttonBox.addView(progress);

        layout.addView(buttonBox);

        // Disabled so the button can't be pressed again while loading.
        setEnabled(false);
    }

    public void hideLoading(RelativeLayout layout){

        layout.removeView(buttonBox);

        setEnabled(true);
    }

    /**
     * Converts with the display metrics and truncates toward zero; for example, 5sp at a scaled
     * density of 2 gives 10 px.
     */
    private int spToPixels(int sp)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getContext().getResources().getDisplayMetrics());
    }
}
