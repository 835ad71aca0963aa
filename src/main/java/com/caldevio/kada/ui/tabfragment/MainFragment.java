/*
 * Runs the home screen: a scrolling list of a banner, recent reading history and a paged list of
 * books, filled from bundled raw data, disk cache, the network, or downloaded books when offline.
 * A background MyThread fetches recommendations, categories and the first book page, has the
 * handler write them to cache, then posts a done or failed event that reloads from that cache.
 * Later pages come through downloadData and the shared callback, ordered by pageNumber and guarded
 * by isReloading. Book taps become a local ACTION_PLAY broadcast, which the fragment's receiver
 * turns into a PlaybackActivity launch. EventBus events trigger reloads, and touch and scroll
 * listeners stretch the banner and scale the footer.
 */
package com.caldevio.kada.ui.tabfragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Listener;
import com.android.volley.error.VolleyError;
import com.android.volley.misc.AsyncTask;
import com.android.volley.toolbox.RequestFuture;
import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.caldevio.Constants;
import com.caldevio.KaDaApplication;
import com.caldevio.core.db.DatabaseManager;
import com.caldevio.core.db.generator.ReadingHistory;
import com.caldevio.core.model.BaseVO;
import com.caldevio.core.model.BookInfo;
import com.caldevio.core.model.BookVO;
import com.caldevio.core.model.Category;
import com.caldevio.core.model.HomeVO;
import com.caldevio.core.model.RecommendVO;
import com.caldevio.core.request.GetBookListByCateRequest;
import com.caldevio.core.request.GetCategoryListRequest;
import com.caldevio.core.request.GetRecommendListRequest;
import com.caldevio.core.service.AuthService;
import com.caldevio.core.service.BookService;
import com.caldevio.core.service.DefaultCallback;
import com.caldevio.core.service.RecommendService;
import com.caldevio.core.service.UserHabitService;
import com.caldevio.core.service.UserService;
import com.caldevio.kada.R;
import com.caldevio.kada.animator.ScaleAnimator;
import com.caldevio.kada.download.DownloadInfoUtil;
import com.caldevio.kada.download.DownloadManager;
import com.caldevio.kada.download.generator.DownloadInfo;
import com.caldevio.kada.playback.PlaybackActivity;
import com.caldevio.kada.receiver.NetworkReceiver;
import com.caldevio.kada.settings.Settings;
import com.caldevio.kada.ui.adapter.HomeListAdapter;
import com.caldevio.kada.ui.dialog.AgeOptionDialog;
import com.caldevio.kada.ui.fragment.BaseFragment;
import com.caldevio.kada.ui.viewholder.BannerViewHolder;
import com.caldevio.kada.ui.viewholder.CategoryTitleViewHolder;
import com.caldevio.kada.view.CategoryPopWindow;
import com.caldevio.kada.view.DataLoadingBuilder;
import com.caldevio.kada.view.RoundedDrawable;
import com.caldevio.pulltorefresh.PullToRefreshGridView;
import com.caldevio.utils.FileUtils;
import com.caldevio.utils.PrefsManager;
import com.caldevio.utils.ScreenUtil;
import com.caldevio.utils.TimeUtil;
import com.umeng.update.UmengUpdateAgent;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

/**
 * 主页Fragment
 */
public class MainFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener<PullToRefreshGridView> {
    /**
     * Local broadcast action sent by playBook and handled by mBroadcastReceiver. The ACTION_PLAY_*
     * keys below name the extras on that intent, and playWithBookId copies all of them unchanged
     * into the PlaybackActivity intent.
     */
    public static final String ACTION_PLAY = "com.caldevio.kada.play";
    public static final String ACTION_PLAY_BookCOVER = "bookCover";
    public static final String ACTION_PLAY_COLLECTIONID = "collectionId";
    public static final String ACTION_PLAY_BOOKID = "bookId";
    public static final String ACTION_PLAY_DIRECTION = "direction";
    public static final String ACTION_PLAY_EXTFLAG = "extflag";
    public static final String ACTION_PLAY_BOOK_LOCATION = "bookLocation";
    public static final String ACTION_PLAY_BOOKNAME = "bookName";
    public static final String ACTION_PLAY_TYPE = "type";
    public static final String ACTION_PLAY_UPLOADUSER = "uploadUser";
    public static final String ACTION_PLAY_BOOK_PAGECOUNT = "pageCount";
    /**
     * Unlike the other keys, this extra is never set by playBook. Only playWithBookId adds it,
     * when it builds the activity intent.
     */
    public static final String ACTION_PLAY_RECOMMEND_BOOK_LIST="recommendBookList";


    /**
     * Minimum gap in milliseconds between accepted clicks. lastClickTime is static, so playBook
     * and NoFastDoubleClickListener share it across instances. For example, with an accepted click
     * at 5000 ms, a play request at 5800 ms gives 800, which is not above 1000, so it is dropped.
     */
    public static final int MIN_CLICK_DELAY_TIME = 1000;
    public static long lastClickTime = 0;

    /**
     * Arguments are attached only when a bundle is given, so getArguments() stays null for a null
     * bundle.
     */
    public static MainFragment newInstance(Bundle bundle) {
        MainFragment fragment = new MainFragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    /**
     * Static entry point for starting a book. After the double-click throttle passes, it packs the
     * book's fields into an ACTION_PLAY intent, parks the cover bitmap in the application-wide
     * bitmap list and broadcasts locally. A throttled call does nothing at all, not even the
     * bitmap step.
     */
    public static void playBook( BookInfo info, PlaybackActivity.BookLocation bookLocation, Drawable cover) {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
            lastClickTime = currentTime;

            Intent intent = new Intent(ACTION_PLAY);
            intent.putExtra(ACTION_PLAY_BOOKID, info.getBookId());
            // The location is sent only with a cover bitmap, which the player takes from the list.
            if (bookLocation != null && (cover instanceof RoundedDrawable || cover instanceof BitmapDrawable)) {
                intent.putExtra(ACTION_PLAY_BOOK_LOCATION, bookLocation);
            }
            intent.putExtra(ACTION_PLAY_BOOKNAME, info.getName());
            intent.putExtra(ACTION_PLAY_BookCOVER, info.getCoverUrl());
            intent.putExtra(ACTION_PLAY_EXTFLAG, info.getExtFlag());
            intent.putExtra(ACTION_PLAY_DIRECTION, info.getDirection());
            intent.putExtra(ACTION_PLAY_TYPE, info.getType());
            // A null upload user is sent as an empty string, so the receiving side never reads a
            // null for this extra.
            intent.putExtra(ACTION_PLAY_UPLOADUSER, info.getUploadUser() != null ? info.getUploadUser() : "");
            // The application's bitmap list is reused when present. Each accepted call with a
            // bitmap cover appends one entry, so the list grows from call to call rather than
            // being replaced.
            List<Bitmap> bitmapList = KaDaApplication.getInstance().getBitmapList();
            if (bitmapList == null) {
                bitmapList = new ArrayList<Bitmap>();
            }
            // RoundedDrawable is tested first and contributes its source bitmap, not the rounded
            // rendering. Covers of any other drawable type add nothing to the list.
            if (cover != null && cover instanceof RoundedDrawable) {
                bitmapList.add(((RoundedDrawable) cover).getSourceBitmap());
            } else if (cover != null && cover instanceof BitmapDrawable) {
                bitmapList.add(((BitmapDrawable) cover).getBitmap());
            }
            KaDaApplication.getInstance().setBitmapList(bitmapList);
            // A local broadcast reaches only receivers registered in this process through
            // LocalBroadcastManager, such as mBroadcastReceiver once onCreateView has registered
            // it.
            LocalBroadcastManager.getInstance(KaDaApplication.getInstance()).sendBroadcast(intent);
        }
    }

    /**
     * Handles the two actions registered in onCreateView. For ACTION_PLAY it starts playback only
     * when the book id is positive and isSettingDialogNeedDisplay is false, so play requests made
     * while that flag is set are dropped, not queued.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals("com.caldevio.kada.network_changed", intent.getAction())) {
                intent.getBooleanExtra("network_state_key", true);
            } else if (TextUtils.equals(MainFragment.ACTION_PLAY, intent.getAction())) {
                // A missing book id extra reads as 0, which fails the bookId > 0 test below.
                int bookId = intent.getIntExtra(MainFragment.ACTION_PLAY_BOOKID, 0);
                if (bookId > 0 && !isSettingDialogNeedDisplay) {


                    playWithBookId(bookId,intent);
                }
            }
        }
    };

    private PullToRefreshListView mListView;
    private TextView mCateTextView;
    private View mCateButton;
    private HomeListAdapter mAdapter;
    private List<BannerViewHolder> mBannerViewHolders;

    private TextView mAgeOption;
    private AgeOptionDialog mAgeOptionDialog;

    private FrameLayout mTopcontainer;

    private ImageView frameAnimation;
    FrameLayout mainLayout;
    private DataLoadingBuilder mLoadingBuilder = null;

    private boolean scrollFlag = false;// 标记是否滑动
    private int lastVisibleItemPosition = 0;// 标记上次滑动位置
    private float mFirstLocation = 0; // 首次位置
    private int mBannerHeight = 0; // banner高度
    /**
     * Marks that the current drag started with the list at its top, so mFirstLocation is captured
     * only once per gesture. ACTION_UP clears it.
     */
    boolean isFromTop = false;
    /**
     * Keeps frameAnimation visible during the scroll-to-top started by tapping it, even after
     * onScroll drops to ten items or fewer. The animatorSet end listener clears it.
     */
    boolean showIcon = false;
    /**
     * Set by the icon click and consumed by onScroll the first time position 0 is reached, so the
     * fly-away animation starts once per tap.
     */
    private boolean isTouched = false;

    CategoryPopWindow mCategoryPopwindow;
    /**
     * Page number for the next downloadData request. It starts at 2 because page 1 comes from
     * MyThread or the cache. reloadData(int) resets it to 1 and OnRefreshDoneEvent sets it back to
     * 2. Each successful response increments it after the callback, so the callback sees the page
     * it just received.
     */
    int pageNumber = 2;
    /**
     * Shared handler for downloadData results. Any non-empty page goes to loadMoreData. An empty
     * page 1 clears bookInfoList and rebuilds the rows, so the not-found row appears. Any empty
     * page also marks the list fully loaded and turns pulling off.
     */
    DefaultCallback<List<BookInfo>> callback = new DefaultCallback<List<BookInfo>>(getContext()) {
        @Override
        public void onDataReceived(List<BookInfo> data) {
            isReloading = false;
            if (data != null && data.size() > 0) {
                loadMoreData(data);
            } else {
                // For example, a category reload resets pageNumber to 1. If that page comes back
                // empty, the cached list shown a moment earlier is dropped. An empty page 3
                // instead leaves the existing books in place.
                if (pageNumber == 1) {
                    bookInfoList = null;
                    refreshView();
                }
            }
            if (mListView != null) {
                mListView.loadComplete();
            }
            // An empty page is taken to mean there is nothing more. loadAll and DISABLED mode stop
            // further onLoading calls until reloadData(int) or OnRefreshDoneEvent sets
            // PULL_FROM_END again.
            if (data == null || data.size() == 0) {
                mListView.loadAll();
                mListView.setMode(PullToRefreshBase.Mode.DISABLED);
            }
        }

        @Override
        public void onException(String msg) {
            // The flag is cleared before anything else, so the next downloadData or reloadData
            // call is not blocked by a failed request.
            isReloading = false;
            super.onException(msg);
            if (mListView != null) {
                mListView.loadComplete();
            }
        }
    };
    /**
     * Single-load guard shared by reloadData (MyThread) and downloadData: while it is set, both
     * return without starting anything. It is cleared by the callback and by the OnRefreshDone and
     * OnRefreshFailed events. It is volatile because it is read and written from listener
     * callbacks and event handlers.
     */
    volatile boolean isReloading = false;
    /**
     * Snapshot of ageType taken when MyThread starts. The refresh events compare it with the
     * current ageType to detect an age change made while the thread was running.
     */
    String reloadAgeType;
    /**
     * Books currently shown in the paged section. Cache loads and page 1 replace it, later pages
     * append to it, and refreshView reads it to build the rows.
     */
    List<BookInfo> bookInfoList;
    View footerView;

    /**
     * A value of -1 selects the request and cache file without a category. loadData resets it to
     * -1, and onLoading passes it to downloadData.
     */
    int mCategoryId = -1;
    String mCategoryName = "分类筛选";
    /**
     * Replaced in onCreateView by the application's bookAgeType. Its initial literal is the
     * default label that the code compares against elsewhere: downloadData caches category pages
     * only under that label, and the UI shows it without the year suffix.
     */
    String ageType = "所有年龄";
    /**
     * Set by login and logout. The next SyncReadingHistoryDoneEvent consumes it and reloads, so
     * the list refreshes only after history has synced for the new account state.
     */
    boolean logStateChange = false;
    /**
     * Posted with a delay by the ClearCache and DisplayDownloadOnlyWhenNoWifi handlers, which
     * remove it first. Several quick events therefore collapse into one loadData.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            loadData();
        }
    };

    /**
     * When true, the list shows downloaded books only. reloadData does nothing, history events
     * skip refreshView, and onScroll keeps the top container hidden.
     */
    boolean isLoadOfflineData = false;
    private ImageView gifView;
    int screenwidth;
    int screenheight;
    /**
     * Number of adapter rows placed before the category title bar, counted by refreshView.
     * onScroll shows the sticky top container once the first visible item reaches it. For example,
     * a banner, a history title, two history rows and two separators give 6.
     */
    int titleIndex;
    ScaleAnimator scaleAnimator;

    /**
     * Starts PlaybackActivity for a book and attaches up to ten other books from the grid. It
     * first takes the books that follow the played one in adapter order, then wraps to the start
     * of the grid until it has ten or reaches the played book. For example, with books 1..15 and
     * book 8 played, pass one collects 9..15 and pass two adds 1, 2 and 3. With book 14 played, it
     * collects 15 and then 1..9.
     */
    void playWithBookId(int bookId,Intent originIntent){
        ArrayList<BookInfo> bookInfoList=new ArrayList<BookInfo>();

        boolean  foundPlayedBook=false;

        // Only BOOK_LIST rows are scanned, so banner and history items never enter the list. If
        // the id is not in the grid, foundPlayedBook stays false, pass one collects nothing, and
        // pass two takes the first ten books.
        if(mAdapter!=null &&mAdapter.getCount()>0){
            //目的：找到播放位置和后面的list
            for(int i=0;i<mAdapter.getCount();i++){
                HomeVO homeVO=(HomeVO)mAdapter.getItem(i);
                if(homeVO!=null && homeVO.getItemType()==HomeListAdapter.ITEM_VIEW_TYPE_BOOK_LIST){
                    for(BaseVO baseVO:homeVO.getItemList()){
                        if(baseVO instanceof BookInfo){
                            BookInfo bookInfo=(BookInfo)baseVO;

                            if(bookInfo.getBookId()==bookId){
                                foundPlayedBook=true;
                            }
                            else if(foundPlayedBook){
                                bookInfoList.add(bookInfo);
                            }

                            // The inner loop stops once ten books are held, and the size check
                            // after it stops the outer loop as well.
                            if(bookInfoList.size()<10){
                                continue;
                            }
                            else{
                                break;
                            }
                        }
                    }

                }
                if(bookInfoList.size()>=10){
                    break;
                }

            }
        }

        if(bookInfoList.size()<10){
            //不足10本时从列表开头补齐
            boolean  reachedPlayedBook=false;
            if(mAdapter!=null &&mAdapter.getCount()>0){
                for(int i=0;i<mAdapter.getCount();i++){
                    HomeVO homeVO=(HomeVO)mAdapter.getItem(i);
                    if(homeVO!=null && homeVO.getItemType()==HomeListAdapter.ITEM_VIEW_TYPE_BOOK_LIST){
                        for(BaseVO baseVO:homeVO.getItemList()){
                            if(baseVO instanceof BookInfo){
                                BookInfo bookInfo=(BookInfo)baseVO;

                                // Reaching the played book ends the wrap-around. The book
                                // therefore never appears in its own list, and books already
                                // gathered after it are not added twice.
                                if(bookInfo.getBookId()==bookId ){
                                    reachedPlayedBook=true;
                                    break;
                                }
                                else{
                                    bookInfoList.add(bookInfo);
                                }

                                if(bookInfoList.size()<10){
                                    continue;
                                }
                                else{
                                    break;
                                }
                            }

                        }


                    }
                    // Either ten books or reaching the played book ends the outer scan, so at most
                    // ten books are attached.
                    if(bookInfoList.size()>=10 || reachedPlayedBook){
                        break;
                    }

                }
            }

        }

        // Copying the broadcast intent carries every ACTION_PLAY_* extra, including the optional
        // location. setClass makes the intent explicit for PlaybackActivity.
        Intent intent=new Intent(originIntent);
        intent.setClass(getActivity(),PlaybackActivity.class);

        // The ArrayList is passed through the Serializable putExtra overload.
        intent.putExtra(ACTION_PLAY_RECOMMEND_BOOK_LIST, bookInfoList);
        startActivity(intent);
        // The window transition is turned off only when playBook sent a location, which happens
        // only when it had a bitmap cover.
        if(originIntent.getSerializableExtra(ACTION_PLAY_BOOK_LOCATION)!=null){
            getActivity().overridePendingTransition(0,0);

        }

    }



    /**
     * Item-click wrapper that applies the same static one-second throttle as playBook before
     * calling onNoDoubleClick. A recent playBook call therefore also suppresses a list click, and
     * the reverse holds too.
     */
    abstract class NoFastDoubleClickListener extends KaDaApplication.OnItemClickWithSound{

        @Override
        public void OnItemClickWithSound(AdapterView<?> parent, View view, int position, long id) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                lastClickTime = currentTime;
                onNoDoubleClick(parent, view, position, id);
            }
        }
        public abstract void onNoDoubleClick(AdapterView<?> parent, View view, int position, long id);
    }
    /**
     * Events are stopped first so no handler touches released views. Then the offline task is
     * cancelled, the adapter released, pending requests cancelled and the handler destroyed. The
     * broadcast receiver registered in onCreateView is unregistered here too.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        KaDaApplication.unregisterLocalBroadcastReceiver(mBroadcastReceiver);
        if (fetchDataTask != null) {
            fetchDataTask.cancel(true);
            fetchDataTask = null;
        }
        if (mAdapter != null) {
            mAdapter.recycle();
        }
        recycle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View rootView = inflater.inflate(R.layout.activity_main2, container, false);
        // Offline mode is decided once here: it is on only when the downloaded-only-without-Wi-Fi
        // setting is on and Wi-Fi is not reachable. Later changes arrive through
        // DisplayDownloadOnlyWhenNoWifiEvent.
        if (Settings.getInstance().isDisplayDownloadOnlyWhenNoWifi() && !KaDaApplication.isReachableViaWiFi()) {
            isLoadOfflineData = true;
        } else {
            isLoadOfflineData = false;
        }
        // 检查版本更新
        UmengUpdateAgent.setDefault();
        UmengUpdateAgent.update(getActivity());
        NetworkReceiver.registerReceiver(getActivity());
        // Registration lets this fragment receive the events posted by MyThread, the age dialog
        // and the services. onDestroyView unregisters it.
        EventBus.getDefault().register(this);
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.caldevio.kada.network_changed");
        filter.addAction(MainFragment.ACTION_PLAY);
        KaDaApplication.registerLocalBroadcastReceiver(mBroadcastReceiver, filter);
        screenheight = ScreenUtil.getScreenHeight(mActivity);
        screenwidth = ScreenUtil.getScreenWidth(mActivity);
        // ageType must be set before initViews, which uses it for the age label text.
        ageType = KaDaApplication.getInstance().bookAgeType;
        // initViews creates mAdapter and mListView, which the loading calls below use right away.
        initViews(rootView);
        // On the first run or after a version change, the bundled raw recommendations and books
        // are shown at once by calling the handler directly, then a full network refresh starts.
        // Otherwise loadData shows the cache and then refreshes.
        if (Settings.getInstance().getRunTimes() == 0 || !Settings.getInstance().getVerName().equals
                (KaDaApplication.getInstance().getVersion())) {
            onEvent(new OnLoadFirstDataEvent());
            reloadData();
        } else {
            loadData();
        }

        // The run counter is increased only after the check above, so the first launch still sees
        // 0.
        Settings.getInstance().addRunTimes();
        // 发送清理广播
        Intent intent = new Intent(Constants.ACTION_CLEANUP);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

        // The settings dialog goes through the handler as a message instead of being shown inline.
        // Without it, the usage-limit timer check runs immediately.
        if (Settings.getInstance().getIsShowSetting()) {
            Message msg = getHandler().obtainMessage(MSG_SHOW_SETTING_DIALOG);
            getHandler().sendMessageDelayed(msg, 0);
        } else {
            checkAndStartLimitUsingTimer();
        }
        return rootView;
    }

    /**
     * Cancels pending requests started with tag 0 through the application queue, then destroys the
     * fragment handler. onDestroyView calls it.
     */
    void recycle() {
        KaDaApplication.getInstance().cancelPendingRequests(0);
        getHandler().destroy();
    }

    /**
     * Inflates the footer, binds the header views and their click listeners, attaches
     * HomeListAdapter, installs the banner-stretch touch listener and the scroll listener, wires
     * retry, and builds the back-to-top icon animation. The category popup is created 100 ms
     * later.
     */
    void initViews(final View rootView) {

        footerView = LayoutInflater.from(getContext()).inflate(R.layout.listview_item_footer, null);
        gifView = (ImageView) footerView.findViewById(R.id.GifView);
        // The footer starts hidden. onChangeScale shows it when the end of the list is reached,
        // and the end of onReplyScale's animation hides it again.
        footerView.setVisibility(View.GONE);
        Glide.with(this).load(R.raw.searchcrab).into(gifView);


        frameAnimation = (ImageView) rootView.findViewById(R.id.frame_animation);

        mTopcontainer = (FrameLayout) rootView.findViewById(R.id.top_container);
        mCateButton = rootView.findViewById(R.id.container);
        mCateTextView = (TextView) rootView.findViewById(R.id.title);
        mAgeOption = (TextView) rootView.findViewById(R.id.age_option);
        // The default age label is shown as is. Any other value gets the year suffix appended, so
        // "4-6" is shown as "4-6岁".
        mCateTextView.setText("全部分类");
        if ("所有年龄".equals(ageType)) {
            mAgeOption.setText(ageType);
        } else {
            mAgeOption.setText(ageType + "岁");
        }

        mAgeOption.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                // The scale animator is created lazily with factor 0.8 and reused. The dialog work
                // happens only when its animation ends.
                if(scaleAnimator==null){
                    scaleAnimator=new ScaleAnimator(0.8f);
                }
                scaleAnimator.addAnimatorListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        UserHabitService.getInstance().track(UserHabitService.newUserHabit("","clickbookfilteragebutton",
                                TimeUtil.currentTime()));
                        // The dialog is built once. Its callback saves a new choice to the
                        // application and preferences and posts OnRefreshDoneEvent2, and the
                        // handler for that event reloads the list. Picking the current age does
                        // nothing.
                        if (mAgeOptionDialog == null) {
                            mAgeOptionDialog = new AgeOptionDialog(mActivity);
                            mAgeOptionDialog.setCanceledOnTouchOutside(true);
                            mAgeOptionDialog.setCallback(new AgeOptionDialog.DefaultCallback(){

                                @Override
                                public void onSelect(String content) {
                                    if (!content.equals(ageType)) {
                                        KaDaApplication.getInstance().bookAgeType = content;
                                        PrefsManager.getInstance().putString("bookAgeType", content);
                                        EventBus.getDefault().post(new CategoryPopWindow.OnRefreshDoneEvent2(content));
                                    }
                                }
                            });
                        }
                        // Maps the current age to the dialog index: "0-3" to 1, "4-6" to 2, "7-9"
                        // to 3, and any other value, including the default label, to 0. A null or
                        // empty ageType leaves the dialog's previous selection.
                        if (ageType != null && ageType.length() > 0) {
                            if (ageType.equals("0-3")) {
                                mAgeOptionDialog.setSelectIndex(1);
                            } else if (ageType.equals("4-6")) {
                                mAgeOptionDialog.setSelectIndex(2);
                            } else if (ageType.equals("7-9")) {
                                mAgeOptionDialog.setSelectIndex(3);
                            } else {
                                mAgeOptionDialog.setSelectIndex(0);
                            }
                        }

                        mAgeOptionDialog.show();
                    }
                });
                scaleAnimator.setTarget(mAgeOption).setDuration(100).start();
            }
        });

        // The empty listener makes the top container clickable, so taps on it are consumed instead
        // of falling through to the list below.
        mTopcontainer.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {

            }
        });
        mCateButton.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                UserHabitService.getInstance().track(UserHabitService.newUserHabit("","clickbookfilterbutton",
                        TimeUtil.currentTime()));
                // mCategoryPopwindow is assigned by the runnable posted at the end of initViews
                // with a 100 ms delay.
                mCategoryPopwindow.show(getActivity());
            }
        });


        mListView = (PullToRefreshListView) rootView.findViewById(R.id.listview);
        mListView.setOnRefreshListener(this);
        // The footer is added with no data and as not selectable. It sits after every adapter row,
        // so the adapter positions used by playWithBookId are unchanged.
        mListView.getRefreshableView().addFooterView(footerView, null, false);
        mAdapter = new HomeListAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        // The touch listener and replyImage resize the first of these holders, which is the banner
        // row.
        mBannerViewHolders = mAdapter.getBannerViewHolders();

        mainLayout = (FrameLayout) rootView.findViewById(R.id.main_layout);
        // Resting banner height: the pull-down stretch scales from it and replyImage animates back
        // to it.
        mBannerHeight = (int) getResources().getDimension(R.dimen.banner_height);

        // Stretches the banner when the list is pulled down at its top. The drag origin comes from
        // getFirstLoaction when that is not -1, and otherwise from the first move made with the
        // list at the top. While the stretch applies, the move is consumed so the list does not
        // scroll. Any other case returns false and the list handles the touch.
        mListView.getRefreshableView().setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float mCurrentLocation = motionEvent.getY();
                        // 获取首次位置
                        if (mListView.getRefreshableView().getFirstLoaction() != -1) {
                            mFirstLocation = mListView.getRefreshableView().getFirstLoaction();
                        } else if (mListView.getRefreshableView().getFirstVisiblePosition() == 0 && mListView.getRefreshableView().getChildAt(0).getTop() >= 0 &&
                                !isFromTop) {
                            mFirstLocation = motionEvent.getY();
                            isFromTop = true;
                        }
                        float distance = mCurrentLocation - mFirstLocation;


                        // A fresh LayoutParams is built on every move: full width, with the height
                        // replaced below. It is applied to both the banner layout and its
                        // ViewPager so they grow together.
                        FrameLayout.LayoutParams lp =
                                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup
                                                .LayoutParams.MATCH_PARENT);
                        lp.height = mBannerHeight;

                        if (mListView.getRefreshableView().getFirstVisiblePosition() == 0 && distance >= 0 &&
                                mListView.getRefreshableView().getChildAt(0).getBottom() >= mBannerHeight) {

                            // The scale is 1 plus the pull distance in banner heights, capped at
                            // 1.5. For example, with a banner of 300 px, a 90 px pull gives 1.3
                            // and a height of 390. A 300 px pull hits the cap and gives 450.
                            float scale = Math.min(1 + distance / mBannerHeight, 1.5f);
                            lp.height = (int) (lp.height * scale);
                            mBannerViewHolders.get(0).getLayout().setLayoutParams(lp);
                            mBannerViewHolders.get(0).getViewPager().setLayoutParams(lp);
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // On release, the banner animates back to its resting height, and the next
                        // drag captures a new origin.
                        replyImage();
                        isFromTop = false;
                        break;
                }
                return false;
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // When scrolling becomes idle, the adapter is told scrolling stopped and the
                // footer shrinks back. A touch scroll marks the adapter as scrolling, while a
                // fling only sets scrollFlag.
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        scrollFlag = false;
                        mAdapter.setIsScoller(false);
                        onReplyScale();
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        mAdapter.setIsScoller(true);
                        scrollFlag = true;

                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        scrollFlag = true;
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The sticky category bar appears once the row at titleIndex reaches the top. It
                // stays hidden at position 0 and in offline mode.
                if (firstVisibleItem > 0 && firstVisibleItem >= titleIndex && !isLoadOfflineData) {
                    mTopcontainer.setVisibility(View.VISIBLE);
                } else {
                    mTopcontainer.setVisibility(View.GONE);
                }
                // After the icon tap, reaching the top starts the fly-away animation once.
                // isTouched is cleared first so later scrolls at position 0 do not restart it.
                if (firstVisibleItem == 0 && isTouched && animatorSet != null) {
                    isTouched = false;
                    animatorSet.start();
                }
                // The back-to-top icon shows beyond item 10 and hides otherwise, unless showIcon
                // is set because its own scroll-up is still running.
                if (firstVisibleItem > 0 && firstVisibleItem > 10) {
                    frameAnimation.setVisibility(View.VISIBLE);
                } else if (!showIcon) {
                    frameAnimation.setVisibility(View.GONE);
                }
                // While a scroll is active, the adapter gets the direction only when the first
                // visible position changes. If it is unchanged, the method returns here and the
                // footer check below is skipped for that callback.
                if (scrollFlag) {
                    if (firstVisibleItem > lastVisibleItemPosition) {
                        // 下滑
                        mAdapter.setDirection(HomeListAdapter.UPWARD);
                    } else if (firstVisibleItem < lastVisibleItemPosition) {
                        mAdapter.setDirection(HomeListAdapter.DOWNWARD);

                        // 上滑
                    } else {
                        return;
                    }
                    lastVisibleItemPosition = firstVisibleItem;
                }
                // When the last row, including the footer, is in view, the footer is scaled by how
                // far it has risen.
                if (visibleItemCount + firstVisibleItem == totalItemCount) {
                    onChangeScale();

                }
            }
        });
        // Pulling from the end stays off until reloadData(int) or OnRefreshDoneEvent sets
        // PULL_FROM_END.
        mListView.setMode(PullToRefreshBase.Mode.DISABLED);
        mLoadingBuilder = new DataLoadingBuilder(getActivity(), mListView);
        mLoadingBuilder.setOnRetryClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Retrying from the loading view repeats the full background refresh. It does
                // nothing while offline or while a load is running.
                reloadData();
            }
        });

        /**
         * 延时加载
         */
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the fragment is no longer attached when the delay ends, there is no context
                // and the popup is not created.
                Context context = getContext();
                if (context != null) {
                    mCategoryPopwindow = new CategoryPopWindow(rootView, getContext(), 1);
                }
            }
        }, 100);

        // The icon flies up by two thirds of the screen height minus its own height, over 600 ms,
        // while its alpha goes from 1 to 0.1. For example, on a 1920 px screen it moves to -1280
        // plus the icon height.
        ValueAnimator animator = ValueAnimator.ofFloat(0, -ScreenUtil.getScreenHeight(mActivity) * 2 / 3 + frameAnimation.getHeight());
        animator.setTarget(frameAnimation);
        animator.setDuration(600);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                frameAnimation.setTranslationY((Float) valueAnimator.getAnimatedValue());
            }
        });
        final ValueAnimator alpha = ObjectAnimator.ofFloat(frameAnimation, "alpha", 1f, 0.1f);
        alpha.setDuration(600);


        animatorSet = new AnimatorSet();
        animatorSet.playTogether(animator, alpha);

        // When the animation ends, the icon gets the resting image, its offset and alpha are
        // reset, and it is hidden. Both flags are cleared so the next scroll past ten items can
        // show it again.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                frameAnimation.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.youyu_stop));
                frameAnimation.setTranslationY(0);
                frameAnimation.setAlpha(1);
                frameAnimation.setVisibility(View.GONE);
                showIcon = false;
                isTouched = false;
            }
        });
        // Tapping the icon switches to the moving image and scrolls to the top in 200 ms. showIcon
        // keeps it visible on the way up, and isTouched lets onScroll start the animation on
        // arrival.
        frameAnimation.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                frameAnimation.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.youyu_move));
                mListView.getRefreshableView().smoothScrollToPositionFromTop(0, 0, 200);
                showIcon = true;
                isTouched = true;
            }
        });

    }

    /**
     * Offline, the downloaded books load asynchronously. Online, the category resets to all, the
     * cached all-category list is shown if it has books, and a network refresh starts. With an
     * empty cache, the adapter keeps its current rows until a refresh event arrives.
     */
    void loadData() {
        if (isLoadOfflineData) {
            loadOfflineData();
        } else {
            mCategoryId = -1;
            bookInfoList = FileUtils.loadFromFile(BookService.cateBookListCacheFilePath(), new TypeToken<List<BookInfo>>() {
            }.getType());
            if (bookInfoList != null && bookInfoList.size() > 0) {
                refreshView();
            }
            reloadData();
        }

    }

    /**
     * Built in initViews and started by onScroll when the list reaches the top after an icon tap.
     */
    AnimatorSet animatorSet;

    /**
     * Page 1 replaces the list. Later pages are appended to the existing list, which is adopted as
     * is when none exists. The rows are then rebuilt from scratch, so 60 plus 60 books become 40
     * rows of 3.
     */
    public void loadMoreData(List<BookInfo> infoDataList) {
        if (pageNumber == 1) {
            bookInfoList = infoDataList;
        } else {
            if (bookInfoList != null) {
                bookInfoList.addAll(infoDataList);
            } else {
                bookInfoList = infoDataList;
            }
        }
        refreshView();
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered here as well as in onDestroyView.
        KaDaApplication.unregisterLocalBroadcastReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * These forward lifecycle calls to the adapter and do nothing before initViews has created it.
     */
    public void pauseFragment() {
        if (mAdapter != null) {
            mAdapter.onPause();
        }
    }

    public void resumeFragment() {
        if (mAdapter != null) {
            mAdapter.onResume();
        }
    }

    void nextPage() {

    }

    @Override
    public void onRefresh() {

    }

    /**
     * Called when the user pulls from the end of the list. It requests the next page for the
     * current category and age, and pageNumber decides which page that is.
     */
    @Override
    public void onLoading() {
        downloadData(mCategoryId, ageType);
    }

    /**
     * Starts the full background refresh on a new MyThread. It is skipped offline or while any
     * load holds isReloading. Its result arrives later as OnRefreshDoneEvent or
     * OnRefreshFailedEvent.
     */
    protected void reloadData() {
        if (!isLoadOfflineData && !isReloading) {
            isReloading = true;
            reloadAgeType = ageType;
            MyThread thread = new MyThread(getHandler(), ageType);
            thread.start();
        }
    }

    /**
     * Shows the cached list for the category, or the all-category cache for -1, then requests page
     * 1 through downloadData. Callers clear isReloading first, because downloadData does nothing
     * while it is set.
     */
    private void reloadData(int categoryId) {
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        if (categoryId != -1) {
            bookInfoList = FileUtils.loadFromFile(BookService.cateBookListCacheFilePath(categoryId), new TypeToken<List<BookInfo>>() {
            }.getType());
            if (bookInfoList != null && bookInfoList.size() > 0) {
                refreshView();
            }
            pageNumber = 1;
            downloadData(categoryId, ageType);

        } else {
            bookInfoList = FileUtils.loadFromFile(BookService.cateBookListCacheFilePath(), new TypeToken<List<BookInfo>>() {
            }.getType());
            if (bookInfoList != null && bookInfoList.size() > 0) {
                refreshView();
            }
            pageNumber = 1;
            downloadData(categoryId, ageType);

        }
    }

    /**
     * Sends one book-list request of 60 per page for the current pageNumber, guarded by
     * isReloading. A category page 1 is cached only under the default age label, while an
     * all-category page 1 is cached for any age. On error pageNumber is not advanced, so the next
     * onLoading requests the same page again.
     */
    public void downloadData(final int categoryId, final String ageType) {
        if (!isReloading) {
            isReloading = true;
            if (categoryId != -1) {
                GetBookListByCateRequest request = new GetBookListByCateRequest(new Listener<List<BookInfo>>() {
                    @Override
                    public void onResponse(List<BookInfo> response) {
                        if (callback != null) {
                            if (pageNumber == 1 && "所有年龄".equals(ageType)) {
                                FileUtils.saveToFile(response, BookService.cateBookListCacheFilePath(categoryId));
                            }
                            callback.onDataReceived(response);
                        }
                        // The increment runs after the callback, so loadMoreData still sees the
                        // number of the page just received.
                        pageNumber++;
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            callback.onException(error.getMessage());
                        }
                    }
                }, categoryId, pageNumber, 60, ageType);
                KaDaApplication.getInstance().addToRequestQueue(request);
            } else {
                GetBookListByCateRequest request = new GetBookListByCateRequest(new Listener<List<BookInfo>>() {
                    @Override
                    public void onResponse(List<BookInfo> response) {

                        // The callback gets a new list that is empty, not null, when the response
                        // is null or empty. The cache still stores the raw response.
                        List<BookInfo> bookInfos = new ArrayList<BookInfo>();
                        if (response != null && response.size() > 0) {
                            bookInfos.addAll(response);
                        }
                        if (pageNumber == 1) {
                            FileUtils.saveToFile(response, BookService.cateBookListCacheFilePath());
                        }
                        if (callback != null) {
                            callback.onDataReceived(bookInfos);
                        }
                        pageNumber++;
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            callback.onException(error.getMessage());
                        }
                    }
                }, pageNumber, 60, ageType);
                KaDaApplication.getInstance().addToRequestQueue(request);
            }
        }


    }

    /**
     * top is the screen height minus the footer's top. Once that exceeds 150, the footer is shown
     * and scaled by ((top - 150 + height) / height) / 2, capped at 1.5. For example, with a height
     * of 200, a top of 250 gives 0.75, 350 gives 1.0, and 550 or more gives 1.5.
     */
    void onChangeScale() {
        if (footerView != null) {
            int top = screenheight - footerView.getTop();
            int height = footerView.getHeight();
            if (top > 150) {
                footerView.setVisibility(View.VISIBLE);
                float scale = ((float) (top - 150 + height) / (height)) / 2;
                if (scale > 1.5) scale = 1.5f;
                footerView.setScaleY(scale);
                footerView.setScaleX(scale);
                Log.d("Scale", gifView.getScaleX() + "/" + scale);

            }
        }
    }

    /**
     * Recomputes the onChangeScale factor from the footer's current position and animates it to 1
     * over 300 ms as scale - (scale - 1) * t, then hides the footer. For example, 1.5 passes 1.25
     * halfway, and 0.75 grows to 1. It runs on every idle state.
     */
    void onReplyScale() {
        ValueAnimator anim = ObjectAnimator.ofFloat(0, 1).setDuration(300);
        final int top = screenheight - footerView.getTop();
        Log.d("printTop",top+"");
        final int height = footerView.getHeight();
        final float scale = ((float) (top - 150 + height) / (height)) / 2 > 1.5 ? 1.5f : ((float) (top - 150 + height) / (height)) / 2;
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float cVal = (Float) animation.getAnimatedValue();
                Log.d("Scale", gifView.getScaleX() + "");
                footerView.setScaleX(scale - (scale - 1) * cVal);
                footerView.setScaleY(scale - (scale - 1) * cVal);
            }
        });
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                footerView.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        anim.start();
    }

    /**
     * Animates the banner from its measured height back to banner_height over 400 ms. For example,
     * 450 px falls to 375 halfway and ends at 300. Nothing happens when there is no banner holder.
     */
    void replyImage() {
        if (mBannerViewHolders != null && mBannerViewHolders.size() > 0) {

            final int height = mBannerViewHolders.get(0).getLayout().getMeasuredHeight();
            ValueAnimator anim = ObjectAnimator.ofFloat(0, 1).setDuration(400);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float cVal = (Float) animation.getAnimatedValue();
                    final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams
                            .MATCH_PARENT, height);
                    lp.height = (int) (height - (height - mBannerHeight) * cVal);
                    mBannerViewHolders.get(0).getLayout().setLayoutParams(lp);
                    mBannerViewHolders.get(0).getViewPager().setLayoutParams(lp);

                }
            });
            anim.start();
        }

    }

    /**
     * Rebuilds every row in order: an optional banner from the recommendation cache; a history
     * section; the category title bar and a separator; then books in rows of 3 with a separator,
     * or a not-found row. titleIndex counts only the rows placed before the category title bar.
     */
    void refreshView() {
        titleIndex = 0;

        List<RecommendVO> recommendVOList = RecommendService.loadFromCache();
        mAdapter.clear();
        if (recommendVOList != null && recommendVOList.size() > 0) {
            List<BaseVO> list = new ArrayList<BaseVO>();
            for (RecommendVO recommendVO : recommendVOList) {
                list.add(recommendVO);
            }

            HomeVO homeVO = new HomeVO();
            homeVO.setItemType(HomeListAdapter.ITEM_VIEW_TYPE_BANNER);
            homeVO.setItemList(list);
            mAdapter.add(homeVO);
            titleIndex++;
        }
        // History entries are grouped 4 per row under a title and followed by two separators. For
        // example, 6 entries give rows of 4 and 2, so with a banner titleIndex ends at 6.
        List<ReadingHistory> readingHistoryList = DatabaseManager.getInstance().historyDB().query(4);
        if (readingHistoryList != null && readingHistoryList.size() > 0) {
            HomeVO historyTitleVO = new HomeVO();
            historyTitleVO.setItemType(HomeListAdapter.ITEM_VIEW_TYPE_HISTORY_TILE_BAR);
            mAdapter.add(historyTitleVO);
            titleIndex++;

            List<BaseVO> list = new ArrayList<BaseVO>();
            for (int i = 0; i < readingHistoryList.size(); i++) {
                list.add(readingHistoryList.get(i));
                if ((i + 1) % 4 == 0) {
                    HomeVO homeVO = new HomeVO();
                    homeVO.setItemType(HomeListAdapter.ITEM_VIEW_TYPE_HISTORY_LIST);
                    homeVO.setItemList(list);
                    mAdapter.add(homeVO);
                    titleIndex++;
                    list.clear();
                }
            }

            if (list.size() > 0) {
                HomeVO homeVO = new HomeVO();
                homeVO.setItemType(HomeListAdapter.ITEM_VIEW_TYPE_HISTORY_LIST);
                homeVO.setItemList(list);
                mAdapter.add(homeVO);
                titleIndex++;
            }
            HomeVO seqHomeVO = new HomeVO();
            seqHomeVO.setItemType(HomeListAdapter.ITEM_VIEW_TYPE_SEP);
            mAdapter.add(seqHomeVO);
            titleIndex++;
            HomeVO seqHomeVO2 = new HomeVO();
            seqHomeVO2.setItemType(HomeListAdapter.ITEM_VIEW_TYPE_SEP3);
            mAdapter.add(seqHomeVO2);
            titleIndex++;
        }

        HomeVO cateHomeVO = new HomeVO();
        cateHomeVO.setItemType(HomeListAdapter.ITEM_VIEW_TYPE_CATEGORY_TILE_BAR);
        mAdapter.add(cateHomeVO);

        HomeVO seqHomeVO2 = new HomeVO();
        seqHomeVO2.setItemType(HomeListAdapter.ITEM_VIEW_TYPE_SEP3);
        mAdapter.add(seqHomeVO2);

        if (bookInfoList != null && bookInfoList.size() > 0) {


            List<BaseVO> bookInfoListTmp = new ArrayList<BaseVO>();
            for (int i = 0; i < bookInfoList.size(); i++) {
                BookInfo bookInfo = bookInfoList.get(i);
                bookInfoListTmp.add(bookInfo);// 把书籍添加到临时列表用来绑定
                // Every third book closes a row, and any remainder forms a shorter last row. For
                // example, 7 books give rows of 3, 3 and 1.
                if ((i + 1) % 3 == 0) {
                    HomeVO homeVO = new HomeVO();
                    homeVO.setItemType(HomeListAdapter.ITEM_VIEW_TYPE_BOOK_LIST);
                    homeVO.setItemList(bookInfoListTmp);
                    mAdapter.add(homeVO);
                    bookInfoListTmp.clear();
                }
            }
            if (bookInfoListTmp.size() > 0) {
                HomeVO homeVO = new HomeVO();
                homeVO.setItemType(HomeListAdapter.ITEM_VIEW_TYPE_BOOK_LIST);
                homeVO.setItemList(bookInfoListTmp);
                mAdapter.add(homeVO);
            }
            HomeVO seqHomeVO = new HomeVO();
            seqHomeVO.setItemType(HomeListAdapter.ITEM_VIEW_TYPE_SEP3);
            mAdapter.add(seqHomeVO);
            // With fewer than 5 books, or none, the list is marked fully loaded, so no further
            // page is requested from the end.
            if (bookInfoList != null && bookInfoList.size() < 5) {
                mListView.loadAll();
            }
        } else {
            HomeVO notfoundVO = new HomeVO();
            notfoundVO.setItemType(HomeListAdapter.ITEM_VIEW_TYPE_NOT_FOUND);
            mAdapter.add(notfoundVO);
            HomeVO seqHomeVO = new HomeVO();
            seqHomeVO.setItemType(HomeListAdapter.ITEM_VIEW_TYPE_SEP3);
            mAdapter.add(seqHomeVO);
            mListView.loadAll();
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Offline version of refreshView: an offline title bar, downloaded books in rows of 3, or an
     * offline no-data row. There is no banner or history, and loadAll always runs at the end, so
     * offline mode never pages.
     */
    void refreshOfflineDataView(List<BookInfo> bookInfoList) {
        mAdapter.clear();

        HomeVO cateHomeVO = new HomeVO();
        cateHomeVO.setItemType(HomeListAdapter.ITEM_VIEW_TYPE_OFFLINE_TILE_BAR);
        mAdapter.add(cateHomeVO);

        if (bookInfoList != null && bookInfoList.size() > 0) {


            List<BaseVO> bookInfoListTmp = new ArrayList<BaseVO>();
            for (int i = 0; i < bookInfoList.size(); i++) {
                BookInfo bookInfo = bookInfoList.get(i);
                bookInfoListTmp.add(bookInfo);// 把书籍添加到临时列表用来绑定
                if ((i + 1) % 3 == 0) {
                    HomeVO homeVO = new HomeVO();
                    homeVO.setItemType(HomeListAdapter.ITEM_VIEW_TYPE_BOOK_LIST);
                    homeVO.setItemList(bookInfoListTmp);
                    mAdapter.add(homeVO);
                    bookInfoListTmp.clear();
                }
            }
            if (bookInfoListTmp.size() > 0) {
                HomeVO homeVO = new HomeVO();
                homeVO.setItemType(HomeListAdapter.ITEM_VIEW_TYPE_BOOK_LIST);
                homeVO.setItemList(bookInfoListTmp);
                mAdapter.add(homeVO);
            }
            HomeVO seqHomeVO = new HomeVO();
            seqHomeVO.setItemType(HomeListAdapter.ITEM_VIEW_TYPE_SEP3);
            mAdapter.add(seqHomeVO);
            if (bookInfoList != null && bookInfoList.size() < 5) {
                mListView.loadAll();
            }
        } else {
            HomeVO notfoundVO = new HomeVO();
            notfoundVO.setItemType(HomeListAdapter.ITEM_VIEW_TYPE_OFFLINE_NO_DATA);
            mAdapter.add(notfoundVO);
            HomeVO seqHomeVO = new HomeVO();
            seqHomeVO.setItemType(HomeListAdapter.ITEM_VIEW_TYPE_SEP3);
            mAdapter.add(seqHomeVO);
            mListView.loadAll();
        }
        mAdapter.notifyDataSetChanged();
        mListView.loadAll();
    }

    public void onEvent(final AuthService.AuthorizedSuccessEvent event) {
    }

    public void onEvent(final AuthService.AuthorizedFailedEvent event) {
    }

    /**
     * Login and logout only set the flag. The reload waits until reading history has synced.
     */
    public void onEvent(final UserService.LoginEvent event) {
        logStateChange = true;
    }

    public void onEvent(final UserService.LogoutEvent event) {
        logStateChange = true;
    }

    /**
     * Reloads page 1 of all categories after a history sync that followed a login change. The
     * request is skipped if isReloading is still set.
     */
    public void onEvent(final BookService.SyncReadingHistoryDoneEvent event) {
        if (logStateChange) {
            logStateChange = false;
            reloadData(-1);
        }
    }

    /**
     * Any settings change repeats the usage-limit timer check.
     */
    public void onEvent(Settings.SettingsChangedEvent event) {
        checkAndStartLimitUsingTimer();
    }

    /**
     * Rebuilds the rows so the history section reflects the update. The offline view has no
     * history section, so it is left alone.
     */
    public void onEvent(final BookService.ReadingHistoryUpdatedEvent event) {
        if (!isLoadOfflineData) {
            refreshView();
        }
    }

    public void onEvent(final BookService.ReadingHistoryFetched event) {
        if (!isLoadOfflineData) {
            refreshView();
        }
    }


    /**
     * Fills the adapter from bundled raw resources: the recommendation banner, and book records
     * turned into BookInfo by createInfoByBook and placed 3 per row. It adds no history and no
     * category bar and leaves bookInfoList untouched. onCreateView calls it directly on the first
     * run.
     */
    public void onEvent(OnLoadFirstDataEvent event) {
        List<RecommendVO> recommendVOList = FileUtils.loadFromInputStream(getResources().openRawResource(R.raw.recommend), new TypeToken<List<RecommendVO>>() {
        });
        mAdapter.clear();
        if (recommendVOList != null && recommendVOList.size() > 0) {
            List<BaseVO> list = new ArrayList<BaseVO>();
            for (RecommendVO recommendVO : recommendVOList) {
                list.add(recommendVO);
            }
            HomeVO homeVO = new HomeVO();
            homeVO.setItemType(HomeListAdapter.ITEM_VIEW_TYPE_BANNER);
            homeVO.setItemList(list);
            mAdapter.add(homeVO);
        }

        List<BookInfo> bookInfos = new ArrayList<BookInfo>();
        List<BookVO> bookVOs = FileUtils.loadFromInputStream(getResources().openRawResource(R.raw.booklist), new TypeToken<List<BookVO>>() {
        });
        if (bookVOs != null && bookVOs.size() > 0) {
            for (int i = 0; i < bookVOs.size(); i++) {
                bookInfos.add(BookInfo.createInfoByBook(bookVOs.get(i)));
            }
        }
        if (bookInfos.size() > 0) {

            List<BaseVO> bookInfoListTmp = new ArrayList<BaseVO>();
            for (int i = 0; i < bookInfos.size(); i++) {
                BookInfo bookInfo = bookInfos.get(i);
                bookInfoListTmp.add(bookInfo);// 把书籍添加到临时列表用来绑定
                if ((i + 1) % 3 == 0) {
                    HomeVO homeVO = new HomeVO();
                    homeVO.setItemType(HomeListAdapter.ITEM_VIEW_TYPE_BOOK_LIST);
                    homeVO.setItemList(bookInfoListTmp);
                    mAdapter.add(homeVO);
                    bookInfoListTmp.clear();
                }
            }
            if (bookInfoListTmp.size() > 0) {
                HomeVO homeVO = new HomeVO();
                homeVO.setItemType(HomeListAdapter.ITEM_VIEW_TYPE_BOOK_LIST);
                homeVO.setItemList(bookInfoListTmp);
                mAdapter.add(homeVO);
            }
            HomeVO seqHomeVO = new HomeVO();
            seqHomeVO.setItemType(HomeListAdapter.ITEM_VIEW_TYPE_SEP3);
            mAdapter.add(seqHomeVO);

        }
    }

    /**
     * After a failed background refresh, the rows already shown stay. If the age changed while the
     * thread ran, page 1 is requested for the new age.
     */
    public void onEvent(OnRefreshFailedEvent event) {
        isReloading = false;
        if (!TextUtils.equals(reloadAgeType, ageType)) {
            reloadData(-1);
        }
        if (mListView != null) {
            mListView.onRefreshComplete();
        }
    }

    /**
     * If the age changed while MyThread ran, its result is discarded and page 1 is requested for
     * the new age. Otherwise the list is read from the cache file written earlier through the same
     * handler, and pageNumber is set to 2 because page 1 is already loaded. An empty cache leaves
     * the rows unchanged.
     */
    public void onEvent(OnRefreshDoneEvent event) {
        isReloading = false;
        if (!TextUtils.equals(reloadAgeType, ageType)) {
            reloadData(-1);
            return;
        }
        bookInfoList = FileUtils.loadFromFile(BookService.cateBookListCacheFilePath(), new TypeToken<List<BookInfo>>() {
        }.getType());
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        pageNumber = 2;
        if (bookInfoList != null && bookInfoList.size() > 0) {
            refreshView();
        }
    }

    /**
     * Opens the category popup when a category title holder posts the event.
     */
    public void onEvent(CategoryTitleViewHolder.PopWindowShowEvent event) {
        mCategoryPopwindow.show(getActivity());
        mCategoryPopwindow.getPopupWindow().setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
    }

    public void onEvent(CategoryPopWindow.HidePopWindowEvent event) {
        if (mCategoryPopwindow != null) {
            mCategoryPopwindow.hide();
        }
    }

    /**
     * Posted by the age dialog. A different age updates ageType, reloads page 1 for all categories
     * and relabels the button, adding the year suffix except for the default label. The popup is
     * hidden either way.
     */
    public void onEvent(CategoryPopWindow.OnRefreshDoneEvent2 event) {
        if (event.getAgeType() != null && !event.getAgeType().equals(ageType)) {
            ageType = event.getAgeType();
            // If MyThread is still running, isReloading blocks this request. The later done or
            // failed event sees the changed ageType and reloads then.
            reloadData(-1);
            if ("所有年龄".equals(event.getAgeType())) {
                mAgeOption.setText(event.getAgeType());
            } else {
                mAgeOption.setText(event.getAgeType() + "岁");
            }

        }
        if (mCategoryPopwindow != null) {
            mCategoryPopwindow.hide();
        }
    }

    /**
     * Converts a tap into a cover location (x, y and width) and hands it to the throttled playBook
     * broadcast.
     */
    public void onEvent(final DoReadingBookEvent event) {
        PlaybackActivity.BookLocation bookLocation =
                new PlaybackActivity.BookLocation(event.getX(), event.getY(), event.getWidth());
        playBook(event.getBookInfo(), bookLocation, event.getDrawable());
    }

    /**
     * Only the offline view depends on downloaded books, so only then is the list reloaded, one
     * second later, with repeated events merged into one.
     */
    public void onEvent(Settings.ClearCacheEvent event) {
        if (isLoadOfflineData) {
            getHandler().removeCallbacks(runnable);
            getHandler().postDelayed(runnable, 1000);
        }
    }

    /**
     * Recomputes offline mode: it is on only when the setting is on and Wi-Fi is unreachable. For
     * example, setting on and Wi-Fi off gives true. Only an actual change schedules loadData, 3
     * seconds later.
     */
    public void onEvent(Settings.DisplayDownloadOnlyWhenNoWifiEvent event) {
        boolean isLoadOfflineDataTemp;
        if (Settings.getInstance().isDisplayDownloadOnlyWhenNoWifi()) {
            if (KaDaApplication.isReachableViaWiFi()) {
                isLoadOfflineDataTemp = false;
            } else {
                isLoadOfflineDataTemp = true;
            }
        } else {
            isLoadOfflineDataTemp = false;
        }

        if (isLoadOfflineDataTemp != isLoadOfflineData) {
            isLoadOfflineData = isLoadOfflineDataTemp;
            getHandler().removeCallbacks(runnable);
            getHandler().postDelayed(runnable, 3000);
        }
    }

    /**
     * Each call starts a new task on a newly created cached thread pool. The task is kept so
     * onDestroyView can cancel it.
     */
    void loadOfflineData() {
        fetchDataTask = new MyFetchDataTask();
        fetchDataTask.executeOnExecutor(Executors.newCachedThreadPool());
    }

    MyFetchDataTask fetchDataTask;


    /**
     * Marker type whose handler builds the first-run rows. onCreateView invokes that handler
     * directly instead of posting the event.
     */
    public static class OnLoadFirstDataEvent {

    }

    /**
     * Posted by MyThread through the handler when the recommendation or first book page request
     * fails.
     */
    public static class OnRefreshFailedEvent {

    }

    /**
     * Posted by MyThread after both the recommendation and first book page requests succeed, and
     * after their cache writes were queued.
     */
    public static class OnRefreshDoneEvent {

    }

    /**
     * Immutable carrier for a book tap: the book, the cover's x, y and width for the player's
     * opening position, and the drawable whose bitmap playBook hands over.
     */
    public static class DoReadingBookEvent {
        final BookInfo bookInfo;
        final int width;
        final float x;
        final float y;
        final Drawable drawable;


        public DoReadingBookEvent(BookInfo bookInfo, int width, float x, float y, Drawable drawable) {
            this.bookInfo = bookInfo;
            this.width = width;
            this.x = x;
            this.y = y;
            this.drawable = drawable;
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
     * A static nested class, so it holds no reference to the fragment. It reaches the handler
     * through a WeakReference and runs three blocking requests in order: recommendations,
     * categories, and page 1 of all books for the given age. Each success posts a cache write, and
     * the final event is posted after those writes.
     */
    static class MyThread extends Thread {
        final WeakReference<Handler> handler;

        /**
         * Each future is set to null once its step finishes, so quit cancels only a request still
         * in flight.
         */
        RequestFuture<List<RecommendVO>> getRecommendRequestFuture = RequestFuture.newFuture();
        RequestFuture<List<Category>> getCateRequestFuture = RequestFuture.newFuture();
        RequestFuture<List<BookInfo>> getBookListRequestFuture = null;

        volatile boolean mQuit = false;
        String ageType;

        MyThread(Handler handler, String ageType) {
            this.handler = new WeakReference<>(handler);
            this.ageType = ageType;
        }

        @Override
        public void run() {
            super.run();
            // Background priority keeps this network thread from competing with the UI thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            boolean getRecommendListDone = true;
            GetRecommendListRequest request = new GetRecommendListRequest(getRecommendRequestFuture);
            KaDaApplication.getInstance().addToRequestQueue(request);
            // Binding the request to the future lets cancelling the future in quit also cancel the
            // queued request.
            getRecommendRequestFuture.setRequest(request);
            try {
                // get2 blocks this thread until a response or an error arrives. Errors come out as
                // one of the three exceptions caught below, and each marks the step as failed.
                List<RecommendVO> recommendVOList = getRecommendRequestFuture.get2();
                getRecommendRequestFuture = null;
                final List<RecommendVO> recommendVOListFinal = recommendVOList;
                // The cache write runs on the handler's thread, and only if the handler has not
                // been collected. A collected handler means the result is dropped.
                if (handler.get() != null) {
                    handler.get().post(new Runnable() {
                        @Override
                        public void run() {
                            FileUtils.saveToFile(recommendVOListFinal, RecommendService.recommendCacheFile());
                        }
                    });
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                getRecommendListDone = false;
                getRecommendRequestFuture = null;
            } catch (ExecutionException e) {
                e.printStackTrace();
                getRecommendListDone = false;
                getRecommendRequestFuture = null;
            } catch (VolleyError volleyError) {
                volleyError.printStackTrace();
                getRecommendListDone = false;
                getRecommendRequestFuture = null;
            }
            // A quit stops before the next network call, and no done or failed event is posted.
            if (mQuit) {
                return;
            }
            final GetCategoryListRequest getCategoryListRequest = new GetCategoryListRequest(getCateRequestFuture);
            KaDaApplication.getInstance().addToRequestQueue(getCategoryListRequest);
            getCateRequestFuture.setRequest(getCategoryListRequest);
            try {
                List<Category> categoryList = getCateRequestFuture.get2();
                getCateRequestFuture = null;
                final List<Category> categoryListFinal = categoryList;
                if (handler.get() != null) {
                    handler.get().post(new Runnable() {
                        @Override
                        public void run() {
                            FileUtils.saveToFile(categoryListFinal, BookService.cateListCacheFilePath());
                        }
                    });
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                getCateRequestFuture = null;
            } catch (ExecutionException e) {
                e.printStackTrace();
                getCateRequestFuture = null;

            } catch (VolleyError volleyError) {
                volleyError.printStackTrace();
                getCateRequestFuture = null;

            }
            if (mQuit) {
                return;
            }
            // Category failures are only logged. The done or failed outcome depends on the
            // recommendation and book list steps alone.
            boolean getAllCateBookListDone = true;
            getBookListRequestFuture = RequestFuture.newFuture();
            // Requests page 1 with 60 books for the age captured when the thread was created.
            GetBookListByCateRequest getBookListRequest = new GetBookListByCateRequest(getBookListRequestFuture, 1, 60, ageType);
            KaDaApplication.getInstance().addToRequestQueue(getBookListRequest);
            getBookListRequestFuture.setRequest(getBookListRequest);
            try {
                List<BookInfo> list = getBookListRequestFuture.get2();
                getBookListRequestFuture = null;
                // An empty or null response is written to cache as an empty list, so
                // OnRefreshDoneEvent then reads no books and keeps the current rows.
                final List<BookInfo> listFinal = new ArrayList<BookInfo>();
                if (list != null && list.size() > 0) {
                    listFinal.addAll(list);
                }
                if (handler.get() != null) {
                    handler.get().post(new Runnable() {
                        @Override
                        public void run() {
                            FileUtils.saveToFile(listFinal, BookService.cateBookListCacheFilePath());
                        }
                    });
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                getAllCateBookListDone = false;
                getBookListRequestFuture = null;
            } catch (ExecutionException e) {
                e.printStackTrace();
                getAllCateBookListDone = false;
                getBookListRequestFuture = null;
            } catch (VolleyError volleyError) {
                volleyError.printStackTrace();
                getAllCateBookListDone = false;
                getBookListRequestFuture = null;
            }
            if (mQuit) {
                return;
            }
            // Both required steps must succeed for the done event. It is posted through the same
            // handler after the cache-write runnables, so its handler reads the new files.
            if (getRecommendListDone && getAllCateBookListDone) {
                if (handler.get() != null) {
                    handler.get().post(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new OnRefreshDoneEvent());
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

        /**
         * Sets the quit flag, cancels whichever future is still pending, and interrupts the thread
         * so a blocking get2 returns early through its InterruptedException path.
         */
        public void quit() {
            mQuit = true;
            if (getRecommendRequestFuture != null) {
                getRecommendRequestFuture.cancel(true);
            }
            if (getCateRequestFuture != null) {
                getCateRequestFuture.cancel(true);
            }
            if (getBookListRequestFuture != null) {
                getBookListRequestFuture.cancel(true);
            }
            interrupt();
        }
    }

    /**
     * Loads downloaded books for the offline view. The download list is read when the task object
     * is created, on the thread that creates it. doInBackground converts each entry, and
     * onPostExecute passes the books to refreshOfflineDataView.
     */
    class MyFetchDataTask extends AsyncTask<Void, Void, Long> {
        final List<BookInfo> bookInfoList = new ArrayList<BookInfo>();
        final Map<Long, DownloadInfo> bookInfoMap = new HashMap<Long, DownloadInfo>();
        List<DownloadInfo> downloadBookInfoList = DownloadManager.getInstance().listAllBooks(true);

        @Override
        protected Long doInBackground(Void... params) {

            if (downloadBookInfoList != null && downloadBookInfoList.size() > 0) {
                for (DownloadInfo downloadInfo : downloadBookInfoList) {
                    // Each download is also recorded in bookInfoMap under its item id.
                    bookInfoMap.put(downloadInfo.getItemId(), downloadInfo);
                    BaseVO baseVO = DownloadInfoUtil.createFromDownloadInfo(downloadInfo);
                    // Only entries that DownloadInfoUtil turns into a BookInfo are shown. Any
                    // other result, including null, is skipped.
                    if (baseVO != null && baseVO instanceof BookInfo) {
                        bookInfoList.add((BookInfo) baseVO);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Long aLong) {
            super.onPostExecute(aLong);
            // The completed book list replaces every adapter row with the offline layout.
            refreshOfflineDataView(bookInfoList);
        }
    }
}
