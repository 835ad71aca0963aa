/*
 * Plays the shake animation resource on a view inside an AnimationSet, tints the view's background
 * translucent red while it runs, and sets the background to white when it ends.
 */
package com.caldevio.kada.animator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;

import com.caldevio.kada.R;

public class ShakeAnimation {


    public static void play(Context ctx,final View view) {
        AnimationSet set = new AnimationSet(true);

        Animation transAnim = AnimationUtils.loadAnimation(ctx, R.anim.shake);
        transAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // The view's background must be a GradientDrawable, or this cast throws
                // ClassCastException when the animation starts.
                GradientDrawable mg = (GradientDrawable)view.getBackground();

                mg.setColor(Color.argb(180, 255, 0, 0));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                GradientDrawable mg = (GradientDrawable)view.getBackground();
                // The end color is plain white, whatever color the background had before the
                // animation started.
                mg.setColor(Color.WHITE);
            }
        });
        set.addAnimation(transAnim);
        view.startAnimation(set);
    }

}
