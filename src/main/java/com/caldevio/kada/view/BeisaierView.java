package com.caldevio.kada.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Title bar background whose lower edge is a Bezier curve bulging downwards. The colour given
 * to setBackgroundColor fills that shape instead of the whole rectangle.
 */
public class BeisaierView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public BeisaierView(Context context) {
        this(context, null);
    }

    public BeisaierView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BeisaierView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.rgb(255, 204, 51));
    }

    @Override
    public void setBackgroundColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        mPath.reset();
        mPath.moveTo(0, 0);
        mPath.lineTo(w, 0);
        mPath.lineTo(w, h * 0.5f);
        // The curve's lowest point, halfway between the ends and the control point, is the bottom.
        mPath.quadTo(w / 2f, h * 1.5f, 0, h * 0.5f);
        mPath.close();
        canvas.drawPath(mPath, mPaint);
    }
}
