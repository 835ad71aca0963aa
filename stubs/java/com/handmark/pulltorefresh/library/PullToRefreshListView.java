// Small working replacement of the modified Android-PullToRefresh library's PullToRefreshListView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.swipeRefreshLayout.SwipeRefreshAdapterViewBase;

/**
 * A pull-to-refresh wrapper around an {@link InternalListView}. Scroll listeners set on either
 * the wrapper or the list itself are all called.
 */
public class PullToRefreshListView extends SwipeRefreshAdapterViewBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
        getRefreshableView().attach(new ScrollListenerChain(this, this));
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getRefreshableView().attach(new ScrollListenerChain(this, this));
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        return new InternalListView(context);
    }

    /** A list scroll listener under the simple name subclasses of this view use. */
    public interface OnScrollListener extends AbsListView.OnScrollListener {
    }

    /** Same as {@link #setOnScrollListener(AbsListView.OnScrollListener)}. */
    public void setOnScrollListener(OnScrollListener listener) {
        setOnScrollListener((AbsListView.OnScrollListener) listener);
    }

    @Override
    public InternalListView getRefreshableView() {
        return (InternalListView) mRefreshableView;
    }

    /** The list inside; it remembers where a touch that began at the top of the list went down. */
    public static class InternalListView extends ListView {

        private float mFirstLocation = -1;
        private ScrollListenerChain mChain;

        public InternalListView(Context context) {
            super(context);
        }

        void attach(ScrollListenerChain chain) {
            mChain = chain;
            super.setOnScrollListener(chain);
        }

        @Override
        public void setOnScrollListener(AbsListView.OnScrollListener l) {
            if (mChain == null) {
                super.setOnScrollListener(l);
            } else {
                mChain.setOther(l);
            }
        }

        /**
         * The Y of the current touch's ACTION_DOWN when the list showed its top at that moment;
         * -1 otherwise and between touches.
         */
        public float getFirstLoaction() {
            return mFirstLocation;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                boolean atTop = getFirstVisiblePosition() == 0
                        && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
                mFirstLocation = atTop ? ev.getY() : -1;
            }
            boolean handled = super.dispatchTouchEvent(ev);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mFirstLocation = -1;
            }
            return handled;
        }
    }
}
