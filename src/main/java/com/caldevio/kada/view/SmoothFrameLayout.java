/*
 * Animates this layout from a full-width strip, at the Y and height given in setOriginalInfo, to
 * full screen size at the top. setOriginalInfo must come before the first startTransform.
 * initTransform builds the start and end rectangles only once, from those values and the screen
 * size read in init, and reuses them on later calls. startTransform animates top, width and height
 * over 3 seconds, writing them to the layout params and Y on each frame. When the animation ends
 * it reports STATE_TRANSFORM_IN to the listener.
 */
package com.caldevio.kada.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.caldevio.KaDaApplication;
import com.caldevio.utils.ScreenUtil;

/**
 * FrameLayout with transform feature.
 * To start transform, call startTransform.
 *
 * */
public class SmoothFrameLayout extends FrameLayout {
    /**
     * State codes handed to TransformListener; startTransform reports STATE_TRANSFORM_IN.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_TRANSFORM_IN = 1;
    private static final int STATE_TRANSFORM_OUT = 2;
    /**
     * Height and Y of the starting strip, set by setOriginalInfo and read once by initTransform.
     */
    int height;
    float startY;
    private int mState = STATE_NORMAL;
    private boolean mTransformStart = false;
    private Paint mPaint;
    private Matrix mSmoothMatrix;
    /**
     * Alpha byte 0, so this fill color is fully transparent.
     */
    private final int mBgColor = 0x00ffffff;
    private int screenWidth;
    private int screenHeight;
    private TransformListener mTransformListener;
    private Transfrom mTransfrom;
    private float mOriginalLocationX;
    private float mOriginalLocationY;
    private int mOriginalWidth;
    private int mOriginalHeight;

    public SmoothFrameLayout(Context context) {
        super(context);
        init();
    }

    public SmoothFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SmoothFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Screen size is read once, at construction, through the application instance, and fixes
        // the end rectangle.
        screenHeight = ScreenUtil.getScreenHeight(KaDaApplication.getInstance());
        screenWidth = ScreenUtil.getScreenWidth(KaDaApplication.getInstance());
        mSmoothMatrix = new Matrix();

        mPaint = new Paint();
        mPaint.setColor(mBgColor);
        mPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Must precede the first startTransform; values given after initTransform has run are not
     * picked up.
     */
    public void setOriginalInfo(float startY, int height){
        this.startY = startY;
        this.height = height;
    }



    /**
     * Reads the internal status_bar_height resource id through reflection and converts it to
     * pixels; any exception is printed and 0 is returned.
     */
    public static int getStatusBarHeight(Context context) {
        int height = 0;
        try {
            Class<?> methodDraw = Class.forName("com.android.internal.R$dimen");
            Object object = methodDraw.newInstance();
            int dp = Integer.parseInt(methodDraw.getField("status_bar_height").get(object).toString());
            height = context.getResources().getDimensionPixelSize(dp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return height;
    }

    /**
     * Runs its body only while mTransfrom is null, so the rectangles reflect startY and height as
     * they were at the first startTransform.
     */
    private void initTransform() {
        if(mTransfrom == null){
            mTransfrom = new Transfrom();
            float xSScale = 1.0f;
            // Start height relative to the screen; for example 480 on a 1920 screen gives 0.25,
            // and the smaller of the two, 0.25, becomes startScale.
            float ySScale = height / (float)screenHeight;
            float startScale = xSScale > ySScale ? ySScale : xSScale;

            float xEScale = 1.0f;
            float yEScale = 1.0f;
            // The end state is full size on both axes, so endScale is 1.
            float endScale = xEScale < yEScale ? xEScale : yEScale;

            mTransfrom.startScale = startScale;
            mTransfrom.startXScale = xSScale;
            mTransfrom.startYScale = ySScale;
            mTransfrom.endScale = endScale;
            mTransfrom.endXScale = xEScale;
            mTransfrom.endYScale = yEScale;

            // Start: left 0, at startY, full screen width, with the original strip height.
            mTransfrom.startRect = new LocationSizeF();
            mTransfrom.startRect.left = 0;
            mTransfrom.startRect.top = startY;
            mTransfrom.startRect.width = screenWidth;
            mTransfrom.startRect.height= height;


            // End: the whole screen, anchored at the top-left corner.
            mTransfrom.endRect = new LocationSizeF();
            int bitmapEndWidth = screenWidth;
            int bitmapEndHeight = screenHeight;

            mTransfrom.endRect.left = 0;
            mTransfrom.endRect.top = 0;
            mTransfrom.endRect.width = bitmapEndWidth;
            mTransfrom.endRect.height= bitmapEndHeight;
        }
    }

    public void startTransform() {
        initTransform();
        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setDuration(3000);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        // Each holder is named so the update listener can read its value by that name; width and
        // height use ofInt to match the int layout params.
        PropertyValuesHolder p0 = PropertyValuesHolder.ofFloat("scale", mTransfrom.startScale, mTransfrom.endScale);
        PropertyValuesHolder p00 = PropertyValuesHolder.ofFloat("left", mTransfrom.startRect.left, mTransfrom.endRect.left);
        PropertyValuesHolder p01 = PropertyValuesHolder.ofFloat("top", mTransfrom.startRect.top, mTransfrom.endRect.top);
        PropertyValuesHolder p1 = PropertyValuesHolder.ofInt("width", mTransfrom.startRect.width, mTransfrom.endRect.width);
        PropertyValuesHolder p2 = PropertyValuesHolder.ofInt("height", mTransfrom.startRect.height, mTransfrom.endRect.height);
        valueAnimator.setValues(p0, p00, p01, p1, p2);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public synchronized void onAnimationUpdate(ValueAnimator animation) {
                int width = (Integer) animation.getAnimatedValue("width");
                int height = (Integer) animation.getAnimatedValue("height");
                // Each frame sets the size, laid out again, and the Y position, then redraws.
                getLayoutParams().width = width;
                getLayoutParams().height = height;
                requestLayout();
                float y = (Float) animation.getAnimatedValue("top");
                SmoothFrameLayout.this.setY(y);
                invalidate();
            }
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Without a listener, completion is not reported.
                if (mTransformListener != null) {
                    mTransformListener.onTransformComplete(STATE_TRANSFORM_IN);
                }
            }
        });
        valueAnimator.start();
    }

    public void setOnTransformListener(TransformListener transformListener) {
        mTransformListener = transformListener;
    }

    public interface TransformListener {
        public void onTransformComplete(int state);
    }

    /**
     * Position in floats and size in ints; all fields are primitives, so clone yields an
     * independent copy.
     */
    private class LocationSizeF implements Cloneable{
        float left;
        float top;
        int width;
        int height;

        @Override
        public String toString() {
            return "[left:" + left + " top:" + top + " width:" + width + " height:" + height + "]";
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    /**
     * Holds the fixed start and end values and a current scale and rect.
     */
    private class Transfrom{
        float startScale;
        float startXScale;
        float startYScale;
        float endScale;
        float endXScale;
        float endYScale;
        float scale;
        float scaleX;
        float scaleY;

        LocationSizeF startRect;
        LocationSizeF endRect;
        LocationSizeF rect;

        /**
         * Copies the start values into the current ones; the rect is cloned so that edits to it
         * leave startRect intact.
         */
        void initStartIn() {
            this.scale = this.startScale;
            this.scaleX = this.startXScale;
            this.scaleY = this.startYScale;
            try {
                this.rect = (LocationSizeF) this.startRect.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Same as initStartIn, but starts from the end values.
         */
        void initStartOut() {
            this.scale = this.endScale;
            this.scaleX = this.endXScale;
            this.scaleY = this.endYScale;
            try {
                this.rect = (LocationSizeF) this.endRect.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
    }
}
