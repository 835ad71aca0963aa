package com.caldevio.kada.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.caldevio.kada.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * A UrlImageView whose image is drawn with rounded corners or as an oval, with an optional
 * border. Every image it is given is wrapped in a {@link RoundedDrawable}, so getDrawable()
 * hands back the source bitmap through {@link RoundedDrawable#getSourceBitmap()}.
 * XML attributes: riv_corner_radius, riv_border_width, riv_border_color, riv_oval.
 */
public class RoundedImageView extends UrlImageView {
    private float mCornerRadius;
    private float mBorderWidth;
    private int mBorderColor = Color.WHITE;
    private boolean mOval;
    // Set from ImageView's constructor before the field initializers run, so it has none.
    private ScaleType mScaleType;
    private Drawable mDrawable;

    public RoundedImageView(Context context) {
        super(context);
        init(null, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        mBorderColor = Color.WHITE;
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RoundedImageView, defStyle, 0);
            mCornerRadius = a.getDimensionPixelSize(R.styleable.RoundedImageView_riv_corner_radius, 0);
            mBorderWidth = a.getDimensionPixelSize(R.styleable.RoundedImageView_riv_border_width, 0);
            mBorderColor = a.getColor(R.styleable.RoundedImageView_riv_border_color, Color.WHITE);
            mOval = a.getBoolean(R.styleable.RoundedImageView_riv_oval, false);
            a.recycle();
        }
        if (mScaleType == null) {
            mScaleType = ScaleType.FIT_CENTER;
        }
        // The drawable scales itself inside its bounds, so the ImageView only stretches the bounds.
        super.setScaleType(ScaleType.FIT_XY);
        updateDrawableAttrs();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        mDrawable = RoundedDrawable.fromDrawable(drawable);
        updateDrawableAttrs();
        super.setImageDrawable(mDrawable);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        setImageDrawable(bm == null ? null : new RoundedDrawable(bm));
    }

    @Override
    public void setImageResource(int resId) {
        Drawable drawable = null;
        if (resId != 0) {
            try {
                drawable = getResources().getDrawable(resId);
            } catch (Resources.NotFoundException e) {
                drawable = null;
            }
        }
        setImageDrawable(drawable);
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        if (scaleType == null) {
            return;
        }
        mScaleType = scaleType;
        super.setScaleType(ScaleType.FIT_XY);
        updateDrawableAttrs();
        invalidate();
    }

    @Override
    public ScaleType getScaleType() {
        return mScaleType != null ? mScaleType : super.getScaleType();
    }

    public void setCornerRadius(float radius) {
        mCornerRadius = radius;
        updateDrawableAttrs();
        invalidate();
    }

    public void setBorderColor(int color) {
        mBorderColor = color;
        updateDrawableAttrs();
        invalidate();
    }

    /**
     * Cancels a pending load and forgets the url, so the same url loads again next time.
     */
    public void reset() {
        ImageLoader.getInstance().cancelDisplayTask(this);
        setImageUrl(null, (com.android.volley.toolbox.ImageLoader) null);
    }

    private void updateDrawableAttrs() {
        if (mDrawable instanceof RoundedDrawable) {
            RoundedDrawable rd = (RoundedDrawable) mDrawable;
            rd.setScaleType(mScaleType);
            rd.setCornerRadius(mCornerRadius);
            rd.setOval(mOval);
            rd.setBorderWidth(mBorderWidth);
            rd.setBorderColor(mBorderColor);
        }
    }
}
