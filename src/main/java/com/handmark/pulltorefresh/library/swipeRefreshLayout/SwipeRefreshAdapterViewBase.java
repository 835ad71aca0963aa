/*
 * Pull-to-refresh base for adapter views. It exposes the wrapped view's adapter, empty view and
 * item clicks, and forwards scroll callbacks to an optional delegate. On each scroll it enables
 * itself only while the list sits at its very top, so the pull gesture can start only from there.
 */
package com.handmark.pulltorefresh.library.swipeRefreshLayout;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

public abstract class SwipeRefreshAdapterViewBase<T extends AdapterView> extends PullToRefreshBase<T> implements OnScrollListener {

    /**
     * Listener supplied by setOnScrollListener; when set, both scroll callbacks pass their events
     * on to it first.
     */
    private OnScrollListener mDelegateOnScrollListener;

    public SwipeRefreshAdapterViewBase(Context context) {
        super(context);
    }

    public SwipeRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ListAdapter adapter) {
        ((AdapterView<ListAdapter>) mRefreshableView).setAdapter(adapter);
    }

    public final void setEmptyView(View newEmptyView) {
        if (null != newEmptyView) {
            newEmptyView.setClickable(true);

            // A view can have only one parent, so it is taken out of its old one before being
            // added full-size to the wrapper.
            ViewParent newEmptyViewParent = newEmptyView.getParent();
            if (null != newEmptyViewParent && newEmptyViewParent instanceof ViewGroup) {
                ((ViewGroup) newEmptyViewParent).removeView(newEmptyView);
            }

            mRefreshableViewWrapper.addView(newEmptyView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ((AdapterView<ListAdapter>) mRefreshableView).setEmptyView(newEmptyView);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        ((AdapterView<ListAdapter>) mRefreshableView).setOnItemClickListener(listener);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mDelegateOnScrollListener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (null != mDelegateOnScrollListener) {
            mDelegateOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (null != mDelegateOnScrollListener) {
            mDelegateOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        // Skipped in DISABLED and PULL_FROM_END modes and when no items are visible. Example:
        // first item 0 with its top at 0 enables; a top of -12 or a first item of 3 disables.
        if (mMode != Mode.DISABLED && mMode != Mode.PULL_FROM_END && visibleItemCount != 0){
            if (firstVisibleItem == 0 && ((AdapterView<ListAdapter>) mRefreshableView).getChildAt(0) != null
                    && ((AdapterView<ListAdapter>) mRefreshableView).getChildAt(0).getTop() == 0){
                setEnabled(true);
            }else {
                setEnabled(false);
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Any exception thrown while restoring saved state is swallowed, so the view keeps its
        // current state.
        try {
            super.onRestoreInstanceState(state);
        }catch (Exception e){}
    }

}
