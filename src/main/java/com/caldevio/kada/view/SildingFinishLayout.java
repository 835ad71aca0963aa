/*
 * Lets a rightward finger drag slide this layout's content off to the right. A drag is taken over
 * in onInterceptTouchEvent, or handled directly in onTouchEvent when no child consumed the touch,
 * and scrolls the content with the finger. On release a Scroller animates either out by the full
 * width or back to rest, and computeScroll steps it frame by frame. Only the outward animation
 * calls the listener, when it ends. mFinishing blocks new drags once the slide-out has started.
 */
package com.caldevio.kada.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.Scroller;

/**
 * A layout whose content follows a finger dragged to the right from the touch view. Let go
 * past a third of the width, the content slides out and the listener is told (the screen
 * then finishes); otherwise it slides back.
 */
public class SildingFinishLayout extends RelativeLayout {
    private final int mTouchSlop;
    private final Scroller mScroller;
    private View mTouchView;
    private OnSildingFinishListener mListener;
    /**
     * Raw screen coordinates of the down event, used to measure how far the whole gesture has
     * travelled.
     */
    private int mDownX;
    private int mDownY;
    /**
     * Raw x of the last handled event, so each move scrolls only by the change since then.
     */
    private int mLastX;
    private boolean mSliding;
    private boolean mFinishing;
    private boolean mDownInTouchView;

    public SildingFinishLayout(Context context) {
        this(context, null);
    }

    public SildingFinishLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SildingFinishLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mScroller = new Scroller(context);
    }

    public interface OnSildingFinishListener {
        void onSildingFinish();
    }

    public void setOnSildingFinishListener(OnSildingFinishListener listener) {
        mListener = listener;
    }

    /** Only drags that start on this view slide the layout; null means anywhere. */
    public void setTouchView(View touchView) {
        mTouchView = touchView;
    }

    private boolean isInTouchView(MotionEvent ev) {
        if (mTouchView == null) {
            return true;
        }
        Rect rect = new Rect();
        // A touch view that is not visible on screen accepts no drags.
        if (!mTouchView.getGlobalVisibleRect(rect)) {
            return false;
        }
        return rect.contains((int) ev.getRawX(), (int) ev.getRawY());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = (int) ev.getRawX();
                mDownY = (int) ev.getRawY();
                mSliding = false;
                mDownInTouchView = isInTouchView(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) ev.getRawX() - mDownX;
                int dy = (int) ev.getRawY() - mDownY;
                // Claims the gesture only for a rightward move beyond the touch slop that is more
                // horizontal than vertical, so vertical scrolling in children still works.
                if (mDownInTouchView && !mFinishing && dx > mTouchSlop && Math.abs(dy) < dx) {
                    mSliding = true;
                    // Starting from this point keeps the content from jumping by the slop distance
                    // on the first move.
                    mLastX = (int) ev.getRawX();
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = (int) event.getRawX();
                mDownY = (int) event.getRawY();
                mDownInTouchView = isInTouchView(event);
                // Reached when no child took the down; accepting it only in the touch view lets
                // this layout receive the rest of the gesture.
                return mDownInTouchView && !mFinishing;
            case MotionEvent.ACTION_MOVE: {
                int x = (int) event.getRawX();
                if (!mSliding && mDownInTouchView && x - mDownX > mTouchSlop) {
                    mSliding = true;
                }
                if (mSliding) {
                    // Moving right makes delta negative, and a negative scrollX shows the content
                    // shifted right.
                    int delta = mLastX - x;
                    // The content never moves left of where it started.
                    int target = Math.min(0, getScrollX() + delta);
                    scrollTo(target, 0);
                }
                mLastX = x;
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSliding) {
                    mSliding = false;
                    // With a width of 900 the threshold is 300, so a 320px drag slides out and a
                    // 250px drag slides back.
                    if (-getScrollX() >= getWidth() / 3) {
                        scrollOut();
                    } else {
                        scrollBack();
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void scrollOut() {
        mFinishing = true;
        // From scrollX -320 on a 900-wide layout, delta is -580 and the content ends fully off
        // screen at -900.
        int delta = -(getWidth() + getScrollX());
        // Duration in milliseconds equals the distance in pixels, at least 100, giving a steady
        // speed.
        mScroller.startScroll(getScrollX(), 0, delta, 0, Math.max(100, Math.abs(delta)));
        postInvalidate();
    }

    private void scrollBack() {
        int delta = -getScrollX();
        mScroller.startScroll(getScrollX(), 0, delta, 0, Math.max(100, Math.abs(delta)));
        postInvalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
            // The listener fires on the pass where the outward animation reaches its end; a slide
            // back never calls it because mFinishing stays false.
            if (mScroller.isFinished() && mFinishing && mListener != null) {
                mListener.onSildingFinish();
            }
        }
    }
}
