/*
 * Scrolling is kept as an offset: gestures change mNextX (a drag directly, a fling through the
 * Scroller) and request a layout, and onLayout turns the difference from mCurrentX into dx. It
 * then moves off-screen children into a reuse queue, fills gaps on both sides from the adapter and
 * positions the children. A running fling posts another requestLayout after each pass until the
 * Scroller finishes. mMaxX stays unbounded until the last item has been added.
 */
package com.caldevio.kada.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

import se.emilsjolander.flipview.FlipView;

/**
 * A list that lays its items out side by side and scrolls horizontally (drag and fling),
 * recycling the items that leave the screen. While it is dragged it keeps the page container
 * (the ViewPager or FlipView set on it) from taking the gesture for a page turn.
 */
public class HorizontialListView extends AdapterView<ListAdapter> {
    private ListAdapter mAdapter;
    /**
     * Adapter position just left of the first child; -1 while the first item is shown.
     */
    private int mLeftViewIndex = -1;
    /**
     * Adapter position of the next item to add on the right.
     */
    private int mRightViewIndex = 0;
    /**
     * Scroll offset applied at the last layout; mNextX is the target for the next one.
     */
    private int mCurrentX;
    private int mNextX;
    /**
     * Largest scroll offset; stays Integer.MAX_VALUE until fillListRight adds the last item.
     */
    private int mMaxX = Integer.MAX_VALUE;
    /**
     * Left position of the first child relative to the list, zero or negative.
     */
    private int mDisplayOffset = 0;
    /**
     * Set by the observer so the next onLayout rebuilds the children at the current scroll offset.
     */
    private boolean mDataChanged = false;
    private final Scroller mScroller;
    private final GestureDetector mGesture;
    /**
     * Views removed off screen, handed back to the adapter as convertView.
     */
    private final Queue<View> mRemovedViewQueue = new LinkedList<View>();
    private ViewPager mViewPager;
    private View mFlipView;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // Invalidation drops the scroll position and all children.
            reset();
            invalidate();
            requestLayout();
        }
    };

    /**
     * Posted after a layout while the Scroller still runs, so each frame of a fling gets another
     * layout pass.
     */
    private final Runnable mRequestLayout = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    public HorizontialListView(Context context) {
        this(context, null);
    }

    public HorizontialListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGesture = new GestureDetector(context, mOnGesture);
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
    }

    public void setFlipView(FlipView flipView) {
        mFlipView = flipView;
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // A new adapter starts again from the first item at offset 0.
        reset();
    }

    @Override
    public View getSelectedView() {
        // Items are tapped, never selected.
        return null;
    }

    @Override
    public void setSelection(int position) {
        // Items are tapped, never selected.
    }

    /**
     * Synchronized like onLayout and the fling and scroll callbacks, which share the scroll
     * fields.
     */
    private synchronized void reset() {
        mLeftViewIndex = -1;
        mRightViewIndex = 0;
        mDisplayOffset = 0;
        mCurrentX = 0;
        mNextX = 0;
        mMaxX = Integer.MAX_VALUE;
        mScroller.forceFinished(true);
        // In-layout removal avoids a layout request per child; the requestLayout that follows
        // rebuilds once.
        removeAllViewsInLayout();
        requestLayout();
    }

    private void addAndMeasureChild(View child, int viewPos) {
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            // Items default to their own width and the list's full height.
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }
        addViewInLayout(child, viewPos, params, true);
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // A fixed width is measured exactly, any other width up to the list's width; height
        // follows the same rule with the padded height, exact for MATCH_PARENT.
        int widthSpec = params.width > 0
                ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST);
        int heightSpec = params.height > 0
                ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(height, params.height == LayoutParams.MATCH_PARENT
                ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        child.measure(widthSpec, heightSpec);
    }

    @Override
    protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            return;
        }
        if (mDataChanged) {
            // After a data change the children are rebuilt from scratch, but the old scroll offset
            // becomes the target, so the list stays where it was.
            int oldCurrentX = mCurrentX;
            reset();
            mNextX = oldCurrentX;
            mDataChanged = false;
        }
        // A running fling supplies the new target.
        if (mScroller.computeScrollOffset()) {
            mNextX = mScroller.getCurrX();
        }
        // Clamping to 0..mMaxX also stops a fling that hits either end.
        if (mNextX <= 0) {
            mNextX = 0;
            mScroller.forceFinished(true);
        }
        if (mNextX >= mMaxX) {
            mNextX = mMaxX;
            mScroller.forceFinished(true);
        }

        // dx is how far the children move this pass: a drag that raises mNextX from 100 to 130
        // gives dx = -30, moving every child 30 px left.
        int dx = mCurrentX - mNextX;
        // Removing first fills the reuse queue that fillList draws from, and positionItems needs
        // the final set of children.
        removeNonVisibleItems(dx);
        fillList(dx);
        positionItems(dx);
        mCurrentX = mNextX;

        if (!mScroller.isFinished()) {
            post(mRequestLayout);
        }
    }

    private void fillList(int dx) {
        int edge = 0;
        View child = getChildAt(getChildCount() - 1);
        if (child != null) {
            edge = child.getRight();
        }
        fillListRight(edge, dx);

        edge = 0;
        child = getChildAt(0);
        if (child != null) {
            edge = child.getLeft();
        }
        fillListLeft(edge, dx);
    }

    private void fillListRight(int rightEdge, int dx) {
        // Adds items while the right edge, after the move by dx, is still inside the view and
        // items remain.
        while (rightEdge + dx < getWidth() && mRightViewIndex < mAdapter.getCount()) {
            View child = mAdapter.getView(mRightViewIndex, mRemovedViewQueue.poll(), this);
            addAndMeasureChild(child, -1);
            rightEdge += child.getMeasuredWidth();
            // Example for mMaxX: at offset 200, with the last item's right edge at 900 px in a 480
            // px wide view, the limit is 200 + 900 - 480 = 620.
            if (mRightViewIndex == mAdapter.getCount() - 1) {
                // The last item is in: the list can scroll no further than its right edge.
                mMaxX = Math.max(0, mCurrentX + rightEdge - getWidth());
            }
            mRightViewIndex++;
        }
    }

    private void fillListLeft(int leftEdge, int dx) {
        // Each item added on the left moves mDisplayOffset left by its width, so positionItems
        // starts from the new first child.
        while (leftEdge + dx > 0 && mLeftViewIndex >= 0) {
            View child = mAdapter.getView(mLeftViewIndex, mRemovedViewQueue.poll(), this);
            addAndMeasureChild(child, 0);
            leftEdge -= child.getMeasuredWidth();
            mLeftViewIndex--;
            mDisplayOffset -= child.getMeasuredWidth();
        }
    }

    private void removeNonVisibleItems(int dx) {
        View child = getChildAt(0);
        // A child is gone once its right edge after the move is at or left of 0; its width is
        // added to mDisplayOffset so the remaining children keep their place.
        while (child != null && child.getRight() + dx <= 0) {
            mDisplayOffset += child.getMeasuredWidth();
            mRemovedViewQueue.offer(child);
            removeViewInLayout(child);
            mLeftViewIndex++;
            child = getChildAt(0);
        }
        child = getChildAt(getChildCount() - 1);
        // On the right, a child whose left edge lands at or past the width is dropped and
        // mRightViewIndex steps back so the item is fetched again later.
        while (child != null && child.getLeft() + dx >= getWidth()) {
            mRemovedViewQueue.offer(child);
            removeViewInLayout(child);
            mRightViewIndex--;
            child = getChildAt(getChildCount() - 1);
        }
    }

    private void positionItems(int dx) {
        if (getChildCount() > 0) {
            // Children are laid out in a row from mDisplayOffset, each as wide as measured and
            // aligned to the top padding.
            mDisplayOffset += dx;
            int left = mDisplayOffset;
            int top = getPaddingTop();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int childWidth = child.getMeasuredWidth();
                child.layout(left, top, left + childWidth, top + child.getMeasuredHeight());
                left += childWidth;
            }
        }
    }

    /**
     * Asks the parent chain and, when set, the ViewPager and FlipView not to intercept the rest of
     * this gesture.
     */
    private void keepGestureFromPages() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (mViewPager != null) {
            mViewPager.requestDisallowInterceptTouchEvent(true);
        }
        if (mFlipView instanceof ViewGroup) {
            ((ViewGroup) mFlipView).requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The gesture detector sees every event even when a child handled it, so drags over items
        // still scroll.
        boolean handled = super.dispatchTouchEvent(ev);
        handled |= mGesture.onTouchEvent(ev);
        return handled;
    }

    private final GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A touch stops a running fling where it is.
            mScroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            synchronized (HorizontialListView.this) {
                // Velocity is negated because a finger moving right must lower the offset; the
                // fling stays within 0..mMaxX.
                mScroller.fling(mNextX, 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
            }
            requestLayout();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Only a mostly horizontal move claims the gesture from the page container; a mostly
            // vertical one leaves it free for a page turn.
            if (Math.abs(distanceX) >= Math.abs(distanceY)) {
                keepGestureFromPages();
            }
            synchronized (HorizontialListView.this) {
                // distanceX is the previous x minus the current one, so dragging left gives a
                // positive value that raises the offset.
                mNextX += (int) distanceX;
            }
            requestLayout();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Rect rect = new Rect();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.getHitRect(rect);
                if (rect.contains((int) e.getX(), (int) e.getY())) {
                    // Child i shows adapter position mLeftViewIndex + 1 + i; with mLeftViewIndex 4
                    // the third child (i = 2) is position 7.
                    int position = mLeftViewIndex + 1 + i;
                    performItemClick(child, position, mAdapter.getItemId(position));
                    return true;
                }
            }
            // A tap that hits no child is not consumed.
            return false;
        }
    };
}
