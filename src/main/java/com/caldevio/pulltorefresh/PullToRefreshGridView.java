/*
 * Supplies a HeaderGridView as the refreshable view for the pull-to-refresh base and forwards
 * scroll listeners to that grid.
 */
package com.caldevio.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;

import com.caldevio.kada.view.HeaderGridView;

/**
 * A pull-to-refresh wrapper around the app's {@link HeaderGridView}.
 */
public class PullToRefreshGridView extends PullToRefreshBase<HeaderGridView> {

    public PullToRefreshGridView(Context context) {
        super(context);
    }

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected HeaderGridView createRefreshableView(Context context, AttributeSet attrs) {
        // attrs is not passed on, so the grid gets no attributes from the layout XML.
        return new HeaderGridView(context, null);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        // The listener is set on the inner grid, not on this wrapper.
        mRefreshableView.setOnScrollListener(listener);
    }
}
