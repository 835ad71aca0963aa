/*
 * Displays the crop picture fitted and centred through an image matrix, with a CircleHighlightView
 * crop frame drawn over it. The frame is built in layoutImage once the view has a size, and it is
 * rebuilt on layout changes while keeping its image-space rectangle. Touches are turned into edge
 * hits and movement deltas for the frame, and CropImage reads the result through getCropRect.
 */
package com.android.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows the picture to crop, fitted into the view, with a circle frame over it that the finger
 * moves (drag inside) or resizes (drag an edge).
 */
public class CropImageView extends ImageView {

    private Bitmap mBitmap;
    /**
     * Stays null until the view has a size. Until then touches are ignored and getCropRect returns
     * null.
     */
    private HighlightRectangle mHighlight;
    /**
     * Edge flags chosen on ACTION_DOWN and reused for every ACTION_MOVE of that gesture.
     */
    private int mMotionEdge = HighlightRectangle.GROW_NONE;
    /**
     * Last finger position, so each move passes only the delta since the previous event.
     */
    private float mLastX;
    private float mLastY;

    public CropImageView(Context context) {
        super(context);
        // MATRIX scale type lets layoutImage place the image with setImageMatrix.
        setScaleType(ScaleType.MATRIX);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setCropBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        setImageBitmap(bitmap);
        mHighlight = null;
        // Before the first layout the size is 0, so building waits for onLayout, which sees
        // mHighlight null.
        if (getWidth() > 0 && getHeight() > 0) {
            layoutImage();
        } else {
            requestLayout();
        }
    }

    /**
     * The chosen square in image pixels, or null while nothing is shown.
     */
    public Rect getCropRect() {
        return mHighlight != null ? mHighlight.getCropRect() : null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Rebuilds on size changes, or the first time a bitmap is present.
        if (mBitmap != null && (changed || mHighlight == null)) {
            layoutImage();
        }
    }

    /**
     * Fits the image into the view and starts with the largest centred square, a little inset.
     */
    private void layoutImage() {
        int viewW = getWidth();
        int viewH = getHeight();
        if (viewW <= 0 || viewH <= 0 || mBitmap == null) {
            return;
        }
        int imageW = mBitmap.getWidth();
        int imageH = mBitmap.getHeight();
        // Fit-inside scale. For example, a 1080x1920 view with a 1280x960 image gives min(0.84375,
        // 2)=0.84375, shown as 1080x810 and shifted down (1920-810)/2=555.
        float scale = Math.min((float) viewW / imageW, (float) viewH / imageH);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate((viewW - imageW * scale) / 2f, (viewH - imageH * scale) / 2f);
        setImageMatrix(matrix);

        Rect imageRect = new Rect(0, 0, imageW, imageH);
        RectF cropRect;
        if (mHighlight != null) {
            Rect old = mHighlight.getCropRect();
            // Keeps the user's frame across relayouts in image coordinates. It goes through an int
            // Rect, so fractions are dropped.
            cropRect = new RectF(old);
        } else {
            // For 1280x960 the side is 768, placed at (256, 96).
            float side = Math.min(imageW, imageH) * 4 / 5f;
            float x = (imageW - side) / 2f;
            float y = (imageH - side) / 2f;
            cropRect = new RectF(x, y, x + side, y + side);
        }
        HighlightRectangle highlight = new CircleHighlightView(this);
        // true keeps the starting 1:1 ratio while resizing.
        highlight.setup(matrix, imageRect, cropRect, true);
        highlight.setFocus(true);
        mHighlight = highlight;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mHighlight != null) {
            mHighlight.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mHighlight == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mMotionEdge = mHighlight.getHit(event.getX(), event.getY());
                mLastX = event.getX();
                mLastY = event.getY();
                // Any hit other than MOVE, including GROW_NONE, selects Grow. handleMotion then
                // ignores GROW_NONE.
                mHighlight.setMode(mMotionEdge == HighlightRectangle.MOVE
                        ? HighlightRectangle.ModifyMode.Move : HighlightRectangle.ModifyMode.Grow);
                break;
            case MotionEvent.ACTION_MOVE:
                // Deltas are in screen pixels, and HighlightRectangle scales them into image
                // pixels.
                mHighlight.handleMotion(mMotionEdge, event.getX() - mLastX, event.getY() - mLastY);
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mMotionEdge = HighlightRectangle.GROW_NONE;
                mHighlight.setMode(HighlightRectangle.ModifyMode.None);
                break;
            default:
                break;
        }
        // Every event is consumed once a frame exists, so the moves and the up of the gesture keep
        // arriving.
        return true;
    }
}
