/*
 * Turns a BaseVO list into a paging banner. loadData builds and positions a BannerAdapter. A
 * main-thread Handler reposts mScrollRunnable to advance one page at a time while mIsResumed is
 * set and there is more than one page. onPause and recycle remove the pending post.
 */
package com.caldevio.kada.ui.viewholder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;

import com.caldevio.core.model.BaseVO;
import com.caldevio.kada.R;
import com.caldevio.kada.ui.adapter.BannerAdapter;
import com.caldevio.utils.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The banner row: the recommendations of the row's item list as a paged carousel (BannerAdapter)
 * that turns by itself every few seconds between onResume and onPause.
 */
public class BannerViewHolder extends BaseViewHolder {

    private static final long AUTO_SCROLL_INTERVAL = 5000;

    private FrameLayout mLayout;
    private ViewPager mViewPager;
    private BannerAdapter mAdapter;
    private List<BaseVO> mList;
    /**
     * Starts true, so a row that is bound before any onResume call still auto-scrolls.
     */
    private boolean mIsResumed = true;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (mViewPager != null && mAdapter != null && mAdapter.getCount() > 1) {
                int next = mViewPager.getCurrentItem() + 1;
                // Past the last page the pager jumps back to page 0 instead of stopping.
                mViewPager.setCurrentItem(next < mAdapter.getCount() ? next : 0, true);
            }
            // Rescheduling from run keeps the cycle going; scheduleScroll stops it once the holder
            // is paused or down to one page.
            scheduleScroll();
        }
    };

    public BannerViewHolder(Context context) {
        super(context);
    }

    @Override
    public View initView() {
        View view = View.inflate(mContext, R.layout.banner, null);
        mLayout = (FrameLayout) getChildView(view, R.id.FrameLayout);
        mViewPager = (ViewPager) getChildView(view, R.id.banner_viewpager);
        return view;
    }

    @Override
    public void loadData(BaseVO vo) {
        // A single item is wrapped in a list so both overloads share one binding path; null gives
        // an empty banner.
        List<BaseVO> list = new ArrayList<BaseVO>();
        if (vo != null) {
            list.add(vo);
        }
        loadData(list);
    }

    /**
     * A rebind with the same list keeps the pager where it is. With more than one banner the pager
     * loops and starts in the middle, on the first banner.
     */
    @Override
    public void loadData(List<BaseVO> voList) {
        // Only the identical list object counts as a rebind; an equal new list rebuilds the
        // adapter. If initView has not run, this only reschedules.
        if (mViewPager == null || (voList != null && voList == mList)) {
            scheduleScroll();
            return;
        }
        mList = voList;
        // The copy keeps later changes to the caller's list away from the adapter.
        List<BaseVO> list = voList != null ? new ArrayList<BaseVO>(voList) : new ArrayList<BaseVO>();
        int height = (int) mContext.getResources().getDimension(R.dimen.banner_height);
        mAdapter = new BannerAdapter(mContext, list, ScreenUtil.getScreenWidth(mContext), height);
        mAdapter.setIsInfiniteLoop(list.size() > 1);
        mViewPager.setAdapter(mAdapter);
        if (list.size() > 1) {
            int middle = mAdapter.getCount() / 2;
            // Rounds middle down to a multiple of the list size: a count of 1000 with 3 banners
            // gives middle 500, then 500 - 500 % 3 = 498.
            mViewPager.setCurrentItem(middle - middle % list.size(), false);
        }
        scheduleScroll();
    }

    private void scheduleScroll() {
        // Removing first keeps at most one scroll pending, however often this is called.
        mHandler.removeCallbacks(mScrollRunnable);
        if (mIsResumed && mAdapter != null && mAdapter.getCount() > 1) {
            mHandler.postDelayed(mScrollRunnable, AUTO_SCROLL_INTERVAL);
        }
    }

    public void onPause() {
        mIsResumed = false;
        mHandler.removeCallbacks(mScrollRunnable);
    }

    public void onResume() {
        mIsResumed = true;
        scheduleScroll();
    }

    @Override
    public void recycle() {
        super.recycle();
        mHandler.removeCallbacks(mScrollRunnable);
    }

    public View getLayout() {
        return mLayout;
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }
}
