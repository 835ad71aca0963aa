/*
 * Paints a bitmap through a shader whose local matrix places it inside the bounds, and fills a
 * rounded rectangle or oval with that shader, so only the shape shows. updateShaderMatrix runs
 * whenever bounds, scale type or border width change. It computes the matrix, the rectangle the
 * image covers and the border rectangle around it, and draw then uses all three. fromDrawable
 * turns other drawables into a bitmap first.
 */
package com.caldevio.kada.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView.ScaleType;

/**
 * Draws a bitmap clipped to a rounded rectangle or an oval, with an optional border.
 * The scale type is applied inside the drawable's bounds, so the corners keep their radius
 * whatever the size of the bitmap.
 */
public class RoundedDrawable extends Drawable {
    private final Bitmap mBitmap;
    private final Paint mBitmapPaint;
    private final Paint mBorderPaint;
    private final Matrix mShaderMatrix = new Matrix();
    /**
     * The bitmap's own size at the origin; it is the source rectangle for every scale type.
     */
    private final RectF mBitmapRect;
    /**
     * Where the image lands inside the bounds; both the fill shape and the border follow it.
     */
    private final RectF mDrawableRect = new RectF();
    private final RectF mBorderRect = new RectF();

    private float mCornerRadius = 0;
    private boolean mOval = false;
    private float mBorderWidth = 0;
    private ScaleType mScaleType = ScaleType.FIT_CENTER;

    public RoundedDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
        mBitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mBitmapPaint.setStyle(Paint.Style.FILL);
        // CLAMP repeats edge pixels, so any part of the shape outside the mapped bitmap shows edge
        // colour rather than tiles.
        mBitmapPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Wraps any drawable as a RoundedDrawable: a bitmap drawable gives its bitmap, any other
     * drawable is drawn once into a bitmap of its intrinsic size.
     */
    public static Drawable fromDrawable(Drawable drawable) {
        if (drawable == null || drawable instanceof RoundedDrawable) {
            return drawable;
        }
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            return bitmap == null ? drawable : new RoundedDrawable(bitmap);
        }
        // A drawable without an intrinsic size reports -1, so a floor of 2 keeps createBitmap from
        // failing on zero or negative sizes.
        int width = Math.max(drawable.getIntrinsicWidth(), 2);
        int height = Math.max(drawable.getIntrinsicHeight(), 2);
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Bounds are saved and restored because the drawable may be shown elsewhere with its
            // own bounds.
            Rect oldBounds = new Rect(drawable.getBounds());
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            drawable.setBounds(oldBounds);
            return new RoundedDrawable(bitmap);
        } catch (Throwable e) {
            // Out of memory or a drawable that cannot draw off screen: shown as it is.
            return drawable;
        }
    }

    public Bitmap getSourceBitmap() {
        return mBitmap;
    }

    /**
     * Setters only store values and redraw; the radius is limited to half the smaller side at draw
     * time.
     */
    void setCornerRadius(float radius) {
        mCornerRadius = radius;
        invalidateSelf();
    }

    void setOval(boolean oval) {
        mOval = oval;
        invalidateSelf();
    }

    void setBorderWidth(float width) {
        mBorderWidth = width;
        mBorderPaint.setStrokeWidth(width);
        // The border width changes the inner rectangle every scale type works in, so the matrix
        // must be recomputed.
        updateShaderMatrix();
        invalidateSelf();
    }

    void setBorderColor(int color) {
        mBorderPaint.setColor(color);
        invalidateSelf();
    }

    void setScaleType(ScaleType scaleType) {
        if (scaleType != null && mScaleType != scaleType) {
            mScaleType = scaleType;
            updateShaderMatrix();
            invalidateSelf();
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateShaderMatrix();
    }

    private void updateShaderMatrix() {
        RectF bounds = new RectF(getBounds());
        RectF inner = new RectF(bounds);
        // The image is laid out inside the border band, so the stroke never covers it.
        inner.inset(mBorderWidth, mBorderWidth);
        float bw = mBitmapRect.width();
        float bh = mBitmapRect.height();
        mShaderMatrix.reset();
        switch (mScaleType) {
            case CENTER:
                // CENTER keeps the natural size: a 200x50 bitmap in a 100x100 inner box covers x
                // -50..150, clipped to 0..100, with the shader shifted by (-50, 25).
                mDrawableRect.set(inner.centerX() - bw / 2, inner.centerY() - bh / 2,
                        inner.centerX() + bw / 2, inner.centerY() + bh / 2);
                mDrawableRect.intersect(inner);
                mShaderMatrix.setTranslate(Math.round(inner.centerX() - bw / 2), Math.round(inner.centerY() - bh / 2));
                break;
            case CENTER_CROP: {
                mDrawableRect.set(inner);
                // The larger ratio fills both sides: 200x50 into 100x100 gives scale max(0.5, 2) =
                // 2, a 400x100 image shifted by (-150, 0).
                float scale = Math.max(inner.width() / bw, inner.height() / bh);
                mShaderMatrix.setScale(scale, scale);
                mShaderMatrix.postTranslate(Math.round(inner.centerX() - bw * scale / 2),
                        Math.round(inner.centerY() - bh * scale / 2));
                break;
            }
            case CENTER_INSIDE:
                // A bitmap that already fits is centred at its natural size and is not enlarged.
                if (bw <= inner.width() && bh <= inner.height()) {
                    mDrawableRect.set(inner.centerX() - bw / 2, inner.centerY() - bh / 2,
                            inner.centerX() + bw / 2, inner.centerY() + bh / 2);
                    mShaderMatrix.setRectToRect(mBitmapRect, mDrawableRect, Matrix.ScaleToFit.FILL);
                    break;
                }
                // A larger bitmap fits as with FIT_CENTER.
            case FIT_CENTER:
            case FIT_START:
            case FIT_END:
                mShaderMatrix.setRectToRect(mBitmapRect, inner,
                        mScaleType == ScaleType.FIT_START ? Matrix.ScaleToFit.START
                                : mScaleType == ScaleType.FIT_END ? Matrix.ScaleToFit.END
                                : Matrix.ScaleToFit.CENTER);
                // The drawable rectangle is the bitmap's image under the fitted matrix, so the
                // shape hugs the letterboxed picture rather than the whole bounds.
                mShaderMatrix.mapRect(mDrawableRect, mBitmapRect);
                break;
            default:
                // FIT_XY and MATRIX fill the bounds.
                mDrawableRect.set(inner);
                mShaderMatrix.setRectToRect(mBitmapRect, inner, Matrix.ScaleToFit.FILL);
                break;
        }
        mBorderRect.set(mDrawableRect);
        // Outset by half the stroke, the border stroke spans from the image edge outward by one
        // full border width.
        mBorderRect.inset(-mBorderWidth / 2, -mBorderWidth / 2);
        mBitmapPaint.getShader().setLocalMatrix(mShaderMatrix);
    }

    @Override
    public void draw(Canvas canvas) {
        if (mOval) {
            canvas.drawOval(mDrawableRect, mBitmapPaint);
            if (mBorderWidth > 0) {
                canvas.drawOval(mBorderRect, mBorderPaint);
            }
        } else {
            // Limited to half the smaller side so corners never overlap: radius 80 on a 100x60
            // image becomes 30.
            float r = Math.min(mCornerRadius, Math.min(mDrawableRect.width(), mDrawableRect.height()) / 2);
            canvas.drawRoundRect(mDrawableRect, r, r, mBitmapPaint);
            if (mBorderWidth > 0) {
                // Grows by half the stroke so the border's curve is concentric with the image
                // corner; square corners stay square.
                float br = r > 0 ? r + mBorderWidth / 2 : 0;
                canvas.drawRoundRect(mBorderRect, br, br, mBorderPaint);
            }
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mBitmapPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mBitmapPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Rounded corners and ovals leave transparent pixels, so the drawable is never reported as
        // opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
