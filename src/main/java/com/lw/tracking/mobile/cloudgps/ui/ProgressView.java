package com.lw.tracking.mobile.cloudgps.ui;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.graphics.ColorUtils;

import com.lw.tracking.mobile.cloudgps.R;

public class ProgressView
{
    FrameLayout container;

    RelativeLayout loadingSection;

    ImageView loading;

    AnimationDrawable frameAnimation;

    /**
     * Created on the thread that builds this object; it carries the delayed fade, and every show
     * clears it.
     */
    Handler handler = new Handler();

    public ProgressView(FrameLayout container)
    {
        this.container = container;

        loadingSection = new RelativeLayout(container.getContext());

        loadingSection.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Copying the container's background lets the overlay cover the content beneath it.
        loadingSection.setBackground(container.getBackground());

        loadingSection.setVisibility(View.GONE);

        // Returning true consumes every touch, so views under the overlay get none while it is
        // visible or fading.
        loadingSection.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });

        loading = new ImageView(container.getContext());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        loading.setLayoutParams(params);

        // loading_frames must be an animation-list drawable, or the cast on the next line fails.
        loading.setBackgroundResource(R.drawable.loading_frames);

        frameAnimation = (AnimationDrawable) loading.getBackground();

        loadingSection.addView(loading);

        container.addView(loadingSection);
    }

    public void show()
    {
        // The background is copied again in case the container's background changed since
        // construction.
        loadingSection.setBackground(container.getBackground());

        // A fade that an earlier hide still has pending would hide this new loading.
        handler.removeCallbacksAndMessages(null);

        frameAnimation.start();

        loadingSection.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the container's colour with its alpha replaced: a container colour of 0xFF336699 with
     * alpha 0x80 gives 0x80336699. Alpha is meant to be 0–255; any higher bits shift out of the
     * int.
     */
    public void show(int alpha)
    {
        int backgroundColor = getContainerColor();

        backgroundColor           = backgroundColor & 0x00FFFFFF; //keeping only the RGB bytes of the color
        int newBackgroundColor = backgroundColor | (alpha<<24); //adding the alpha to the color with bit shifting

        ColorUtils.setAlphaComponent(container.getSolidColor(), alpha);

        loadingSection.setBackgroundColor(newBackgroundColor);

        handler.removeCallbacksAndMessages(null);

        frameAnimation.start();

        loadingSection.setVisibility(View.VISIBLE);
    }

    private int getContainerColor(){

        Drawable background = container.getBackground();

        // Only a plain colour background yields a colour. Any other drawable, or none, gives 0, so
        // show(int) paints black at the given alpha.
        if (background instanceof ColorDrawable)
            return((ColorDrawable) background).getColor();

        return 0;
    }

    public void hide()
    {
        // Already hidden, so there is nothing to schedule.
        if(loadingSection.getVisibility() ==  View.GONE) return;

        // Waits 800 ms, then fades out over 350 ms, and touches stay blocked until the fade ends.
        // The handler is bound to the looper of the thread that built this view, the main thread;
        // a show before the 800 ms are up cancels the fade.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                frameAnimation.stop();

                Animation anim = new AlphaAnimation(1.0f, 0.0f);

                anim.setDuration(350);

                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation){}

                    public void onAnimationRepeat(Animation animation) {}

                    public void onAnimationEnd(Animation animation) {
                        loadingSection.setVisibility(View.GONE);
                    }
                });
                // Visibility only becomes GONE when this fade ends, so the overlay keeps taking
                // touches while it fades.
                loadingSection.startAnimation(anim);
            }
        },800);
    }
}
