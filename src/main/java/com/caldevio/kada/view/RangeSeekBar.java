/*
 * Lets the user drag one thumb along a horizontal bar to pick a whole number between fixed limits,
 * and paints the filled part, the thumb and the number above it. Touch events turn the finger's x
 * into a value through the bar geometry, store it in mSelectedMax and redraw. Drawing maps the
 * stored value back to an x with the inverse formula. The listener hears the lower limit and the
 * current value on a programmatic set, at the end of each drag, and optionally on each move that
 * changes the value.
 */
package com.caldevio.kada.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A seek bar with one thumb that selects a whole number from 0 to 250 (how many books or
 * stories to download). The selected range runs from the left end to the thumb; the value is
 * shown above the thumb. Values are handed out as Objects (Integers).
 */
public class RangeSeekBar extends ImageView {
    private static final int ABSOLUTE_MIN = 0;
    private static final int ABSOLUTE_MAX = 250;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final float mThumbRadius;
    private final float mBarHeight;
    /**
     * Stays inside ABSOLUTE_MIN..ABSOLUTE_MAX: setSelectedMaxValue clamps its input and xToValue
     * clamps its ratio.
     */
    private int mSelectedMax = ABSOLUTE_MIN;
    /**
     * When true, moves that change the value also notify; otherwise the listener hears only when
     * the finger lifts or the gesture is cancelled.
     */
    private boolean mNotifyWhileDragging;
    /**
     * Set on ACTION_DOWN so that later MOVE and UP events are tracked only for a gesture this view
     * began.
     */
    private boolean mDragging;
    private OnRangeSeekBarChangeListener mListener;

    public interface OnRangeSeekBarChangeListener {
        /**
         * From this class, minValue is always the Integer ABSOLUTE_MIN and maxValue is the
         * selected Integer.
         */
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue);
    }

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mThumbRadius = dp(12);
        mBarHeight = dp(6);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics()));
        setFocusable(true);
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    public Object getSelectedMaxValue() {
        return Integer.valueOf(mSelectedMax);
    }

    public void setSelectedMaxValue(int value) {
        // Clamps out-of-range input, so 300 becomes 250 and -5 becomes 0, and notifies even when
        // the value did not change.
        mSelectedMax = Math.max(ABSOLUTE_MIN, Math.min(ABSOLUTE_MAX, value));
        invalidate();
        notifyListener();
    }

    public void setNotifyWhileDragging(boolean notify) {
        mNotifyWhileDragging = notify;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        mListener = listener;
    }

    private void notifyListener() {
        if (mListener != null) {
            mListener.onRangeSeekBarValuesChanged(this, Integer.valueOf(ABSOLUTE_MIN), Integer.valueOf(mSelectedMax));
        }
    }

    private float barLeft() {
        // The bar ends are inset by the thumb radius so that a thumb at either end stays fully
        // inside the padding.
        return getPaddingLeft() + mThumbRadius;
    }

    private float barRight() {
        return getWidth() - getPaddingRight() - mThumbRadius;
    }

    private float valueToX(int value) {
        // Linear map from value to pixel: with barLeft 20 and barRight 270, value 100 gives 20 +
        // 250 * 100 / 250 = 120.
        return barLeft() + (barRight() - barLeft()) * (value - ABSOLUTE_MIN) / (float) (ABSOLUTE_MAX - ABSOLUTE_MIN);
    }

    private int xToValue(float x) {
        float width = barRight() - barLeft();
        // Before layout, or when padding and thumb leave no room, the width is zero or less and
        // dividing by it would give NaN or infinity, so the value is kept.
        if (width <= 0) {
            return mSelectedMax;
        }
        // Touches beyond either end clamp to 0 or 1; with barLeft 20 and width 250, x 145 gives
        // ratio 0.5 and value 125.
        float ratio = Math.max(0f, Math.min(1f, (x - barLeft()) / width));
        return Math.round(ABSOLUTE_MIN + ratio * (ABSOLUTE_MAX - ABSOLUTE_MIN));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a width constraint the bar asks for 200dp; otherwise it takes the whole offered
        // width.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) dp(200) : MeasureSpec.getSize(widthMeasureSpec);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // Room for one line of text, the thumb's diameter and a 4dp gap, plus vertical padding.
        int height = (int) (fm.descent - fm.ascent + 2 * mThumbRadius + dp(4)) + getPaddingTop() + getPaddingBottom();
        // An exact height wins over the wanted one, and an AT_MOST limit can only shrink it.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragging = true;
                setPressed(true);
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the gesture once the finger moves,
                    // so horizontal drags keep reaching this view.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // The thumb jumps to the touch point at once rather than needing to be grabbed.
                trackTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    trackTouch(event);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    // Takes the final position, then notifies whatever mNotifyWhileDragging says,
                    // so a listener that skips drag updates still gets the end value.
                    trackTouch(event);
                    mDragging = false;
                    setPressed(false);
                    notifyListener();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void trackTouch(MotionEvent event) {
        int value = xToValue(event.getX());
        if (value != mSelectedMax) {
            mSelectedMax = value;
            invalidate();
            // Only MOVE events notify here; UP and CANCEL leave it to onTouchEvent, so the end of
            // a drag is reported once.
            if (mNotifyWhileDragging && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                notifyListener();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() <= 0) {
            return;
        }
        boolean enabled = isEnabled();
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        // The thumb's centre sits below the text line and a 4dp gap, matching the height asked for
        // in onMeasure.
        float cy = getPaddingTop() + textHeight + dp(4) + mThumbRadius;
        float left = barLeft();
        float right = barRight();
        float thumbX = valueToX(mSelectedMax);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.rgb(221, 221, 221));
        mRect.set(left, cy - mBarHeight / 2, right, cy + mBarHeight / 2);
        canvas.drawRoundRect(mRect, mBarHeight / 2, mBarHeight / 2, mPaint);

        mPaint.setColor(enabled ? Color.rgb(255, 160, 0) : Color.rgb(190, 190, 190));
        mRect.set(left, cy - mBarHeight / 2, thumbX, cy + mBarHeight / 2);
        // The coloured part runs from the left end to the thumb, showing the range from the
        // minimum to the selected value.
        canvas.drawRoundRect(mRect, mBarHeight / 2, mBarHeight / 2, mPaint);

        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(thumbX, cy, mThumbRadius, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(2));
        mPaint.setColor(!enabled ? Color.rgb(190, 190, 190)
                : isPressed() ? Color.rgb(230, 120, 0) : Color.rgb(255, 160, 0));
        // A 2dp stroke centred 1dp inside the radius spans from radius - 2dp to the radius, so the
        // ring stays within the white fill.
        canvas.drawCircle(thumbX, cy, mThumbRadius - dp(1), mPaint);

        mTextPaint.setColor(enabled ? Color.rgb(102, 102, 102) : Color.rgb(170, 170, 170));
        // The ascent is negative, so this baseline puts the top of the text at the top padding,
        // centred over the thumb.
        canvas.drawText(String.valueOf(mSelectedMax), thumbX, getPaddingTop() - fm.ascent, mTextPaint);
    }
}
