/*
 * Scales a view on both axes from 1 to the given scale and leaves it there, running X and Y
 * together; unlike ScaleAnimator, there is no return phase.
 */
package com.caldevio.kada.animator;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

public class ScaleAnimator2 extends BaseViewAnimator {

    private float mScale;
    public ScaleAnimator2(float scale){
        mScale = scale;
    }

    @Override
    protected void prepare(View target) {
        ValueAnimator scaleAnimatorX = ObjectAnimator.ofFloat(target, "scaleX", 1f,  mScale);
        ValueAnimator scaleAnimatorY = ObjectAnimator.ofFloat(target, "scaleY", 1f,  mScale);
        getAnimatorAgent().play(
                scaleAnimatorX).with(scaleAnimatorY);
    }
}
