package com.caldevio.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The app's pull-to-refresh base: the handmark pull-to-refresh layout with a listener that only
 * refreshes. Pulling down at the top calls {@link OnRefreshListener#onRefresh()}; call
 * onRefreshComplete() when done.
 */
public abstract class PullToRefreshBase<T extends View> extends com.handmark.pulltorefresh.library.PullToRefreshBase<T> {

    public interface OnRefreshListener<V extends View> {
        void onRefresh();
    }

    public PullToRefreshBase(Context context) {
        super(context);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(final OnRefreshListener<?> listener) {
        if (listener == null) {
            super.setOnRefreshListener((com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener<?>) null);
            return;
        }
        super.setOnRefreshListener(new com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener<T>() {
            @Override
            public void onRefresh() {
                listener.onRefresh();
            }

            @Override
            public void onLoading() {
                // This listener has nothing to load at the end.
                loadComplete();
            }
        });
    }
}
