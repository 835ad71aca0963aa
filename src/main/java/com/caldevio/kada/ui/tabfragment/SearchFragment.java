/*
 * Drives a search screen for books and stories: a keyword search fills a pull-to-refresh list, the
 * results can be narrowed by an age range picked in a dialog, and while the field is empty a panel
 * shows popular titles as randomly placed, non-overlapping round covers. A search runs as a chain:
 * loadData requests books, its callbacks call loadStoryData, whose callbacks call loadSuccess,
 * which runs filterByAge and then refreshView to rebuild the adapter. Popular titles are read from
 * a cache file and then from the network on a worker thread. They reach the UI as an
 * OnPopularDownloadEvent on the EventBus, and its handler stores hotList and calls randomLocation.
 * As a download listener, the fragment updates the visible row whose tag matches a task. It also
 * keeps each row's status object in downloadStatusVOMap by download id until that download
 * finishes.
 */
package com.caldevio.kada.ui.tabfragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Listener;
import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.caldevio.KaDaApplication;
import com.caldevio.core.model.BookInfo;
import com.caldevio.core.model.BookVO;
import com.caldevio.core.model.PopularBookVO;
import com.caldevio.core.model.SearchResultVO;
import com.caldevio.core.model.SearchStoryVO;
import com.caldevio.core.model.SearchVO;
import com.caldevio.core.model.StoryInfo;
import com.caldevio.core.model.StoryVO;
import com.caldevio.core.model.TitleVO;
import com.caldevio.core.request.GetPopularBookRequest;
import com.caldevio.core.request.SearchBookRequest;
import com.caldevio.core.request.SearchStoryRequest;
import com.caldevio.core.service.UserHabitService;
import com.caldevio.core.service.UserService;
import com.caldevio.kada.R;
import com.caldevio.kada.animator.ScaleAnimator;
import com.caldevio.kada.download.DownloadManager;
import com.caldevio.kada.download.DownloadStatus;
import com.caldevio.kada.download.DownloadStatusVO;
import com.caldevio.kada.download.DownloadTask;
import com.caldevio.kada.download.DownloadTaskListener;
import com.caldevio.kada.download.generator.DownloadInfo;
import com.caldevio.kada.playback.PlaybackActivity;
import com.caldevio.kada.ui.adapter.SearchAdapter;
import com.caldevio.kada.ui.dialog.AgeOptionDialog;
import com.caldevio.kada.ui.fragment.BaseFragment;
import com.caldevio.kada.view.DataLoadingBuilder;
import com.caldevio.kada.view.RoundProgressBar;
import com.caldevio.kada.view.RoundedImageView;
import com.caldevio.utils.FileUtils;
import com.caldevio.utils.ScreenUtil;
import com.caldevio.utils.TimeUtil;
import com.nineoldandroids.view.ViewHelper;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;

/**
 * Registered with EventBus and DownloadManager in onCreateView and removed from both in
 * onDestroyView, so event and download callbacks only reach it while its view exists.
 */
public class SearchFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener<PullToRefreshListView>, DownloadTaskListener {
    /**
     * Minimum gap in milliseconds between two accepted taps in NoDoubleClickListener; a second tap
     * exactly 1000 ms after the first is still ignored because the test is strictly greater.
     */
    public static final int MIN_CLICK_DELAY_TIME = 1000;

    private DataLoadingBuilder mLoadingBuilder = null;
    private PullToRefreshListView mListView;
    private SearchAdapter mAdapter;
    private EditText mSearchText;
    private ImageView mClearTextBtn;

    /**
     * mHotContainer holds the popular panel and is swapped with the result list and the error
     * view; mItemContainer is the area where randomLocation adds the bubble views.
     */
    private LinearLayout mHotContainer;
    private FrameLayout mItemContainer;
    private ImageView netErrorGif;

    /**
     * ageoption and mSearchBtn take turns: typing shows the search button and hides the age
     * option, and doSearch does the reverse.
     */
    private TextView ageoption;
    private TextView mSearchBtn;

    private boolean scrollFlag = false; // 标记是否滑动
    private int lastVisibleItemPosition = 0;// 标记上次滑动位置

    private RelativeLayout mErrorContainer;
    private AgeOptionDialog mAgeOptionDialog;
    /**
     * Age filter now applied, as the bare name returned by the dialog with no suffix; filterByAge
     * compares it with "min-max" strings built from each item, and the initial value means no
     * filtering.
     */
    private String ageType = "所有年龄";


    /**
     * Unfiltered results of the last book and story searches, null when that half returned nothing
     * or failed; filterByAge derives the filtered lists from them.
     */
    List<BookInfo> bookInfoList;
    List<StoryInfo> storyInfoList;
    /**
     * Lists that refreshView renders; when no age filter applies they are the same list objects as
     * the unfiltered ones, not copies.
     */
    List<BookInfo> filterBookInfoList;
    List<StoryInfo> filterStoryInfoList;
    /**
     * Popular titles from the last OnPopularDownloadEvent, used both for the bubble layout and for
     * the rows listed under a not-found result.
     */
    List<PopularBookVO> hotList;
    String searchText;

    /**
     * Number of bubbles randomLocation must place, set from hotList's size when a non-empty event
     * arrives.
     */
    int hotNumber;
    /**
     * Pixels subtracted from the bubble size to size the inner cover image, so the frame's
     * background shows around it.
     */
    private float dis;
    /**
     * Amount by which minSize shrinks after every 30 placement rounds in randomLocation.
     */
    private float decline;
    /**
     * Candidate centers drawn in one placement round; cleared at the start of each round.
     */
    List<Point> pointList = new ArrayList<Point>();
    /**
     * Accepted centers, each at least minSize from the others; its size decides when placement is
     * done.
     */
    List<Point> noOverlapList = new ArrayList<Point>();
    float minSize; //hot圆大小
    /**
     * Time of the last accepted tap, shared by every NoDoubleClickListener instance, so one
     * accepted bubble tap blocks taps on all bubbles for the next second.
     */
    private long lastClickTime = 0;
    /**
     * Created lazily on the first tap of the age option and search buttons respectively, then
     * reused on later taps.
     */
    ScaleAnimator scaleAnimator;
    ScaleAnimator scaleAnimator2;

    /**
     * Maps a download id to the list item whose status it tracks; filled only in addedDownload, an
     * entry removed in finishDownload, and read by the other download callbacks.
     */
    Map<Long, SearchVO> downloadStatusVOMap = new HashMap<Long, SearchVO>();

    /**
     * Center of one popular bubble in mItemContainer pixels, plus its diameter; randomLocation
     * turns the center into top-left margins by subtracting half the diameter.
     */
    private class Point {
        float pointX;
        float pointY;
        float diameter;    //圆直径
    }

    /**
     * Arguments are attached only when non-null, so a fragment built with null keeps no arguments
     * bundle.
     */
    public static SearchFragment newInstance(Bundle args) {
        SearchFragment fragment = new SearchFragment();

        if (args != null) {
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroyView; registering before loadHotSearch is started
        // below means its posted events have a receiver.
        EventBus.getDefault().register(this);
        View contentView = inflater.inflate(R.layout.fragment_search, container, false);

        // Both values are in pixels and are only used by randomLocation's bubble sizing.
        dis = getResources().getDimension(R.dimen.hot_text_margin);
        decline = getResources().getDimension(R.dimen.hot_decline);

        mListView = (PullToRefreshListView) contentView.findViewById(R.id.listview);
        mHotContainer = (LinearLayout) contentView.findViewById(R.id.hot_search_container);
        mItemContainer = (FrameLayout) contentView.findViewById(R.id.item_container);

        mSearchText = (EditText)contentView.findViewById(R.id.search_text);
        mClearTextBtn = (ImageView)contentView.findViewById(R.id.clear_text);

        mErrorContainer = (RelativeLayout) contentView.findViewById(R.id.error_container);
        netErrorGif= (ImageView) contentView.findViewById(R.id.error_icon);
        ageoption = (TextView) contentView.findViewById(R.id.age_option);
        mSearchBtn = (TextView) contentView.findViewById(R.id.search_btn);

        // Pull gestures are disabled, so onRefresh and onLoading stay empty; the list is reloaded
        // only through doSearch or the retry button.
        mListView.setMode(PullToRefreshBase.Mode.DISABLED);
        mListView.setOnRefreshListener(this);
        mAdapter = new SearchAdapter(getActivity());
        mListView.setAdapter(mAdapter);


        // Retry repeats the last search, using the stored searchText.
        mLoadingBuilder = new DataLoadingBuilder(getActivity(), mListView);
        mLoadingBuilder.setOnRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });
        initView();
        // The popular panel is filled before any search; the result list starts hidden and
        // loadSuccess makes it visible.
        loadHotSearch();
        mListView.setVisibility(View.GONE);
        // Download callbacks look up rows in mListView by tag, so the listener is added after the
        // views exist.
        DownloadManager.getInstance().addListener(this);
        return contentView;
    }

    @Override
    public void onDestroyView() {
        // Removes this fragment from DownloadManager and EventBus, recycles the adapter, and tears
        // down the handler and loading overlay, nulling each so a repeated call skips them.
        super.onDestroyView();
        DownloadManager.getInstance().removeListener(this);
        if (mAdapter != null) {
            mAdapter.recycle();
        }
        if (mHandler != null) {
            mHandler.destroy();
            mHandler = null;
        }
        if (mLoadingBuilder != null) {
            mLoadingBuilder.dismiss();
            mLoadingBuilder.onDestroy();
            mLoadingBuilder = null;
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Wires the input controls. The scroll listener tells the adapter the scroll direction, and
     * the clear button empties the field and cancels both tagged search requests. The age option
     * and search buttons run their action only when a short press animation ends.
     */
    void initView() {
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Direction is tracked only while the user drags or a fling runs; any other state
                // value leaves scrollFlag as it is.
                switch (scrollState) {
                    // 当不滚动时
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        scrollFlag = false;
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        scrollFlag = true;
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        scrollFlag = true;
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Example: moving the first visible item from 4 to 6 sets UPWARD and stores 6;
                // staying at 6 returns early, so the stored position is unchanged.
                if (scrollFlag) {
                    if (firstVisibleItem > lastVisibleItemPosition) {
                        mAdapter.setDirection(SearchAdapter.UPWARD);
                    } else if (firstVisibleItem < lastVisibleItemPosition) {
                        mAdapter.setDirection(SearchAdapter.DOWNWARD);
                    } else {
                        return;
                    }
                    lastVisibleItemPosition = firstVisibleItem;
                }
            }
        });
        mClearTextBtn.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                if (mSearchText.getText().length() > 0) {
                    mSearchText.setText("");
                }
                // Both tags used by loadData and loadStoryData are cancelled, so a request still
                // pending cannot fill the list after the field is cleared.
                KaDaApplication.getInstance().cancelPendingRequests("searchBooks");
                KaDaApplication.getInstance().cancelPendingRequests("searchStorys");
            }
        });

        ageoption.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                if(scaleAnimator == null) {
                    scaleAnimator = new ScaleAnimator(0.8f);
                }
                // The dialog is created once and opened only after the 100 ms press animation on
                // the label ends.
                scaleAnimator.addAnimatorListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (mAgeOptionDialog == null) {
                            mAgeOptionDialog = new AgeOptionDialog(getActivity());
                        }
                        mAgeOptionDialog.setCanceledOnTouchOutside(true);
                        mAgeOptionDialog.setCallback(new AgeOptionDialog.DefaultCallback() {
                            @Override
                            public void onSelect(String name) {
                                // The label adds a suffix for real age ranges, but ageType keeps
                                // the bare name so filterByAge can compare it with "min-max"
                                // strings.
                                if ("所有年龄".equals(name)) {
                                    ageoption.setText(name);
                                } else {
                                    ageoption.setText(name + "岁");
                                }
                                // Re-filtering runs only for a changed choice and only if a search
                                // has produced at least one list; before any search the new
                                // ageType is just stored for the next loadSuccess.
                                if (!name.equals(ageType)) {
                                    ageType = name;
                                    if (bookInfoList != null || storyInfoList != null) {
                                        filterByAge();
                                        refreshView();
                                    }
                                }
                            }
                        });
                        mAgeOptionDialog.show();
                    }
                });
                scaleAnimator.setTarget(ageoption).setDuration(100).start();
            }
        });

        mSearchBtn.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                if(scaleAnimator2 == null) {
                    scaleAnimator2 = new ScaleAnimator(0.8f);
                }
                scaleAnimator2.addAnimatorListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Whitespace-only input is ignored; the trimmed text becomes the keyword.
                        if (!mSearchText.getText().toString().trim().equals("")) {
                            hideKeyBoard();
                            doSearch(mSearchText.getText().toString().trim());
                        }
                    }
                });
                scaleAnimator2.setTarget(mSearchBtn).setDuration(100).start();
            }
        });

        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same search path as the button, triggered by the keyboard's search action;
                // returning false leaves the action unconsumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!mSearchText.getText().toString().trim().equals("")) {
                        hideKeyBoard();
                        doSearch(mSearchText.getText().toString().trim());
                    }
                }
                return false;
            }
        });

        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit switches the right-hand control from the age option back to the search
                // button.
                if (mSearchBtn.getVisibility() == View.GONE) {
                    mSearchBtn.setVisibility(View.VISIBLE);
                    ageoption.setVisibility(View.GONE);
                }
                // The popular panel returns only when the field is completely empty;
                // whitespace-only text keeps the current results or error view.
                if (mSearchText.getText().toString().trim().equals("") && mSearchText.getText().length() == 0) {
                    if (mLoadingBuilder != null) {
                        mLoadingBuilder.dismiss();
                    }
                    mHotContainer.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                    mErrorContainer.setVisibility(View.GONE);

                }
                if (mSearchText.getText().length() > 0) {
                    mClearTextBtn.setVisibility(View.VISIBLE);
                } else {
                    mClearTextBtn.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Tapping the bubble area dismisses the keyboard; each bubble has its own tap listener.
        mItemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();
            }
        });

    }

    /**
     * Cache file that loadHotSearch reads first and overwrites with each non-empty network result.
     */
    public static String searchFilePath() {
        return KaDaApplication.getSearchCachePath() + File.separator + "search.dat";
    }

    /**
     * Runs on a new thread. A cached list, if present and non-empty, is posted first so bubbles
     * can appear at once, then a blocking network request follows. Each result is delivered as an
     * OnPopularDownloadEvent through a runnable posted on the fragment's handler; if the weak
     * reference to that handler has been cleared, the result is dropped.
     */
    void loadHotSearch() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final WeakReference<Handler> handler = new WeakReference<Handler>(getHandler());
                if (FileUtils.fileExist(searchFilePath())) {
                    final List<PopularBookVO> list = FileUtils.loadFromFile(searchFilePath(), new TypeToken<List<PopularBookVO>>(){});
                    if (list != null && list.size() > 0 && handler.get() != null) {
                        handler.get().post(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getDefault().post(new OnPopularDownloadEvent(list));
                            }
                        });
                    }
                }
                RequestFuture<List<PopularBookVO>> getPopularBookFuture = RequestFuture.newFuture();
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                boolean getPopularDone =true;
                GetPopularBookRequest getPopularBookRequest = new GetPopularBookRequest(getPopularBookFuture, 1, 8);
                KaDaApplication.getInstance().addToRequestQueue(getPopularBookRequest);
                getPopularBookFuture.setRequest(getPopularBookRequest);
                try {
                    final List<PopularBookVO> bookVOs = getPopularBookFuture.get2();
                    // Only a non-empty network result overwrites the cache, but the event is
                    // posted even for null or empty, and onEvent then sets hotList to it while the
                    // bubbles from the cached list stay on screen.
                    if (bookVOs != null && bookVOs.size() > 0) {
                        FileUtils.saveToFile(bookVOs, searchFilePath());
                    }
                    if (handler.get() != null) {
                        handler.get().post(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getDefault().post(new OnPopularDownloadEvent(bookVOs));
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    getPopularDone =false;
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    getPopularDone =false;
                } catch (VolleyError e) {
                    e.printStackTrace();
                    getPopularDone =false;
                }

                if(!getPopularDone){
                    if (handler.get() != null) {
                        handler.get().post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                }
            }
        }).start();

    }

    /**
     * Stores the keyword for loadData and the adapter. Offline, it shows the error view with an
     * animated image. Otherwise it shows the loading overlay, starts the book-then-story request
     * chain and scrolls back to the top. The list itself is only made visible later, by
     * loadSuccess.
     */
    void doSearch(String key) {
        searchText = key;
        mAdapter.setKeyword(searchText);
        ageoption.setVisibility(View.VISIBLE);
        mSearchBtn.setVisibility(View.GONE);
        if (!KaDaApplication.isReachable()) {
            mErrorContainer.setVisibility(View.VISIBLE);
            mHotContainer.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);

            Glide.with(this).load(R.raw.searchcrab).into(netErrorGif);
        } else {
            View loadingView = mLoadingBuilder.showSearchLoading();
            loadingView.setBackgroundColor(getResources().getColor(R.color.transparent));
            loadData();

            mListView.getRefreshableView().setSelection(0);
            mListView.getRefreshableView().smoothScrollToPosition(0);

            //更新用户习惯
            UserHabitService.getInstance().track(UserHabitService.newUserHabit("keyword=" + searchText, "clicksearch", TimeUtil.currentTime()));
            mErrorContainer.setVisibility(View.GONE);
            mHotContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoading() {
    }

    /**
     * Starts the search chain. Pending requests with both tags are cancelled first, so callbacks
     * for an older keyword cannot overwrite newer results. Books are converted to BookInfo on a
     * separate thread, and loadStoryData is called only after that, so the story request always
     * starts once the book request has finished or failed.
     */
    void loadData() {
        if (searchText == "") {
            mListView.loadComplete();

        }else {
            KaDaApplication.getInstance().cancelPendingRequests("searchBooks");
            KaDaApplication.getInstance().cancelPendingRequests("searchStorys");

            int page = 0;

            SearchBookRequest request = new SearchBookRequest(new Listener<SearchResultVO>() {
                @Override
                public void onResponse(final SearchResultVO response) {
                    // A null, empty or failed book response sets bookInfoList to null and still
                    // moves on to stories, so one failed half does not stop the other.
                    if (response != null && response.getItems() != null && response.getItems().size() > 0) {
                        final List<BookInfo> books = new ArrayList<BookInfo>();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < response.getItems().size(); i++) {
                                    books.add(BookInfo.createInfoByBook((BookVO) response.getItems().get(i)));
                                }
                                bookInfoList = books;
                                loadStoryData();
                            }
                        }).start();

                    } else {
                        bookInfoList = null;
                        loadStoryData();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    bookInfoList = null;
                    loadStoryData();
                }
            }, searchText, page, 30);
            KaDaApplication.getInstance().addToRequestQueue(request, "searchBooks");
        }
    }

    /**
     * Second step of the chain, started from a book callback. Story items are converted on a
     * worker thread, and items for which createInfoByStory returns null are dropped. The list is
     * then stored, and loadSuccess called, inside a runnable posted to the fragment's handler.
     */
    void loadStoryData() {
        int page = 0;

        SearchStoryRequest request = new SearchStoryRequest(new Listener<SearchStoryVO>() {
            @Override
            public void onResponse(final SearchStoryVO response) {
                if (response != null && response.getItems() != null && response.getItems().size() > 0) {
                    final List<StoryVO> localStoryVOList = response.getItems();
                    if (localStoryVOList != null && localStoryVOList.size() > 0) {
                        final List<StoryInfo> stories = new ArrayList<StoryInfo>();

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < localStoryVOList.size(); i++) {
                                    StoryVO storyVO = localStoryVOList.get(i);
                                    StoryInfo storyInfo = StoryInfo.createInfoByStory(storyVO);
                                    if (storyInfo != null)
                                        stories.add(storyInfo);
                                }
                                getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        storyInfoList = stories;
                                        loadSuccess();
                                    }
                                });
                            }
                        }).start();
                    }
                } else {
                    // As with books, a missing or failed story result still ends in loadSuccess,
                    // with storyInfoList null.
                    storyInfoList = null;
                    loadSuccess();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                storyInfoList = null;
                loadSuccess();
            }
        }, searchText, page, 30);
        KaDaApplication.getInstance().addToRequestQueue(request, "searchStorys");
    }

    /**
     * Final step of every search, reached whether each half succeeded or not: hides the overlay,
     * makes the list visible, then applies the age filter and rebuilds the rows.
     */
    void loadSuccess() {
        if (mLoadingBuilder != null) {
            mLoadingBuilder.dismiss();
        }

        mAdapter.clear();
        if (mListView != null) {
            mListView.loadComplete();
            if (mListView.getVisibility() == View.GONE) {
                mListView.setVisibility(View.VISIBLE);
            }
        }
        filterByAge();
        refreshView();
    }

    /**
     * Rebuilds the adapter from the filtered lists. With nothing to show, it marks the list fully
     * loaded and adds a not-found row, a separator, one row per popular title, and the same
     * separator object again. Otherwise each non-empty section adds a separator, a title item, its
     * rows and the separator again, books before stories.
     */
    void refreshView() {
        mAdapter.clear();
        if ((filterBookInfoList == null || filterBookInfoList.size() == 0) && (filterStoryInfoList == null || filterStoryInfoList.size() == 0)) {
            mListView.loadAll();

            SearchVO nullListItem = new SearchVO();
            nullListItem.setItemType(SearchAdapter.ITEM_VIEW_TYPE_NOT_FOUND);
            mAdapter.add(nullListItem);

            SearchVO seqVo = new SearchVO();
            seqVo.setItemType(SearchAdapter.ITEM_VIEW_TYPE_SEP);
            mAdapter.add(seqVo);

            // Download states for all popular books come from one listBooks call and are matched
            // by item id, so each row starts with its current progress; titles with no record get
            // no status object.
            if (hotList != null && hotList.size() > 0) {
                List<Long> bookIds = new ArrayList<Long>();
                for (PopularBookVO bookInfo : hotList) {
                    bookIds.add((long) bookInfo.getBookId());
                }
                List<DownloadInfo> infoList = DownloadManager.getInstance().listBooks(bookIds);
                Map<Long, DownloadInfo> downloadInfoMap = new HashMap<Long, DownloadInfo>();
                for (DownloadInfo downloadInfo : infoList) {
                    downloadInfoMap.put(downloadInfo.getItemId(), downloadInfo);
                }
                for (int i = 0; i < hotList.size(); i++) {
                    SearchVO listItem = new SearchVO();
                    listItem.setItemType(SearchAdapter.ITEM_VIEW_TYPE_POPULAR_LIST);
                    listItem.setItem(hotList.get(i));
                    // Book ids are widened to long to match the map's Long keys; an Integer key
                    // would never equal a Long and every lookup would miss.
                    DownloadInfo downloadInfo = downloadInfoMap.get((long) hotList.get(i).getBookId());
                    if (downloadInfo != null) {
                        listItem.setDownloadStatusVO(DownloadStatusVO.createWithDownloadInfo(downloadInfo));
                    }
                    mAdapter.add(listItem);
                }
            }
            mAdapter.add(seqVo);
        } else {
            // Book section. Example: two filtered books give separator, title, two book rows and
            // separator, five adapter entries in all.
            if (filterBookInfoList != null && filterBookInfoList.size() > 0) {
                List<Long> bookIds = new ArrayList<Long>();
                for (BookInfo bookInfo : filterBookInfoList) {
                    bookIds.add((long) bookInfo.getId());
                }
                List<DownloadInfo> infoList = DownloadManager.getInstance().listBooks(bookIds);
                Map<Long, DownloadInfo> downloadInfoMap = new HashMap<Long, DownloadInfo>();
                for (DownloadInfo downloadInfo : infoList) {
                    downloadInfoMap.put(downloadInfo.getItemId(), downloadInfo);
                }

                SearchVO seqVo = new SearchVO();
                seqVo.setItemType(SearchAdapter.ITEM_VIEW_TYPE_SEP);
                seqVo.setItem(null);
                mAdapter.add(seqVo);

                SearchVO titleListItem = new SearchVO();
                titleListItem.setItemType(SearchAdapter.ITEM_VIEW_TYPE_TITLE);
                titleListItem.setItem(new TitleVO(1));
                mAdapter.add(titleListItem);

                for (int i = 0; i < filterBookInfoList.size(); i++) {
                    SearchVO bookListItem = new SearchVO();
                    bookListItem.setItemType(SearchAdapter.ITEM_VIEW_TYPE_BOOK_LIST);
                    bookListItem.setItem(filterBookInfoList.get(i));
                    DownloadInfo downloadInfo = downloadInfoMap.get((long) filterBookInfoList.get(i).getId());
                    if (downloadInfo != null) {
                        bookListItem.setDownloadStatusVO(DownloadStatusVO.createWithDownloadInfo(downloadInfo));
                    }
                    mAdapter.add(bookListItem);
                }
                mAdapter.add(seqVo);
            }

            // Story section; it uses listStories instead of listBooks, and story ids are already
            // long.
            if (filterStoryInfoList != null && filterStoryInfoList.size() > 0) {
                List<Long> bookIds = new ArrayList<Long>();
                for (StoryInfo storyInfo : filterStoryInfoList) {
                    bookIds.add(storyInfo.getId());
                }
                List<DownloadInfo> infoList = DownloadManager.getInstance().listStories(bookIds);
                Map<Long, DownloadInfo> downloadInfoMap = new HashMap<Long, DownloadInfo>();
                for (DownloadInfo downloadInfo : infoList) {
                    downloadInfoMap.put(downloadInfo.getItemId(), downloadInfo);
                }

                SearchVO seqVo = new SearchVO();
                seqVo.setItemType(SearchAdapter.ITEM_VIEW_TYPE_SEP);
                seqVo.setItem(null);
                mAdapter.add(seqVo);

                SearchVO titleListItem = new SearchVO();
                titleListItem.setItemType(SearchAdapter.ITEM_VIEW_TYPE_TITLE);
                titleListItem.setItem(new TitleVO(2));
                mAdapter.add(titleListItem);

                for (int i = 0; i < filterStoryInfoList.size(); i++) {
                    SearchVO storyListItem = new SearchVO();
                    storyListItem.setItemType(SearchAdapter.ITEM_VIEW_TYPE_STORY_LIST);
                    storyListItem.setItem(filterStoryInfoList.get(i));
                    DownloadInfo downloadInfo = downloadInfoMap.get(filterStoryInfoList.get(i).getId());
                    if (downloadInfo != null) {
                        storyListItem.setDownloadStatusVO(DownloadStatusVO.createWithDownloadInfo(downloadInfo));
                    }
                    mAdapter.add(storyListItem);
                }
                mAdapter.add(seqVo);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Derives the filtered lists from the raw ones. Null or empty raw lists give null, and the
     * default ageType passes the raw list through. Any other choice keeps only items whose
     * "minAge-maxAge" text equals ageType exactly. Example: an item with min 3 and max 6 yields
     * "3-6" and is kept only when ageType is "3-6". A choice with no matches gives an empty list,
     * which refreshView treats like no results for that section.
     */
    void filterByAge() {
        if (bookInfoList != null && bookInfoList.size() > 0) {
            if ("所有年龄".equals(ageType)) {
                filterBookInfoList = bookInfoList;
            } else {
                BookInfo bookInfo;
                filterBookInfoList = new ArrayList<BookInfo>();

                for (int i = 0, count = bookInfoList.size(); i < count; i++) {
                    bookInfo = bookInfoList.get(i);
                    String ageStr = bookInfo.getMinAge() + "-" + bookInfo.getMaxAge();
                    if (ageStr.equals(ageType)) {
                        filterBookInfoList.add(bookInfo);
                    }
                }
            }
        } else {
            filterBookInfoList = null;
        }
        if (storyInfoList != null && storyInfoList.size() > 0) {
            if ("所有年龄".equals(ageType)) {
                filterStoryInfoList = storyInfoList;
            } else {
                StoryInfo storyInfo;
                filterStoryInfoList = new ArrayList<StoryInfo>();
                for (int i = 0, count = storyInfoList.size(); i < count; i++) {
                    storyInfo = storyInfoList.get(i);
                    String ageStr = storyInfo.getMinAge() + "-" + storyInfo.getMaxAge();
                    if (ageStr.equals(ageType)) {
                        filterStoryInfoList.add(storyInfo);
                    }
                }
            }
        } else {
            filterStoryInfoList = null;
        }
    }

    /**
     * True when the two centers are at least minSize apart, so circles of that diameter do not
     * overlap. Example: with minSize 309.8, centers (100,100) and (400,500) are 500 apart and
     * pass, while (100,100) and (300,100), 200 apart, fail. It uses the current minSize, not the
     * points' stored diameters.
     */
    boolean compare(Point first, Point second) {
        double dis = Math.sqrt((first.pointX - second.pointX) * (first.pointX - second.pointX) + (first.pointY - second.pointY) * (first.pointY - second.pointY));
        if (dis >= minSize) {
            return true;
        }
        return false;
    }

    /**
     * Receives popular lists from loadHotSearch. A null or empty list still replaces hotList but
     * leaves the bubbles untouched; a non-empty list sets hotNumber and lays the bubbles out
     * again.
     */
    public void onEvent(OnPopularDownloadEvent event) {
        hotList = event.getPopularBookVOList();
        if(hotList == null || hotList.size() == 0){
            return;
        }
        hotNumber = hotList.size();
        randomLocation();
    }

    /**
     * Rebuilds the rows on logout from the data already held; no request is made.
     */
    public void onEvent(UserService.LogoutEvent event) {
        refreshView();
    }

    /**
     * Re-shuffles the bubbles when the popular panel is showing, posted with a 10 ms delay instead
     * of run at once; randomLocation reads mItemContainer's measured size.
     */
    public void resumeFragment() {
        if (mHotContainer != null && mHotContainer.getVisibility() == View.VISIBLE) {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    randomLocation();
                }
            }, 10);
        }
    }

    /**
     * Carries a popular list from the loader thread to onEvent; the list may be null when the
     * request returned none.
     */
    public static class OnPopularDownloadEvent {
        private List<PopularBookVO> popularBookVOList;
        public OnPopularDownloadEvent(List<PopularBookVO> _popularBookVOList) {
            popularBookVOList = _popularBookVOList;
        }
        public List<PopularBookVO> getPopularBookVOList(){
            return  popularBookVOList;
        }
    }

    /**
     * Places hotNumber circles at random in mItemContainer without overlap, then adds one framed
     * cover per circle. It does nothing when hotList is empty or when the container is shorter
     * than half the screen. Each round draws new candidates for the circles still missing and
     * accepts each one at least minSize from every accepted center.
     */
    void randomLocation() {
        if(hotList == null || hotList.size() <= 0){
            return ;
        }
        int height = mItemContainer.getMeasuredHeight();
        int width = mItemContainer.getMeasuredWidth();
        //容器高度小于屏幕高度的50%时，不显示热门
        if(height < ScreenUtil.getScreenHeight(getContext()) * 0.5){
            return ;
        }

        mItemContainer.removeAllViews();
        noOverlapList.clear();
        // Starting diameter comes from the area available per title, reduced by 1.25. Example: a
        // 1000 by 1200 container and 8 titles give sqrt(1200000 / 8) = 387.3, then 387.3 / 1.25 =
        // 309.8 pixels.
        minSize = (float) (Math.sqrt((float) (width * height) / hotNumber) / 1.25);
        int number = 0;
        Random random = new Random();
        while (noOverlapList.size() < hotNumber) {
            pointList.clear();
            for (int i = noOverlapList.size(); i < hotNumber; i++) {
                // Stops once the diameter exceeds the container's width or height, leaving the
                // container empty because its views were already removed.
                if (width - minSize < 0 || height - minSize < 0) {
                    return;
                }
                // The range keeps each circle inside the container. Example: with width 1000 and
                // minSize 309.8, nextInt(690) gives 0 to 689, plus 154.9, so x runs from 154.9 to
                // 843.9.
                float pointX = random.nextInt((int) (width - minSize)) + minSize / 2;
                float pointY = random.nextInt((int) (height - minSize)) + minSize / 2;
                Point point = new Point();
                point.pointX = pointX;
                point.pointY = pointY;
                point.diameter = minSize;
                pointList.add(point);
            }
            // Candidates are tested against the accepted list as it grows, so two candidates from
            // the same round cannot overlap each other either.
            for (int i = 0; i < pointList.size(); i++) {
                Point point = pointList.get(i);
                boolean overLap = false;
                for (int j = 0; j < noOverlapList.size(); j++){
                    if (!compare(point, noOverlapList.get(j))){
                        overLap = true;
                        break;
                    }
                }
                if (!overLap){
                    noOverlapList.add(point);
                }
            }
            number++;
            // Every 30 rounds the diameter shrinks so crowded layouts can finish. Example: if
            // decline were 10, rounds 30, 60 and 90 would take 309.8 to 299.8, 289.8 and 279.8.
            // Accepted points keep their centers; only their stored diameter changes.
            if (number % 30 == 0){
                minSize -= decline;
                for (int i = 0; i < noOverlapList.size(); i++){
                    noOverlapList.get(i).diameter = minSize;
                }
            }
        }
        for (int i = 0; i < noOverlapList.size(); i++) {
            int index = i;
            // With hotNumber taken from hotList's size, index i is normally within hotList; a null
            // title gets no cover image.
            final PopularBookVO finalPopularBookVO = hotList != null && hotList.size() > i ? hotList.get(i) : null;
            final FrameLayout frameLayout = new FrameLayout(getActivity());
            frameLayout.setBackgroundResource(R.drawable.medal_not_bg);
            RoundedImageView roundedImageView =  new RoundedImageView(getActivity());
            Point p = noOverlapList.get(i);
            // The outer frame is a minSize square placed by top-left margins derived from its
            // center; the inner image is minSize - dis square and centered in it.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)minSize, (int)minSize);
            params.setMargins((int)(p.pointX - p.diameter / 2), (int)(p.pointY - p.diameter / 2), 0, 0);
            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams((int)(minSize - dis), (int)(minSize - dis));
            frameLayoutParams.gravity = Gravity.CENTER;

            if(finalPopularBookVO != null) {
                roundedImageView.setImageUrl(finalPopularBookVO.getCoverUrl(), getResources().getDimensionPixelSize(R.dimen.book_list_item_size), getResources().getDimensionPixelSize(R.dimen.book_list_item_size));
            }
            roundedImageView.setCornerRadius(p.diameter);
            // Taps go through NoDoubleClickListener. After a 200 ms press animation, the tap is
            // tracked with UserHabitService and the title opens in PlaybackActivity, with an empty
            // string when there is no upload user.
            frameLayout.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(final View view) {
                    ViewHelper.setPivotY(frameLayout, frameLayout.getMeasuredHeight() * 0.5f);
                    ViewHelper.setPivotX(frameLayout, frameLayout.getMeasuredWidth() * 0.5f);
                    final ScaleAnimator animator = new ScaleAnimator(0.8f);
                    animator.setTarget(frameLayout).setDuration(200).animate();
                    animator.addAnimatorListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            UserHabitService.getInstance().track(UserHabitService.newUserHabit("type=book&sourceid=" + finalPopularBookVO.getBookId(), "popularSearchesRecommended", TimeUtil.currentTime()));
                            PlaybackActivity.startActivity(getActivity(), finalPopularBookVO.getBookId(), finalPopularBookVO.getName(), finalPopularBookVO.getCoverUrl(), finalPopularBookVO.getExtFlag(),finalPopularBookVO.getDirection() ,finalPopularBookVO.getType(),finalPopularBookVO.getUploadUser()!=null ?finalPopularBookVO.getUploadUser() : "");

                        }
                    });
                }
            });
            // Bubbles pop in groups of three: indexes 0 to 2 start 200 ms after being added, 3 to
            // 5 at 400 ms, 6 to 8 at 600 ms.
            final int delaymill = (index / 3) * 200;
            frameLayout.addView(roundedImageView, frameLayoutParams);
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The pivot is set to the frame's center when the runnable runs, after layout
                    // has measured the frame, so the scale grows from the middle.
                    ViewHelper.setPivotY(frameLayout, frameLayout.getMeasuredHeight() * 0.5f);
                    ViewHelper.setPivotX(frameLayout, frameLayout.getMeasuredWidth() * 0.5f);
                    final ScaleAnimator animator = new ScaleAnimator(1.1f);
                    animator.setTarget(frameLayout).setDuration(200).animate();
                }
            }, 200 + delaymill);
            mItemContainer.addView(frameLayout, params);
        }
    }

    /**
     * Base for listeners that ignore rapid repeat taps. A tap reaches onNoDoubleClick only if more
     * than MIN_CLICK_DELAY_TIME ms have passed since the last accepted tap anywhere in this
     * fragment. Example: taps at 5000, 5600 and 6001 ms call it for the first and third only.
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
        public abstract void onNoDoubleClick(View view);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Batch form of addedDownload; a null list is ignored.
     */
    @Override
    public void addedDownloads(List<DownloadTask> taskList) {
        if (taskList != null) {
            for (DownloadTask task : taskList) {
                addedDownload(task);
            }
        }
    }

    /**
     * Finds the on-screen row by its "itemId_itemType" tag and the SearchVO stored on its cover
     * view. It marks that item added, shows the progress bar at 0 and hides the download button.
     * The item is also stored in downloadStatusVOMap under the download id unless one is already
     * there, so later callbacks can update it after the row scrolls away. If the row is not on
     * screen, only an item already in the map is updated.
     */
    @Override
    public void addedDownload(DownloadTask task) {
        if (task != null && task.getDownloadInfo() != null) {
            // Example: item id 42 with item type 1 is looked up under the tag "42_1".
            String tag = task.getDownloadInfo().getItemId() + "_" + task.getDownloadInfo().getItemType();
            SearchVO listItem;
            View view = mListView.findViewWithTag(tag);
            if (view != null) {
                View coverView = view.findViewById(R.id.cover);
                if (coverView != null) {
                    Object listItemObj = coverView.getTag(R.id.search_list_item);
                    if (listItemObj != null && listItemObj instanceof SearchVO) {
                        listItem = ((SearchVO) listItemObj);
                        DownloadStatusVO statusVO = listItem.getDownloadStatusVO();
                        if (statusVO != null) {
                            statusVO.setDownloadStatus(DownloadStatus.STATUS_ADDED);
                        } else {
                            statusVO = new DownloadStatusVO();
                            statusVO.setDownloadId(task.downloadId());
                            statusVO.setDownloadStatus(DownloadStatus.STATUS_ADDED);
                            listItem.setDownloadStatusVO(statusVO);
                        }
                        if (downloadStatusVOMap.get(task.downloadId()) == null) {
                            downloadStatusVOMap.put(task.downloadId(), listItem);
                        }
                    }
                }
                View progressView = view.findViewById(R.id.progress);
                if (progressView != null && progressView instanceof RoundProgressBar) {
                    RoundProgressBar progressBar = (RoundProgressBar)progressView;
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(0);
                }
                View downloadButton = view.findViewById(R.id.download);
                if (downloadButton != null) {
                    downloadButton.setVisibility(View.INVISIBLE);
                }
            }
            // Update through the map also covers an item that an earlier call registered and whose
            // row is now off screen; for the row just handled it sets the same status again.
            listItem = downloadStatusVOMap.get(task.downloadId());
            if (listItem != null) {
                DownloadStatusVO statusVO = listItem.getDownloadStatusVO();
                if (statusVO != null) {
                    statusVO.setDownloadStatus(DownloadStatus.STATUS_ADDED);
                } else {
                    statusVO = new DownloadStatusVO();
                    statusVO.setDownloadId(task.downloadId());
                    statusVO.setDownloadStatus(DownloadStatus.STATUS_ADDED);
                    listItem.setDownloadStatusVO(statusVO);
                }
            }
        }
    }

    /**
     * Moves the stored item to the downloading state; no view is changed here.
     */
    @Override
    public void preDownload(DownloadTask task) {
        if (task != null && task.getDownloadInfo() != null) {
            SearchVO listItem = downloadStatusVOMap.get(task.downloadId());
            if (listItem != null) {
                DownloadStatusVO statusVO = listItem.getDownloadStatusVO();
                if (statusVO != null) {
                    statusVO.setDownloadStatus(DownloadStatus.STATUS_DOWNLOADING);
                }
            }
        }
    }

    @Override
    public void pausedDownload(long downloadId) {

    }

    /**
     * Shows the visible row's bar at 100 and then hides it along with the download button. It
     * marks the stored item complete at 100 and removes the download id from the map, so later
     * callbacks for that id find no item.
     */
    @Override
    public void finishDownload(DownloadTask task) {
        if (task != null && task.getDownloadInfo() != null) {
            String tag = task.getDownloadInfo().getItemId() + "_" + task.getDownloadInfo().getItemType();
            View view = mListView.findViewWithTag(tag);
            if (view != null) {
                View progressView = view.findViewById(R.id.progress);
                if (progressView != null && progressView instanceof RoundProgressBar) {
                    RoundProgressBar progressBar = (RoundProgressBar)progressView;
                    progressBar.setProgress(100);
                    progressBar.setVisibility(View.INVISIBLE);
                }
                View downloadButton = view.findViewById(R.id.download);
                if (downloadButton != null) {
                    downloadButton.setVisibility(View.INVISIBLE);
                }
            }
            SearchVO listItem = downloadStatusVOMap.get(task.downloadId());
            if (listItem != null) {
                DownloadStatusVO statusVO = listItem.getDownloadStatusVO();
                if (statusVO != null) {
                    statusVO.setDownloadStatus(DownloadStatus.STATUS_COMPLETE);
                    statusVO.setProcess(100);
                }
            }
            downloadStatusVOMap.remove(task.downloadId());
        }
    }

    /**
     * Copies the task's progress to the visible bar, cast to int, and to the stored item. The bar
     * is hidden only when the progress equals exactly 100.
     */
    @Override
    public void updateProcess(DownloadTask task) {
        if (task != null && task.getDownloadInfo() != null) {
            String tag = task.getDownloadInfo().getItemId() + "_" + task.getDownloadInfo().getItemType();
            View view = mListView.findViewWithTag(tag);
            if (view != null) {
                View progressView = view.findViewById(R.id.progress);
                if (progressView != null && progressView instanceof RoundProgressBar) {
                    RoundProgressBar progressBar = (RoundProgressBar) progressView;
                    progressBar.setProgress((int)task.getDownloadProcess());
                    if (task.getDownloadProcess() == 100) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            }
            SearchVO listItem = downloadStatusVOMap.get(task.downloadId());
            if (listItem != null) {
                DownloadStatusVO statusVO = listItem.getDownloadStatusVO();
                if (statusVO != null) {
                    statusVO.setProcess(task.getDownloadProcess());
                }
            }
        }
    }

    /**
     * Hides the visible row's progress, shows its download button again and marks the stored item
     * as failed, keeping its map entry. A toast naming the item appears only while the fragment is
     * visible, the network is reachable and the item has a non-empty name.
     */
    @Override
    public void errorDownload(DownloadTask task, Throwable throwable) {
        if (task != null && task.getDownloadInfo() != null) {
            String tag = task.getDownloadInfo().getItemId() + "_" + task.getDownloadInfo().getItemType();
            View view = mListView.findViewWithTag(tag);
            if (view != null) {
                View progressView = view.findViewById(R.id.progress);
                if (progressView != null) {
                    progressView.setVisibility(View.INVISIBLE);
                }
                View downloadButton = view.findViewById(R.id.download);
                if (downloadButton != null) {
                    downloadButton.setVisibility(View.VISIBLE);
                }
            }
            SearchVO listItem = downloadStatusVOMap.get(task.downloadId());
            if (listItem != null) {
                DownloadStatusVO statusVO = listItem.getDownloadStatusVO();
                if (statusVO != null) {
                    statusVO.setDownloadStatus(DownloadStatus.STATUS_ERROR);
                }
            }
            if (isVisible() && KaDaApplication.isReachable() && task.getDownloadInfo() != null
                    && task.getDownloadInfo().getItemName() != null && task.getDownloadInfo().getItemName().length() > 0) {
                String message = task.getDownloadInfo().getItemName() + "下载失败";
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
