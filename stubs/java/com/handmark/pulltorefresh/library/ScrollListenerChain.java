// Small working replacement of the Android-PullToRefresh library: keeps the pull-to-refresh view listening to its list's scrolling.
package com.handmark.pulltorefresh.library;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

/**
 * The scroll listener the list views of this package install on themselves. It calls the
 * pull-to-refresh view first, then a listener set on the list itself, then checks for the end.
 */
final class ScrollListenerChain implements OnScrollListener {

    private final PullToRefreshBase<?> mOwner;
    private final OnScrollListener mOwnerListener;
    private OnScrollListener mOther;
    private int mScrollState = SCROLL_STATE_IDLE;

    ScrollListenerChain(PullToRefreshBase<?> owner, OnScrollListener ownerListener) {
        mOwner = owner;
        mOwnerListener = ownerListener;
    }

    void setOther(OnScrollListener other) {
        mOther = other;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mOwnerListener.onScrollStateChanged(view, scrollState);
        if (mOther != null) {
            mOther.onScrollStateChanged(view, scrollState);
        }
        int old = mScrollState;
        mScrollState = scrollState;
        if (scrollState == SCROLL_STATE_IDLE && old != SCROLL_STATE_IDLE) {
            mOwner.checkLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mOwnerListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        if (mOther != null) {
            mOther.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        // Only a scroll the user makes loads more, not the layout passes that also report here.
        if (mScrollState != SCROLL_STATE_IDLE) {
            mOwner.checkLoadMore();
        }
    }
}
