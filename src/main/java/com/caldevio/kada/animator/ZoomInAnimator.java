/*
 * Grows a view from 0.45 to full scale while moving its translation from the start point to the
 * end point, starting all four animators together and repeating each one forever.
 */
package com.caldevio.kada.animator;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

public class ZoomInAnimator extends BaseViewAnimator {


    int mStartX, mStartY, mEndX, mEndY;

    public ZoomInAnimator(int startX,int startY,int endX,int endY){
        mStartX = startX;
        mStartY = startY;
        mEndX = endX;
        mEndY = endY;
    }
    @Override
    public void prepare(View target) {
        ValueAnimator scaleAnimatorX = ObjectAnimator.ofFloat(target, "scaleX", 0.45f, 1.0f);
        scaleAnimatorX.setRepeatCount(ValueAnimator.INFINITE);
        ValueAnimator scaleAnimatorY = ObjectAnimator.ofFloat(target, "scaleY", 0.45f, 1.0f);
        scaleAnimatorY.setRepeatCount(ValueAnimator.INFINITE);

        // The int positions become float values for ofFloat; each repeat jumps back to the start
        // point at 0.45 scale.
        ValueAnimator transAnimatorY = ObjectAnimator.ofFloat(target, "translationY", mStartY, mEndY);
        transAnimatorY.setRepeatCount(ValueAnimator.INFINITE);
        ValueAnimator translationAnimatorX = ObjectAnimator.ofFloat(target, "translationX", mStartX, mEndX);
        translationAnimatorX.setRepeatCount(ValueAnimator.INFINITE);

        getAnimatorAgent().playTogether(
                scaleAnimatorX,scaleAnimatorY
                ,transAnimatorY,translationAnimatorX);
    }
}
