/*
 * Builds three grey dots, each 10 dp with 5 dp side margins, that jump up by their own size in a
 * 600 ms loop, started 150 ms apart on attach and cancelled on detach.
 */
package com.eyalbira.loadingdots;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the loading-dots widget, which no registry serves: a row of three dots that jump
 * one after the other while the view is attached.
 */
public class LoadingDots extends LinearLayout {
    private static final int DOTS = 3;
    private final ObjectAnimator[] mJumps = new ObjectAnimator[DOTS];

    public LoadingDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        int size = (int) (10 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < DOTS; i++) {
            View dot = new View(context);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.GRAY);
            dot.setBackground(circle);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(dot, params);
            mJumps[i] = ObjectAnimator.ofFloat(dot, "translationY", 0, -size, 0);
            mJumps[i].setDuration(600);
            mJumps[i].setStartDelay(150 * i);
            mJumps[i].setRepeatCount(ValueAnimator.INFINITE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        for (ObjectAnimator jump : mJumps) jump.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        for (ObjectAnimator jump : mJumps) jump.cancel();
        super.onDetachedFromWindow();
    }
}
