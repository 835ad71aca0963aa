package com.android.camera;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * The crop frame over the picture in the crop screen. It keeps the crop rectangle in image
 * coordinates, maps it to the screen through the view's image matrix, and moves or resizes it by
 * the finger (keeping its aspect ratio when asked). The base draw() shades the outside and
 * outlines the rectangle; CircleHighlightView draws a circle instead.
 */
public class HighlightRectangle {

    enum ModifyMode { None, Move, Grow }

    public static final int GROW_NONE = 1;
    public static final int GROW_LEFT_EDGE = (1 << 1);
    public static final int GROW_RIGHT_EDGE = (1 << 2);
    public static final int GROW_TOP_EDGE = (1 << 3);
    public static final int GROW_BOTTOM_EDGE = (1 << 4);
    public static final int MOVE = (1 << 5);

    /** Distance in pixels within which a touch counts as on an edge. */
    private static final float HYSTERESIS = 20f;
    /** Smallest side of the crop rectangle on screen, in pixels. */
    private static final float MIN_SIZE = 25f;

    protected final View mContext;
    protected Rect mDrawRect;
    protected final Paint mFocusPaint = new Paint();
    protected final Paint mNoFocusPaint = new Paint();
    protected final Paint mOutlinePaint = new Paint();
    protected ModifyMode mMode = ModifyMode.None;

    private RectF mCropRect;
    private RectF mImageRect;
    private Matrix mMatrix;
    private boolean mIsFocused;
    private boolean mMaintainAspectRatio;
    private float mInitialAspectRatio;
    private final Paint mHintPaint = new Paint();

    public HighlightRectangle(View context) {
        mContext = context;
    }

    /**
     * @param m          image-to-screen matrix of the view
     * @param imageRect  the whole image, in image coordinates
     * @param cropRect   the starting crop rectangle, in image coordinates
     */
    public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean maintainAspectRatio) {
        mMatrix = new Matrix(m);
        mCropRect = cropRect;
        mImageRect = new RectF(imageRect);
        mMaintainAspectRatio = maintainAspectRatio;
        mInitialAspectRatio = mCropRect.width() / mCropRect.height();
        mDrawRect = computeLayout();

        float density = mContext.getResources().getDisplayMetrics().density;
        mFocusPaint.setARGB(125, 50, 50, 50);
        mNoFocusPaint.setARGB(125, 50, 50, 50);
        mOutlinePaint.setStrokeWidth(3f * density);
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setAntiAlias(true);
        mHintPaint.setColor(0xFFFFFFFF);
        mHintPaint.setStyle(Paint.Style.FILL);
        mHintPaint.setAntiAlias(true);
        mMode = ModifyMode.None;
    }

    public boolean hasFocus() {
        return mIsFocused;
    }

    public void setFocus(boolean f) {
        mIsFocused = f;
    }

    public void setMode(ModifyMode mode) {
        if (mode != mMode) {
            mMode = mode;
            mContext.invalidate();
        }
    }

    /**
     * Shades everything outside the rectangle and outlines it.
     */
    protected void draw(Canvas canvas) {
        canvas.save();
        if (!hasFocus()) {
            mOutlinePaint.setColor(0xFF000000);
            canvas.drawRect(mDrawRect, mOutlinePaint);
        } else {
            Rect viewDrawingRect = new Rect();
            mContext.getDrawingRect(viewDrawingRect);
            mOutlinePaint.setColor(0xFF008AFF);
            canvas.drawRect(viewDrawingRect.left, viewDrawingRect.top, viewDrawingRect.right, mDrawRect.top, mNoFocusPaint);
            canvas.drawRect(viewDrawingRect.left, mDrawRect.bottom, viewDrawingRect.right, viewDrawingRect.bottom, mNoFocusPaint);
            canvas.drawRect(viewDrawingRect.left, mDrawRect.top, mDrawRect.left, mDrawRect.bottom, mNoFocusPaint);
            canvas.drawRect(mDrawRect.right, mDrawRect.top, viewDrawingRect.right, mDrawRect.bottom, mNoFocusPaint);
            canvas.drawRect(mDrawRect, mOutlinePaint);
            if (mMode != ModifyMode.Move) {
                addCropHint(canvas, mDrawRect);
            }
        }
        canvas.restore();
    }

    /**
     * Small round handles in the middle of each side, showing that the frame can be resized.
     */
    protected void addCropHint(Canvas canvas, Rect rect) {
        float radius = mOutlinePaint.getStrokeWidth() * 2;
        float midX = rect.left + rect.width() / 2f;
        float midY = rect.top + rect.height() / 2f;
        canvas.drawCircle(rect.left, midY, radius, mHintPaint);
        canvas.drawCircle(rect.right, midY, radius, mHintPaint);
        canvas.drawCircle(midX, rect.top, radius, mHintPaint);
        canvas.drawCircle(midX, rect.bottom, radius, mHintPaint);
    }

    /**
     * Which edges (or MOVE, or GROW_NONE) a touch at the screen point (x, y) takes hold of.
     */
    public int getHit(float x, float y) {
        Rect r = computeLayout();
        int retval = GROW_NONE;
        boolean verticalCheck = (y >= r.top - HYSTERESIS) && (y < r.bottom + HYSTERESIS);
        boolean horizCheck = (x >= r.left - HYSTERESIS) && (x < r.right + HYSTERESIS);
        if ((Math.abs(r.left - x) < HYSTERESIS) && verticalCheck) {
            retval |= GROW_LEFT_EDGE;
        }
        if ((Math.abs(r.right - x) < HYSTERESIS) && verticalCheck) {
            retval |= GROW_RIGHT_EDGE;
        }
        if ((Math.abs(r.top - y) < HYSTERESIS) && horizCheck) {
            retval |= GROW_TOP_EDGE;
        }
        if ((Math.abs(r.bottom - y) < HYSTERESIS) && horizCheck) {
            retval |= GROW_BOTTOM_EDGE;
        }
        if (retval == GROW_NONE && r.contains((int) x, (int) y)) {
            retval = MOVE;
        }
        return retval;
    }

    /**
     * Moves or resizes the frame by a finger movement of (dx, dy) screen pixels.
     */
    void handleMotion(int edge, float dx, float dy) {
        Rect r = computeLayout();
        if (edge == GROW_NONE) {
            return;
        } else if (edge == MOVE) {
            moveBy(dx * (mCropRect.width() / r.width()), dy * (mCropRect.height() / r.height()));
        } else {
            if (((GROW_LEFT_EDGE | GROW_RIGHT_EDGE) & edge) == 0) {
                dx = 0;
            }
            if (((GROW_TOP_EDGE | GROW_BOTTOM_EDGE) & edge) == 0) {
                dy = 0;
            }
            float xDelta = dx * (mCropRect.width() / r.width());
            float yDelta = dy * (mCropRect.height() / r.height());
            growBy((((edge & GROW_LEFT_EDGE) != 0) ? -1 : 1) * xDelta,
                    (((edge & GROW_TOP_EDGE) != 0) ? -1 : 1) * yDelta);
        }
    }

    void moveBy(float dx, float dy) {
        mCropRect.offset(dx, dy);
        // Keeps the frame inside the image.
        mCropRect.offset(Math.max(0, mImageRect.left - mCropRect.left), Math.max(0, mImageRect.top - mCropRect.top));
        mCropRect.offset(Math.min(0, mImageRect.right - mCropRect.right), Math.min(0, mImageRect.bottom - mCropRect.bottom));
        mDrawRect = computeLayout();
        mContext.invalidate();
    }

    void growBy(float dx, float dy) {
        if (mMaintainAspectRatio) {
            if (dx != 0) {
                dy = dx / mInitialAspectRatio;
            } else if (dy != 0) {
                dx = dy * mInitialAspectRatio;
            }
        }
        RectF r = new RectF(mCropRect);
        // The frame grows on both sides and never beyond the image's width or height.
        if (dx > 0f && r.width() + 2 * dx > mImageRect.width()) {
            dx = (mImageRect.width() - r.width()) / 2f;
            if (mMaintainAspectRatio) {
                dy = dx / mInitialAspectRatio;
            }
        }
        if (dy > 0f && r.height() + 2 * dy > mImageRect.height()) {
            dy = (mImageRect.height() - r.height()) / 2f;
            if (mMaintainAspectRatio) {
                dx = dy * mInitialAspectRatio;
            }
        }
        r.inset(-dx, -dy);
        float minSize = MIN_SIZE * mCropRect.width() / Math.max(1, computeLayout().width());
        if (r.width() < minSize) {
            r.inset(-(minSize - r.width()) / 2f, 0f);
        }
        float minHeight = mMaintainAspectRatio ? (minSize / mInitialAspectRatio) : minSize;
        if (r.height() < minHeight) {
            r.inset(0f, -(minHeight - r.height()) / 2f);
        }
        if (r.left < mImageRect.left) {
            r.offset(mImageRect.left - r.left, 0f);
        } else if (r.right > mImageRect.right) {
            r.offset(-(r.right - mImageRect.right), 0);
        }
        if (r.top < mImageRect.top) {
            r.offset(0f, mImageRect.top - r.top);
        } else if (r.bottom > mImageRect.bottom) {
            r.offset(0f, -(r.bottom - mImageRect.bottom));
        }
        mCropRect.set(r);
        mDrawRect = computeLayout();
        mContext.invalidate();
    }

    /**
     * The crop rectangle in image pixels.
     */
    public Rect getCropRect() {
        return new Rect((int) mCropRect.left, (int) mCropRect.top, (int) mCropRect.right, (int) mCropRect.bottom);
    }

    private Rect computeLayout() {
        RectF r = new RectF(mCropRect.left, mCropRect.top, mCropRect.right, mCropRect.bottom);
        mMatrix.mapRect(r);
        return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }
}
