/*
 * Fades a view from opaque to invisible while it rises by the given distance, both repeating
 * forever; each repeat restarts at full alpha and the start position, so the loop jumps back
 * rather than reversing.
 */
package com.caldevio.kada.animator;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

public class StarAnimator extends BaseViewAnimator {


    float mDistance;
    public StarAnimator(float distance){
        mDistance = distance;
    }

    @Override
    public void prepare(View target) {
        ValueAnimator  alphaAnimator = ObjectAnimator.ofFloat(target, "alpha", 1f, 0f);
        alphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
        ValueAnimator transAnimator = ObjectAnimator.ofFloat(target, "translationY", 0, -mDistance);
        transAnimator.setRepeatCount(ValueAnimator.INFINITE);
        getAnimatorAgent().playTogether(alphaAnimator,transAnimator);
    }
}
