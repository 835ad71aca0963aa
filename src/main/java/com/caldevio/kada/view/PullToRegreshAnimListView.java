/*
 * Pull-to-zoom list: a banner frame is added as the inner list's first header, and dragging down
 * while that header is fully shown stretches its height between banner_height and twice that.
 * onTouchEvent tracks the pointer and rescales the header through its layout params. On release,
 * finishPull fires the refresh listener if the stretch passed 1.2 and animates the height back to
 * rest. mScale carries the last applied stretch from the move handling to the release and the
 * settle animation. An internal scroll listener, installed in init, shifts the banner pager while
 * the header scrolls off and forwards each callback to the listener given through
 * setOnScrollListener.
 */
package com.caldevio.kada.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.caldevio.kada.R;
import com.caldevio.kada.ui.viewholder.BannerViewHolder;

/**
 * Simple Animation Listview with a cover pic. The width of CoverPic is not changed while scrolling.
 */
public class PullToRegreshAnimListView extends PullToRefreshListView {

    /**
     * Sentinel pointer id, matching the -1 that findPointerIndex returns for a pointer not in the
     * event.
     */
    private static final int INVALID_POINTER = -1;
    private static final int MIN_SETTLE_DURATION = 200;
    /**
     * Quintic ease-out, (t-1)^5+1, which moves fast at first and slows into the end; for example
     * t=0.5 gives 1-0.03125=0.96875, so the pull-back is nearly done halfway through its duration.
     */
    private static final Interpolator sInterpolator = new Interpolator() {
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t * t * t + 1.0f;
        }
    };
    /**
     * Upper bound of the stretch: the header never grows beyond twice banner_height.
     */
    final private float mMaxScale = 2;
    /**
     * The stretch must exceed this at release for onRefresh to fire.
     */
    final private float REFRESH_SCALE = 1.2f;
    protected int mActivePointerId = INVALID_POINTER;
    private OnScrollListener mScrollListener;
    private FrameLayout mHeaderContainer;
    private ViewPager mHeaderView;
    private int mHeaderHeight;
    private int mScreenHeight;
    private int mScreenWidth;
    private int mTouchSlop;
    private float mLastMotionX;
    private float mLastMotionY;
    /**
     * Last clamped stretch applied during a move, read by finishPull and pullBackAnimation.
     */
    private float mScale;
    /**
     * Ratio of header bottom to resting height at ACTION_DOWN, then replaced by each damped scale
     * while stretching.
     */
    private float mLastScale;
    private BannerViewHolder bannerViewHolder;
    /**
     * Set on each down so that the first stretching move sends exactly one ACTION_CANCEL to the
     * parent handling.
     */
    private boolean isNeedCancelParent;

    public PullToRegreshAnimListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRegreshAnimListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The header is the banner's frame, at its resting height banner_height.
     */
    private void init(Context context) {
        // The cast below needs an Activity context; any other context throws ClassCastException
        // here.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        bannerViewHolder = new BannerViewHolder(context);
        mHeaderContainer = (FrameLayout) bannerViewHolder.initView();
        mHeaderHeight = (int) context.getResources().getDimension(R.dimen.banner_height);
        // AbsListView.LayoutParams because the frame is a list header; its height is later
        // rewritten by touch handling and the settle animation.
        mHeaderContainer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeaderHeight));
        mHeaderView = bannerViewHolder.getViewPager();

        // As a list child, the header's getBottom equals mHeaderHeight when fully shown at rest,
        // is smaller while scrolled off and larger while stretched, which the touch and scroll
        // code compare against.
        getRefreshableView().addHeaderView(mHeaderContainer);
        // Goes to super because this class's own setOnScrollListener only stores the outside
        // listener.
        super.setOnScrollListener(new InternalScrollerListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                final int index = MotionEventCompat.getActionIndex(ev);
                mActivePointerId = MotionEventCompat.getPointerId(ev, index);
                if (mActivePointerId == INVALID_POINTER) break;

                mLastMotionX = MotionEventCompat.getX(ev, index);
                mLastMotionY = MotionEventCompat.getY(ev, index);
                abortAnimation();
                // For example, bottom 300 with resting height 300 gives 1; a header still
                // stretched to 450 gives 1.5.
                mLastScale = mHeaderContainer.getBottom() / (float) mHeaderHeight;
                isNeedCancelParent = true;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final int index = MotionEventCompat.getActionIndex(ev);
                mActivePointerId = MotionEventCompat.getPointerId(ev, index);

                if (mActivePointerId == INVALID_POINTER) {
                    finishPull();
                    isNeedCancelParent = true;
                    break;
                }
                // While the header is partly scrolled off, the list scrolls normally; keeping
                // mLastMotionY current makes dy start from here once the header is fully shown.
                if (mHeaderContainer.getBottom() < mHeaderHeight) {
                    mLastMotionY = MotionEventCompat.getY(ev, index);
                    return super.onTouchEvent(ev);
                }
                ViewGroup.LayoutParams localLayoutParams = mHeaderContainer.getLayoutParams();
                float y = MotionEventCompat.getY(ev, index);

                float dy = y - mLastMotionY;
                // Target ratio if the header followed the finger: bottom 300, height 300, drag 60
                // down gives 360/300 = 1.2.
                float nextScale = (y - mLastMotionY + mHeaderContainer.getBottom()) / (float) mHeaderHeight;
                // Halfway between the previous and target ratio; with the numbers above,
                // (1.2-1)/2+1 = 1.1, which exceeds mLastScale and enters the stretch branch.
                float scale = (nextScale - mLastScale) / 2 + mLastScale;

                // Stretch when already stretched or pulling down; otherwise an upward drag at rest
                // pins the header to its resting height and lets the list scroll.
                if (mLastScale > 1 || scale > mLastScale) {
                    // Damping: half the finger movement, shrunk by rest/current height so the pull
                    // stiffens; dy 60 at height 300 gives 30, so 330/300 = 1.1, while dy 60 at
                    // height 450 gives 20, so 470/300 ≈ 1.57.
                    dy = dy * 0.5f * (mHeaderHeight * 1.f / localLayoutParams.height);
                    nextScale = (float) (localLayoutParams.height + dy) / mHeaderHeight;
                    mLastScale = nextScale;
                    scale = nextScale;
                } else {
                    localLayoutParams.height = mHeaderHeight;
                    mHeaderContainer.setLayoutParams(localLayoutParams);
                    return super.onTouchEvent(ev);
                }
                // Clamped to 1..2; scale 1.1 sets a height of 330 on a 300 banner.
                mScale = clamp(scale, 1.f, mMaxScale);
                localLayoutParams.height = (int) (mHeaderHeight * mScale);
                mHeaderContainer.setLayoutParams(localLayoutParams);
                mLastMotionY = y;
                // The cancel stops the list's own drag handling, so it does not scroll while the
                // header is being stretched.
                if (isNeedCancelParent) {
                    isNeedCancelParent = false;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                // Consumed, so super never sees stretching moves.
                return true;
            }
            case MotionEvent.ACTION_UP: {
                // After finishPull, falls through to super so the list receives the up event.
                finishPull();
                break;
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Stores the listener only; InternalScrollerListener calls it after its own work.
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mScrollListener = l;
    }

    private void abortAnimation() {
    }

    /**
     * Only a stretched header needs settling; for example mScale 1.1 just animates back, while 1.3
     * also calls onRefresh first.
     */
    private void finishPull() {
        mActivePointerId = INVALID_POINTER;
        if (mHeaderContainer.getBottom() > mHeaderHeight) {
            if (mScale > REFRESH_SCALE && mRefreshListener != null) {
                mRefreshListener.onRefresh();
            }
            pullBackAnimation();
        }
    }

    private void pullBackAnimation() {
        // Animates the stretch ratio from its current value back to 1, resizing the header on each
        // frame.
        ValueAnimator animator = ValueAnimator.ofFloat(mScale, 1.0f);
        animator.setInterpolator(sInterpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = (Float) animation.getAnimatedValue();
                ViewGroup.LayoutParams params = mHeaderContainer.getLayoutParams();
                params.height = (int) (mHeaderHeight * scale);
                mHeaderContainer.setLayoutParams(params);
            }
        });
        // Duration grows with the stretch: 200 ms times mScale, so 2.0 gives 400 ms and 1.1 gives
        // 220 ms.
        animator.setDuration((long) (MIN_SETTLE_DURATION * mScale));
        animator.start();
    }

    /**
     * Returns -1 when the pointer id is absent from the event, and also clears mActivePointerId in
     * that case.
     */
    private int getPointerIndex(MotionEvent ev, int id) {
        int activePointerIndex = MotionEventCompat.findPointerIndex(ev, id);
        if (activePointerIndex == -1) mActivePointerId = INVALID_POINTER;
        return activePointerIndex;
    }

    /**
     * This view's own refresh callback, triggered only by the pull-to-zoom release in finishPull.
     */
    private OnRefreshListener mRefreshListener;

    public void setOnRefreshListener(OnRefreshListener l) {
        mRefreshListener = l;
    }

    /**
     * Returns the banner ViewPager inside the header frame.
     */
    public ViewPager getHeaderImageView() {
        return mHeaderView;
    }

    private float clamp(float value, float min, float max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * scrollY of listview
     */
    public int getScrolledY() {
        // No children yet, so nothing has scrolled.
        if (getRefreshableView().getChildAt(0) == null) {
            return 0;
        }
        int firstPos = getRefreshableView().getFirstVisiblePosition();
        // Estimates rows above as firstPos times the first visible child's height, plus the header
        // height once past position 0; for example firstPos 3, top -20, height 100, header 300
        // gives 20+300+300 = 620.
        int scrollY = -getRefreshableView().getChildAt(0).getTop() + firstPos * getRefreshableView().getChildAt(0).getHeight() + (firstPos >= 1 ? mHeaderHeight : 0);
        return scrollY;
    }

    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * Adds a parallax shift of the banner to scroll events, then passes each callback on to
     * mScrollListener.
     */
    private class InternalScrollerListener implements OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (mScrollListener != null) {
                mScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view,
                             int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            // Shift the header content slower than the list while it scrolls out of view
            float diff = mHeaderHeight - mHeaderContainer.getBottom();
            // diff is how far the header has scrolled off; bottom 200 on a 300 header gives diff
            // 100, so the pager content is offset by 30 px. When the header is fully shown,
            // stretched or fully gone, the offset is reset to 0.
            if (diff > 0 && diff < mHeaderHeight) {
                int adjsted = (int) (diff * 0.3);
                mHeaderView.scrollTo(0, -adjsted);
            } else {
                if (mHeaderView.getScrollY() != 0) {
                    mHeaderView.scrollTo(0, 0);
                }
            }
            if (mScrollListener != null) {
                mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    }
}
