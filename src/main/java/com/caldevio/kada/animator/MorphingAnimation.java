/*
 * Animates a view's layout width from one pixel value to another over 300 ms. Each animated value
 * is written into the view's LayoutParams, which are then reapplied so the view is laid out again.
 * Both widths are 0 until set, and every start builds a new ValueAnimator from the current values.
 */
package com.caldevio.kada.animator;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Morphs a view's width from one value to another by animating its layout width.
 */
public class MorphingAnimation {
    private static final long DURATION = 300;
    private final View mView;
    private int mFromWidth;
    private int mToWidth;

    public MorphingAnimation(View view) {
        mView = view;
    }

    public void setFromWidth(int fromWidth) {
        mFromWidth = fromWidth;
    }

    public void setToWidth(int toWidth) {
        mToWidth = toWidth;
    }

    public void start() {
        ValueAnimator animator = ValueAnimator.ofInt(mFromWidth, mToWidth);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams lp = mView.getLayoutParams();
                // A view with no LayoutParams, such as one not yet added to a parent, is left
                // unchanged by every frame.
                if (lp != null) {
                    lp.width = (Integer) animation.getAnimatedValue();
                    mView.setLayoutParams(lp);
                }
            }
        });
        animator.start();
    }
}
