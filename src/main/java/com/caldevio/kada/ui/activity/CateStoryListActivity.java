/*
 * Shows a category's stories as a scrolling list, grouped three per row under one separator item;
 * category id -1 lists downloaded stories instead, and id 0 closes the screen. For an online
 * category, loadData first shows any cached list, then MyThread fetches page 1 and posts an
 * OnRefreshDoneEvent through the handler to EventBus, and onEvent refreshes the view. Pulling from
 * the end calls onLoading, which fetches the next page into callback, which appends the results.
 * isReloaded is the shared guard that stops a page request from starting while another load is
 * running. Scroll callbacks grow the footer image at the list's end and animate it back when
 * scrolling stops.
 */
package com.caldevio.kada.ui.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Listener;
import com.android.volley.error.VolleyError;
import com.android.volley.misc.AsyncTask;
import com.android.volley.toolbox.RequestFuture;
import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.caldevio.KaDaApplication;
import com.caldevio.core.model.BaseVO;
import com.caldevio.core.model.Category;
import com.caldevio.core.model.HomeVO;
import com.caldevio.core.model.StoryInfo;
import com.caldevio.core.request.GetStoryBookListRequest;
import com.caldevio.core.service.StoryService;
import com.caldevio.kada.R;
import com.caldevio.kada.download.DownloadInfoUtil;
import com.caldevio.kada.download.DownloadManager;
import com.caldevio.kada.download.generator.DownloadInfo;
import com.caldevio.kada.ui.adapter.HomeListAdapter;
import com.caldevio.kada.ui.adapter.ListenListAdapter;
import com.caldevio.pulltorefresh.PullToRefreshGridView;
import com.caldevio.utils.FileUtils;
import com.caldevio.utils.ScreenUtil;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

public class CateStoryListActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<PullToRefreshGridView> {
    public static final int MIN_CLICK_DELAY_TIME = 500;
    /**
     * Set from the intent; onCreate replaces null or empty with the default label, which also
     * decides whether the cache file is read and written.
     */
    String ageType;
    int categoryId;
    String categoryName;
    FrameLayout contain;
    /**
     * True while a page-1 fetch or a paging request is running; onLoading starts no request while
     * it is set, and the event handlers and callback clear it.
     */
    boolean isReloaded;
    LinearLayout layoutTitle;
    TextView title;
    ImageView more;
    FrameLayout title_bar,mainLayout;
    PullToRefreshListView mListView;
    ListenListAdapter mAdapter;
    MyFetchDataTask fetchDataTask;
    View footerView;

    /**
     * Reloads only when the network-changed broadcast reports a connection (a missing extra counts
     * as connected) and the adapter is still empty, so a list already shown is not rebuilt.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals("com.caldevio.kada.network_changed", intent.getAction())) {
                boolean status = intent.getBooleanExtra("network_state_key", true);
                if (status && mAdapter != null && mAdapter.getCount() == 0) {
                    // Posted to the handler so loadData runs on the thread that owns the handler
                    // rather than inside onReceive.
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            loadData();
                        }
                    });
                }
            }
        }
    };

    /**
     * Passes only the id, so no categoryName reaches initViews and the title text is left as the
     * layout sets it.
     */
    public final static void startActivity(Context context, int categoryId) {
        Intent intent = new Intent(context, CateStoryListActivity.class);
        intent.putExtra("categoryId", categoryId);
        context.startActivity(intent);
    }

    public final static void startActivity(Context context, Category category) {
        Intent intent = new Intent(context, CateStoryListActivity.class);
        intent.putExtra("categoryId", category.getCategoryId());
        intent.putExtra("categoryName", category.getCategoryName());
        context.startActivity(intent);
    }

    /**
     * The only launcher that sets ageType; the other two leave onCreate to use the default label.
     */
    public final static void startActivity(Context context, Category category, String ageType) {
        Intent intent = new Intent(context, CateStoryListActivity.class);
        intent.putExtra("categoryId", category.getCategoryId());
        intent.putExtra("categoryName", category.getCategoryName());
        intent.putExtra("ageType", ageType);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cate_book_list);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        } else {
            // The receiver is registered before the categoryId check, while EventBus registration
            // happens only for a non-zero id.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.caldevio.kada.network_changed");
            KaDaApplication.registerLocalBroadcastReceiver(mBroadcastReceiver, filter);
            categoryId = intent.getIntExtra("categoryId", 0);
            categoryName = intent.getStringExtra("categoryName");
            ageType = intent.getStringExtra("ageType");
            // An id of 0 is also what getIntExtra returns when the extra is missing, so an intent
            // without a category ends here.
            if (categoryId == 0) {
                finish();
            } else {
                if (ageType == null || ageType.equals("")) {
                    ageType = "所有年龄";
                }
                EventBus.getDefault().register(this);
                initViews();
                loadData();
            }
        }

    }

    protected void initViews() {
        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        // Pulling only from the end, which leads to onLoading for the next page.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mListView.setOnRefreshListener(this);
        // Inflated with no parent; it is added as a non-selectable footer below and starts hidden
        // until onChangeScale shows it.
        footerView = LayoutInflater.from(this).inflate(R.layout.listview_item_footer, null);
        gifView = (ImageView) footerView.findViewById(R.id.GifView);
        footerView.setVisibility(View.GONE);
        Glide.with(this)
                .load(R.raw.searchcrab)
                .into(gifView);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                switch (scrollState) {
                    // Idle means the user stopped scrolling, so the enlarged footer is animated
                    // back and later onScroll calls stop changing it.
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        replyImage();
                        scrollFlag = false;
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        scrollFlag = true;
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        scrollFlag = true;
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (scrollFlag) {
                    // True when the last row is on screen; for example, first 10 and visible 5
                    // with total 15 scales the footer.
                    if (visibleItemCount + firstVisibleItem == totalItemCount) onChangeScale();
                    // Compares with the previous first visible row to tell the adapter which way
                    // the list moves; an unchanged row returns early so no invalidate happens.
                    if (firstVisibleItem > lastVisibleItemPosition) {
                        mAdapter.setDirection(ListenListAdapter.UPWARD);
                        mListView.invalidate();
                    } else if (firstVisibleItem < lastVisibleItemPosition) {
                        mAdapter.setDirection(ListenListAdapter.DOWNWARD);
                        mListView.invalidate();
                    } else return;
                    lastVisibleItemPosition = firstVisibleItem;
                }
            }
        });
        mAdapter = new ListenListAdapter(this);
        mListView.getRefreshableView().addFooterView(footerView, null, false);
        mListView.setAdapter(mAdapter);
        title = (TextView) findViewById(R.id.title);
        more = (ImageView) findViewById(R.id.more);
        layoutTitle = (LinearLayout) findViewById(R.id.layout_title);
        title_bar = (FrameLayout) findViewById(R.id.title_bar);
        title_bar.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                onBackPressed();
            }
        });
        mainLayout = (FrameLayout) findViewById(R.id.layout_cate_book_list);
        contain = (FrameLayout) findViewById(R.id.cate_book_layout);
        // Without a name the title keeps its layout text; id -1 always gets the fixed
        // downloaded-content title, and a non-default age adds the age and a suffix after the
        // name.
        if (categoryName != null){
            if ("所有年龄".equals(ageType)) {
                if (categoryId != -1) {
                    title.setText(categoryName);
                } else {
                    title.setText("已下载的内容");
                }
            } else {
                if (categoryId != -1) {
                    title.setText(categoryName + "  " + ageType + "岁");
                } else {
                    title.setText("已下载的内容");
                }
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Next page for onLoading; it starts at 2 because MyThread always loads page 1, and onEvent
     * resets it to 2 after each fresh page-1 result.
     */
    int pageNumber = 2;
    private boolean scrollFlag = false;
    private int lastVisibleItemPosition = 0;
    List<StoryInfo> storyInfoList;
    /**
     * Set by refreshView when the offline list is empty, so onResume tries again once downloads
     * exist.
     */
    boolean needReload = false;
    private ImageView gifView;

    void loadData() {
        if (categoryId == -1) {
            loadOfflineData();
            // The offline list has no further pages, so paging is closed at once.
            mListView.loadAll();
        } else {
            if (ageType != null && ageType.equals("所有年龄")) {
                // The cache file is read only for the default age, the same case in which onEvent
                // writes it.
                storyInfoList = FileUtils.loadFromFile(StoryService.cateBookListItemCacheFilePath(categoryId), new TypeToken<List<StoryInfo>>() {
                });
                // Fewer than 12 cached stories, or none, calls loadAll before the network fetch;
                // onEvent decides again once page 1 arrives.
                if (storyInfoList == null || storyInfoList.size() < 12)
                    mListView.loadAll();
                if (storyInfoList != null && storyInfoList.size() > 0)
                    refreshView();
            }
            if (KaDaApplication.isReachable()) {
                // Set before the thread starts so a pull to the end during the page-1 fetch does
                // not also send a paging request.
                isReloaded = true;
                MyThread thread = new MyThread(getHandler());
                thread.start();
            } else {
                // The toast appears only when nothing is on screen; cached stories are left shown
                // without a message.
                if (storyInfoList == null || storyInfoList.size() == 0)
                    KaDaApplication.showToast(this, "网络异常，请检查网络连接", Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the offline list only if the last build found nothing and DownloadManager now
        // lists at least one story.
        if (categoryId == -1 && DownloadManager.getInstance().listAllStories(true).size() > 0 && needReload) {
            loadOfflineData();
        }
    }

    void loadOfflineData() {
        fetchDataTask = new MyFetchDataTask();
        // MyFetchDataTask builds the list off the main thread; its onPostExecute hands the result
        // to refreshViewWithData.
        fetchDataTask.executeOnExecutor(Executors.newCachedThreadPool());
    }

    void refreshViewWithData(List<StoryInfo> storyInfoList) {
        this.storyInfoList = storyInfoList;
        refreshView();
    }

    /**
     * Rebuilds the adapter from storyInfoList: one separator item, then one book-list item for
     * each three stories and one more for any rest, so 7 stories give a separator and rows of 3, 3
     * and 1.
     */
    void refreshView() {
        needReload = false;
        if (storyInfoList != null && storyInfoList.size() > 0) {
            mAdapter.clear();
            HomeVO seqVO = new HomeVO();
            seqVO.setItemType(ListenListAdapter.ITEM_VIEW_TYPE_SEP2);
            mAdapter.add(seqVO);
            List<BaseVO> storyInfoListTmp = new ArrayList<BaseVO>();
            for (int i = 0; i < storyInfoList.size(); i++) {
                StoryInfo storyInfo = storyInfoList.get(i);
                storyInfoListTmp.add(storyInfo);
                // When three stories have collected they become one row item and the collecting
                // list is cleared for the next three.
                if (storyInfoListTmp.size() >= 3) {
                    HomeVO bookListHomeVO = new HomeVO();
                    bookListHomeVO.setItemType(ListenListAdapter.ITEM_VIEW_TYPE_BOOK_LIST);
                    bookListHomeVO.setItemList(storyInfoListTmp);
                    mAdapter.add(bookListHomeVO);
                    storyInfoListTmp.clear();
                }
            }
            // Adds the last row holding one or two stories when the count is not a multiple of
            // three.
            if (storyInfoListTmp.size() > 0) {
                HomeVO bookListHomeVO = new HomeVO();
                bookListHomeVO.setItemType(ListenListAdapter.ITEM_VIEW_TYPE_BOOK_LIST);
                bookListHomeVO.setItemList(storyInfoListTmp);
                mAdapter.add(bookListHomeVO);
            }
            mAdapter.notifyDataSetChanged();
            mListView.onRefreshComplete();
            // The full list is also handed to the application instance.
            KaDaApplication.getInstance().setStoryInfoList(storyInfoList);
        } else if (categoryId == -1) {
            mAdapter.clear();
            HomeVO noDataHomeVO = new HomeVO();
            noDataHomeVO.setItemType(ListenListAdapter.ITEM_VIEW_TYPE_OFFLINE_NO_DATA);
            mAdapter.add(noDataHomeVO);
            needReload = true;
        }
        mAdapter.notifyDataSetChanged();
        mListView.onRefreshComplete();
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mListView is null when onCreate finished early, so there is no footer to remove.
        if (mListView != null) {
            mListView.getRefreshableView().removeFooterView(footerView);
        }
        KaDaApplication.unregisterLocalBroadcastReceiver(mBroadcastReceiver);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onLoading() {
        // Skips the request while a load is running; isReloaded stays set until callback or an
        // event handler clears it.
        if (!isReloaded) {
            isReloaded = true;
            GetStoryBookListRequest request = new GetStoryBookListRequest(new Listener<List<StoryInfo>>() {
                @Override
                public void onResponse(List<StoryInfo> response) {
                    // A non-empty page goes to callback and moves to the next page; an empty page
                    // calls loadAll instead.
                    if (response != null && response.size() > 0) {
                        if (callback != null)
                            callback.onDataReceived(response);
                        // Incremented after onDataReceived, so the callback still sees the page
                        // number just fetched.
                        pageNumber++;
                    } else {
                        mListView.loadAll();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (callback != null)
                        callback.onException(error.getMessage());
                }

            }, pageNumber, 60, categoryId, ageType);
            KaDaApplication.getInstance().addToRequestQueue(request);
        }
    }

    /**
     * Receives paging results and errors from onLoading.
     */
    com.caldevio.core.service.DefaultCallback<List<StoryInfo>> callback = new com.caldevio.core.service.DefaultCallback<List<StoryInfo>>(this) {
        @Override
        public void onDataReceived(List<StoryInfo> storyInfoListTmp) {
            isReloaded = false;
            // Page 1 replaces the list; later pages append, e.g. 60 stories plus a page 2 of 60
            // give 120, after which pageNumber becomes 3.
            if (pageNumber == 1)
                storyInfoList = storyInfoListTmp;
            else {
                if (storyInfoList == null) {
                    storyInfoList = storyInfoListTmp;
                } else {
                    storyInfoList.addAll(storyInfoListTmp);
                }
            }
            refreshView();
            if (mListView != null) {
                mListView.loadComplete();
                // An empty page turns pulling off and calls loadAll.
                if (storyInfoListTmp == null || storyInfoListTmp.size() == 0) {
                    mListView.setMode(PullToRefreshBase.Mode.DISABLED);
                    mListView.loadAll();
                }
            }
        }

        @Override
        public void onException(String reason) {
            isReloaded = false;
            // The parent handles reason after isReloaded is cleared, so a later pull can try
            // again.
            super.onException(reason);
            if (mListView != null) {
                mListView.loadComplete();
            }
        }
    };

    /**
     * Turns the downloaded entries into StoryInfo objects for the offline list.
     */
    class MyFetchDataTask extends AsyncTask<Void, Void, Long> {
        final List<StoryInfo> storyInfoList = new ArrayList<StoryInfo>();
        final Map<Long, DownloadInfo> storyInfoMap = new HashMap<Long, DownloadInfo>();
        /**
         * Read when the task is created, on the thread that calls loadOfflineData, not inside
         * doInBackground.
         */
        List<DownloadInfo> downloadStoriesInfoList = DownloadManager.getInstance().listAllStories(true);

        @Override
        protected Long doInBackground(Void... params) {
            if (downloadStoriesInfoList != null && downloadStoriesInfoList.size() > 0) {
                for (DownloadInfo downloadInfo : downloadStoriesInfoList) {
                    storyInfoMap.put(downloadInfo.getItemId(), downloadInfo);
                    BaseVO baseVO = DownloadInfoUtil.createFromDownloadInfo(downloadInfo);
                    // Entries the util cannot turn into a StoryInfo are skipped, so the list can
                    // be shorter than the download list.
                    if (baseVO != null && baseVO instanceof StoryInfo) {
                        storyInfoList.add((StoryInfo) baseVO);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            // Runs on the main thread after doInBackground and shows the built list, even when it
            // is empty.
            refreshViewWithData(storyInfoList);
        }
    }

    /**
     * Carries a page-1 result from MyThread to onEvent; source names the activity that asked for
     * it.
     */
    public static class OnRefreshDoneEvent {
        List<StoryInfo> storyInfoList;
        Object source;

        public OnRefreshDoneEvent(List<StoryInfo> storyInfoList) {
            this.storyInfoList = storyInfoList;
        }

        public List<StoryInfo> getStoryInfoList() {
            return storyInfoList;
        }
    }

    public static class OnRefreshFailedEvent {
    }

    /**
     * Fetches page 1 off the main thread and reports the result as an EventBus event posted
     * through the handler.
     */
    class MyThread extends Thread {
        /**
         * Held weakly; if the handler is gone when the fetch ends, no event is posted.
         */
        final WeakReference<Handler> handler;
        RequestFuture<List<StoryInfo>> getBookListRequestFuture;
        volatile boolean mQuit = false;

        MyThread(Handler handler) {
            getBookListRequestFuture = null;
            this.handler = new WeakReference<Handler>(handler);
        }

        @Override
        public void run() {
            super.run();
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            if (categoryId != 0) {
                getBookListRequestFuture = RequestFuture.newFuture();
                // Page 1 with 60 stories, for the same category and age that onLoading pages
                // through.
                GetStoryBookListRequest getBookListByCateRequest = new GetStoryBookListRequest(getBookListRequestFuture, 1, 60, categoryId, ageType);
                KaDaApplication.getInstance().addToRequestQueue(getBookListByCateRequest);
                getBookListRequestFuture.setRequest(getBookListByCateRequest);
                boolean isLoadDone = false;
                List<StoryInfo> storyInfos = null;
                try {
                    // Blocks this thread until the request succeeds or fails.
                    storyInfos = getBookListRequestFuture.get();
                    isLoadDone = true;
                    getBookListRequestFuture = null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    getBookListRequestFuture = null;
                } catch (ExecutionException e) {
                    isLoadDone = false;
                    e.printStackTrace();
                    getBookListRequestFuture = null;
                }
                if (isLoadDone) {
                    if (handler.get() != null) {
                        final List<StoryInfo> finalStoryInfos = storyInfos;
                        handler.get().post(new Runnable() {
                            @Override
                            public void run() {
                                OnRefreshDoneEvent doneEvent = new OnRefreshDoneEvent(finalStoryInfos);
                                // Marks the event so onEvent in another instance of this activity
                                // ignores it.
                                doneEvent.source = CateStoryListActivity.this;
                                EventBus.getDefault().post(doneEvent);
                            }
                        });
                    }
                } else {
                    if (handler.get() != null) {
                        handler.get().post(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getDefault().post(new OnRefreshFailedEvent());
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Scales the footer by how far its top sits above the screen bottom beyond 150 pixels; with
     * height 100, a top of 250 gives (250-150+100)/100/2 = 1.0 and a top of 350 gives 1.5, the
     * cap.
     */
    void onChangeScale() {
        if (footerView != null) {
            int top = ScreenUtil.getScreenHeight(this) - footerView.getTop();
            int height = footerView.getHeight();
            // At 150 pixels or less the footer keeps its visibility and current scale.
            if (top > 150) {
                footerView.setVisibility(View.VISIBLE);
                float scale = (float) (top - 150 + height) / height / 2;
                if (scale > 1.5f) scale = 1.5f;
                footerView.setScaleY(scale);
                footerView.setScaleX(scale);
                Log.d("Scale", gifView.getScaleX() + "/" + scale);
            }
        }
    }


    /**
     * Animates the footer from its current scale back to 1 over 300 ms, then hides it.
     */
    void replyImage() {
        ValueAnimator anim = ObjectAnimator.ofFloat(0, 1).setDuration(300);
        int top = ScreenUtil.getScreenHeight(this) - footerView.getTop();
        Log.d("printTop", "" + top);
        int height = footerView.getHeight();
        // Same formula and 1.5 cap as onChangeScale, taken from the footer's position when
        // scrolling stops.
        final float scale = (float) (top - 150 + height) / height / 2 > 1.5 ? 1.5f : (float) (top - 150 + height) / height / 2;
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float cVal = (Float) animation.getAnimatedValue();
                Log.d("Scale", "" + gifView.getScaleX());
                // Moves linearly from scale to 1; with scale 1.5, an animated value of 0.5 gives
                // 1.25.
                footerView.setScaleX(scale - (scale - 1) * cVal);
                footerView.setScaleY(scale - (scale - 1) * cVal);
                // Hidden only on the last frame, when the animated value reaches exactly 1.
                if (cVal == 1) footerView.setVisibility(View.GONE);
            }
        });
        anim.start();
    }

    public void onEvent(OnRefreshDoneEvent event) {
        // Events with no source are accepted; events from another instance are dropped.
        if (event.source != null && event.source != this) return;
        isReloaded = false;
        if ("所有年龄".equals(ageType)) {
            // The fresh page 1 replaces the cache only for the default age, the one case loadData
            // reads it.
            FileUtils.saveToFile(event.getStoryInfoList(), StoryService.cateBookListItemCacheFilePath(categoryId));
        }
        storyInfoList = event.getStoryInfoList();
        // More than 12 stories keeps paging on; 12 or fewer calls loadAll.
        if (storyInfoList != null && storyInfoList.size() > 12)
            mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        else mListView.loadAll();
        // Page 1 has just been loaded, so the next pull asks for page 2.
        pageNumber = 2;
        refreshView();
    }

    public void onEvent(OnRefreshFailedEvent event) {
        // Clears the guard so onLoading can send requests again after the page-1 fetch fails.
        isReloaded = false;
        if (mListView != null) {
            mListView.onRefreshComplete();
        }
    }

    private long lastClickTime = 0;
}
