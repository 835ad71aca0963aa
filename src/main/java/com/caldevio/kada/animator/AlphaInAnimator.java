/*
 * Fades a view's alpha from the constructor's value up to 1, adding one animator to the agent that
 * getAnimatorAgent returns.
 */
package com.caldevio.kada.animator;

import android.animation.ObjectAnimator;
import android.view.View;

public class AlphaInAnimator extends BaseViewAnimator {

    float startAlpha;

    public AlphaInAnimator(float alpha){
        startAlpha = alpha;
    }
    @Override
    protected void prepare(View target) {
        getAnimatorAgent().play(
                ObjectAnimator.ofFloat(target, "alpha",startAlpha,1f));
    }
}
