/*
 * Shows the books of one category as rows of three in a pull-to-refresh list. A category id of -1
 * switches it to the books already downloaded, which are read on a background task. For a normal
 * category, onCreate checks the intent extras, registers for network broadcasts and EventBus,
 * builds the views and calls loadData. loadData shows any cached list, then starts MyThread, which
 * blocks on the first page request and posts a done or failed event back through the activity
 * handler and EventBus. Later pages come from onLoading through the shared callback and are
 * appended. A tap on a book arrives as CateBookListReadEvent, and the tap starts PlaybackActivity
 * with up to ten follow-on books taken from the adapter.
 */
package com.caldevio.kada.ui.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.caldevio.core.model.BookInfo;
import com.caldevio.core.model.Category;
import com.caldevio.core.model.HomeVO;
import com.caldevio.core.request.GetBookListByCateRequest;
import com.caldevio.core.service.BookService;
import com.caldevio.kada.R;
import com.caldevio.kada.download.DownloadInfoUtil;
import com.caldevio.kada.download.DownloadManager;
import com.caldevio.kada.download.generator.DownloadInfo;
import com.caldevio.kada.playback.PlaybackActivity;
import com.caldevio.kada.ui.adapter.HomeListAdapter;
import com.caldevio.kada.view.RoundedDrawable;
import com.caldevio.pulltorefresh.PullToRefreshGridView;
import com.caldevio.utils.FileUtils;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

/**
 * MyThread reads categoryId and ageType from a background thread. All other fields are read and
 * written only on the main thread, through lifecycle methods, event handlers and posted runnables.
 */
public class CateBookListActivity extends BaseActivity implements  PullToRefreshBase.OnRefreshListener<PullToRefreshGridView> {
    /**
     * Taken from the "categoryId" extra. 0 means the extra was missing and the activity finishes;
     * -1 selects the downloaded-books list.
     */
    int categoryId;
    /**
     * Defaulted to the all-ages label in onCreate. That label turns on the file cache and keeps
     * the age out of the title.
     */
    String ageType;
    MyFetchDataTask fetchDataTask;
    PullToRefreshListView mListView;
    HomeListAdapter mAdapter;
    TextView title;
    ImageView more;
    /**
     * The full list that refreshView renders. It is replaced by the cache, by the first page or by
     * the offline list, and appended to by later pages.
     */
    List<BookInfo> bookInfoList;
    String categoryName;
    String categoryUrl;
    LinearLayout layoutTitle;
    ImageView view1;
    ImageView view2;
    FrameLayout title_bar;
    FrameLayout mainLayout;
    int screenheight;
    int screenwidth;
    FrameLayout contain;
    float startY;
    public int statusBarHeight;
    /**
     * One fifth of the screen height; for example, a height of 1920 px gives 384.
     */
    public int bottomanimHeight;
    /**
     * True while a category request is in flight. onLoading skips its request while this is set,
     * so two pages are never requested at once.
     */
    boolean isReloaded;

    /**
     * Only the id is sent, so categoryName stays null and initViews leaves the title unset.
     */
    public static final void startActivity(Context context, int categoryId) {
        Intent i = new Intent(context, CateBookListActivity.class);
        i.putExtra("categoryId", categoryId);
        context.startActivity(i);
    }

    public static final void startActivity(Context context, Category category) {
        Intent i = new Intent(context, CateBookListActivity.class);
        i.putExtra("categoryId", category.getCategoryId());
        i.putExtra("categoryName", category.getCategoryName());
        i.putExtra("categoryUrl", category.getIconUrl());
        context.startActivity(i);
    }

    public static final void startActivity(Context context, Category category, String ageType) {
        Intent i = new Intent(context, CateBookListActivity.class);
        i.putExtra("categoryId", category.getCategoryId());
        i.putExtra("categoryName", category.getCategoryName());
        i.putExtra("categoryUrl", category.getIconUrl());
        i.putExtra("ageType", ageType);
        context.startActivity(i);
    }

    /**
     * The list is cast to Serializable for the extra, so the caller must pass a serializable list
     * implementation. onCreate reads neither this extra nor startY.
     */
    public static final void startActivity(Context context, Category category, float startY, List homeVOList) {
        Intent i = new Intent(context, CateBookListActivity.class);
        i.putExtra("categoryId", category.getCategoryId());
        i.putExtra("categoryName", category.getCategoryName());
        i.putExtra("categoryUrl", category.getIconUrl());
        i.putExtra("startY", startY);
        i.putExtra("homeVOList", (Serializable) homeVOList);
        context.startActivity(i);
    }

    /**
     * Reloads only when the network comes back and nothing is shown yet. A missing state extra
     * counts as connected, and the reload is posted so that loadData runs on the handler's thread.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals("com.caldevio.kada.network_changed", intent.getAction())) {
                boolean status = intent.getBooleanExtra("network_state_key", true);
                if (status) {
                    if (mAdapter != null && mAdapter.getCount() == 0) {
                        CateBookListActivity.this.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                loadData();
                            }
                        });
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cate_book_list);
        Intent i = getIntent();
        if (i == null) {
            finish();
        } else {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("com.caldevio.kada.network_changed");
            // Registered before the id check, so an activity that finishes for a missing id still
            // has a registration, which onDestroy removes.
            KaDaApplication.registerLocalBroadcastReceiver(mBroadcastReceiver, iFilter);
            DisplayMetrics metric = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metric);
            screenheight = metric.heightPixels;  // 屏幕高度（像素）
            screenwidth = metric.widthPixels;  // 屏幕宽度（像素）
            bottomanimHeight = (int)(screenheight*0.2);
            categoryId = i.getIntExtra("categoryId", 0);
            categoryName = i.getStringExtra("categoryName");
            categoryUrl = i.getStringExtra("categoryUrl");
            ageType = i.getStringExtra("ageType");
            if (categoryId == 0) {
                finish();
            } else {
                // A null or empty age becomes the all-ages label, which both loadData and onEvent
                // compare against.
                if(ageType == null || ageType.equals("")){
                    ageType = "所有年龄";
                }
                // Must happen before loadData, because the network results only arrive as EventBus
                // events.
                EventBus.getDefault().register(this);
                statusBarHeight = KaDaApplication.getStatusBarHeight(this);
                initViews();
                loadData();
            }
        }
    }

    View footerView;
    private ImageView gifView;

    protected void initViews() {
        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        // Only a pull at the end of the list triggers loading, so refreshing works as paging.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mListView.setOnRefreshListener(this);
        footerView = LayoutInflater.from(this).inflate(R.layout.listview_item_footer, null);
        gifView = (ImageView) footerView.findViewById(R.id.GifView);
        footerView.setVisibility(View.GONE);
        Glide.with(this).load(R.raw.searchcrab).into(gifView);
        // scrollFlag is set only while the user drags or flings, so layout passes that call
        // onScroll do not resize the footer or flip the adapter direction.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                switch (scrollState) {
                    // 当不滚动时
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // When scrolling stops, the footer is animated back to normal size and
                        // then hidden.
                        replyImage();
                        scrollFlag = false;
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        scrollFlag = true;
                        break;
                    case SCROLL_STATE_FLING:
                        scrollFlag = true;
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount
            ) {
                if (scrollFlag) {
                    // The last item is visible, so the footer grows as the user overscrolls toward
                    // the bottom.
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        onChangeScale();
                    }
                    if (firstVisibleItem > lastVisibleItemPosition) {
                        mAdapter.setDirection(HomeListAdapter.UPWARD); // 上滑
                        mListView.invalidate();
                    } else if (firstVisibleItem < lastVisibleItemPosition) {
                        mAdapter.setDirection(HomeListAdapter.DOWNWARD);// 下滑
                        mListView.invalidate();
                    } else {
                        // Same first item as before, so the direction is left as it is and the
                        // stored position needs no update.
                        return;
                    }
                    lastVisibleItemPosition = firstVisibleItem;
                }
            }
        });
        mAdapter = new HomeListAdapter(this);
        // Added before setAdapter, which older ListView versions require. The footer is not
        // selectable.
        mListView.getRefreshableView().addFooterView(footerView, null, false);
        mListView.setAdapter(mAdapter);
        title = (TextView)findViewById(R.id.title);
        more = (ImageView)findViewById(R.id.more);
        layoutTitle = (LinearLayout)findViewById(R.id.layout_title);
        title_bar = (FrameLayout)findViewById(R.id.title_bar);
        title_bar.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                CateBookListActivity.this.onBackPressed();
            }
        });
        mainLayout = (FrameLayout)findViewById(R.id.layout_cate_book_list);
        contain = (FrameLayout)findViewById(R.id.cate_book_layout);
        // For example, name "X" with age "3-6" becomes "X  3-6岁". Category -1 always gets the
        // downloaded-content title, and a null name leaves the title unset.
        if(categoryName != null){
            if("所有年龄".equals(ageType)){
                if(categoryId != -1){
                    title.setText(categoryName);
                }else{
                    title.setText("已下载的内容");
                }
            }else{
                if(categoryId != -1){
                    title.setText(categoryName+"  "+ageType+"岁");
                }else{
                    title.setText("已下载的内容");
                }
            }
        }
    }
    float mFirstLocation;
    // 记录按下时的纵坐标
    public boolean dispatchTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            mFirstLocation = ev.getY();
            break;
            case MotionEvent.ACTION_UP:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
    @Override
    public void onBackPressed(){
        // Closes the activity directly. A tap on the title bar also routes here.
        finish();
    }

    @Override
    public void finish(){
        super.finish();
    }
    /**
     * Downloaded view: reads the downloads in the background and marks the list fully loaded,
     * since it has no paging. Category view: shows the all-ages cache at once, then fetches page 1
     * when reachable. A toast appears only when offline and nothing is shown.
     */
    void loadData() {
        if (categoryId == -1) {
            //加载下载列表
            loadOfflineData();
            mListView.loadAll();
        } else {
            if (ageType != null && ageType.equals("所有年龄")) {
                // The cache path is built from the category id alone, so only the all-ages list is
                // read here and written in onEvent.
                bookInfoList = FileUtils.loadFromFile(BookService.cateBookListCacheFilePath(categoryId), new TypeToken<List<BookInfo>>(){});
                // Fewer than 12 cached books means the list is treated as complete until fresh
                // data arrives.
                if (bookInfoList == null || bookInfoList.size() < 12){
                    mListView.loadAll();
                }
                if (bookInfoList != null && bookInfoList.size() > 0) {
                    refreshView();
                }
            }
            if (KaDaApplication.isReachable()) {
                // Set before the thread starts, so a pull during the first fetch does not also
                // request a page.
                isReloaded = true;
                MyThread thread = new MyThread(getHandler());
                thread.start();
            } else {
                if (bookInfoList == null || bookInfoList.size() == 0) {
                    KaDaApplication.showToast(this, "网络异常，请检查网络连接", Toast.LENGTH_SHORT);
                }
            }
        }
    }
    private long lastClickTime = 0;
    /**
     * Debounce window in milliseconds for opening a book, used by onEvent(CateBookListReadEvent).
     */
    public final int TIME = 500;

private int lastVisibleItemPosition=0; //最后的位置
    private boolean scrollFlag = false;
    @Override
    public void onResume() {
        super.onResume();
        // Reloads the downloaded list on return only if the last render showed the empty state
        // (needReload) and downloads now exist.
        if (categoryId == -1) {
            List<DownloadInfo> allDownloadingList = DownloadManager.getInstance().listAllBooks(true);
            int downloadCount = allDownloadingList.size();
            if (downloadCount > 0) {
                if (needReload) {
                    loadOfflineData();
                }
            }
        }
    }
    void loadOfflineData() {
        // A new cached thread pool is created on each call to run the task.
        fetchDataTask = new MyFetchDataTask();
        fetchDataTask.executeOnExecutor(Executors.newCachedThreadPool());
    }

    // 在后台任务中读取已下载的书籍
    class MyFetchDataTask extends AsyncTask<Void, Void, Long> {

        /**
         * These fields are set when the task is constructed on the main thread, so the download
         * snapshot is taken there and only converted in doInBackground.
         */
        final List<BookInfo> bookInfoList = new ArrayList();
        final Map<Long, DownloadInfo> bookInfoMap = new HashMap<Long, DownloadInfo>();
        List<DownloadInfo> downloadBookInfoList = DownloadManager.getInstance().listAllBooks(true);

        @Override
        protected Long doInBackground(Void... params) {
            if (downloadBookInfoList != null && downloadBookInfoList.size()>0) {

                for (DownloadInfo downloadInfo :downloadBookInfoList) {
                    bookInfoMap.put(downloadInfo.getItemId(), downloadInfo);
                    BaseVO baseVO = DownloadInfoUtil.createFromDownloadInfo(downloadInfo);
                    // Only entries that convert to BookInfo are shown; other kinds and null
                    // results are skipped.
                    if (baseVO != null && baseVO instanceof BookInfo) {
                        bookInfoList.add((BookInfo) baseVO);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            // Runs on the main thread, so the adapter can be updated here.
            refreshViewWithData(bookInfoList);
        }
    }

    void refreshViewWithData(List<BookInfo> bookInfoList) {
        this.bookInfoList = bookInfoList;
        refreshView();
    }

    boolean needReload;
    /**
     * Rebuilds the adapter from scratch as a separator followed by rows of three. For example, 7
     * books give the separator plus rows [1-3], [4-6] and [7], which is 4 items. needReload is
     * cleared on every render and set again only for the empty offline state.
     */
    void refreshView() {
        needReload = false;
        if (bookInfoList != null && bookInfoList.size() > 0) {
            mAdapter.clear();
            HomeVO seqVO = new HomeVO();
            seqVO.setItemType(HomeListAdapter.ITEM_VIEW_TYPE_SEP2);
            mAdapter.add(seqVO);
            //循环创建BookListItem
            List<BaseVO> bookInfoListTmp = new ArrayList();
            for (int i=0; i< bookInfoList.size();i++) {
                BookInfo bookInfo = bookInfoList.get(i);
                bookInfoListTmp.add(bookInfo);
                if (bookInfoListTmp.size() >= 3) {
                    HomeVO bookListHomeVO = new HomeVO();
                    bookListHomeVO.setItemType(HomeListAdapter.ITEM_VIEW_TYPE_CATEGORY_BOOK_LIST);
                    bookListHomeVO.setItemList(bookInfoListTmp);
                    mAdapter.add(bookListHomeVO);
                    bookInfoListTmp.clear();
                }
            }
            if (bookInfoListTmp.size() > 0) {
                HomeVO bookListHomeVO = new HomeVO();
                bookListHomeVO.setItemType(HomeListAdapter.ITEM_VIEW_TYPE_CATEGORY_BOOK_LIST);
                bookListHomeVO.setItemList(bookInfoListTmp);
                mAdapter.add(bookListHomeVO);
            }
        } else if (categoryId == -1) {
            mAdapter.clear();
            HomeVO noDataHomeVO = new HomeVO();
            noDataHomeVO.setItemType(HomeListAdapter.ITEM_VIEW_TYPE_OFFLINE_NO_DATA);
            mAdapter.add(noDataHomeVO);
            needReload = true;
        }
        mAdapter.notifyDataSetChanged();
        // Ends any pull-to-refresh indicator, whichever path triggered the render.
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
        // Removes the footer, drops both registrations and clears the app-wide cover bitmap list
        // that playBook fills.
        super.onDestroy();
        if (mListView != null && mListView.getRefreshableView() != null && footerView != null) {
            mListView.getRefreshableView().removeFooterView(footerView);
        }
        KaDaApplication.unregisterLocalBroadcastReceiver(mBroadcastReceiver);
        EventBus.getDefault().unregister(this);
        KaDaApplication.getInstance().setBitmapList(null);
    }

    /**
     * source names the activity that posted the event. An event with a null source is accepted by
     * every registered instance.
     */
    public static class OnRefreshDoneEvent {
        List<BookInfo> bookInfoList;
        Object source;

        public OnRefreshDoneEvent(List<BookInfo> bookInfoList) {
            this.bookInfoList = bookInfoList;
        }

        public List<BookInfo> getBookInfoList() {
            return bookInfoList;
        }
    }

    public void onEvent(OnRefreshDoneEvent event) {
        // EventBus is process-wide, so this ignores results posted for another instance of this
        // activity.
        if (event.source != null && event.source != this) return;
        isReloaded = false;
        if ("所有年龄".equals(ageType)) {
            // Only all-ages results are cached, matching the read in loadData.
            FileUtils.saveToFile(event.getBookInfoList(), BookService.cateBookListCacheFilePath(categoryId));
        }
        bookInfoList = event.getBookInfoList();
        // More than 12 books keeps pulling enabled for further pages; 12 or fewer marks the list
        // complete.
        if(bookInfoList != null && bookInfoList.size() > 12){
            mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        }else{
            mListView.loadAll();
        }
        // Page 1 was just loaded, so the next pull asks for page 2.
        pageNumber = 2;
        refreshView();
    }
    public static class OnRefreshFailedEvent {

    }
    public void onEvent(OnRefreshFailedEvent event) {
        isReloaded = false;
        if (mListView != null) {
            mListView.onRefreshComplete();
        }
    }

    /**
     * Holds the handler weakly so the thread does not keep it alive. The thread requests page 1
     * with 60 items and reports back only through runnables posted to that handler.
     */
    class MyThread extends Thread {

        final WeakReference<Handler> handler;
        volatile boolean mQuit = false;
        RequestFuture<List<BookInfo>> getBookListRequestFuture = null;

        MyThread(Handler handler) {
            this.handler = new WeakReference(handler);
        }

        @Override
        public void run() {
            super.run();
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            if (categoryId != 0) {
                final boolean[] isLoadDone = {false};
                getBookListRequestFuture = RequestFuture.newFuture();
                GetBookListByCateRequest getBookListByCateRequest = new GetBookListByCateRequest(getBookListRequestFuture, categoryId,1,60, ageType);
                KaDaApplication.getInstance().addToRequestQueue(getBookListByCateRequest);
                // Links the request to the future, which RequestFuture uses to cancel it.
                getBookListRequestFuture.setRequest(getBookListByCateRequest);
                List<BookInfo> bookInfoList = null;
                try {
                    // Blocks this background thread with no timeout until Volley responds. A
                    // request error surfaces as ExecutionException.
                    bookInfoList = getBookListRequestFuture.get();
                    isLoadDone[0] = true;
                    getBookListRequestFuture = null;
                } catch (InterruptedException e) {
                    isLoadDone[0] = false;
                    getBookListRequestFuture = null;
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    isLoadDone[0] = false;
                    e.printStackTrace();
                    getBookListRequestFuture = null;
                }

                // A final copy, because the posted runnable must capture it.
                final List<BookInfo> bookInfoListRet = bookInfoList;
                if (isLoadDone[0]) {
                    // If the handler has been collected, the result is dropped without any event.
                    if (handler.get() != null) {
                        handler.get().post(new Runnable() {
                            @Override
                            public void run() {
                                OnRefreshDoneEvent doneEvent = new OnRefreshDoneEvent(bookInfoListRet);
                                // Tagged so that only this activity instance applies the list.
                                doneEvent.source = CateBookListActivity.this;
                                EventBus.getDefault().post(doneEvent);
                            }
                        });
                    }
                } else {
                    if (handler.get() != null) {
                        handler.get().post(new Runnable() {
                            @Override
                            public void run() {
                                // Posted with no source, so every registered instance stops its
                                // refresh indicator.
                                EventBus.getDefault().post(new OnRefreshFailedEvent());
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onLoading() {
        if (!isReloaded){
            isReloaded = true;
            GetBookListByCateRequest request = new GetBookListByCateRequest(new Listener<List<BookInfo>>(){
                @Override
                public void onResponse(List<BookInfo> response) {
                    if (response != null && response.size() > 0) {
                        if (callback != null) {
                            callback.onDataReceived(response);
                        }
                        pageNumber++;
                    }else {
                        mListView.loadAll();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (callback != null) {
                        callback.onException(error.getMessage());
                    }
                }
            },categoryId, pageNumber,60, ageType);
            KaDaApplication.getInstance().addToRequestQueue(request);
        }
    }

    /**
     * Next page to request. It starts at 2 because MyThread fetches page 1.
     */
    int pageNumber = 2;

    /**
     * onDataReceived replaces the list for page 1 and otherwise appends, then rebuilds the whole
     * adapter through refreshView. An empty batch also turns pulling off.
     */
    com.caldevio.core.service.DefaultCallback<List<BookInfo>> callback = new com.caldevio.core.service.DefaultCallback<List<BookInfo>>(this){
        @Override
        public void onDataReceived(List<BookInfo> bookInfoListTmp) {
            isReloaded = false;
            if(pageNumber == 1) {
                bookInfoList = bookInfoListTmp;
            }
            else if(bookInfoList == null) {
                bookInfoList = bookInfoListTmp;
            }
            else {
                bookInfoList.addAll(bookInfoListTmp);
            }
            refreshView();
            if(mListView != null) {
                mListView.loadComplete();
                if(bookInfoListTmp == null || bookInfoListTmp.size() == 0) {
                    mListView.setMode(PullToRefreshBase.Mode.DISABLED);
                    mListView.loadAll();
                }
            }
        }
        @Override
        public void onException(String message) {
            // Clears the guard so the next pull retries the same page, since pageNumber did not
            // advance.
            isReloaded = false;
            super.onException(message);
            if (mListView != null) {
                mListView.loadComplete();
            }
        }
    };

    /**
     * top is the distance from the footer's top to the screen bottom. For example, screen 1920,
     * footer top 1700 and height 100 give top 220 and scale (220-150+100)/100/2 = 0.85. The footer
     * shows only once top exceeds 150, and the scale is capped at 1.5.
     */
    void onChangeScale(){
        if(footerView != null){
            int top = screenheight - footerView.getTop();
            int height = footerView.getHeight();
            if(top > 150){
                footerView.setVisibility(View.VISIBLE);
                float scale = (float)(top - 150 + height)/height/2;
                if(scale > 1.5f){
                    scale = 1.5f;
                }
                footerView.setScaleY(scale);
                footerView.setScaleX(scale);
                Log.d("Scale", "" + gifView.getScaleX()+"/"+scale);
            }
        }
    }
    /**
     * Uses the same scale formula as onChangeScale, then animates over 300 ms from that scale to 1
     * as the animated value goes from 0 to 1.
     */
    void replyImage(){
        ValueAnimator anim = ObjectAnimator.ofFloat(0f, 1f).setDuration(300);
        int top = screenheight - footerView.getTop();
        Log.d("printTop", ""+top);
        int height = footerView.getHeight();
        float scale;
        if((float)(top-150+height)/height/2 > 1.5f){
            scale = 1.5f;
        }else{
            scale = (float)(top-150+height)/height/2;
        }
        final float finalScale = scale;
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float cVal = (Float) animation.getAnimatedValue();//获取到此次Update时的准确数值
                Log.d("Scale", ""+gifView.getScaleX());
                // At c=0 this gives finalScale, and at c=1 it gives exactly 1. For example, 1.5
                // shrinks to 1.25 halfway through.
                footerView.setScaleX(finalScale-(finalScale-1)*cVal);
                footerView.setScaleY(finalScale-(finalScale-1)*cVal);
                // The footer is hidden only on the final frame, when the animated value reaches 1.
                if(cVal == 1f){
                    footerView.setVisibility(View.GONE);
                }
            }
        });
        anim.start();
    }
    public static final int MIN_CLICK_DELAY_TIME = 500;
    /**
     * Carries the tapped book, the on-screen position and width of its cover, and the cover
     * drawable for the opening transition.
     */
    public static class CateBookListReadEvent{
        final BookInfo bookInfo;
        final int width;
        final float x;
        final float y;
        final Drawable drawable;

        public CateBookListReadEvent(BookInfo bookInfo, int width, float x, float y,Drawable drawable) {
            this.bookInfo = bookInfo;
            this.width = width;
            this.x = x;
            this.y = y;
            this.drawable=drawable;
        }

        public BookInfo getBookInfo() {
            return bookInfo;
        }

        public int getWidth() {
            return width;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }

    /**
     * Wall-clock debounce. For example, taps at 1000 ms and 1300 ms open only the first, while a
     * tap at 1600 ms passes (600 > 500). lastClickTime moves only on taps that are accepted.
     */
    public void onEvent(CateBookListReadEvent event){
        long currentTime = Calendar.getInstance().getTimeInMillis();
        if (currentTime - lastClickTime > TIME) {
            lastClickTime = currentTime;
            PlaybackActivity.BookLocation bookLocation = new PlaybackActivity.BookLocation(event.getX(), event.getY(), event.getWidth());
            // 启动页面
            playBook(event.getBookInfo().getBookId(), bookLocation, event.getBookInfo().getName(), event.getBookInfo().getCoverUrl(), event.getBookInfo().getExtFlag(), event.getBookInfo().getType(), event.getBookInfo().getUploadUser(), event.getDrawable(), event.getBookInfo().getDirection());
        }
    }

    /**
     * Builds the extras on an action intent that playWithBookId copies and points at
     * PlaybackActivity. The cover bitmap is appended to an app-wide list that onDestroy clears.
     */
    public void playBook(int bookId, PlaybackActivity.BookLocation bookLocation, String bookName, String bookCover, int extflag, int type,String uploadUser, Drawable cover, int direction) {
        Intent playActivity = new Intent("com.caldevio.kada.play");
        playActivity.putExtra("bookId", bookId);
        // The location is sent only with a cover bitmap, which the player takes from the list.
        if (bookLocation != null && (cover instanceof RoundedDrawable || cover instanceof BitmapDrawable)) {
            playActivity.putExtra("bookLocation", bookLocation);
        }
        playActivity.putExtra("bookName", bookName);
        playActivity.putExtra("bookCover", bookCover);
        playActivity.putExtra("extflag",extflag);
        playActivity.putExtra("type",type);
        playActivity.putExtra("direction",direction);
        // A null uploader is sent as an empty string.
        playActivity.putExtra("uploadUser",uploadUser==null?"":uploadUser);
        List<Bitmap> arrayList =  KaDaApplication.getInstance().getBitmapList();
        // Starts a new list when none is held yet, so bitmaps from earlier taps in this activity
        // stay in the list.
        if(arrayList ==null){
            arrayList = new ArrayList<>();
        }
        if(cover instanceof RoundedDrawable){
            arrayList.add(((RoundedDrawable) cover).getSourceBitmap());
        }else if(cover instanceof BitmapDrawable){
            arrayList.add(((BitmapDrawable) cover).getBitmap());
        }
        KaDaApplication.getInstance().setBitmapList(arrayList);
        playWithBookId(bookId, playActivity);
    }

    /**
     * Collects up to 10 books in adapter order, first those after the played book, then wrapping
     * from the start up to it. For example, with A-F and D played, the list is E, F, A, B, C. If
     * the played book is not in the adapter, the first pass adds nothing and the second pass takes
     * the first 10.
     */
    void playWithBookId(int bookId, Intent originIntent) {

        boolean foundPlayedBook = false;
        ArrayList<BookInfo> list = new ArrayList<>();
        if(mAdapter != null && mAdapter.getCount() > 0){
            outer:
            for (int i =0;i<mAdapter.getCount();i++) {
                HomeVO homeVO = (HomeVO) mAdapter.getItem(i);
                if(homeVO != null &&  homeVO.getItemType() == HomeListAdapter.ITEM_VIEW_TYPE_CATEGORY_BOOK_LIST) {
                    for (BaseVO item: homeVO.getItemList()) {
                        if (item instanceof BookInfo) {
                            BookInfo info = (BookInfo) item;
                            if(info.getBookId() == bookId) {
                                foundPlayedBook = true;
                            }else if(foundPlayedBook){
                                list.add(info);
                            }
                            if(list.size() >= 10){
                                break outer;
                            }
                        }
                    }
                }
                if(list.size() >= 10){
                    break outer;
                }
            }
        }
        if(list.size() < 10){
            // Second pass: wraps to the start and stops at the played book or at 10 entries.
            boolean reachedPlayedBook = false;
            if(mAdapter != null && mAdapter.getCount() > 0){
                outer:
                for (int i =0;i<mAdapter.getCount();i++) {
                    HomeVO homeVO = (HomeVO) mAdapter.getItem(i);
                    if(homeVO != null &&  homeVO.getItemType() == HomeListAdapter.ITEM_VIEW_TYPE_CATEGORY_BOOK_LIST) {
                        for (BaseVO item: homeVO.getItemList()) {
                            if (item instanceof BookInfo) {
                                BookInfo info = (BookInfo) item;
                                if(info.getBookId() == bookId) {
                                    reachedPlayedBook = true;
                                    break outer;
                                }else{
                                    list.add(info);
                                }
                            }
                            if(list.size() >= 10 || reachedPlayedBook == true){
                                break outer;
                            }
                        }
                    }
                    if(list.size() >= 10 || reachedPlayedBook == true){
                        break outer;
                    }
                }
            }
        }

        // The copy keeps every extra and sets an explicit class, so the action name does not
        // decide which activity opens.
        Intent toPlaybackActivityIntent = new Intent(originIntent);
        toPlaybackActivityIntent.setClass(this, PlaybackActivity.class);
        toPlaybackActivityIntent.putExtra("recommendBookList",list);
        startActivity(toPlaybackActivityIntent);
        // The default transition is turned off only when a cover location was sent, so the player
        // can start from the cover's position.
        if (originIntent.getSerializableExtra("bookLocation") != null) {
            overridePendingTransition(0, 0);
        }
    }
}
