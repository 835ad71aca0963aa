/*
 * Draws a circular crop highlight. Without focus it draws a black rectangle outline. With focus it
 * dims the area outside a circle fitted to the rectangle's width, outlines that circle in blue
 * and, outside Move mode, adds crop hints.
 */
package com.android.camera;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.View;

public class CircleHighlightView extends HighlightRectangle {

    public CircleHighlightView(View context) {
        super(context);
    }


    @Override
    protected void draw(Canvas canvas) {
        canvas.save();
        Path path = new Path();
        if (!hasFocus()) {
            mOutlinePaint.setColor(Color.BLACK);
            canvas.drawRect(mDrawRect, mOutlinePaint);
            canvas.restore();
        } else {
            Rect viewDrawingRect = new Rect();
            mContext.getDrawingRect(viewDrawingRect);
            // Half the width is the radius: a box (0,0)-(200,200) gives radius 100 centred at
            // (100,100).
            float width = (mDrawRect.right - mDrawRect.left) / 2;
            path.addCircle(mDrawRect.left + width, mDrawRect.top + width, width, Path.Direction.CW);
            mOutlinePaint.setColor(0xFF008AFF);
            canvas.clipPath(path, Region.Op.DIFFERENCE);
            canvas.drawRect(viewDrawingRect, mNoFocusPaint);
            // Restoring first lifts the clip, so the circle's stroke is drawn whole.
            canvas.restore();
            canvas.drawPath(path, mOutlinePaint);
            if (mMode != ModifyMode.Move)
            {
                addCropHint(canvas, mDrawRect);
            }

        }
    }
}
