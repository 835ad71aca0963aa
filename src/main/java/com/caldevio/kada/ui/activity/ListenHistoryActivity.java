/*
 * Shows the user's listening history as rows of up to four stories, read from the local
 * listen-history database. A header above the rows shows the total number of stories and the total
 * listening time. onCreate adds that header to the inner ListView before initView sets the
 * adapter, then loadData fills the adapter once with pull-to-refresh turned off. A scroll listener
 * passes the scroll direction to the adapter, the back button goes through a one-second debounce
 * listener, and onDestroy calls the adapter's recycle.
 */
package com.caldevio.kada.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.caldevio.KaDaApplication;
import com.caldevio.core.db.DatabaseManager;
import com.caldevio.core.db.generator.ListenHistory;
import com.caldevio.core.model.BaseVO;
import com.caldevio.core.model.HomeVO;
import com.caldevio.core.model.StoryInfo;
import com.caldevio.core.service.UserService;
import com.caldevio.kada.R;
import com.caldevio.kada.ui.adapter.ListenListAdapter;
import com.caldevio.utils.TimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ListenHistoryActivity extends BaseActivity
 {
    /**
     * 最小的点击延迟时间
     */
    public static final int MIN_CLICK_DELAY_TIME = 1000;
    private PullToRefreshListView listView;
    private ListenListAdapter adapter;
    private ImageView back_btn;
    private TextView book_num;
    private TextView book_time;

    private boolean scrollFlag = false;// 标记是否滑动
    private int lastVisibleItemPosition = 0;// 标记上次滑动位置
    private float mFirstLocation = 0.0F;

    public static final void StartActivity(Context context) {
        Intent intent = new Intent(context, ListenHistoryActivity.class);
        context.startActivity(intent);
    }

    /**
     * Stores storyId as an int extra under the key "storyId".
     */
    public static final void StartActivity(Context context, int storyId) {
        Intent intent = new Intent(context, ListenHistoryActivity.class);
        intent.putExtra("storyId", storyId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activitiy_listen_history);
        listView = (PullToRefreshListView) findViewById(R.id.listview);
        adapter = new ListenListAdapter(this);
        adapter.setIsInHistoryActivity(true);

        View headview = this.getLayoutInflater().inflate(R.layout.activitiy_history_headview, null);
        // The header goes on the inner ListView returned by getRefreshableView, before initView
        // calls setAdapter.
        listView.getRefreshableView().addHeaderView(headview);
        back_btn = (ImageView) headview.findViewById(R.id.back);
        book_num = (TextView) headview.findViewById(R.id.listen_num);
        book_time = (TextView) headview.findViewById(R.id.listen_time);
        initView();
        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the adapter release its resources when the activity is destroyed.
        adapter.recycle();
    }

    void initView() {
        back_btn.setOnClickListener(new NoDoubleClickListener() {

            @Override
            public void onNoDoubleClick(View v) {
                ListenHistoryActivity.this.finish();
            }
        });
        listView.setAdapter(adapter);

        // The listener is set on the inner ListView directly. The scrollFlag logic in onScroll
        // follows the same rules as in the honor list: the direction changes only during a drag or
        // fling, and only when the first visible index changes.
        listView.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // 当不滚动时
                    case SCROLL_STATE_IDLE:
                        scrollFlag = false;
                        break;
                    // 滚动时
                    case SCROLL_STATE_TOUCH_SCROLL:
                        scrollFlag = true;
                        break;
                    // 滑动时
                    case SCROLL_STATE_FLING:
                        scrollFlag = true;
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                if (scrollFlag) {
                    if (firstVisibleItem > lastVisibleItemPosition) {
                        adapter.setDirection(ListenListAdapter.UPWARD);
                    } else if (firstVisibleItem < lastVisibleItemPosition) {
                        adapter.setDirection(ListenListAdapter.DOWNWARD);
                    } else {
                        return;
                    }
                    lastVisibleItemPosition = firstVisibleItem;
                }
            }
        });
    }

    void loadData() {
        // Pull gestures are disabled because the data is read once from the local database;
        // onRefreshComplete below resets the widget's refresh state.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        List<ListenHistory> list = DatabaseManager.getInstance().listenhistoryDB().query(-1);
        // With no history, no rows and no separator are added, but the header counts are still set
        // below.
        if (list.size() > 0) {
            List<BaseVO> itemList = new ArrayList<BaseVO>();
            for (int i = 0; i < list.size(); i++) {
                StoryInfo book = StoryInfo.createInfoByHistory(list.get(i));
                itemList.add(book);
                // Every fourth story (i = 3, 7, ...) closes a group handed to a HomeVO of type
                // ITEM_VIEW_TYPE_HISTORY_LIST. For example, with 10 entries, groups close at i = 3
                // and i = 7, and the remaining 2 entries are added after the loop.
                if ((i + 1) % 4 == 0) {
                    HomeVO homeVO = new HomeVO();
                    homeVO.setItemType(ListenListAdapter.ITEM_VIEW_TYPE_HISTORY_LIST);
                    homeVO.setItemList(itemList);
                    adapter.add(homeVO);
                    itemList.clear();
                }
            }
            if (itemList.size() > 0) {
                HomeVO homeVO = new HomeVO();
                homeVO.setItemType(ListenListAdapter.ITEM_VIEW_TYPE_HISTORY_LIST);
                homeVO.setItemList(itemList);
                adapter.add(homeVO);
            }

            // One SEP3 item is appended after all the story rows, and only when there is history.
            HomeVO seqHomeVO = new HomeVO();
            seqHomeVO.setItemType(ListenListAdapter.ITEM_VIEW_TYPE_SEP3);
            adapter.add(seqHomeVO);
        }
        adapter.notifyDataSetChanged();
        listView.onRefreshComplete();
        // The header total comes from the database's count(), not from the size of the list loaded
        // above.
        book_num.setText("历史听书" + DatabaseManager.getInstance().listenhistoryDB().count() + "本");
        long time = UserService.getInstance().currentUserListenTimes();
        // The total listening time comes from UserService and is formatted by TimeUtil for the
        // header.
        book_time.setText("用时" + TimeUtil.formatListenTime(Long.valueOf(time)));
    }

    /**
     * Time of the last accepted back-button click, read and updated by NoDoubleClickListener.
     */
    private long lastClickTime = 0;


    /**
     * Plays the click sound through the base listener and forwards to onNoDoubleClick only when
     * more than MIN_CLICK_DELAY_TIME milliseconds have passed since the last accepted click.
     */
    public abstract class NoDoubleClickListener extends KaDaApplication.OnClickWithSound {
        @Override
        public void onClickWithSound(View v) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                lastClickTime = currentTime;
                onNoDoubleClick(v);
            }
        }
        public abstract void onNoDoubleClick(View v);
    }
}
