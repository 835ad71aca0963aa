// Small working replacement of the FlipView library: adapter pages, turned one at a time by a horizontal swipe/fling or flipTo/smoothFlipTo.
package se.emilsjolander.flipview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

/**
 * Shows one page of its adapter at a time. A swipe to the left (or a fling) turns to the next
 * page, a swipe to the right to the previous one; the page turns about its vertical axis.
 */
public class FlipView extends FrameLayout {

    public interface OnFlipListener {
        /** The page at position became the current page. */
        void onFlippedToPage(FlipView v, int position, long id);
    }

    private static final int FLIP_DURATION_MS = 300;
    private static final int SNAP_BACK_DURATION_MS = 150;
    private static final float EDGE_MAX_ANGLE = 15f;

    private ListAdapter mAdapter;
    private int mCurrentPage = -1;
    private View mCurrentView;
    private int mCurrentViewType = Adapter.IGNORE_ITEM_VIEW_TYPE;
    private final SparseArray<View> mScrap = new SparseArray<View>();
    private OnFlipListener mOnFlipListener;
    private ValueAnimator mFlipAnimator;
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mDownY;
    private boolean mDragging;
    private int mTouchSlop;
    private int mMinFlingVelocity;

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged();
        }

        @Override
        public void onInvalidated() {
            dataChanged();
        }
    };

    public FlipView(Context context) {
        this(context, null);
    }

    public FlipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlipView(Context context, AttributeSet attrs, int defStyle) {
        // The attrs and defStyle values only reach FrameLayout, so any flip orientation set in XML
        // has no effect and pages always turn about the vertical axis, driven by horizontal
        // swipes. The FlipView library instead reads its orientation attribute here, and that
        // attribute makes it flip vertically by default.
        super(context, attrs, defStyle);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    /** Sets the pages and shows the first one. */
    public void setAdapter(ListAdapter adapter) {
        finishFlip();
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        removeAllViews();
        mCurrentView = null;
        mCurrentViewType = Adapter.IGNORE_ITEM_VIEW_TYPE;
        mScrap.clear();
        mCurrentPage = -1;
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataSetObserver);
            if (adapter.getCount() > 0) {
                showPage(0);
            }
        }
    }

    public ListAdapter getAdapter() {
        return mAdapter;
    }

    public int getPageCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    /** The page shown, or -1 when there are no pages. */
    public int getCurrentPage() {
        return mCurrentPage;
    }

    /** Shows the page at once; a page out of range is ignored. */
    public void flipTo(int page) {
        finishFlip();
        // A page outside 0..getPageCount()-1 just returns here, and so does the page already
        // shown. The FlipView library throws IllegalArgumentException for a page that does not
        // exist.
        if (page < 0 || page >= getPageCount() || page == mCurrentPage) {
            return;
        }
        showPage(page);
        notifyFlipped();
    }

    /** Turns to the page with an animation; a page out of range is ignored. */
    public void smoothFlipTo(int page) {
        finishFlip();
        // As in flipTo, an out-of-range page is silently ignored here, where the FlipView library
        // throws IllegalArgumentException.
        if (page < 0 || page >= getPageCount() || page == mCurrentPage) {
            return;
        }
        startFlip(page, 0f);
    }

    public void setOnFlipListener(OnFlipListener listener) {
        mOnFlipListener = listener;
    }

    private void dataChanged() {
        finishFlip();
        int count = getPageCount();
        if (count == 0) {
            removeAllViews();
            mCurrentView = null;
            mCurrentViewType = Adapter.IGNORE_ITEM_VIEW_TYPE;
            mCurrentPage = -1;
            return;
        }
        showPage(Math.max(0, Math.min(mCurrentPage, count - 1)));
    }

    /** Binds the page's view (reusing a view of the same type) and makes it the only child. */
    private void showPage(int page) {
        int type = mAdapter.getItemViewType(page);
        View convertView = null;
        if (type >= 0) {
            if (mCurrentView != null && type == mCurrentViewType) {
                convertView = mCurrentView;
            } else {
                convertView = mScrap.get(type);
                mScrap.remove(type);
            }
        }
        View view = mAdapter.getView(page, convertView, this);
        if (view != mCurrentView) {
            if (mCurrentView != null) {
                removeView(mCurrentView);
                if (mCurrentViewType >= 0) {
                    mScrap.put(mCurrentViewType, mCurrentView);
                }
            }
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            addView(view, lp != null ? lp : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        view.setRotationY(0f);
        view.setCameraDistance(8000 * getResources().getDisplayMetrics().density);
        mCurrentView = view;
        mCurrentViewType = type;
        mCurrentPage = page;
    }

    private void notifyFlipped() {
        if (mOnFlipListener != null && mCurrentPage >= 0) {
            mOnFlipListener.onFlippedToPage(this, mCurrentPage, mAdapter.getItemId(mCurrentPage));
        }
    }

    /**
     * Turns the current page away to 90 degrees, swaps in the target page and turns it back to 0.
     * startAngle is where a drag left the current page.
     */
    private void startFlip(final int target, float startAngle) {
        final float direction = target > mCurrentPage ? -1f : 1f;
        final boolean[] swapped = new boolean[1];
        mFlipAnimator = ValueAnimator.ofFloat(0f, 1f);
        mFlipAnimator.setDuration(FLIP_DURATION_MS);
        mFlipAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = animation.getAnimatedFraction();
                if (!swapped[0] && f >= 0.5f) {
                    swapped[0] = true;
                    showPage(target);
                }
                if (mCurrentView != null) {
                    mCurrentView.setRotationY(f < 0.5f ? direction * 180f * f : direction * (180f * f - 180f));
                }
            }
        });
        mFlipAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mFlipAnimator = null;
                if (!swapped[0]) {
                    swapped[0] = true;
                    showPage(target);
                }
                if (mCurrentView != null) {
                    mCurrentView.setRotationY(0f);
                }
                notifyFlipped();
            }
        });
        mFlipAnimator.setCurrentFraction(Math.min(0.5f, Math.abs(startAngle) / 180f));
        mFlipAnimator.start();
    }

    /** Ends a running flip at once, on its target page. */
    private void finishFlip() {
        if (mFlipAnimator != null) {
            mFlipAnimator.end();
        }
    }

    private void snapBack() {
        if (mCurrentView != null) {
            mCurrentView.animate().rotationY(0f).setDuration(SNAP_BACK_DURATION_MS).start();
        }
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void releaseVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private boolean startDragIfNeeded(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
            mDragging = true;
            mDownX = ev.getX();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return mDragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getPageCount() == 0) {
            return false;
        }
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                finishFlip();
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfNeeded(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                releaseVelocityTracker();
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getPageCount() == 0 || mCurrentView == null) {
            return false;
        }
        trackVelocity(ev);
        float dx = ev.getX() - mDownX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                finishFlip();
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (startDragIfNeeded(ev)) {
                    dx = ev.getX() - mDownX;
                    float angle = Math.max(-90f, Math.min(90f, dx / Math.max(1, getWidth()) * 90f));
                    boolean hasPage = dx < 0 ? mCurrentPage < getPageCount() - 1 : mCurrentPage > 0;
                    if (!hasPage) {
                        angle = Math.max(-EDGE_MAX_ANGLE, Math.min(EDGE_MAX_ANGLE, angle));
                    }
                    mCurrentView.setRotationY(angle);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float vx = mVelocityTracker.getXVelocity();
                    boolean next = dx < 0 && (-dx > getWidth() / 3f || vx < -mMinFlingVelocity);
                    boolean previous = dx > 0 && (dx > getWidth() / 3f || vx > mMinFlingVelocity);
                    if (next || previous) {
                        int target = mCurrentPage + (next ? 1 : -1);
                        if (target >= 0 && target < getPageCount()) {
                            startFlip(target, mCurrentView.getRotationY());
                        } else {
                            snapBack();
                        }
                    } else {
                        snapBack();
                    }
                }
                mDragging = false;
                releaseVelocityTracker();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    snapBack();
                }
                mDragging = false;
                releaseVelocityTracker();
                return true;
        }
        return true;
    }
}
