/*
 * Moves a view's translationY from 0 to the distance given to setDistanceY; until that is set the
 * distance stays 0, and the view does not move.
 */
package com.caldevio.kada.animator;

import android.animation.ObjectAnimator;
import android.view.View;

public class SlideToBottomAnimator extends BaseViewAnimator {

    private float mDistanceY;

    public void setDistanceY(float distanceY){
        mDistanceY = distanceY;
    }
    @Override
    protected void prepare(View target) {
        getAnimatorAgent().play(
                ObjectAnimator.ofFloat(target, "translationY",0, mDistanceY));
    }
}
