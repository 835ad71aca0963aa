/*
 * Draws a fixed-size bubble icon: a translucent disk in the background2 color with a white
 * highlight arc on its left to upper left and a background2 arc on its lower right.
 */
package com.caldevio.kada.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.caldevio.kada.R;

public class BubbleView extends View {
    public BubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BubbleView(Context context) {
        super(context);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(R.color.background2));
        paint.setAlpha(200);
        // All coordinates are raw pixels, so this disk of radius 20 centered at (20,20), at alpha
        // 200 of 255, fills the top-left 40 by 40 pixels whatever size onMeasure gives the view.
        canvas.drawCircle(20, 20, 20, paint);

        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(7);
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.STROKE);
        RectF oval2 = new RectF();
        oval2.left = 5;
        oval2.top = 5;
        oval2.right = 35;
        oval2.bottom = 35;
        // The 30-pixel oval shares the disk's center, so the arcs have radius 15; angles run
        // clockwise from the right, so 160 to 235 degrees covers the left to upper left.
        canvas.drawArc(oval2, 160, 75, false, paint);

        // setColor replaces the alpha set above with the color's own alpha.
        paint.setColor(getResources().getColor(R.color.background2));
        paint.setStrokeWidth(6);
        paint.setStyle(Paint.Style.STROKE);

        oval2.left = 5;
        oval2.top = 5;
        oval2.right = 35;
        oval2.bottom = 35;
        // Sweeps 20 to 60 degrees, the lower right of the same circle.
        canvas.drawArc(oval2, 20, 40, false, paint);
    }
}
