package io.codetail.animation.arcanimator;

import android.view.View;
import android.view.animation.Interpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * Stand-in for the arc animator, which no registry serves: moves a view's centre from where it is
 * to (x, y) along an arc that bulges to the given side, by a quarter of the distance plus the
 * given degrees, and tells its listeners when it starts and ends.
 */
public class ArcAnimator {
    private final ValueAnimator mAnimator = ValueAnimator.ofFloat(0f, 1f);

    private ArcAnimator(final View view, final float endX, final float endY, float degree, Side side) {
        final float startX = view.getX() + view.getWidth() / 2f;
        final float startY = view.getY() + view.getHeight() / 2f;
        double bulge = Math.hypot(endX - startX, endY - startY) / 4 + degree;
        int sign = side == Side.RIGHT ? 1 : -1;
        double length = Math.max(Math.hypot(endX - startX, endY - startY), 1);
        // control point of a quadratic curve, off the middle of the line on the chosen side
        final float controlX = (float) ((startX + endX) / 2 + sign * bulge * (endY - startY) / length);
        final float controlY = (float) ((startY + endY) / 2 - sign * bulge * (endX - startX) / length);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (Float) animation.getAnimatedValue();
                float x = (1 - t) * (1 - t) * startX + 2 * (1 - t) * t * controlX + t * t * endX;
                float y = (1 - t) * (1 - t) * startY + 2 * (1 - t) * t * controlY + t * t * endY;
                view.setX(x - view.getWidth() / 2f);
                view.setY(y - view.getHeight() / 2f);
            }
        });
    }

    public static ArcAnimator createArcAnimator(View view, float endX, float endY, float degree, Side side) {
        return new ArcAnimator(view, endX, endY, degree, side);
    }

    public ArcAnimator setDuration(long duration) {
        mAnimator.setDuration(duration);
        return this;
    }

    public void setInterpolator(Interpolator interpolator) {
        mAnimator.setInterpolator(interpolator);
    }

    public void addListener(Animator.AnimatorListener listener) {
        mAnimator.addListener(listener);
    }

    public void start() {
        mAnimator.start();
    }
}
