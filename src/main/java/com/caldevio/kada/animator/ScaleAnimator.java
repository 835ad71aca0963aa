/*
 * Scales a view on both axes from 1 to a given scale, then on to an end scale, keeping X and Y in
 * step within each phase.
 */
package com.caldevio.kada.animator;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

public class ScaleAnimator extends BaseViewAnimator {

    private float mScale;
    private float endScale;
    public ScaleAnimator(float scale){
        mScale = scale;
    }

    public ScaleAnimator(float scale,float end){
        mScale = scale;
        endScale= end;
    }

    @Override
    protected void prepare(View target) {
        ValueAnimator scaleAnimatorX = ObjectAnimator.ofFloat(target, "scaleX", 1f,  mScale);
        ValueAnimator scaleAnimatorY = ObjectAnimator.ofFloat(target, "scaleY", 1f,  mScale);
        ValueAnimator scaleAnimatorX_small = null;
        ValueAnimator scaleAnimatorY_small = null;
        // An end of 0, including the default left by the one-argument constructor, means return to
        // 1: ScaleAnimator(1.2f) goes 1 to 1.2 to 1, while ScaleAnimator(1.2f, 0.8f) goes 1 to 1.2
        // to 0.8.
        if(endScale !=0 ){
            scaleAnimatorX_small = ObjectAnimator.ofFloat(target, "scaleX",  mScale,endScale);
            scaleAnimatorY_small = ObjectAnimator.ofFloat(target, "scaleY", mScale,endScale);
        }else{
            scaleAnimatorX_small = ObjectAnimator.ofFloat(target, "scaleX",  mScale,1f);
            scaleAnimatorY_small = ObjectAnimator.ofFloat(target, "scaleY",  mScale,1f);
        }
        getAnimatorAgent().play(
                scaleAnimatorX).with(scaleAnimatorY);
        // Ordering the second phase after scaleAnimatorY is enough, because scaleAnimatorX is
        // already tied to run with it.
        getAnimatorAgent().play(
                scaleAnimatorY).before(scaleAnimatorX_small);
        getAnimatorAgent().play(
                scaleAnimatorX_small).with(scaleAnimatorY_small);
    }
}
