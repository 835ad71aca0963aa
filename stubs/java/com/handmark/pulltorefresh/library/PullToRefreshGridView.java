// Small working replacement of the modified Android-PullToRefresh library's PullToRefreshGridView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.swipeRefreshLayout.SwipeRefreshAdapterViewBase;

/**
 * A pull-to-refresh wrapper around a GridView. Scroll listeners set on either the wrapper or the
 * grid itself are all called.
 */
public class PullToRefreshGridView extends SwipeRefreshAdapterViewBase<GridView> {

    public PullToRefreshGridView(Context context) {
        super(context);
        ((InternalGridView) mRefreshableView).attach(new ScrollListenerChain(this, this));
    }

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((InternalGridView) mRefreshableView).attach(new ScrollListenerChain(this, this));
    }

    @Override
    protected GridView createRefreshableView(Context context, AttributeSet attrs) {
        return new InternalGridView(context);
    }

    static class InternalGridView extends GridView {

        private ScrollListenerChain mChain;

        InternalGridView(Context context) {
            super(context);
        }

        void attach(ScrollListenerChain chain) {
            mChain = chain;
            super.setOnScrollListener(chain);
        }

        @Override
        public void setOnScrollListener(OnScrollListener l) {
            if (mChain == null) {
                super.setOnScrollListener(l);
            } else {
                mChain.setOther(l);
            }
        }
    }
}
