/*
 * Builds the story-listening home list: a banner of cached recommendations, listen history in rows
 * of four and the catalogue in rows of three, flattened by refreshView into HomeVO rows for
 * ListenListAdapter. Online, loadData shows the cached catalogue and starts MyThread, which
 * fetches recommendations, categories and page 1, caches them through the fragment's handler and
 * posts OnRefreshDoneEvent or OnRefreshFailedEvent, whose handlers reread the cache. Offline mode
 * (download-only setting on, no Wi-Fi) uses MyFetchDataTask instead. Later pages come via
 * onLoading and downloadData, sharing pageNumber and isReloading. Touch and scroll listeners
 * stretch the banner, scale the footer and drive a back-to-top icon.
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
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Listener;
import com.android.volley.error.VolleyError;
import com.android.volley.misc.AsyncTask;
import com.android.volley.toolbox.RequestFuture;
import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.caldevio.KaDaApplication;
import com.caldevio.core.db.DatabaseManager;
import com.caldevio.core.db.generator.ListenHistory;
import com.caldevio.core.model.BaseVO;
import com.caldevio.core.model.Category;
import com.caldevio.core.model.HomeVO;
import com.caldevio.core.model.RecommendVO;
import com.caldevio.core.model.StoryInfo;
import com.caldevio.core.model.StoryVO;
import com.caldevio.core.request.GetCollectionListRequest;
import com.caldevio.core.request.GetRecommendListRequest;
import com.caldevio.core.request.GetStoryBookListRequest;
import com.caldevio.core.request.GetStoryCategoryListRequest;
import com.caldevio.core.service.DefaultCallback;
import com.caldevio.core.service.RecommendService;
import com.caldevio.core.service.StoryService;
import com.caldevio.core.service.UserHabitService;
import com.caldevio.core.service.UserService;
import com.caldevio.kada.R;
import com.caldevio.kada.animator.ScaleAnimator;
import com.caldevio.kada.download.DownloadInfoUtil;
import com.caldevio.kada.download.DownloadManager;
import com.caldevio.kada.download.generator.DownloadInfo;
import com.caldevio.kada.settings.Settings;
import com.caldevio.kada.ui.adapter.ListenListAdapter;
import com.caldevio.kada.ui.dialog.AgeOptionDialog;
import com.caldevio.kada.ui.fragment.BaseFragment;
import com.caldevio.kada.ui.viewholder.BannerViewHolder;
import com.caldevio.kada.ui.viewholder.ListenBookTitleViewHolder;
import com.caldevio.kada.view.CategoryPopWindow;
import com.caldevio.kada.view.DataLoadingBuilder;
import com.caldevio.pulltorefresh.PullToRefreshGridView;
import com.caldevio.utils.FileUtils;
import com.caldevio.utils.PrefsManager;
import com.caldevio.utils.ScreenUtil;
import com.caldevio.utils.TimeUtil;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

public class ListenFragment2 extends BaseFragment implements PullToRefreshBase.OnRefreshListener<PullToRefreshGridView>{

    /**
     * Fly-up-and-fade animation for the back-to-top icon, built in initView. onScroll starts it
     * only after a tap on the icon has scrolled the list back to row 0.
     */
    AnimatorSet animatorSet;
    MyFetchDataTask fetchDataTask;
    View footerView;
    /**
     * Set by a tap on the icon and cleared when the animation is started or ends, so the animation
     * starts once per tap rather than on every scroll callback at row 0.
     */
    private boolean isTouched=false;

    /**
     * Back-to-top icon. onScroll shows it once the first visible row is past 10 and hides it
     * otherwise, unless showIcon keeps it up during the tap animation.
     */
    private ImageView frameAnimation;


    private TextView mAgeOption;
    private AgeOptionDialog mAgeOptionDialog;
    /**
     * Banner holders owned by the adapter; only index 0 is resized, stretched by the touch
     * listener and shrunk back by replyImage.
     */
    private List<BannerViewHolder> mBannerViewHolders;
    private PullToRefreshListView mListView;
    private FrameLayout mTopcontainer;
    private View mCateButton;
    private TextView mCateTextView;
    CategoryPopWindow mCategoryPopwindow;
    private ListenListAdapter mAdapter;
    ScaleAnimator scaleAnimator;

    private ImageView gifView;
    /**
     * Resting banner height from the banner_height dimension. It is the divisor of the stretch
     * scale and the target height that replyImage animates back to.
     */
    private int mBannerHeight = 0;
    /**
     * True while a drag that began with row 0 flush at the top is in progress, so the drag origin
     * is captured only once per gesture; ACTION_UP resets it.
     */
    boolean isFromTop = false;
    /**
     * Loading overlay over the list. The first refreshView or refreshOfflineDataView dismisses and
     * nulls it, so later refreshes skip that step.
     */
    private DataLoadingBuilder mLoadingBuilder = null;


    /**
     * Next page for downloadData. It starts at 2 because MyThread loads page 1, is reset to 1 by
     * reloadData(int), set back to 2 on OnRefreshDoneEvent, and incremented after each successful
     * page response.
     */
    int pageNumber = 2;
    /**
     * Keeps the back-to-top icon visible while the tap-triggered scroll is running, even after the
     * first visible row drops to 10 or below.
     */
    boolean showIcon=false;

    private boolean scrollFlag = false;// 标记是否滑动

    /**
     * Only changes while scrollFlag is set and the first visible row has moved; it decides the
     * direction passed to the adapter.
     */
    private int lastVisibleItemPosition = 0;// 标记上次滑动位置

    /**
     * Y coordinate where a banner stretch begins; the stretch distance is the current Y minus this
     * value.
     */
    private float mFirstLocation = 0;

    /**
     * Arguments are attached only for a non-null bundle, so getArguments stays null otherwise.
     */
    public static ListenFragment2 newInstance(Bundle bundle) {
        ListenFragment2 fragment = new ListenFragment2();
        if (bundle != null)
            fragment.setArguments(bundle);
        return fragment;
    }

    public ListenFragment2() {

    }


    /**
     * Local broadcast receiver registered in onCreateView and unregistered in onDestroy. It reacts
     * only to the network-changed action.
     */
    BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (TextUtils.equals("com.caldevio.kada.network_changed", intent.getAction())) {
                intent.getBooleanExtra("network_state_key", true);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Tears down what onCreateView set up, except the broadcast receiver, which onDestroy removes.
     * mAdapter exists only after initView, so this relies on onCreateView having run.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        mAdapter.recycle();
        if (mLoadingBuilder != null) {
            mLoadingBuilder.dismiss();
            mLoadingBuilder.onDestroy();
            mLoadingBuilder = null;
        }
        // The offline task is cancelled and dropped here so it is no longer referenced once the
        // view is gone.
        if (fetchDataTask != null) {
            fetchDataTask.cancel(true);
            fetchDataTask = null;
        }
    }

    int screenheight;
    int screenwidth;

    /**
     * Order matters: screen metrics feed the footer scale maths, offline mode must be set before
     * initView and loadData read it, getHandler is called before initView posts the popup runnable
     * to it, ageType must be read before initView labels the button, and loadData needs the list
     * and adapter that initView creates.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_listen_home, container, false);
        DisplayMetrics metric = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
        screenheight = metric.heightPixels;
        screenwidth = metric.widthPixels;
        IntentFilter networkIntentFilter = new IntentFilter();
        networkIntentFilter.addAction("com.caldevio.kada.network_changed");
        KaDaApplication.registerLocalBroadcastReceiver(mNetworkReceiver, networkIntentFilter);
        // Offline mode applies only when the download-only setting is on and Wi-Fi is not
        // reachable; otherwise the online path is used even without any network.
        if (Settings.getInstance().isDisplayDownloadOnlyWhenNoWifi() && !KaDaApplication.isReachableViaWiFi()) {
            isLoadOfflineData = true;
        } else {
            isLoadOfflineData = false;
        }
        getHandler();
        // The application-wide age filter replaces the field's all-ages default before the label
        // is drawn.
        ageType = KaDaApplication.getInstance().storyAgeType;
        initView(rootView);
        loadData();
        EventBus.getDefault().register(this);
        return rootView;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        KaDaApplication.unregisterLocalBroadcastReceiver(mNetworkReceiver);
    }


    void initView(final View rootView){
        mListView = (PullToRefreshListView) rootView.findViewById(R.id.listview);
        mTopcontainer = (FrameLayout) rootView.findViewById(R.id.top_container);
        mCateButton = rootView.findViewById(R.id.container);
        mCateTextView = (TextView) rootView.findViewById(R.id.title);

        mAgeOption = (TextView)rootView.findViewById(R.id.age_option);
        mCateTextView.setText("全部分类");
        // The all-ages value is shown as is; any other range gets the "岁" suffix, so "4-6" is
        // shown as "4-6岁".
        if("所有年龄".equals(ageType)){
            mAgeOption.setText(ageType);
        } else {
            mAgeOption.setText(ageType + "岁");
        }
        // A tap plays a 100 ms press animation at 0.8 scale, and the age dialog opens only when
        // that animation ends.
        mAgeOption.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                if (scaleAnimator == null) {
                    scaleAnimator = new ScaleAnimator(0.8f);
                }
                scaleAnimator.addAnimatorListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        UserHabitService.getInstance().track(UserHabitService.newUserHabit("", "clickstoryfilteragebutton", TimeUtil.currentTime()));
                        // The dialog is built once. Its callback acts only on a changed choice: it
                        // stores the choice in the application and preferences and posts
                        // CategoryPopWindow.OnRefreshDoneEvent, which this fragment handles by
                        // reloading.
                        if (mAgeOptionDialog == null) {
                            mAgeOptionDialog = new AgeOptionDialog(mActivity);
                            mAgeOptionDialog.setCanceledOnTouchOutside(true);
                            mAgeOptionDialog.setCallback(new AgeOptionDialog.DefaultCallback() {
                                @Override
                                public void onSelect(String name) {
                                    if (!name.equals(ageType)) {
                                        KaDaApplication.getInstance().storyAgeType = name;
                                        PrefsManager.getInstance().putString("storyAgeType", name);
                                        EventBus.getDefault().post(new CategoryPopWindow.OnRefreshDoneEvent(name));
                                    }
                                }
                            });
                        }
                        // Preselects the dialog row from the current filter: "0-3" gives 1, "4-6"
                        // gives 2, "7-9" gives 3, and anything else, including all ages, gives 0.
                        // A null or empty filter leaves the previous selection.
                        if (ageType != null && ageType.length() > 0) {
                            if (ageType.equals("0-3")) {
                                mAgeOptionDialog.setSelectIndex(1);
                            } else if (ageType.equals("4-6")) {
                                mAgeOptionDialog.setSelectIndex(2);
                            } else if (ageType.equals("7-9")) {
                                mAgeOptionDialog.setSelectIndex(3);
                            } else{
                                mAgeOptionDialog.setSelectIndex(0);
                            }
                        }
                        mAgeOptionDialog.show();
                    }
                });
                scaleAnimator.setTarget(mAgeOption).setDuration(100).start();
            }
        });

        // 屏蔽透传事件
        mTopcontainer.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
            }
        });
        // The popup used here is only created by the delayed runnable at the end of initView.
        mCateButton.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                UserHabitService.getInstance().track(UserHabitService.newUserHabit("", "clickcategorybutton", TimeUtil.currentTime()));
                mCategoryPopwindow.show(getActivity());
            }
        });
        frameAnimation=(ImageView) rootView.findViewById(R.id.frame_animation);
        mAdapter = new ListenListAdapter(getActivity());
        mBannerViewHolders = mAdapter.getBannerViewHolders();
        //footerview
        footerView = LayoutInflater.from(getContext()).inflate(R.layout.listview_item_footer, null);
        gifView = (ImageView) footerView.findViewById(R.id.GifView);
        footerView.setVisibility(View.GONE);
        Glide.with(this).load(R.raw.searchcrab).into(gifView);

        mBannerHeight = (int)getResources().getDimension(R.dimen.banner_height);

        mListView.setOnRefreshListener(this);
        mListView.getRefreshableView().addFooterView(footerView, null, false);
        mListView.setAdapter(mAdapter);
        // Pull paging stays off until a reload or OnRefreshDoneEvent switches to PULL_FROM_END.
        mListView.setMode(PullToRefreshBase.Mode.DISABLED);
        // The overlay's background is made transparent. Retry calls reloadData(-1), which shows
        // the full-catalogue cache and requests page 1 again.
        mLoadingBuilder = new DataLoadingBuilder(getActivity(), mListView);
        View view = mLoadingBuilder.showLoading();
        view.setBackgroundColor(getResources().getColor(R.color.transparent));
        mLoadingBuilder.setOnRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadData(-1);
            }
        });

        mListView.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                switch (scrollState) {
                    // When scrolling settles, onReplyScale shrinks the footer back to scale 1 and
                    // hides it.
                    case SCROLL_STATE_IDLE:
                        scrollFlag = false;
                        onReplyScale();

                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        scrollFlag = true;
                        break;
                    case SCROLL_STATE_FLING:
                        scrollFlag = true;
                        break;

                }
            }



            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {


                // The sticky category bar appears once the first visible row reaches titleIndex,
                // the book title bar row counted in refreshView, and never in offline mode. For
                // example, a banner plus one history row gives titleIndex 5 (banner, title, row,
                // two separators).
                if (firstVisibleItem > 0 && firstVisibleItem >= titleIndex && !isLoadOfflineData) {
                    mTopcontainer.setVisibility(View.VISIBLE);
                } else {
                    mTopcontainer.setVisibility(View.GONE);
                }


                // After a tap on the icon, the smooth scroll reaches row 0 and the fly-away
                // animation starts exactly once.
                if (firstVisibleItem==0&&isTouched&&animatorSet!=null){
                    isTouched=false;
                    animatorSet.start();
                }
                // The icon is shown past row 10. At or above row 10 it is hidden unless a tap
                // animation is in progress.
                if (firstVisibleItem > 0 && firstVisibleItem>10) {
                    frameAnimation.setVisibility(View.VISIBLE);
                }else if (!showIcon) {
                    frameAnimation.setVisibility(View.GONE);
                }

                // Direction is tracked only during touch scroll or fling. An unchanged first row
                // returns early, which also skips the footer check below for that callback.
                if (scrollFlag) {

                    if (firstVisibleItem > lastVisibleItemPosition) {

                        mAdapter.setDirection(ListenListAdapter.UPWARD);
                    }
                    else if (firstVisibleItem < lastVisibleItemPosition) {
                        mAdapter.setDirection(ListenListAdapter.DOWNWARD);
                    }

                    else
                        return;

                    lastVisibleItemPosition = firstVisibleItem;
                }

                // When the last row (the footer) is on screen, the footer is scaled by how much of
                // it is exposed.
                if (visibleItemCount+firstVisibleItem == totalItemCount) {

                    onChangeScale();

                }

            }
        });

        // Drives the pull-down stretch of the banner. ACTION_UP always animates the banner back
        // and ends the gesture.
        mListView.getRefreshableView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_UP:
                        replyImage();
                        isFromTop = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float mCurrentLocation = motionEvent.getY();
                        // A start position reported by the list view (anything but -1) takes
                        // priority. Otherwise the origin is captured on the first move seen with
                        // row 0 flush at the top.
                        if (mListView.getRefreshableView().getFirstLoaction() != -1){
                            mFirstLocation = mListView.getRefreshableView().getFirstLoaction();
                        } else
                            // 判断第一个条目是否可见，判断是否允许拉伸
                            if (mListView.getRefreshableView().getFirstVisiblePosition() == 0
                                    && mListView.getRefreshableView().getChildAt(0).getTop() >= 0){

                                if (!isFromTop){
                                    mFirstLocation = motionEvent.getY();
                                    isFromTop = true;
                                }
                            }

                        // Positive when the finger has moved down from the origin.
                        float distance = mCurrentLocation - mFirstLocation;
                        // 根据手指移动调整轮播图高度
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        lp.height = mBannerHeight;
                        // 判断第一个条目是否可见，判断是否允许拉伸
                        if (mListView.getRefreshableView().getFirstVisiblePosition() == 0
                                && distance >= 0
                                && mListView.getRefreshableView().getChildAt(0).getBottom() >= mBannerHeight){

                            // The scale grows linearly and is capped at 1.5. With a banner height
                            // of 300 and a drag of 60 the scale is 1.2, giving a height of 360; a
                            // drag of 150 or more gives 450.
                            float scale = Math.min(1 + distance / mBannerHeight, 1.5f);
                            lp.height = (int) (lp.height * scale);
                            // 拉伸轮播图
                            mBannerViewHolders.get(0).getLayout().setLayoutParams(lp);
                            mBannerViewHolders.get(0).getViewPager().setLayoutParams(lp);
                            // 消费该事件
                            return true;

                        }
                        break;
                }
                return false;
            }
        });
        // Moves the icon up by two thirds of the screen height less the icon's current height,
        // over 600 ms.
        final ValueAnimator animator = ValueAnimator.ofFloat(0, -ScreenUtil.getScreenHeight(mActivity) *2/3+frameAnimation.getHeight());
        animator.setTarget(frameAnimation);
        animator.setDuration(600);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                frameAnimation.setTranslationY((Float) valueAnimator.getAnimatedValue());
            }
        });
        // The fade from 1 to 0.1 runs alongside the movement over the same 600 ms.
        final ValueAnimator alpha = ObjectAnimator.ofFloat(frameAnimation,"alpha", 1, 0.1f);
        alpha.setDuration(600);
        animatorSet=new AnimatorSet();
        animatorSet.playTogether(
                animator,alpha
        );
        // When the animation ends, the icon gets the stopped image, its position and alpha are
        // reset, it is hidden and both flags are cleared, so it can reappear on the next scroll
        // past row 10.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                frameAnimation.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.youyu_stop));
                frameAnimation.setTranslationY(0);
                frameAnimation.setAlpha(1f);
                frameAnimation.setVisibility(View.GONE);
                showIcon=false;
                isTouched=false;
            }
        });
        // A tap swaps in the moving image and scrolls to the top in 200 ms. onScroll then sees row
        // 0 with isTouched set and starts the fly-away animation.
        frameAnimation.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                isTouched=true;
                showIcon=true;
                frameAnimation.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.youyu_move));
                mListView.getRefreshableView().smoothScrollToPositionFromTop(0, 0, 200);
            }
        });

        // The category popup is built 100 ms later on the handler, and only if the fragment still
        // has a context by then.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Context context = getContext();
                if (context != null) {
                    mCategoryPopwindow = new CategoryPopWindow(rootView,
                            ListenFragment2.this.getContext(), 2);
                }


            }
        }, 100);

    }

    /**
     * Receives each page that downloadData fetches. Listeners increment pageNumber only after
     * calling it, so inside these methods pageNumber is still the page just received.
     */
    DefaultCallback<List<StoryInfo>> callback = new DefaultCallback<List<StoryInfo>>(getContext()) {

        @Override
        public void onDataReceived(List<StoryInfo> storyList) {
            // Clearing the flag lets the next onLoading request go through.
            isReloading = false;
            // A non-empty page is merged by loadMoreData. An empty page 1 clears the list so
            // refreshView shows the not-found row; an empty later page keeps what is shown.
            if (storyList != null && storyList.size() > 0) {
                loadMoreData(storyList);
            } else {
                if (pageNumber == 1) {
                    storyInfoList = null;
                    refreshView();
                }
            }
            if (mListView != null){
                mListView.loadComplete();
            }
            // An empty or null page ends paging: the list is marked fully loaded and pull paging
            // is turned off.
            if (storyList == null || storyList.size() == 0){
				mListView.loadAll();
				mListView.setMode(PullToRefreshBase.Mode.DISABLED);
			}
        }

        @Override
        public void onException(String reason) {
            super.onException(reason);
            isReloading = false;
            if (mListView != null) {
                mListView.loadComplete();
            }
        }


    };
    /**
     * Posted with a delay by the settings event handlers. Those handlers remove it first, so a
     * burst of events causes only one reload.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            loadData();
        }
    };

    boolean isLoadOfflineData = false;

    /**
     * Offline mode lists downloads in the background. Online mode shows the cached catalogue at
     * once; then, only if the network is reachable, it checks collection counts and starts
     * MyThread. Unreachable means only the cache is shown.
     */
    void loadData() {

        if (isLoadOfflineData) {
            loadOfflineData();
        } else {
            Type bookListType = new TypeToken<List<StoryInfo>>() {
            }.getType();
            List<StoryInfo> fStoryInfoList = (List<StoryInfo>) FileUtils.loadFromFile(StoryService.cateBookListCacheFilePath(), bookListType);
            storyInfoList = fStoryInfoList;
            if (storyInfoList != null && storyInfoList.size() > 0) {
                refreshView();
            }
            if (KaDaApplication.isReachable()){
                final List<ListenHistory> historyVOList = DatabaseManager.getInstance().listenhistoryDB().queryCollection();
                if (historyVOList != null && historyVOList.size() > 0){

                    // Joins collection ids with commas, for example ids 12 and 40 give "12,40".
                    String collecIds = "";
                    for (int i = 0; i < historyVOList.size(); i++){
                        if (i != 0) collecIds += ",";
                        collecIds += historyVOList.get(i).getId();
                    }
                    GetCollectionListRequest request = new GetCollectionListRequest(collecIds, new Listener<List<StoryVO.Collection>>() {
                        @Override
                        public void onResponse(List<StoryVO.Collection> response) {
                            // Every returned collection is compared so all stored counts get
                            // updated; the list is rebuilt once if any of them matters to the
                            // view.
                            boolean isNeedRefresh = false;
                            if (response != null && response.size() > 0){
                                for (int i = 0; i < response.size(); i++) {
                                    if (compare(historyVOList, response.get(i))){
                                        isNeedRefresh = true;
                                    }
                                }
                                if (isNeedRefresh){
                                    refreshView();
                                }
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            super.onErrorResponse(error);
                        }
                    });
                    KaDaApplication.getInstance().getRequestQueue().add(request);
                }
                // MyThread is started whether or not the collection request was sent or has
                // answered.
                reloadData();
            }


        }
    }

    /**
     * Does nothing offline or while a fetch is running. reloadAgeType records the filter this run
     * used, so the completion handlers can spot a filter change made in the meantime.
     */
    void reloadData() {
        if (!isLoadOfflineData) {
            if (!isReloading) {
                isReloading = true;
                reloadAgeType = ageType;
                Thread thread = new MyThread(getHandler(), ageType);
                thread.start();
            }
        }

    }

    /**
     * Finds the history entry with the collection's id and stops at the first match. If the counts
     * differ, the difference is added to newCount (stored 10, server 13, newCount 2 gives 5), the
     * count is updated and saved, and true is returned only if the entry is in the query(6)
     * result.
     */
    public boolean compare(List<ListenHistory> historyList, StoryVO.Collection collection) {
        boolean isNeedRefresh = false;
        for (int i = 0; i < historyList.size(); i++) {
            ListenHistory listenHistory = historyList.get(i);
            if (listenHistory.getId() == collection.getCollectId()){
                if (listenHistory.getCount().intValue() != collection.getCount()){
                    if (listenHistory.getNewCount() != null){
                        listenHistory.setNewCount(listenHistory.getNewCount() + collection.getCount() - listenHistory.getCount());
                    } else{
                        listenHistory.setNewCount(collection.getCount() - listenHistory.getCount());
                    }
                    listenHistory.setCount(collection.getCount());
                    DatabaseManager.getInstance().listenhistoryDB().refresh(listenHistory);
                    List<ListenHistory> tempList = DatabaseManager.getInstance().listenhistoryDB().query(6);
                    if (tempList.contains(listenHistory)){
                        isNeedRefresh = true;
                    }
                }
                break;
            }
        }
        return isNeedRefresh;
    }

    /**
     * Shows the matching cache (per category, or the full catalogue for -1) right away, then
     * restarts paging at page 1. If a fetch is already running, downloadData ignores the call and
     * only the cache is shown.
     */
    void reloadData(int categoryId) {
            mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            if (categoryId != -1){
                Type bookListType = new TypeToken<List<StoryInfo>>() {
                }.getType();
                storyInfoList = (List<StoryInfo>) FileUtils.loadFromFile(StoryService.cateBookListItemCacheFilePath(categoryId), bookListType);
                if (storyInfoList != null && storyInfoList.size() > 0) {
                    refreshView();
                }
                pageNumber = 1;
                downloadData(categoryId, ageType);
            } else {
                Type bookListType = new TypeToken<List<StoryInfo>>() {
                }.getType();
                storyInfoList = (List<StoryInfo>) FileUtils.loadFromFile(StoryService.cateBookListCacheFilePath(), bookListType);
                if (storyInfoList != null && storyInfoList.size() > 0) {
                    refreshView();
                }
                pageNumber = 1;
                downloadData(categoryId, ageType);
            }
    }

    /**
     * The category used by onLoading; -1 selects the request without a category.
     */
    int mCategoryId = -1;
    String mCategoryName = "分类筛选";
    /**
     * Default filter, replaced in onCreateView by the application's stored value and changed by
     * CategoryPopWindow.OnRefreshDoneEvent.
     */
    String ageType = "所有年龄";

    /**
     * Page 1 replaces the list; later pages are appended to the list already held, so with 60
     * items shown, page 3 of 60 makes 120. A null current list simply takes the page.
     */
    public void loadMoreData(List<StoryInfo> storyInfoList) {
        if (pageNumber == 1) {
            this.storyInfoList = storyInfoList;
        } else {
            if (this.storyInfoList != null) {
                this.storyInfoList.addAll(storyInfoList);
            } else {
                this.storyInfoList = storyInfoList;
            }
        }
        refreshView();
    }

    /**
     * Current catalogue. It is filled from cache files or pages, read by refreshView, and handed
     * to the application with setStoryInfoList.
     */
    List<StoryInfo> storyInfoList;
    /**
     * Row index of the book title bar, written by refreshView and read by onScroll for the sticky
     * bar.
     */
    volatile int titleIndex;

    /**
     * Rebuilds every row from scratch on each call, from three sources: the recommendation cache
     * file, listen history from the database, and storyInfoList. It does nothing before mListView
     * exists.
     */
    public void refreshView() {

        if (mListView != null) {
            List<HomeVO> allList = new ArrayList<HomeVO>();
            // Counts the rows before the book title bar. It is built locally and published once at
            // the end, so onScroll never sees a partial count.
            int localTitleIndex = 0;

            //推荐区域
            Type recommendListType = new TypeToken<List<RecommendVO>>() {
            }.getType();
            List<RecommendVO> recommendVOList = (List<RecommendVO>) FileUtils.loadFromFile(RecommendService.recommendListenCacheFile(), recommendListType);
            // All recommendations go into a single banner row, which counts as one row before the
            // title.
            if (recommendVOList != null && recommendVOList.size() > 0){
                List<BaseVO> list = new ArrayList<BaseVO>();
                for (RecommendVO recommendVO : recommendVOList){
                    list.add(recommendVO);
                }
                HomeVO homeVO = new HomeVO();
                homeVO.setItemType(ListenListAdapter.ITEM_VIEW_TYPE_BANNER);
                homeVO.setItemList(list);
                allList.add(homeVO);
                localTitleIndex++;

            }

            //听书历史
            List<ListenHistory> historyVOList = DatabaseManager.getInstance().listenhistoryDB().query(4);
            if (historyVOList != null && historyVOList.size() > 0) {
                HomeVO titleVO = new HomeVO();
                titleVO.setItemType(ListenListAdapter.ITEM_VIEW_TYPE_CATEGORY_HISTORY_TILE_BAR);
                allList.add(titleVO);
                localTitleIndex++;

                List<BaseVO> infoList = new ArrayList<BaseVO>();
                for (int i = 0; i < historyVOList.size(); i ++) {
                    StoryInfo storyInfo = StoryInfo.createInfoByHistory(historyVOList.get(i));
                    infoList.add(storyInfo);
                    // History entries are handed over in groups of four: every fourth entry closes
                    // a row, and after the loop the leftover entries, e.g. the 5th and 6th of 6,
                    // form a last row.
                    if((i+1)%4 == 0){
                        HomeVO storyListHomeVO = new HomeVO();
                        storyListHomeVO.setItemType(ListenListAdapter.ITEM_VIEW_TYPE_HISTORY_LIST);
                        storyListHomeVO.setItemList(infoList);
                        allList.add(storyListHomeVO);
                        localTitleIndex++;

                        infoList.clear();
                    }

                }
                if (infoList.size() > 0) {
                    HomeVO storyListHomeVO = new HomeVO();
                    storyListHomeVO.setItemType(ListenListAdapter.ITEM_VIEW_TYPE_HISTORY_LIST);
                    storyListHomeVO.setItemList(infoList);
                    allList.add(storyListHomeVO);
                    localTitleIndex++;
                }
                // Two separators close the history block and count toward titleIndex; they are
                // absent when there is no history.
                HomeVO seqHomeVO1 = new HomeVO();
                seqHomeVO1.setItemType(ListenListAdapter.ITEM_VIEW_TYPE_SEP1);
                allList.add(seqHomeVO1);
                localTitleIndex++;

                HomeVO seqHomeVO2 = new HomeVO();
                seqHomeVO2.setItemType(ListenListAdapter.ITEM_VIEW_TYPE_SEP3);
                allList.add(seqHomeVO2);
                localTitleIndex++;
            }

            //全部书籍
            HomeVO titleVO = new HomeVO();
            titleVO.setItemType(ListenListAdapter.ITEM_VIEW_TYPE_CATEGORY_BOOK_TILE_BAR);
            allList.add(titleVO);

            HomeVO seqHomeVO2 = new HomeVO();
            seqHomeVO2.setItemType(ListenListAdapter.ITEM_VIEW_TYPE_SEP3);
            allList.add(seqHomeVO2);
            if (storyInfoList != null && storyInfoList.size() > 0) {
                List<BaseVO> infoList = new ArrayList<BaseVO>();
                for (int i = 0; i < storyInfoList.size(); i ++) {
                    StoryInfo storyInfo = storyInfoList.get(i);
                    infoList.add(storyInfo);
                    // Books go three to a row, so 7 books make rows of 3, 3 and 1.
                    if((i+1)%3 == 0){
                        HomeVO storyListHomeVO = new HomeVO();
                        storyListHomeVO.setItemType(ListenListAdapter.ITEM_VIEW_TYPE_BOOK_LIST);
                        storyListHomeVO.setItemList(infoList);
                        allList.add(storyListHomeVO);

                        infoList.clear();
                    }
                }
                if (infoList.size() > 0) {
                    HomeVO storyListHomeVO = new HomeVO();
                    storyListHomeVO.setItemType(ListenListAdapter.ITEM_VIEW_TYPE_BOOK_LIST);
                    storyListHomeVO.setItemList(infoList);
                    allList.add(storyListHomeVO);
                }

                HomeVO seqHomeVO = new HomeVO();
                // A type 11 row always follows the book rows.
                seqHomeVO.setItemType(11);
                allList.add(seqHomeVO);

                KaDaApplication.getInstance().setStoryInfoList(storyInfoList);
                // Fewer than 5 books, e.g. a category with 4, marks paging complete straight away.
                if (storyInfoList != null && storyInfoList.size() < 5) {
                    mListView.loadAll();
                }
            } else {
                // With no books, a not-found row and a separator are shown, and paging is marked
                // complete.
                HomeVO notfoundVO = new HomeVO();
                notfoundVO.setItemType(ListenListAdapter.ITEM_VIEW_TYPE_NOT_FOUND);
                allList.add(notfoundVO);

                HomeVO seqHomeVO = new HomeVO();
                seqHomeVO.setItemType(ListenListAdapter.ITEM_VIEW_TYPE_SEP3);
                allList.add(seqHomeVO);

                mListView.loadAll();
            }


            titleIndex = localTitleIndex;


            // The adapter content is replaced entirely. The loading overlay is removed on the
            // first successful build.
            mAdapter.clear();
            mAdapter.addAll(allList);
            mAdapter.notifyDataSetChanged();
            mListView.onRefreshComplete();
            if (mLoadingBuilder != null) {
                mLoadingBuilder.dismiss();
                mLoadingBuilder.onDestroy();
                mLoadingBuilder = null;
            }

        }
    }


    /**
     * Offline layout: a type-6 tip row first, then downloaded stories three per row. With no
     * downloads it adds type-7 and type-10 rows instead. Paging is always marked complete.
     */
    void refreshOfflineDataView(List<StoryInfo> storyInfoList) {
        // Unlike refreshView, no recommendations or history are read, rows go straight into the
        // adapter, and titleIndex is left as it was; onScroll hides the sticky bar in offline mode
        // anyway.
        mAdapter.clear();
        //offline data tips
        HomeVO titleVO = new HomeVO();
        titleVO.setItemType(ListenListAdapter.ITEM_VIEW_TYPE_OFFLINE_TILE_BAR);
        mAdapter.add(titleVO);

        if (storyInfoList != null && storyInfoList.size() > 0) {
            List<BaseVO> infoList = new ArrayList<BaseVO>();
            for (int i = 0; i < storyInfoList.size(); i ++) {
                StoryInfo storyInfo = storyInfoList.get(i);
                infoList.add(storyInfo);
                if((i+1)%3 == 0){
                    HomeVO storyListHomeVO = new HomeVO();
                    storyListHomeVO.setItemType(ListenListAdapter.ITEM_VIEW_TYPE_BOOK_LIST);
                    storyListHomeVO.setItemList(infoList);
                    mAdapter.add(storyListHomeVO);

                    infoList.clear();
                }
            }
            if (infoList.size() > 0) {
                HomeVO storyListHomeVO = new HomeVO();
                storyListHomeVO.setItemType(ListenListAdapter.ITEM_VIEW_TYPE_BOOK_LIST);
                storyListHomeVO.setItemList(infoList);
                mAdapter.add(storyListHomeVO);
            }

            HomeVO seqHomeVO = new HomeVO();
            seqHomeVO.setItemType(11);
            mAdapter.add(seqHomeVO);

            // The downloaded stories become the application's current story list.
            KaDaApplication.getInstance().setStoryInfoList(storyInfoList);
        } else {
            HomeVO notfoundVO = new HomeVO();
            notfoundVO.setItemType(ListenListAdapter.ITEM_VIEW_TYPE_OFFLINE_NO_DATA);
            mAdapter.add(notfoundVO);

            HomeVO seqHomeVO = new HomeVO();
            seqHomeVO.setItemType(ListenListAdapter.ITEM_VIEW_TYPE_SEP3);
            mAdapter.add(seqHomeVO);

            mListView.loadAll();
        }
        mAdapter.notifyDataSetChanged();
        mListView.loadAll();
        if (mLoadingBuilder != null) {
            mLoadingBuilder.dismiss();
            mLoadingBuilder.onDestroy();
            mLoadingBuilder = null;
        }
    }

    /**
     * A pull gesture triggers no work here; paging arrives through onLoading instead.
     */
    @Override
    public void onRefresh() {
    }

    /**
     * Marker events posted by MyThread through the fragment's handler; the handlers below react to
     * them.
     */
    public static class OnRefreshDoneEvent {

    }

    public static class OnRefreshFailedEvent {

    }

    public static class OnLoadFirstDataEvent {

    }

    /**
     * Consumes StoryService's need-refresh flag once: it clears the flag, then rebuilds the list
     * through the history event handler, which skips offline mode.
     */
    void refreshHistory() {
        if (StoryService.getInstance() != null) {
            if (StoryService.getInstance().isNeedRefresh()) {
                StoryService.getInstance().setNeedRefresh(false);
                onEvent(new StoryService.ListenHistoryUpdatedEvent());
            }
        }
    }


    /**
     * Forwards pause to the adapter if the view has been built.
     */
    public void pauseFragment() {
        if (mAdapter != null) {
            mAdapter.onPause();
        }
    }

    /**
     * Besides resuming the adapter, it applies a pending history refresh, records the
     * "enterstorylist" habit and republishes the current story list.
     */
    public void resumeFragment() {
        if (mAdapter != null) {
            mAdapter.onResume();
        }
        refreshHistory();
        UserHabitService.getInstance().track(UserHabitService.newUserHabit("", "enterstorylist", TimeUtil.currentTime()));
        if (storyInfoList != null) {
            KaDaApplication.getInstance().setStoryInfoList(storyInfoList);
        }
    }

    /**
     * Republishes the story list and applies any pending history refresh, without recording a
     * habit.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (storyInfoList != null) {
            KaDaApplication.getInstance().setStoryInfoList(storyInfoList);
        }
        refreshHistory();
    }


    /**
     * Fetches the next page (pageNumber) for mCategoryId and the current age filter; a fetch
     * already running makes it a no-op.
     */
    @Override
    public void onLoading() {
        downloadData(mCategoryId, ageType);
    }

    /**
     * Guards against overlapping fetches. downloadData and reloadData set it; it is cleared by the
     * page callback and by the OnRefreshDoneEvent and OnRefreshFailedEvent handlers.
     */
    volatile boolean isReloading = false;
    String reloadAgeType;

    /**
     * With a category id, the per-category request is used; -1 uses the request without a
     * category. Both ask for 60 items of pageNumber, and pageNumber advances after every response,
     * even an empty one.
     */
    public void downloadData(final int categoryId, final String ageType) {
        if (!isReloading) {
            isReloading = true;
            if (categoryId != -1) {
                GetStoryBookListRequest request = new GetStoryBookListRequest(new Listener<List<StoryInfo>>() {
                    @Override
                    public void onResponse(List<StoryInfo> storyInfoList) {
                        if (callback != null) {
                            // Only page 1 of the all-ages filter is cached per category, so the
                            // cache reloadData(int) shows never holds age-filtered results.
                            if (pageNumber == 1 && "所有年龄".equals(ageType)){
                                FileUtils.saveToFile(storyInfoList, StoryService.cateBookListItemCacheFilePath(categoryId));
                            }
                            callback.onDataReceived(storyInfoList);
                        }
                        pageNumber++;
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            callback.onException(error.getMessage());
                        }
                    }
                }, pageNumber, 60, categoryId, ageType);
                KaDaApplication.getInstance().addToRequestQueue(request);
            } else {
                // This branch writes no cache; the full-catalogue cache is written only by
                // MyThread.
                GetStoryBookListRequest request = new GetStoryBookListRequest(new Listener<List<StoryInfo>>() {
                    @Override
                    public void onResponse(List<StoryInfo> storyInfoList) {
                        if (callback != null) {
                            callback.onDataReceived(storyInfoList);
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
     * Opens the category popup when requested from a book title row.
     */
    public void onEvent(ListenBookTitleViewHolder.PopWindowShowEvent event){
        mCategoryPopwindow.show(getActivity());
    }
    public void onEvent(CategoryPopWindow.HidePopWindowEvent event){
        if (mCategoryPopwindow != null) {
            mCategoryPopwindow.hide();
        }
    }

    /**
     * A changed age filter reloads the full catalogue and updates the label using the same suffix
     * rule as initView. The popup is hidden either way.
     */
    public void onEvent(CategoryPopWindow.OnRefreshDoneEvent event){
        if(event.getAgeType() != null && !event.getAgeType().equals(ageType)){
            ageType = event.getAgeType();
            reloadData(-1);
            if("所有年龄".equals(event.getAgeType())){
                mAgeOption.setText(event.getAgeType());
            } else {
                mAgeOption.setText(event.getAgeType() + "岁");
            }
        }
        if (mCategoryPopwindow != null) {
            mCategoryPopwindow.hide();
        }
    }

    public void onEvent(OnLoadFirstDataEvent event) {

    }

    /**
     * Login, logout and history updates all rebuild the list so the history rows match; offline
     * mode is skipped.
     */
    public void onEvent(UserService.LoginEvent event) {
        reloadReadingHistoryData();
    }

    public void onEvent(UserService.LogoutEvent event) {
        reloadReadingHistoryData();
    }

    public void onEvent(StoryService.ListenHistoryUpdatedEvent event) {
        reloadReadingHistoryData();
    }

    /**
     * MyThread finished. If the filter changed during the run, a new reload starts at once
     * (allowed because the flag was just cleared). Otherwise the page-1 cache is shown, and paging
     * continues from page 2.
     */
    public void onEvent(OnRefreshDoneEvent event) {
        isReloading = false;
        if (!TextUtils.equals(reloadAgeType, ageType)) {
            reloadData(-1);
            return;
        }
        pageNumber = 2;
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        Type bookListType = new TypeToken<List<StoryInfo>>() {
        }.getType();
        // The cache write was posted to the same handler before this event, so it runs first and
        // the file read here is the fresh one. An empty or missing cache leaves the view
        // unchanged.
        storyInfoList = (List<StoryInfo>) FileUtils.loadFromFile(StoryService.cateBookListCacheFilePath(), bookListType);
        if (storyInfoList != null && storyInfoList.size() > 0) {
            refreshView();
        }
    }

    /**
     * Reloads again if the filter changed during the run and ends the refresh indicator; whatever
     * content is on screen stays.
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
     * In offline mode a cache clear relists the downloads after 1 s, with repeated events merged
     * into one run.
     */
    public void onEvent(Settings.ClearCacheEvent event) {
        if (isLoadOfflineData) {
            getHandler().removeCallbacks(runnable);
            getHandler().postDelayed(runnable, 1000l);
        }
    }

    /**
     * Recomputes offline mode with the same rule as onCreateView and reloads after 3 s only when
     * the mode has actually changed.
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
            getHandler().postDelayed(runnable, 3000l);
        }

    }

    /**
     * Each call starts a new task on a new cached thread pool.
     */
    void loadOfflineData() {
        fetchDataTask = new MyFetchDataTask();
        fetchDataTask.executeOnExecutor(Executors.newCachedThreadPool());
    }

    protected void reloadReadingHistoryData() {
        if (!isLoadOfflineData) {
            refreshView();
        }
    }

    /**
     * The constructor reads the download list on the calling thread. doInBackground converts the
     * entries to StoryInfo, and onPostExecute passes them to refreshOfflineDataView.
     */
    class MyFetchDataTask extends AsyncTask<Void, Void, Long> {

        final List<StoryInfo> storyInfoList = new ArrayList<StoryInfo>();
        final Map<Long, DownloadInfo> storyInfoMap = new HashMap<Long, DownloadInfo>();
        List<DownloadInfo> downloadStoriesInfoList;

        MyFetchDataTask() {
            super();
            downloadStoriesInfoList = DownloadManager.getInstance().listAllStories(true);
        }

        @Override
        protected Long doInBackground(Void... params) {
            if (downloadStoriesInfoList != null && downloadStoriesInfoList.size() > 0) {
                for (DownloadInfo downloadInfo : downloadStoriesInfoList) {
                    storyInfoMap.put(downloadInfo.getItemId(), downloadInfo);
                    BaseVO baseVO = DownloadInfoUtil.createFromDownloadInfo(downloadInfo);
                    // Downloads that do not convert to a StoryInfo are left out of the list.
                    if (baseVO != null && baseVO instanceof StoryInfo) {
                        storyInfoList.add((StoryInfo) baseVO);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Long aLong) {
            super.onPostExecute(aLong);
            refreshOfflineDataView(storyInfoList);
        }
    }

    /**
     * A static class holding the handler through a weak reference, so the thread does not keep the
     * fragment alive. It runs three blocking requests in sequence and posts the cache writes and
     * the final event to the handler.
     */
    static class MyThread extends Thread {

        final WeakReference<Handler> handler;
        String ageType;
        MyThread(Handler handler, String ageType)
        {
            this.handler= new WeakReference<Handler>(handler);
            this.ageType = ageType;
        }

        RequestFuture<List<RecommendVO>> getRecommendRequestFuture = null;
        RequestFuture<List<Category>> getCategoryRequestFuture = null;
        RequestFuture<List<StoryInfo>> getBookListRequestFuture = null;
        volatile boolean mQuit = false;

        @Override
        public void run() {
            super.run();

            // Background priority keeps the three blocking requests from competing with UI work.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            boolean getRecommendListDone = true;

            // The request is queued and then linked to its future, so cancelling the future can
            // reach the request. get2 waits for the result, and failures arrive as one of the
            // three caught exceptions.
            getRecommendRequestFuture = RequestFuture.newFuture();
            GetRecommendListRequest getRecommendListRequest = new GetRecommendListRequest(getRecommendRequestFuture, 2);
            KaDaApplication.getInstance().addToRequestQueue(getRecommendListRequest);
            getRecommendRequestFuture.setRequest(getRecommendListRequest);
            try {
                final List<RecommendVO> list = getRecommendRequestFuture.get2();
                if (list != null && list.size() > 0) {
                    for (int i=0;i<list.size();++i){
                        // Every recommendation gets kind 1 before it is cached.
                        list.get(i).setKind(1);
                    }
                    // If the handler has been collected, the results are dropped, but the request
                    // still counts as done.
                    if (handler.get() != null) {
                        handler.get().post(new Runnable() {
                            @Override
                            public void run() {
                                FileUtils.saveToFile(list, RecommendService.recommendListenCacheFile());
                            }
                        });
                    }
                }
                getRecommendRequestFuture = null;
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

            // mQuit is checked between requests so quit() stops the thread before it starts the
            // next one.
            if (mQuit) {
                return;
            }

            getCategoryRequestFuture = RequestFuture.newFuture();
            final GetStoryCategoryListRequest getStoryCategoryListRequest = new GetStoryCategoryListRequest(getCategoryRequestFuture);
            KaDaApplication.getInstance().addToRequestQueue(getStoryCategoryListRequest);
            getCategoryRequestFuture.setRequest(getStoryCategoryListRequest);
            try {
                final List<Category> list = getCategoryRequestFuture.get2();
                if (list != null && list.size() > 0) {
                    if (handler.get() != null) {
                        handler.get().post(new Runnable() {
                            @Override
                            public void run() {
                                FileUtils.saveToFile(list, StoryService.categoryFilePath());
                            }
                        });
                    }
                }
                getCategoryRequestFuture = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
                getCategoryRequestFuture = null;
            } catch (ExecutionException e) {
                e.printStackTrace();
                getCategoryRequestFuture = null;
            } catch (VolleyError volleyError) {
                volleyError.printStackTrace();
                getCategoryRequestFuture = null;
            }

            if (mQuit) {
                return;
            }

            boolean getStoryListDone = true;

            getBookListRequestFuture = RequestFuture.newFuture();
            // Requests page 1 with 60 items for the filter captured when the thread was created.
            final GetStoryBookListRequest getStoryBookListRequest = new GetStoryBookListRequest(getBookListRequestFuture, 1, 60, ageType);
            KaDaApplication.getInstance().addToRequestQueue(getStoryBookListRequest);
            getBookListRequestFuture.setRequest(getStoryBookListRequest);
            try {
                final List<StoryInfo> list = getBookListRequestFuture.get2();
                // Unlike the first two requests, an empty book list is also cached (only null is
                // skipped), so an empty result replaces the cached catalogue.
                if (handler.get() != null) {
                    if (list != null) {
                        handler.get().post(new Runnable() {
                            @Override
                            public void run() {
                                FileUtils.saveToFile(list, StoryService.cateBookListCacheFilePath());
                            }
                        });
                    }
                }
                getBookListRequestFuture = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
                getStoryListDone = false;
                getBookListRequestFuture = null;
            } catch (ExecutionException e) {
                e.printStackTrace();
                getStoryListDone = false;
                getBookListRequestFuture = null;
            } catch (VolleyError volleyError) {
                volleyError.printStackTrace();
                getStoryListDone = false;
                getBookListRequestFuture = null;
            }

            // A failed recommendation or book list request posts OnRefreshFailedEvent, and
            // otherwise OnRefreshDoneEvent is posted. The category request never affects the
            // outcome.
            if (!mQuit) {
                if (!getStoryListDone || !getRecommendListDone) {
                    if (handler.get() != null) {
                        handler.get().post(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getDefault().post(new ListenFragment2.OnRefreshFailedEvent());
                            }
                        });
                    }
                } else {
                    if (handler.get() != null) {
                        handler.get().post(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getDefault().post(new ListenFragment2.OnRefreshDoneEvent());
                            }
                        });
                    }
                }
            }
        }

        /**
         * Sets the stop flag, cancels the book-list future if one is pending and interrupts the
         * thread, so a blocked wait can end with InterruptedException.
         */
        public void quit() {
            mQuit = true;
            if (getBookListRequestFuture != null) {
                getBookListRequestFuture.cancel(true);
            }
            interrupt();
        }
    }

    /**
     * Animates the banner from its measured height back to mBannerHeight over 400 ms: from 450 to
     * 300, halfway gives 375. It runs on every ACTION_UP; an unstretched banner keeps its height.
     */
    void replyImage(){
        if (mBannerViewHolders != null && mBannerViewHolders.size() > 0) {
            final int height = mBannerViewHolders.get(0).getLayout().getMeasuredHeight();
            final ValueAnimator anim = ObjectAnimator.ofFloat(0.0f, 1.0f).setDuration(400) ;
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    float cVal = (Float) animation.getAnimatedValue();
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
                    lp.height = (int) (height - (cVal * (height - mBannerHeight)));
                    mBannerViewHolders.get(0).getLayout().setLayoutParams(lp);
                    mBannerViewHolders.get(0).getViewPager().setLayoutParams(lp);
                }
            });
            anim.start();
        }
    }

    // 根据footerview露出的高度放大footerview
    void onChangeScale() {
        // top1 is the screen height minus the footer's top. Below 150 nothing changes; above it,
        // scale = (top1 − 150 + h) / h / 2, capped at 1.5. With h = 200: top1 = 350 gives 1.0,
        // top1 = 200 gives 0.625, and top1 = 550 reaches the 1.5 cap.
        if (footerView != null) {
            int top = footerView.getTop();

            int realLength = (int) footerView.getHeight();
            int top1 = screenheight - top;
            if ( top1> 150) {
                footerView.setVisibility(View.VISIBLE);
                float scale = ((float)(top1 - 150+realLength))/(float)realLength/2;
                if (scale > 1.5) {
                    scale = 1.5f;
                }
                footerView.setScaleY(scale);
                footerView.setScaleX(scale);
                Log.d("Scale", gifView.getScaleX() + "/" + scale);
            }
        }
    }

    /**
     * Recomputes the footer scale with the same formula as onChangeScale but without the 150
     * threshold, animates it back to 1 over 300 ms (1.5 is 1.25 halfway), then hides the footer.
     * It runs every time scrolling goes idle.
     */
    void onReplyScale() {
        final ValueAnimator anim = ObjectAnimator.ofFloat(0.0f, 1.0f).setDuration(300) ;
        int top = footerView.getTop();
        int top1 = screenheight - top;
        Log.d("printTop",top1+"");
        int realLength = (int)footerView.getHeight();
        final float scale;
        if (((float)(top1-150+realLength))/(float)realLength/2 > 1.5) {
            scale = 1.5f;
        }else{
            scale = ((float)(top1 -150+realLength ))/(float)realLength/2;
        }
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float cVal = (Float) animation.getAnimatedValue();
                Log.d("Scale", gifView.getScaleX() + "");
                footerView.setScaleX(scale - (cVal * (scale-1)));
                footerView.setScaleY(scale - (cVal * (scale-1)));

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

}
