/*
 * Moves a view's translation from 0 to a first point in 200 ms, then to a second point in 100 ms,
 * pairing X and Y within each step.
 */
package com.caldevio.kada.animator;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * 弹跳效果：先移动到终点，再回弹
 */
public class TranslationAnimator extends BaseViewAnimator {

    private float mEndX;
    private float mEndY;
    private float mBackStart;
    private float mBackEnd;

    /**
     * The first two arguments are the X and Y of the first point and the last two are those of the
     * second, so (100, 50, 80, 40) moves to (100, 50) and then back to (80, 40), 300 ms in all.
     */
    public TranslationAnimator(float start, float end,float backstart, float backend){
        mEndX = start;
        mEndY = end;
        mBackEnd = backend;
        mBackStart = backstart;
    }

    @Override
    protected void prepare(final View target) {

        ValueAnimator firstTranX = ObjectAnimator.ofFloat(target, "translationX",0, mEndX);
        ValueAnimator firstTranY = ObjectAnimator.ofFloat(target, "translationY", 0, mEndY);
        firstTranX.setDuration(200);
        firstTranY.setDuration(200);


        ValueAnimator secondTranX = ObjectAnimator.ofFloat(target, "translationX",mEndX, mBackStart);
        ValueAnimator secondTranY = ObjectAnimator.ofFloat(target, "translationY", mEndY, mBackEnd);
        secondTranX.setDuration(100);
        secondTranY.setDuration(100);
        getAnimatorAgent().play(firstTranX).with(firstTranY);
        getAnimatorAgent().play(firstTranY).before(secondTranX);
        getAnimatorAgent().play(secondTranX).with(secondTranY);
    }
}
