/*
 * Moves a view's absolute y position, not its translation, from start to the value passed as
 * distance, which is used as the end position rather than as an offset.
 */
package com.caldevio.kada.animator;

import android.animation.ObjectAnimator;
import android.view.View;

public class FrameTransitionAnimator extends BaseViewAnimator {

    private int mDistance;
    private int mStart;
    public FrameTransitionAnimator(int start, int distance) {
        mDistance = distance;
        mStart = start;
    }

    @Override
    protected void prepare(View target) {
        getAnimatorAgent().play(
                ObjectAnimator.ofFloat(target, "y",mStart, mDistance));
    }


}
