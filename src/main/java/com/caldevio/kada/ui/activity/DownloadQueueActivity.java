/*
 * Shows the download queue as two swipeable pages, picture books on page 0 and audio stories on
 * page 1, each a pull-to-refresh list with refresh turned off and fed by its own
 * DownloadQueueAdapter. onCreate builds the pages, starts MyFetchDataTask and registers the
 * activity as a DownloadManager listener. The task reads unfinished and then finished downloads
 * off the main thread and hands them to handleLoadedData, which rebuilds both adapters and
 * downloadStatusVOMap. Listener callbacks then patch the matching on-screen row, found by an
 * "itemId_itemType" tag, and update its DownloadStatusVO through that map. Long-press deletes one
 * item, and the clear button wipes every download and cache folder.
 */
package com.caldevio.kada.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.misc.AsyncTask;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.caldevio.KaDaApplication;
import com.caldevio.core.model.BaseVO;
import com.caldevio.core.model.BookInfo;
import com.caldevio.core.model.SearchVO;
import com.caldevio.core.model.StoryInfo;
import com.caldevio.core.service.BookService;
import com.caldevio.core.service.UserHabitService;
import com.caldevio.kada.R;
import com.caldevio.kada.download.DownloadInfoUtil;
import com.caldevio.kada.download.DownloadManager;
import com.caldevio.kada.download.DownloadStatus;
import com.caldevio.kada.download.DownloadStatusVO;
import com.caldevio.kada.download.DownloadTask;
import com.caldevio.kada.download.DownloadTaskListener;
import com.caldevio.kada.download.generator.DownloadInfo;
import com.caldevio.kada.mediaserver.MediaServer2;
import com.caldevio.kada.settings.Settings;
import com.caldevio.kada.ui.adapter.DownloadQueueAdapter;
import com.caldevio.kada.ui.dialog.ClearCacheDialog;
import com.caldevio.kada.ui.dialog.ClearCacheDialog2;
import com.caldevio.kada.view.RoundProgressBar;
import com.caldevio.utils.FileUtils;
import com.caldevio.utils.TimeUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/*
 * 下载队列详情
 */
public class DownloadQueueActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<PullToRefreshListView>,DownloadTaskListener {

    public static final String PARAM_DOWNLOAD_COMPLETE = "complete";

    /**
     * Page title view; initView sets its text once.
     */
    TextView title;
    /**
     * Confirmation dialog for the clear button, created on the first press and reused after that.
     * Both branches build it with the same callback, so it does not matter which branch created
     * it.
     */
    ClearCacheDialog2 clearCacheDialog;

    /**
     * Holds exactly two pages: index 0 is books, index 1 is stories. The tab buttons and
     * onPageSelected rely on that order.
     */
    ViewPager viewPager;
    ViewPagerAdapter viewPagerAdapter;
    Button btnBooks;
    Button btnStories;
    DownloadQueueAdapter adapterBooks;
    DownloadQueueAdapter adapterStories;

    private boolean scrollFlag = false;
    private int lastVisibleItemPosition = 0;

    public static final void startActivity(Context context,boolean isComplete) {
        Intent intent = new Intent(context, DownloadQueueActivity.class);
        context.startActivity(intent);
    }

    /**
     * Opens this screen from any context with a plain intent that carries no extras.
     */
    public static final void startActivity(Context context) {
        Intent intent = new Intent(context, DownloadQueueActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before loadData, because handleLoadedData clears and fills the
        // adapters that initView creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_quewe);
        initView();
        loadData();

        // Registered last, once viewPagerAdapter exists, because every download callback walks its
        // pages to find rows.
        DownloadManager.getInstance().addListener(this);
    }

    @Override
    public void onDestroy() {
        // Tears down in reverse. The adapters are recycled, the pending fetch is cancelled, and
        // the listener is removed so DownloadManager stops calling into a destroyed activity.
        super.onDestroy();
        adapterBooks.recycle();
        adapterStories.recycle();
        // A cancelled AsyncTask does not deliver onPostExecute, so a late fetch cannot fill the
        // recycled adapters.
        if (fetchDataTask != null) {
            fetchDataTask.cancel(true);
            fetchDataTask = null;
        }
        DownloadManager.getInstance().removeListener(this);
    }

    /**
     * Wires the header buttons, builds the two list pages with their long-press delete menus, and
     * links the tab buttons to the ViewPager in both directions.
     */
    void initView() {
        title = (TextView) findViewById(R.id.title);
        title.setText("离线下载");

        findViewById(R.id.clear_cache).setOnClickListener(new KaDaApplication.OnClickWithSound(){
            @Override
            public void onClickWithSound(View view) {
                // Records a usage event before any dialog opens, so the press is tracked even if
                // the user then cancels.
                UserHabitService.getInstance().track(UserHabitService.newUserHabit("","clickcleanofflinedownload",TimeUtil.currentTime()));
                // The branch only picks the warning text. When a download is still running, the
                // message adds that the download tasks will be cancelled.
                if (DownloadManager.getInstance().hasDownloadingItems()) {
                    if (clearCacheDialog == null) {
                        clearCacheDialog = new ClearCacheDialog2(DownloadQueueActivity.this, new ClearCacheDialog2.Callback() {
                            @Override
                            public void refresh() {
                                // clearCache deletes the records and starts the file wipe. Each
                                // list is then reset to a single NO_DATA row, so both pages show
                                // their empty state at once without waiting for a reload.
                                clearCache();
                                adapterBooks.clear();
                                adapterStories.clear();

                                SearchVO searchVO3 = new SearchVO();
                                searchVO3.setItemType(DownloadQueueAdapter.ITEM_VIEW_TYPE_NO_DATA);
                                adapterBooks.add(searchVO3);

                                SearchVO searchVO4 = new SearchVO();
                                searchVO4.setItemType(DownloadQueueAdapter.ITEM_VIEW_TYPE_NO_DATA);
                                adapterStories.add(searchVO4);

                                adapterBooks.notifyDataSetChanged();
                                adapterStories.notifyDataSetChanged();
                            }
                        });
                    }
                    // The text is set on every press, because one shared dialog instance serves
                    // both the downloading and the idle case.
                    clearCacheDialog.setText("下载任务将被取消\n"+"您确定要清除绘本与听书占用的空间吗？");
                    clearCacheDialog.show();
                }else{
                    if (clearCacheDialog == null) {
                        clearCacheDialog = new ClearCacheDialog2(DownloadQueueActivity.this, new ClearCacheDialog2.Callback() {
                            @Override
                            public void refresh() {
                                clearCache();
                                adapterBooks.clear();
                                adapterStories.clear();

                                SearchVO searchVO3 = new SearchVO();
                                searchVO3.setItemType(DownloadQueueAdapter.ITEM_VIEW_TYPE_NO_DATA);
                                adapterBooks.add(searchVO3);

                                SearchVO searchVO4 = new SearchVO();
                                searchVO4.setItemType(DownloadQueueAdapter.ITEM_VIEW_TYPE_NO_DATA);
                                adapterStories.add(searchVO4);

                                adapterBooks.notifyDataSetChanged();
                                adapterStories.notifyDataSetChanged();
                            }
                        });
                    }
                    clearCacheDialog.setText("您确定要清除绘本与听书\n"+"占用的空间吗？");
                    clearCacheDialog.show();
                }
            }
        });

        findViewById(R.id.offline_btn).setOnClickListener(new KaDaApplication.OnClickWithSound(){
            @Override
            public void onClickWithSound(View view) {
                // Opens the screen for picking new offline downloads. When the user returns,
                // onResume decides whether this queue reloads.
                OfflineDownloadActivity.startActivity(DownloadQueueActivity.this);
            }
        });

        findViewById(R.id.back).setOnClickListener(new KaDaApplication.OnClickWithSound(){
            @Override
            public void onClickWithSound(View view) {
                finish();
            }
        });

        // Both pages are inflated from the same list layout. They differ only in their adapter and
        // in what the long-press delete removes.
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        ArrayList<View> views = new ArrayList<View>();

        View view;
        PullToRefreshListView listViewTemp;
        view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.listview_content, null);
        listViewTemp = (PullToRefreshListView) view.findViewById(R.id.listview);
        listViewTemp.getRefreshableView().setLongClickable(true);
        // Long-press on a book row opens a one-item menu whose only action deletes that row.
        // position indexes adapterBooks directly.
        listViewTemp.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DownloadQueueActivity.this);
                builder.setTitle("消息中心");
                final String[] cities = {"删除"};
                builder.setItems(cities, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only SearchVO rows are handled. A NO_DATA placeholder has no
                        // DownloadStatusVO, so its record is not deleted and the row stays in the
                        // list.
                        if (adapterBooks.getItem(position) instanceof SearchVO) {
                            SearchVO searchVO = (SearchVO)adapterBooks.getItem(position);
                            DownloadStatusVO vo = searchVO.getDownloadStatusVO();
                            // Deletes the download record by id and drops the row.
                            // notifyDataSetChanged redraws the list without it.
                            if (vo != null) {
                                DownloadManager.getInstance().delete(vo.getDownloadId());
                                adapterBooks.remove(position);
                                adapterBooks.notifyDataSetChanged();
                            }
                            // The book's cache folder is deleted whenever the row holds a
                            // BookInfo, even when the row had no download status.
                            if (searchVO.getItem() != null && searchVO.getItem() instanceof BookInfo) {
                                BookInfo bookInfo = (BookInfo)searchVO.getItem();
                                FileUtils.deleteFolderFile(BookService.getBookCachePath(bookInfo.getBookId()),true);
                            }
                        }

                    }
                });
                builder.show();
                return true;
            }
        });
        adapterBooks = new DownloadQueueAdapter(this);
        listViewTemp.setAdapter(adapterBooks);
        listViewTemp.setMode(PullToRefreshBase.Mode.DISABLED);
        views.add(view);

        view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.listview_content, null);
        PullToRefreshListView listViewTemp1 = (PullToRefreshListView) view.findViewById(R.id.listview);
        listViewTemp1.getRefreshableView().setLongClickable(true);
        // Long-press on a story row. Unlike the book page, it deletes the cached sound file first
        // and only then removes the download record and the row.
        listViewTemp1.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DownloadQueueActivity.this);
                builder.setTitle("消息中心");
                final String[] cities = {"删除"};
                builder.setItems(cities, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (adapterStories.getItem(position) instanceof SearchVO) {
                            SearchVO searchVO = (SearchVO)adapterStories.getItem(position);
                            if (searchVO.getItem() != null && searchVO.getItem() instanceof StoryInfo) {
                                StoryInfo storyInfo = (StoryInfo)searchVO.getItem();
                                String mMediaRootPath = KaDaApplication.getListenCachePath();
                                // The file path is the listen cache root, a separator, and the
                                // name MediaServer2.cachedFileName derives from the sound URL and
                                // the story id. A missing or empty URL skips the file step.
                                if (storyInfo.getSoundUrl() != null && storyInfo.getSoundUrl().length() > 0) {
                                    String targetSoundFilePath = mMediaRootPath + File.separator + MediaServer2.cachedFileName(storyInfo.getSoundUrl(), (int)storyInfo.getId());
                                    FileUtils.removeFile(targetSoundFilePath);
                                }
                            }
                            DownloadStatusVO vo = searchVO.getDownloadStatusVO();
                            if (vo != null) {
                                DownloadManager.getInstance().delete(vo.getDownloadId());
                                adapterStories.remove(position);
                                adapterStories.notifyDataSetChanged();
                            }
                        }
                    }
                });
                builder.show();
                return true;
            }
        });
        adapterStories = new DownloadQueueAdapter(this);
        listViewTemp1.setAdapter(adapterStories);
        listViewTemp1.setMode(PullToRefreshBase.Mode.DISABLED);
        views.add(view);

        // The same page list is later searched by the download callbacks through views().
        viewPagerAdapter = new ViewPagerAdapter(views);
        viewPager.setAdapter(viewPagerAdapter);

        btnBooks = (Button) findViewById(R.id.tab_btn_books);
        btnStories = (Button) findViewById(R.id.tab_btn_stories);

        btnBooks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
            }
        });

        btnStories.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });

        // The first tab is marked by hand. onPageSelected is only fired by later page changes, not
        // by the setCurrentItem(0) call made before the listener is added.
        btnBooks.setSelected(true);

        viewPager.setCurrentItem(0);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Keeps the two tab buttons in step when the user swipes: exactly one is selected,
                // matching the page index.
                if (position == 0) {
                    btnBooks.setSelected(true);
                    btnStories.setSelected(false);
                } else {
                    btnBooks.setSelected(false);
                    btnStories.setSelected(true);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }

        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads when anything is downloading, or when the finished books plus finished stories
        // differ from the total rows in both adapters. Example: 2 finished books and 1 finished
        // story, with adapters holding 2 and 1 rows, gives 3 == 3, so there is no reload unless a
        // download is active.
        if (DownloadManager.getInstance().hasDownloadingItems() || DownloadManager.getInstance().listAllBooks(true).size() + DownloadManager.getInstance().listAllStories(true).size() != adapterStories.getCount()+adapterBooks.getCount()) {
            loadData();
        }
    }

    /**
     * The most recently started fetch; onDestroy cancels it.
     */
    MyFetchDataTask fetchDataTask;
    void loadData() {
        // The fetch runs on a fresh cached thread pool, so the DownloadManager queries stay off
        // the main thread.
        fetchDataTask = new MyFetchDataTask();
        fetchDataTask.executeOnExecutor(Executors.newCachedThreadPool());
    }

    @Override
    public void addedDownloads(List<DownloadTask> taskList) {
        // A null list is ignored, and each task goes through addedDownload one at a time.
        if (taskList != null) {
            for (DownloadTask task : taskList) {
                addedDownload(task);
            }
        }
    }

    @Override
    public void addedDownload(DownloadTask task) {
        if (task == null || task.getDownloadInfo() == null) {
            return;
        }
        // Rows are found by a tag of item id and item type joined with an underscore. For example,
        // item 42 of type 1 gives "42_1". A row that is not currently laid out is not found, and
        // then only the status object below is updated.
        String tag = task.getDownloadInfo().getItemId() + "_" + task.getDownloadInfo().getItemType();
        List<View> views = this.viewPagerAdapter.views();
        // The loop skips pages with no matching view and stops at the first page that has one, so
        // at most one row is changed.
        for (View listView : views) {
            View taskListItem = listView.findViewWithTag(tag);
            if (taskListItem == null) {
                continue;
            } else {
                View view = taskListItem.findViewById(R.id.progress);
                if (view instanceof RoundProgressBar) {
                    RoundProgressBar progressBar = (RoundProgressBar)view;
                    progressBar.setVisibility(View.VISIBLE);
                    // A newly queued item shows its progress ring at 0 and hides its download
                    // button.
                    progressBar.setProgress(0);
                }
                View download = taskListItem.findViewById(R.id.download);
                if (download != null) {
                    download.setVisibility(View.INVISIBLE);
                }
            }
            break;
        }

        // downloadStatusVOMap is keyed by download id. If the row has no status object yet, one is
        // created and attached here, so later callbacks find it.
        SearchVO searchVO = downloadStatusVOMap.get(task.downloadId());
        if (searchVO != null) {
            DownloadStatusVO downloadStatusVO = searchVO.getDownloadStatusVO();
            if (downloadStatusVO != null) {
                downloadStatusVO.setDownloadStatus(DownloadStatus.STATUS_ADDED);
            } else {
                DownloadStatusVO statusVO = new DownloadStatusVO();
                statusVO.setDownloadId(task.downloadId());
                statusVO.setDownloadStatus(DownloadStatus.STATUS_ADDED);
                searchVO.setDownloadStatusVO(statusVO);
            }

        }
    }

    /**
     * Only marks the status as downloading and changes no view. Unlike addedDownload, it never
     * creates a missing status object.
     */
    @Override
    public void preDownload(DownloadTask task) {
        if (task == null || task.getDownloadInfo() == null) {
            return;
        }
        SearchVO searchVO = downloadStatusVOMap.get(task.downloadId());
        if (searchVO != null) {
            DownloadStatusVO downloadStatusVO = searchVO.getDownloadStatusVO();
            if (downloadStatusVO != null) {
                downloadStatusVO.setDownloadStatus(DownloadStatus.STATUS_DOWNLOADING);
            }
        }
    }

    @Override
    public void pausedDownload(long downloadId) {

    }

    /**
     * Completion sets the ring to 100 before hiding it and keeps the download button hidden. The
     * status gets progress 100 and the complete state, so a row rebound later draws as finished.
     */
    @Override
    public void finishDownload(DownloadTask task) {
        if (task == null || task.getDownloadInfo() == null) {
            return;
        }
        String tag = task.getDownloadInfo().getItemId() + "_" + task.getDownloadInfo().getItemType();
        List<View> views = this.viewPagerAdapter.views();
        for (View listView : views) {
            View taskListItem = listView.findViewWithTag(tag);
            if (taskListItem == null) {
                continue;
            } else {
                View view = taskListItem.findViewById(R.id.progress);
                if (view instanceof RoundProgressBar) {
                    RoundProgressBar progressBar = (RoundProgressBar)view;
                    progressBar.setProgress(100);
                    progressBar.setVisibility(View.INVISIBLE);
                }
                View download = taskListItem.findViewById(R.id.download);
                if (download != null) {
                    download.setVisibility(View.INVISIBLE);
                }
            }
            break;
        }
        SearchVO searchVO = downloadStatusVOMap.get(task.downloadId());
        if (searchVO != null) {
            DownloadStatusVO downloadStatusVO = searchVO.getDownloadStatusVO();
            if (downloadStatusVO != null) {
                downloadStatusVO.setProcess(100L);
                downloadStatusVO.setDownloadStatus(DownloadStatus.STATUS_COMPLETE);
            }
        }
    }

    /**
     * Progress is cast to int for the ring, and the ring hides only when the value is exactly 100.
     * The download button is left unchanged here.
     */
    @Override
    public void updateProcess(DownloadTask task) {
        if (task == null || task.getDownloadInfo() == null) {
            return;
        }
        String tag = task.getDownloadInfo().getItemId() + "_" + task.getDownloadInfo().getItemType();
        List<View> views = this.viewPagerAdapter.views();
        for (View listView : views) {
            View taskListItem = listView.findViewWithTag(tag);
            if (taskListItem == null) {
                continue;
            } else {
                View view = taskListItem.findViewById(R.id.progress);
                if (view instanceof RoundProgressBar) {
                    RoundProgressBar progressBar = (RoundProgressBar)view;
                    progressBar.setProgress((int) task.getDownloadProcess());
                    if (task.getDownloadProcess() == 100) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            }
            break;
        }
        SearchVO searchVO = downloadStatusVOMap.get(task.downloadId());
        if (searchVO != null) {
            DownloadStatusVO downloadStatusVO = searchVO.getDownloadStatusVO();
            if (downloadStatusVO != null) {
                // The status object keeps the latest progress too, so a row scrolled off and back
                // on is redrawn at the current value rather than a stale one.
                downloadStatusVO.setProcess(task.getDownloadProcess());
            }
        }
    }

    /**
     * On failure the progress view, of any type, is hidden and the download button is shown again,
     * so the user can retry from the row. The status is set to the error state.
     */
    @Override
    public void errorDownload(DownloadTask task, Throwable throwable) {
        if (task == null || task.getDownloadInfo() == null) {
            return;
        }
        String tag = task.getDownloadInfo().getItemId() + "_" + task.getDownloadInfo().getItemType();
        List<View> views = this.viewPagerAdapter.views();
        for (View listView : views) {
            View taskListItem = listView.findViewWithTag(tag);
            if (taskListItem == null) {
                continue;
            } else {
                View view = taskListItem.findViewById(R.id.progress);
                if (view != null) {
                    view.setVisibility(View.INVISIBLE);
                }
                View download = taskListItem.findViewById(R.id.download);
                if (download != null) {
                    download.setVisibility(View.VISIBLE);
                }
            }
            break;
        }
        SearchVO searchVO = downloadStatusVOMap.get(task.downloadId());
        if (searchVO != null) {
            DownloadStatusVO downloadStatusVO = searchVO.getDownloadStatusVO();
            if (downloadStatusVO != null) {
                downloadStatusVO.setDownloadStatus(DownloadStatus.STATUS_ERROR);
            }
        }
        // 判断是不是正在下载的页面 从服务器上下载时给予提示
        if (isVisible()) {
            // When the network is not reachable, the failure stays silent even on this screen, and
            // the toast only appears for failures while online.
            if (!KaDaApplication.isReachable()) {
                return;
            }
            // The toast needs a non-empty item name, which is followed by the download-failed
            // text.
            if (task.getDownloadInfo() != null && task.getDownloadInfo().getItemName() != null && task.getDownloadInfo().getItemName().length() > 0) {
                Toast.makeText(DownloadQueueActivity.this, task.getDownloadInfo().getItemName() + "下载失败", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Gathers both download lists and their converted display objects in doInBackground.
     * onPostExecute then reads the same fields on the main thread; the Long result is always null.
     */
    class MyFetchDataTask extends AsyncTask<Void,Void,Long>{

        /**
         * Display objects built from the book download records, in the order the records were
         * read.
         */
        final List<BookInfo> bookInfoList;
        /**
         * Download record per book item id, used to attach a status to each row.
         */
        final Map<Long,DownloadInfo> bookInfoMap ;

        final List<StoryInfo> storyInfoList;
        final Map<Long,DownloadInfo> storyInfoMap ;

        List<DownloadInfo> downloadBookInfoList;
        List<DownloadInfo> downloadStoriesInfoList;

        public MyFetchDataTask(){
            bookInfoList = new ArrayList<BookInfo>();
            bookInfoMap = new HashMap<Long,DownloadInfo>();

            storyInfoList = new ArrayList<StoryInfo>();
            storyInfoMap = new HashMap<Long,DownloadInfo>();
        }

        @Override
        protected Long doInBackground(Void... voids) {
            // Unfinished records are added before finished ones, so items still in progress come
            // first on each page. A null or empty list is skipped.
            List<DownloadInfo> unfinishedBooks = DownloadManager.getInstance().listAllBooks(false);
            List<DownloadInfo> finishedBooks = DownloadManager.getInstance().listAllBooks(true);
            downloadBookInfoList = new ArrayList<DownloadInfo>();
            if (unfinishedBooks != null && unfinishedBooks.size() > 0) {
                downloadBookInfoList.addAll(unfinishedBooks);
            }
            if (finishedBooks != null && finishedBooks.size() > 0) {
                downloadBookInfoList.addAll(finishedBooks);
            }

            List<DownloadInfo> unfinishedStories = DownloadManager.getInstance().listAllStories(false);
            List<DownloadInfo> finishedStories = DownloadManager.getInstance().listAllStories(true);
            downloadStoriesInfoList = new ArrayList<DownloadInfo>();

            if (unfinishedStories != null && unfinishedStories.size() > 0) {
                downloadStoriesInfoList.addAll(unfinishedStories);
            }
            if (finishedStories != null && finishedStories.size() > 0) {
                downloadStoriesInfoList.addAll(finishedStories);
            }

            if (downloadBookInfoList != null && downloadBookInfoList.size() > 0) {
                for (DownloadInfo downloadInfo : downloadBookInfoList) {
                    // Every record is put in the map by item id, but only conversions that yield a
                    // BookInfo reach the list. A null result or another type is left out of the
                    // list while its record stays in the map.
                    bookInfoMap.put(downloadInfo.getItemId(), downloadInfo);
                    BaseVO bas = DownloadInfoUtil.createFromDownloadInfo(downloadInfo);
                    if (bas != null && bas instanceof BookInfo) {
                        bookInfoList.add((BookInfo)bas);
                    }
                }
            }

            if (downloadStoriesInfoList != null && downloadStoriesInfoList.size() > 0) {
                for (DownloadInfo downloadInfo : downloadStoriesInfoList) {
                    // Same as the books step: the map keeps every story record, and the list keeps
                    // only conversions that produced a StoryInfo.
                    storyInfoMap.put(downloadInfo.getItemId(), downloadInfo);
                    BaseVO bas = DownloadInfoUtil.createFromDownloadInfo(downloadInfo);
                    if (bas != null && bas instanceof StoryInfo) {
                        storyInfoList.add((StoryInfo) bas);
                    }
                }
            }

            return null;
        }

        /**
         * Runs on the main thread, so handleLoadedData may touch the adapters directly.
         */
        @Override protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            handleLoadedData(bookInfoList, bookInfoMap, storyInfoList,storyInfoMap);
        }

    }
    /**
     * Maps a download id to the row object showing it, so the listener callbacks can update a
     * row's status without scanning the adapters. It is rebuilt on each load and shared by all
     * callbacks.
     */
    Map<Long,SearchVO> downloadStatusVOMap = new HashMap<Long,SearchVO>();

    /**
     * Replaces all rows on both pages from a finished fetch. Each item gets a row with its status
     * attached when a record matches, and an empty or null list becomes a single NO_DATA row.
     */
    void handleLoadedData(List<BookInfo> bookInfoList,Map<Long,DownloadInfo> bookInfoMap,List<StoryInfo> storyInfoList,Map<Long,DownloadInfo> storyInfoMap) {
        adapterBooks.clear();
        adapterStories.clear();
        downloadStatusVOMap.clear();
        SearchVO searchVO1 = new SearchVO();
        searchVO1.setItemType(DownloadQueueAdapter.ITEM_VIEW_TYPE_SEP2);

        if (bookInfoList != null && bookInfoList.size() > 0) {
            for (BookInfo bookInfo : bookInfoList) {
                SearchVO searchVO = new SearchVO();
                searchVO.setItem(bookInfo);
                // The book id is widened to long so that it matches the keys of bookInfoMap, which
                // are the records' item ids.
                DownloadInfo downloadInfoTemp = bookInfoMap.get((long)bookInfo.getId());
                if (downloadInfoTemp != null) {
                    searchVO.setDownloadStatusVO(DownloadStatusVO.createWithDownloadInfo(downloadInfoTemp));
                }
                searchVO.setItemType(DownloadQueueAdapter.ITEM_VIEW_TYPE_BOOK_LIST);
                adapterBooks.add(searchVO);
                // The row is indexed by the record's id, which is the value the callbacks look up
                // with task.downloadId().
                downloadStatusVOMap.put(downloadInfoTemp.getId(),searchVO);
            }
        }else{
            SearchVO searchVO3 = new SearchVO();
            searchVO3.setItemType(DownloadQueueAdapter.ITEM_VIEW_TYPE_NO_DATA);
            adapterBooks.add(searchVO3);
        }

        if (storyInfoList != null && storyInfoList.size() > 0) {
            for (StoryInfo storyInfo : storyInfoList) {
                SearchVO searchVO = new SearchVO();
                searchVO.setItem(storyInfo);
                DownloadInfo downloadInfoTemp = storyInfoMap.get(storyInfo.getId());
                if (downloadInfoTemp != null) {
                    searchVO.setDownloadStatusVO(DownloadStatusVO.createWithDownloadInfo(downloadInfoTemp));
                }
                searchVO.setItemType(DownloadQueueAdapter.ITEM_VIEW_TYPE_STORY_LIST);
                adapterStories.add(searchVO);
                // Story rows are indexed the same way, so one map serves both pages.
                downloadStatusVOMap.put(downloadInfoTemp.getId(),searchVO);
            }
        }else{
            SearchVO searchVO4 = new SearchVO();
            searchVO4.setItemType(DownloadQueueAdapter.ITEM_VIEW_TYPE_NO_DATA);
            adapterStories.add(searchVO4);
        }
        // Both lists are redrawn once, after they are fully filled.
        adapterBooks.notifyDataSetChanged();
        adapterStories.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
    }

    /**
     * Serves a fixed list of pre-built page views. views() returns that same list, so the download
     * callbacks search the live pages.
     */
    class ViewPagerAdapter extends PagerAdapter{
        private ArrayList<View> views;

        public ViewPagerAdapter(ArrayList<View> views) {
            this.views = views;
        }

        public List<View> views(){
            return views;
        }

        @Override
        public int getCount() {
            // A null page list counts as no pages.
            if (views != null) {
                return views.size();
            }
            return 0;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(views.get(position), 0);
            // The page view itself is the key object, which isViewFromObject matches by identity.
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Only detaches the page from the pager. The view stays in the list with its rows, ready
         * to be added again.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(views.get(position));
        }
    }

    @Override
    public void onLoading() {
    }

    /**
     * Progress dialog shown while the cache is being wiped, created once and reused.
     */
    private ClearCacheDialog mClearCacheDialog;
    /**
     * Removes the pending tasks and then every download record, shows the wipe dialog, and deletes
     * the cache folders on a background thread.
     */
    protected void clearCache(){
        DownloadManager.getInstance().removeAllPendingTasks();
        DownloadManager.getInstance().removeAllItems();
        if (mClearCacheDialog == null) {
            mClearCacheDialog = new ClearCacheDialog(this);
        }
        // Returns false for every key, back included, so the dialog handles all keys in its normal
        // way.
        mClearCacheDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_BACK) {
                  return false;
                }
                return false;
            }
        });
        mClearCacheDialog.show();
        // The five cache folders are deleted one after another off the main thread, so a large
        // cache does not block the UI.
        new Thread() {
            @Override
            public void run() {
                super.run();
                FileUtils.deleteFolderFile(KaDaApplication.getImageCachePath(),false);
                FileUtils.deleteFolderFile(KaDaApplication.getBooksCachePath(),false);
                FileUtils.deleteFolderFile(KaDaApplication.getTmpCachePath(),false);
                FileUtils.deleteFolderFile(MediaServer2.getRootPath(),false);
                FileUtils.deleteFolderFile(KaDaApplication.getListenCachePath(),false);
                // The 3000 ms delay starts only after every folder is deleted, so the dialog stays
                // up at least that long after the wipe ends. The posted code closes it, broadcasts
                // ClearCacheEvent through EventBus for other screens, and shows the success toast
                // on the main thread.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mClearCacheDialog != null) {
                            mClearCacheDialog.dismiss();
                        }
                        EventBus.getDefault().post(new Settings.ClearCacheEvent());
                        Toast.makeText(DownloadQueueActivity.this,"清理缓存成功",Toast.LENGTH_SHORT).show();
                    }
                },3000);
            }
        }.start();
    }

}
