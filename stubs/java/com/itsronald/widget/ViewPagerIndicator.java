/*
 * Draws one dot of 4 dp radius per adapter page, redrawn on page selection, only while its parent
 * is a ViewPager with an adapter.
 */
package com.itsronald.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;

/**
 * Stand-in for the view-pager indicator, which no registry serves: a decor view of a ViewPager
 * that draws one dot per page, the current page's dot in the selected colour, at the top or the
 * bottom as its gravity says.
 */
@ViewPager.DecorView
public class ViewPagerIndicator extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mSelectedColor;
    private int mUnselectedColor;
    private int mGravity = Gravity.BOTTOM;
    private ViewPager mPager;

    private final ViewPager.SimpleOnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            invalidate();
        }
    };

    public ViewPagerIndicator(Context context) {
        super(context);
    }

    public void setSelectedDotColor(int color) {
        mSelectedColor = color;
        invalidate();
    }

    public void setUnselectedDotColor(int color) {
        mUnselectedColor = color;
        invalidate();
    }

    public void setGravity(int gravity) {
        mGravity = gravity;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getParent() instanceof ViewPager) {
            mPager = (ViewPager) getParent();
            mPager.addOnPageChangeListener(mPageListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mPager != null) mPager.removeOnPageChangeListener(mPageListener);
        mPager = null;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPager == null || mPager.getAdapter() == null) return;
        int count = mPager.getAdapter().getCount();
        float radius = 4 * getResources().getDisplayMetrics().density;
        float y = (mGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? 2 * radius : getHeight() - 2 * radius;
        // Centres are four radii apart, so three dots sit at middle minus 8 dp, middle, and plus 8
        // dp.
        float x = getWidth() / 2f - (count - 1) * 2 * radius;
        for (int i = 0; i < count; i++) {
            mPaint.setColor(i == mPager.getCurrentItem() ? mSelectedColor : mUnselectedColor);
            canvas.drawCircle(x + i * 4 * radius, y, radius, mPaint);
        }
    }
}
