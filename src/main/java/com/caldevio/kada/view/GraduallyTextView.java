/*
 * startLoading runs an endless linear ValueAnimator whose value drives onDraw, which then paints
 * each character on its own with an alpha taken from its place in the cycle; stopLoading cancels
 * it, and onDraw falls back to the plain TextView drawing. Character positions come from the
 * TextView's Layout, so wrapping and padding match the normal rendering.
 */
package com.caldevio.kada.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

/**
 * A TextView whose letters fade in one after another, again and again, while loading.
 */
public class GraduallyTextView extends TextView {
    private static final long DURATION_PER_CHAR = 300;
    private final TextPaint mCharPaint = new TextPaint();
    private ValueAnimator mAnimator;
    private float mProgress;
    private boolean mLoading;

    public GraduallyTextView(Context context) {
        super(context);
    }

    public GraduallyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GraduallyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void startLoading() {
        // Cancelling any running animator first means repeated calls never leave two running.
        stopLoading();
        mLoading = true;
        // At least 1, so the animator's range and duration stay finite for empty text.
        int chars = Math.max(1, getText().length());
        // One cycle lets each letter fade in in turn, then the whole text shows for one more step.
        mAnimator = ValueAnimator.ofFloat(0f, 1f + 1f / chars);
        // Example: 4 letters run from 0 to 1.25 over 1500 ms, each quarter of the range taking 300
        // ms.
        mAnimator.setDuration(DURATION_PER_CHAR * (chars + 1));
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    public void stopLoading() {
        mLoading = false;
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        invalidate();
    }

    /**
     * Stops the endless animator from running on once the view has left the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        CharSequence text = getText();
        if (!mLoading || layout == null || text.length() == 0) {
            super.onDraw(canvas);
            return;
        }
        // Copies the TextView's paint (size, typeface) and the current text colour so each letter
        // looks as it normally would; baseAlpha keeps any alpha that colour has.
        mCharPaint.set(getPaint());
        mCharPaint.setColor(getCurrentTextColor());
        int baseAlpha = mCharPaint.getAlpha();
        int n = text.length();
        // Same origin the TextView uses for its layout, so each letter lands where super.onDraw
        // would draw it.
        float left = getCompoundPaddingLeft() - getScrollX();
        float top = getExtendedPaddingTop() - getScrollY();
        for (int i = 0; i < n; i++) {
            // Letter i fades in over the i-th step of the cycle.
            float a = Math.max(0f, Math.min(1f, mProgress * n - i));
            // Example with n = 4 and mProgress = 0.6: mProgress * n = 2.4, so letters 0 and 1 are
            // opaque, letter 2 gets 0.4 of the base alpha and letter 3 is skipped.
            if (a <= 0f) {
                continue;
            }
            int line = layout.getLineForOffset(i);
            float x = left + layout.getPrimaryHorizontal(i);
            float y = top + layout.getLineBaseline(line);
            mCharPaint.setAlpha((int) (baseAlpha * a));
            canvas.drawText(text, i, i + 1, x, y, mCharPaint);
        }
    }
}
