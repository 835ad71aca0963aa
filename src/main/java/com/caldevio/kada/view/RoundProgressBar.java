/*
 * Draws a grey full circle with an orange arc over it whose sweep is proportional to a clamped
 * progress value. setProgress stores the value and asks for a redraw; onDraw sizes the ring to the
 * smaller padded side.
 */
package com.caldevio.kada.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as the progress (0..100) grows; used for the
 * download progress of a book or story.
 */
public class RoundProgressBar extends View {
    private static final int MAX = 100;
    private final Paint mRoundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mProgress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mRoundPaint.setStyle(Paint.Style.STROKE);
        mRoundPaint.setColor(Color.rgb(221, 221, 221));
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(Color.rgb(255, 160, 0));
    }

    public void setProgress(int progress) {
        // Out-of-range input is clamped to 0..100, and an unchanged value skips the redraw.
        progress = Math.max(0, Math.min(MAX, progress));
        if (progress != mProgress) {
            mProgress = progress;
            // postInvalidate can be called from any thread, so progress can be set outside the UI
            // thread.
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(w, h);
        if (size <= 0) {
            return;
        }
        // For a 100px square, stroke 10 and radius 45, so the stroke's outer edge touches the
        // padded bounds.
        float stroke = Math.max(2f, size / 10f);
        mRoundPaint.setStrokeWidth(stroke);
        mProgressPaint.setStrokeWidth(stroke);
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        float r = size / 2f - stroke / 2f;
        mOval.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawCircle(cx, cy, r, mRoundPaint);
        // Starts at -90 degrees, the top; progress 25 sweeps 90 degrees clockwise.
        canvas.drawArc(mOval, -90, 360f * mProgress / MAX, false, mProgressPaint);
    }
}
