package com.caldevio.kada.animator;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * A reusable view animation. Subclasses add their animators to getAnimatorAgent() in prepare.
 * Each setTarget builds a fresh set for the new target (a set still running on the old target
 * finishes on its own); duration and interpolator carry over to it. A listener serves the run it
 * was added for: one added after start serves that run, one added before setTarget the next run.
 */
public abstract class BaseViewAnimator {

    private AnimatorSet mAnimatorSet = new AnimatorSet();
    /** Negative until setDuration: the subclasses' own durations then apply. */
    private long mDuration = -1;
    private Interpolator mInterpolator;
    /** Added since the last start while no run is going: a setTarget moves them to the set it builds. */
    private final List<Animator.AnimatorListener> mListeners = new ArrayList<Animator.AnimatorListener>();

    protected abstract void prepare(View target);

    protected AnimatorSet getAnimatorAgent() {
        return mAnimatorSet;
    }

    public BaseViewAnimator setTarget(View target) {
        for (Animator.AnimatorListener listener : mListeners) {
            mAnimatorSet.removeListener(listener);
        }
        mAnimatorSet = new AnimatorSet();
        for (Animator.AnimatorListener listener : mListeners) {
            mAnimatorSet.addListener(listener);
        }
        prepare(target);
        return this;
    }

    public BaseViewAnimator setDuration(long duration) {
        mDuration = duration;
        return this;
    }

    public BaseViewAnimator setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
        return this;
    }

    public BaseViewAnimator addAnimatorListener(Animator.AnimatorListener listener) {
        if (!mAnimatorSet.isStarted()) {
            mListeners.add(listener);
        }
        mAnimatorSet.addListener(listener);
        return this;
    }

    public void start() {
        if (mDuration >= 0) {
            mAnimatorSet.setDuration(mDuration);
        }
        if (mInterpolator != null) {
            mAnimatorSet.setInterpolator(mInterpolator);
        }
        mAnimatorSet.start();
        mListeners.clear();
    }

    public void animate() {
        start();
    }

    public void cancel() {
        mAnimatorSet.cancel();
    }

    public void end() {
        mAnimatorSet.end();
    }

    public boolean isRunning() {
        return mAnimatorSet.isRunning();
    }
}
