/*
 * Shows the current user's recent reading history as a four-column pull-to-refresh grid, under a
 * header with the book count and total reading time. onCreate builds the views, shows a loading
 * indicator and fills the adapter from BookService's recent-read list. It then registers on
 * EventBus, so a ReadingHistoryFetched event reloads both the grid and the header. Tapping a cover
 * plays a short shrink animation, then either offers to delete an offline or deleted record or
 * hands the cover bitmap and on-screen position to PlaybackActivity. Scroll direction, worked out
 * from the first visible position, decides which way newly bound cells slide in.
 */
package com.caldevio.kada.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.caldevio.KaDaApplication;
import com.caldevio.KaDaApplication.OnClickWithSound;
import com.caldevio.KaDaApplication.OnItemClickWithSound;
import com.caldevio.core.db.DatabaseManager;
import com.caldevio.core.db.generator.ReadingHistory;
import com.caldevio.core.model.ReadingHistoryInfo;
import com.caldevio.core.service.BookService;
import com.caldevio.core.service.BookService.ReadingHistoryFetched;
import com.caldevio.core.service.UserHabitService;
import com.caldevio.core.service.UserService;
import com.caldevio.kada.R;
import com.caldevio.kada.animator.ScaleAnimator;
import com.caldevio.kada.playback.PlaybackActivity;
import com.caldevio.kada.playback.PlaybackActivity.BookLocation;
import com.caldevio.kada.ui.adapter.MyBaseAdapter;
import com.caldevio.kada.ui.dialog.DeleteBookDialog;
import com.caldevio.kada.ui.viewholder.BaseViewHolder;
import com.caldevio.kada.view.DataLoadingBuilder;
import com.caldevio.kada.view.HeaderGridView;
import com.caldevio.kada.view.RoundedDrawable;
import com.caldevio.kada.view.RoundedImageView;
import com.caldevio.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.caldevio.pulltorefresh.PullToRefreshGridView;
import com.caldevio.utils.ScreenUtil;
import com.caldevio.utils.TimeUtil;
import com.nineoldandroids.view.ViewHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 
 * 最近阅读历史
 *
 */
public class ReadingHistoryActivity extends BaseActivity implements OnRefreshListener<HeaderGridView> {
    public static final String TAG = ReadingHistoryActivity.class.getName();

    private int mPageIndex = 1;
    private DataLoadingBuilder mLoadingBuilder = null;

    private PullToRefreshGridView mListView;
    private ReadingHistoryAdapter mAdapter;
    /**
     * True while the user drags or the grid flings, false once idle; onScroll only updates the
     * slide direction while this is true.
     */
    private boolean scrollFlag = false; // 标记是否滑动
    /**
     * First visible position seen at the last direction change, compared with the new one in
     * onScroll.
     */
    private int lastVisibleItemPosition = 0;// 标记上次滑动位置
    private TextView book_finished;
    private TextView time_finished;

    /**
     * Set while a cover's shrink animation runs so a second tap cannot start another one; cleared
     * when the animation ends.
     */
    private boolean historyIsClick;

    public static final int MIN_CLICK_DELAY_TIME = 1000;
    /**
     * Shared by both listener classes below, so a tap on the back button also suppresses a grid
     * tap within the same second, and the other way round.
     */
    private long lastClickTime = 0;

    /**
     * Starts this screen with a plain intent carrying no extras.
     */
    public static final void startActivity(Context ctx) {
        Intent intent = new Intent(ctx, ReadingHistoryActivity.class);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        this.initViews();
        // mLoadingBuilder is only created at the end of initViews, so initViews must run before
        // this call.
        mLoadingBuilder.showLoading();
        reloadData();
        // Registered after the first load, so only later ReadingHistoryFetched events trigger
        // reloadReadingHistoryData; paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    protected void initViews() {
        // The back button and both counters live in this header, which is added to the grid
        // further down as a non-selectable header row.
        View handlerView = LayoutInflater.from(this).inflate(R.layout.book_finished_layout, null);

        View backBtn = handlerView.findViewById(R.id.back);
        backBtn.setOnClickListener(new NoDoubleClickListener() {

            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });
        book_finished = (TextView) handlerView.findViewById(R.id.books_finished);
        time_finished = (TextView) handlerView.findViewById(R.id.time_finished);

        mListView = (PullToRefreshGridView) this.findViewById(R.id.listview);
        // Four columns matches the division by 4 used for the cell width in ReadingHistoryAdapter.
        mListView.getRefreshableView().setNumColumns(4);
        mListView.setOnRefreshListener(this);

        mListView.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                switch (scrollState) {
                case OnScrollListener.SCROLL_STATE_IDLE:
                    scrollFlag = false;
                    break;
                case OnScrollListener.SCROLL_STATE_FLING:
                    scrollFlag = true;
                    break;
                case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    scrollFlag = true;
                    break;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (scrollFlag) {
                    // Example: if the first visible position moves from 4 to 8, cells bound next
                    // slide in UPWARD; an unchanged position returns early without updating
                    // lastVisibleItemPosition.
                    if (firstVisibleItem > lastVisibleItemPosition) {// 上滑动
                        mAdapter.setDirection(ReadingHistoryAdapter.UPWARD);
                        mListView.invalidate();
                    } else if (firstVisibleItem < lastVisibleItemPosition) {// 下滑动
                        mAdapter.setDirection(ReadingHistoryAdapter.DOWNWARD);
                        mListView.invalidate();
                    } else {// 静止未滑动
                        return;
                    }
                    lastVisibleItemPosition = firstVisibleItem;
                }

            }
        });

        // Positions given here count the header's cells, so they are corrected after the
        // animation.
        mListView.getRefreshableView().setOnItemClickListener(new NoDoubleItemClickListener() {

            @Override
            public void onNoDoubleClick(AdapterView<?> parent, View view, final int positionWithHead, long id) {

                if (!historyIsClick) {

                		// Filled by getLocationOnScreen with the cover's x and y in screen pixels.
                		int[] location = new int[2];
                	
                    historyIsClick = true;
                    // Pivot at the centre so the 0.8 scale shrinks the cell toward its middle.
                    ViewHelper.setPivotX(view, view.getMeasuredWidth() * 0.5f);
                    ViewHelper.setPivotY(view, view.getMeasuredHeight() * 0.5f);
                    ScaleAnimator scaleAnimator = new ScaleAnimator(0.8f);
                    scaleAnimator.setTarget(view).setDuration(100).animate();
                    scaleAnimator.addAnimatorListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            historyIsClick = false;
                            // The header counts as one full row of numColumns cells; with one
                            // header and 4 columns, a tap at position 6 becomes 2, the third book.
                            int position = positionWithHead;
                            if (mListView.getRefreshableView().getHeaderViewCount() > 0) {
                                int headerCount = mListView.getRefreshableView().getHeaderViewCount();
                                position -= mListView.getRefreshableView().getNumColumns() * headerCount;
                            }
                            // Rejects taps on the header row (negative result) and on cells past
                            // the end of the list.
                            if (position >= 0 && position < mAdapter.getCount()) {
                                ReadingHistory itemData = mAdapter.getItemAt(position);
                                if (itemData != null) {
                                    // Records whose status is offline or deleted cannot be opened;
                                    // the dialog's delete callback only removes the entry from the
                                    // adapter at the position captured here.
                                    if (itemData.getStatus() == ReadingHistoryInfo.READING_HISTORY_STATUS_OFFLINE || itemData.getStatus() == ReadingHistoryInfo.READING_HISTORY_STATUS_RECORD_DELETED) {
                                        final int deletePostion = position;
                                        new DeleteBookDialog(ReadingHistoryActivity.this, new DeleteBookDialog.Callback() {

                                            @Override
                                            public void delete() {
                                                mAdapter.remove(deletePostion);
                                                mAdapter.notifyDataSetChanged();
                                            }
                                        }).show();
                                    } else {
                                        // Logs the open, with the book id as a string.
                                        UserHabitService.getInstance().track(
                                                UserHabitService.newUserHabit(itemData.getBookId() + "", "clickmybookopen", TimeUtil
                                                        .currentTime()));

                                        // Clears the previous list before the new cover bitmap is
                                        // stored for the playback screen.
                                        KaDaApplication.getInstance().setBitmapList(null);
                                        
                                        List<Bitmap> bitmap = new ArrayList<Bitmap>();
                                        RoundedImageView mImpageView = (RoundedImageView) view.findViewById(R.id.cover);
                                        mImpageView.getLocationOnScreen(location);
                                        		// If the cover image has not loaded yet, the bundled
                                        		// placeholder bitmap is passed; otherwise the
                                        		// cover's drawable is cast to RoundedDrawable to
                                        		// take its source bitmap.
                                        		if (mImpageView.getDrawable() == null)
                                        		{
                                        			bitmap.add((((BitmapDrawable)((BitmapDrawable)getResources()
                                                          .getDrawable(R.drawable.books_two))).getBitmap()));
											} else {
												
	                                        bitmap.add((((RoundedDrawable) mImpageView.getDrawable())
	                                                .getSourceBitmap()));
                                        }
                                        KaDaApplication.getInstance().setBitmapList(bitmap);
												                // Screen x, y and cover width go to PlaybackActivity
												                // together with the book id, cover URL and saved
												                // page.
												                BookLocation mLocation = new BookLocation(location[0], location[1],
												                    mImpageView.getWidth());
                                        PlaybackActivity.startActivity(ReadingHistoryActivity.this, (int) itemData.getBookId(),
                                                itemData.getCoverUrl(), itemData.getReadCurrentPage(), mLocation);
                                  		// Zero resources turn off the default window transition.
                                  		ReadingHistoryActivity.this.overridePendingTransition(0, 0);
                                    }

                                }
                            }
                        }
                    });
                }
            }
        });

        mAdapter = new ReadingHistoryAdapter(this);
        mAdapter.setListView(mListView.getRefreshableView());
        mListView.getRefreshableView().addHeaderView(handlerView, null, false);
        mListView.getRefreshableView().setAdapter(mAdapter);

        this.loadhistory();
        // Created last, after loadhistory has filled the header counters.
        mLoadingBuilder = new DataLoadingBuilder(this, mListView);
    }

    @Override
    public void onRefresh() {
        reloadData();
    }

    /**
     * Reads the list synchronously with -1; a null result keeps the current items, but the refresh
     * spinner and loading view are still dismissed. Unlike reloadReadingHistoryData, it does not
     * refresh the header counters.
     */
    void reloadData() {
        List<ReadingHistory> list = BookService.getInstance().loadRecentReadList(-1);
        if (list != null) {
            mAdapter.clear();
            mAdapter.addAll(list);
            mAdapter.notifyDataSetChanged();
        }
        mListView.onRefreshComplete();
        mLoadingBuilder.dismiss();
    }

    /**
     * The book count is the total row count of the history table, and the time is the user's read
     * time formatted by TimeUtil.formatListenTime.
     */
    public void loadhistory() {
        long read_times = UserService.getInstance().currentUserReadTimes();
        int book_finished_num = (int) DatabaseManager.getInstance().historyDB().count();
        book_finished.setText("已阅读" + book_finished_num + "本");
        time_finished.setText("用时" + TimeUtil.formatListenTime(Long.valueOf(read_times)));
        book_finished.invalidate();
        time_finished.invalidate();
    }

    /**
     * EventBus finds this method by its onEvent name and delivers it on the thread that posted the
     * event.
     */
    public void onEvent(final ReadingHistoryFetched event) {
        reloadReadingHistoryData();
    }

    /**
     * Same reload as reloadData, but it also refreshes the header counters and leaves the loading
     * view alone.
     */
    protected void reloadReadingHistoryData() {
        List<ReadingHistory> list = BookService.getInstance().loadRecentReadList(-1);
        if (list != null) {
            mAdapter.clear();
            mAdapter.addAll(list);
            mAdapter.notifyDataSetChanged();
        }
        mListView.onRefreshComplete();

        this.loadhistory();
    }

    /**
     * An inner class, so it reads and writes the activity's lastClickTime; only clicks more than
     * MIN_CLICK_DELAY_TIME apart reach onNoDoubleClick.
     */
    public abstract class NoDoubleClickListener extends OnClickWithSound {
        @Override
        public void onClickWithSound(View v) {
            Calendar calendar = Calendar.getInstance();
            long currentTime = calendar.getTimeInMillis();
            // Strictly greater: after a click at 5000 ms, one at 6000 ms is dropped and one at
            // 6001 ms passes.
            if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                lastClickTime = currentTime;
                onNoDoubleClick(v);
            }
        }

        public abstract void onNoDoubleClick(View v);
    }

    /**
     * Item-click version of the same one-second filter, sharing the same lastClickTime.
     */
    public abstract class NoDoubleItemClickListener extends OnItemClickWithSound {

        @Override
        public void OnItemClickWithSound(AdapterView<?> parent, View view, int position, long id) {
            Calendar calendar = Calendar.getInstance();
            long currentTime = calendar.getTimeInMillis();
            if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                lastClickTime = currentTime;
                onNoDoubleClick(parent, view, position, id);
            }
        }

        public abstract void onNoDoubleClick(AdapterView<?> parent, View view, int position, long id);

    }

    /**
     * 阅读历史的网格适配器
     */
    public static class ReadingHistoryAdapter extends MyBaseAdapter<ReadingHistory> {
        /**
         * Start offset for the slide-in, 25 dp in pixels plus 0.5 and kept as a float; at density
         * 2 it is 50.5.
         */
        private float distance;
        private int mItemWidth;
        /**
         * Values for mDirection, set from the activity's scroll listener.
         */
        public static int UPWARD = 1;
        public static int DOWNWARD = 2;
        private int mDirection = UPWARD;

        public ReadingHistoryAdapter(Context ctx) {
            super(ctx);
            distance = 25 * ctx.getResources().getDisplayMetrics().density + 0.5f;
            int left_size = (int) mContext.getResources().getDimension(R.dimen.listen_grid_view_item_margin_left);
            int right_size = (int) mContext.getResources().getDimension(R.dimen.listen_grid_view_item_margin_right);
            int right_padding = (int) mContext.getResources().getDimension(R.dimen.listen_grid_view_item_padding_right);
            int left_padding = (int) mContext.getResources().getDimension(R.dimen.listen_grid_view_item_padding_left);
            int spacing = (int) mContext.getResources().getDimension(R.dimen.grid_view_spacing2);
            int wid = ScreenUtil.getScreenSize(mContext).x;
            // Screen width minus the side margins, paddings and three gaps, split over four
            // columns; at 1080 px with margins 20+20, paddings 10+10 and spacing 12, that is
            // (1080-60-36)/4 = 246.
            mItemWidth = (int) ((wid - left_size - right_size - left_padding - right_padding - spacing * 3) / 4f);
        }

        @Override
        public View getView(int position, View item, ViewGroup parent) {
            // Reuses the recycled cell when the grid passes one, otherwise inflates a new one.
            if (item == null)
                item = View.inflate(mContext, R.layout.book_gird_item_layout, null);
            RoundedImageView cover = BaseViewHolder.getChildView(item, R.id.cover);
            if (cover != null) {
                final ReadingHistory data = this.mItems.get(position);
                cover.setImageUrl(data.getCoverUrl(), mContext.getResources().getDimensionPixelSize(R.dimen.book_list_item_size),
                        mContext.getResources().getDimensionPixelSize(R.dimen.book_list_item_size));
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cover.getLayoutParams();
                // Makes the cover a square of the cell width minus story_margin, centred; the cast
                // expects the cover's parent to be a FrameLayout.
                lp.width = mItemWidth - (int) mContext.getResources().getDimension(R.dimen.story_margin);
                lp.height = mItemWidth - (int) mContext.getResources().getDimension(R.dimen.story_margin);
                lp.gravity = Gravity.CENTER;
                cover.setLayoutParams(lp);
            }

            // Every bind, new or recycled, starts a one-second slide from this offset to 0; UPWARD
            // starts the cell below its place, DOWNWARD above.
            float dis = mDirection == UPWARD ? distance : -distance;
            ValueAnimator animator = ObjectAnimator.ofFloat(item, "translationY", new float[] { dis, 0 });
            animator.setDuration(1000);
            animator.start();
            return item;
        }

        /**
         * Only stores the value; it takes effect on the next getView call.
         */
        public void setDirection(int direction) {
            mDirection = direction;
        }

    }
}
