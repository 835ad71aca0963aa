/*
 * Fades a view's alpha from the constructor's value down to 0, adding one animator to the agent
 * that getAnimatorAgent returns.
 */
package com.caldevio.kada.animator;

import android.animation.ObjectAnimator;
import android.view.View;

public class AlphaOutAnimator extends BaseViewAnimator {

    float startAlpha;

    public AlphaOutAnimator(float alpha){
        startAlpha = alpha;
    }

    @Override
    protected void prepare(View target) {
        getAnimatorAgent().play(
                ObjectAnimator.ofFloat(target, "alpha",startAlpha,0f));
    }
}
