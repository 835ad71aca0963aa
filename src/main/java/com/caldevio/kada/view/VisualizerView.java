package com.caldevio.kada.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.Random;

/**
 * Shown over the cover of the story that is playing: bars like a sound level meter that move
 * while drawing is on and stand still (at their last heights) while it is off.
 */
public class VisualizerView extends ImageView {
    private static final int BARS = 4;
    private static final long FRAME_MS = 120;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] mLevels = new float[BARS];
    private final Random mRandom = new Random();
    private boolean mDrawing;

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            if (mDrawing) {
                for (int i = 0; i < BARS; i++) {
                    mLevels[i] = 0.2f + mRandom.nextFloat() * 0.8f;
                }
                invalidate();
                postDelayed(this, FRAME_MS);
            }
        }
    };

    public VisualizerView(Context context) {
        this(context, null);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < BARS; i++) {
            mLevels[i] = 0.3f + 0.15f * i;
        }
    }

    public void setDrawing(boolean drawing) {
        if (mDrawing == drawing) {
            return;
        }
        mDrawing = drawing;
        removeCallbacks(mFrame);
        if (drawing) {
            post(mFrame);
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mFrame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mDrawing) {
            removeCallbacks(mFrame);
            post(mFrame);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        // The bars sit in the middle third of the view, growing up from a common base line.
        float areaW = w / 3f;
        float areaH = h / 3f;
        float barW = areaW / (BARS * 2 - 1);
        float left = (w - areaW) / 2f;
        float bottom = (h + areaH) / 2f;
        for (int i = 0; i < BARS; i++) {
            float x = left + i * 2 * barW;
            canvas.drawRect(x, bottom - areaH * mLevels[i], x + barW, bottom, mPaint);
        }
    }
}
