/*
 * Tracks reading sessions and keeps the reader's history in step with the server, alongside cached
 * fetching of book, question and category data. Reading events arrive over EventBus (start, pause,
 * page change, stop, app exit) and add up time in shared session fields. A stop saves a
 * ReadingBooksInfo through TrackingHelper, refreshes the local history database and calls
 * doSyncWithServer. That sync runs on a background thread in three stages: upload finished-book
 * ids, upload reading sessions in batches of 100, then page the server's recent-read list into the
 * database. Database and file writes are handed back through getHandler(). The static helpers read
 * per-book Gson files from the cache first and fall back to Volley requests that save what they
 * fetch.
 */
package com.caldevio.core.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.android.volley.Listener;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.KaDaApplication;
import com.caldevio.core.db.DatabaseManager;
import com.caldevio.core.db.generator.ReadingHistory;
import com.caldevio.core.model.BookCollectionVO;
import com.caldevio.core.model.BookDetailInfo;
import com.caldevio.core.model.BookInfo;
import com.caldevio.core.model.Category;
import com.caldevio.core.model.QuestionDetailInfo;
import com.caldevio.core.model.ReadingHistoryInfo;
import com.caldevio.core.request.BaseRequest;
import com.caldevio.core.request.CommitReadBooksRequest;
import com.caldevio.core.request.DefaultFileDownloader;
import com.caldevio.core.request.GetBookDetailRequest;
import com.caldevio.core.request.GetBookListRequest;
import com.caldevio.core.request.GetCategoryListRequest;
import com.caldevio.core.request.GetQuestionDetailRequest;
import com.caldevio.core.request.GetRecentlyReadListRequest;
import com.caldevio.core.request.ReadingCompleteRequest;
import com.caldevio.core.tracking.TrackingHelper;
import com.caldevio.utils.FileUtils;
import com.caldevio.utils.HHTimeUtil;
import com.caldevio.utils.NetworkUtils;
import com.caldevio.utils.TimeUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Singleton from getInstance. The constructor subscribes it to the network-change broadcast and to
 * EventBus, and recycle undoes both, so the session fields below keep receiving events for as long
 * as that registration lasts.
 */
public class BookService extends BaseService {
    public static final String TAG = BookService.class.getName();
    private static BookService sInstance;

    public static final String BOOK_LIST_CACHE_FILE_NAME = "bookList.dat";
    public static final String CATE_LIST_CACHE_FILE_NAME = "cateList.dat";
    public static final String BOOK_CACHE_FILE_NAME_SOUND = "sound.mp3";
    /**
     * Base name of the marker file. Its presence lets doSyncWithServer(false) skip the full
     * history download; getSyncHistoryFilePath appends the login name when a user is logged in.
     */
    public static final String BOOK_CACHE_FILE_NAME_SYNC_HISTORY = "syncHistory.dat";
    /**
     * Created lazily by getRequestQueue. Requests added through addToRequestQueue carry a tag
     * here, and cancelPendingRequests matches on that tag.
     */
    private RequestQueue mRequestQueue;

    private BookService() {
        KaDaApplication.registerLocalBroadcastReceiver(mNetworkReceiver, new IntentFilter("com.caldevio.kada.network_changed"));
        EventBus.getDefault().register(BookService.this);
    }

    /**
     * Lazy singleton. Synchronized so that concurrent first calls build a single instance and the
     * registrations in the constructor happen once.
     */
    public synchronized static BookService getInstance() {
        if (sInstance == null) {
            sInstance = new BookService();
        }

        return sInstance;
    }

    protected RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(KaDaApplication.getInstance());
        }

        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, Object tag) {
        // The tag is what cancelPendingRequests matches; downloadSoundFile passes the book id
        // here.
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    /**
     * Cancels every request on this service's queue whose tag equals the boxed bookId. Does
     * nothing before the queue has been created or for ids of 0 or below.
     */
    public void cancelPendingRequests(int bookId) {
        if (mRequestQueue != null && bookId > 0) {
            mRequestQueue.cancelAll(bookId);
        }
    }

    @Override
    public void recycle() {
        // Pairs with the constructor: the receiver and the EventBus subscription are both removed,
        // so no further network or reading events reach this instance.
        super.recycle();
        KaDaApplication.unregisterLocalBroadcastReceiver(mNetworkReceiver);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Listens for the app's local network-change broadcast and starts a sync when connectivity
     * becomes suitable.
     */
    BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean connected = true;
            if (TextUtils.equals("com.caldevio.kada.network_changed", action)) {
                // A missing extra counts as connected.
                connected = intent.getBooleanExtra("network_state_key", true);
                // A sync starts only when the connection is Wi‑Fi, the last sync did not succeed
                // and the user is authorized. It uses the forced form, so history is downloaded
                // even if the marker file exists.
                if (connected && "wifi".equals(NetworkUtils.getNetConnType(KaDaApplication.getInstance()))
                        && !isSyncedWithServerDone()
                        && AuthService.getInstance().isAuthorized()) {
                    doSyncWithServer();
                }
            }
        }
    };

    @Override
    public void initialize() {
        super.initialize();
    }

    public void onEvent(AuthService.AuthorizedSuccessEvent event) {
        // Clearing the flag first lets the forced sync below run even if an earlier account had
        // already synced; the new account's history is then fetched regardless of the marker file.
        setSyncedWithServerDone(false);
        doSyncWithServer();
    }

    protected void doSyncWithServer() {
        // The no-argument form always forces the history download.
        doSyncWithServer(true);
    }

    /**
     * Marker path. For a main cache "/c" and login name "u1" while logged in, this gives
     * "/c/syncHistory.dat_u1"; logged out, it gives "/c/syncHistory.dat". An empty main cache path
     * yields an empty string.
     */
    public static String getSyncHistoryFilePath() {
        String syncHistoryFilePath = "";
        String bookPath = KaDaApplication.getMainCachePath();
        if (bookPath.length() > 0) {
            if (UserService.getInstance().isLogining()) {
                syncHistoryFilePath = bookPath + File.separator + BOOK_CACHE_FILE_NAME_SYNC_HISTORY + "_" +
                        UserService.getInstance().getUserLoginName();
            } else {
                syncHistoryFilePath = bookPath + File.separator + BOOK_CACHE_FILE_NAME_SYNC_HISTORY;
            }
        }
        return syncHistoryFilePath;
    }

    /**
     * True while a sync thread is running. A doSyncWithServer call made meanwhile returns without
     * doing anything; the worker clears the flag as its last step.
     */
    private volatile boolean isSyncingWithServer = false;

    /**
     * Does nothing when the server is unreachable or a sync is already running. Otherwise it takes
     * snapshots of the pending data here and runs the three upload/download stages on a new
     * background thread.
     */
    protected void doSyncWithServer(boolean forceDownloadReadingHistory) {
        if (KaDaApplication.isReachable() && !isSyncingWithServer) {
            isSyncingWithServer = true;
            // The pending lists are read on the calling thread before the worker starts; the
            // worker only iterates these snapshots.
            final List<String> newIds = TrackingHelper.loadReadingComplete(-1);
            final List<TrackingHelper.ReadingBooksInfo> list = TrackingHelper.loadReadingBooksInfo(-1);
            // Local history row count. Zero means the history stage downloads whatever the marker
            // and flag say.
            final long count = DatabaseManager.getInstance().historyDB().count();
            // True unless the marker exists and no force was asked for. Marker present with force
            // false gives false; marker missing or force true gives true.
            final boolean syncReadingHistoryByForce = FileUtils.fileExist(BookService.getSyncHistoryFilePath())
                    && !forceDownloadReadingHistory ? false : true;

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Background priority keeps the chain of blocking requests below the UI
                    // thread.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                    boolean synced = false;
                    List<String> readingCompleteIdList = new ArrayList<String>();
                    boolean readingToogetherResult = true;
                    // Stage one: each finished-book id gets its own blocking
                    // ReadingCompleteRequest, in order.
                    if (newIds != null && newIds.size() > 0) {
                        for (String id : newIds) {
                            RequestFuture<Void> future = RequestFuture.newFuture();
                            ReadingCompleteRequest request = new ReadingCompleteRequest(future, Integer.valueOf(id));
                            KaDaApplication.getInstance().addToRequestQueue(request);
                            try {
                                // get2 blocks until the response or error arrives. Any failure
                                // breaks the loop, so later ids are not sent. For ids 3, 8 and 15
                                // with 8 failing, only 3 ends up in readingCompleteIdList.
                                future.get2(); // this will block
                                // save the request result
                                readingCompleteIdList.add(id);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                readingToogetherResult = false;
                                break;
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                                readingToogetherResult = false;
                                break;
                            } catch (VolleyError e) {
                                e.printStackTrace();
                                readingToogetherResult = false;
                                break;
                            }
                        }
                    }

                    if (readingToogetherResult == false) {
                        // save the unposted ids locally again
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                for (String id : newIds) {
                                    if (!readingCompleteIdList.contains(id)) {
                                        TrackingHelper.save(Integer.valueOf(id));
                                    }
                                }
                            }
                        });
                    }

                    // Stage two has its own success flag, separate from readingToogetherResult;
                    // the final check requires both.
                    boolean readingTogetherResult = true;
                    List<TrackingHelper.ReadingBooksInfo> readingTogetherList = new ArrayList<TrackingHelper.ReadingBooksInfo>();
                    if (list != null && list.size() > 0) {
                        // Sends the sessions in slices of 100. With 250 entries, that is three
                        // requests covering indices 0–99, 100–199 and 200–249.
                        for (int i=0; i < list.size(); i=i+100) {
                            RequestFuture<Void> future = RequestFuture.newFuture();
                            List<TrackingHelper.ReadingBooksInfo> readingBooksInfoList = new ArrayList<TrackingHelper.ReadingBooksInfo>();
                            // The last slice is shorter when fewer than 100 entries remain.
                            if (list.size() < i+100) {
                                for (int j=i; j < list.size(); j++) {
                                    readingBooksInfoList.add(list.get(j));
                                }
                            } else {
                                for (int j=i; j < i+100; j++) {
                                    readingBooksInfoList.add(list.get(j));
                                }
                            }
                            CommitReadBooksRequest request = new CommitReadBooksRequest(future, readingBooksInfoList);
                            KaDaApplication.getInstance().addToRequestQueue(request);
                            try {
                                // A slice joins readingTogetherList only after the server accepts
                                // it; a failure stops any further slices from being sent.
                                future.get2(); // this will block
                                // save request result
                                readingTogetherList.addAll(readingBooksInfoList);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                readingTogetherResult = false;
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                                readingTogetherResult = false;
                            } catch (VolleyError e) {
                                e.printStackTrace();
                                readingTogetherResult = false;
                            }

                            if (readingTogetherResult == false) {
                                break;
                            }
                        }
                    }
                    if (readingTogetherResult == false) {
                        // Every session not in an accepted slice is saved back through
                        // TrackingHelper, so with the second of three slices failing, the second
                        // and third are kept.
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                for (TrackingHelper.ReadingBooksInfo readingBooksInfo : list) {
                                    if (!readingTogetherList.contains(readingBooksInfo)) {
                                        TrackingHelper.save(readingBooksInfo);
                                    }
                                }
                            }
                        });
                    }

                    // Stage three pages the server's recent-read list into the local database, 100
                    // entries per page, starting at page 1.
                    boolean readingHistoryResult = true;
                    {
                        int pageIndexTemp = 1;
                        int size = 100;
                        int pageCount;
                        // Downloads only when local history is empty or the forced condition
                        // holds; otherwise the loop body never runs and the stage counts as
                        // successful.
                        boolean fetchReadingHistoryBools = (count == 0 || syncReadingHistoryByForce);
                        while (fetchReadingHistoryBools) {
                            RequestFuture<List<ReadingHistoryInfo>> future = RequestFuture.newFuture();
                            GetRecentlyReadListRequest request = new GetRecentlyReadListRequest(future, pageIndexTemp, size);

                            KaDaApplication.getInstance().addToRequestQueue(request);
                            try {
                                final List<ReadingHistoryInfo> readingHistoryInfoList = future.get2(); // this will block
                                if (readingHistoryInfoList != null && readingHistoryInfoList.size() > 0) {
                                    // Copied into a final local because the posted Runnable runs
                                    // after pageIndexTemp may already have advanced.
                                    final int pagingNumberFinal = pageIndexTemp;
                                    // save result to local database
                                    getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            List<ReadingHistory> list = new ArrayList<ReadingHistory>();
                                            for (ReadingHistoryInfo info : readingHistoryInfoList) {
                                                list.add(info.toReadingHistory());
                                            }
                                            DatabaseManager.getInstance().historyDB().refresh(list);
                                            // propagate fetched reading history list to ui
                                            getHandler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    EventBus.getDefault().post(new ReadingHistoryFetched(pagingNumberFinal, list, false));
                                                }
                                            }, 3000);
                                        }
                                    });
                                } else if (readingHistoryInfoList == null && pageIndexTemp == 1) {
                                    DatabaseManager.getInstance().historyDB().deleteAll();
                                }

                                if (readingHistoryInfoList == null) {
                                    break;
                                }
                                // A full page of 100 moves on to the next page; a short page such
                                // as 37 entries means it was the last, so paging stops.
                                pageCount = readingHistoryInfoList.size();
                                if (pageCount < size) {
                                    break;
                                }
                                pageIndexTemp++;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                readingHistoryResult = false;
                                break;
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                                readingHistoryResult = false;
                                break;
                            } catch (VolleyError e) {
                                e.printStackTrace();
                                readingHistoryResult = false;
                                break;
                            }

                        }
                    }
                    // The marker is written only when every history page request succeeded,
                    // including the case where no download was needed.
                    if (readingHistoryResult) {
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Only the existence of this file is checked later, not its
                                // contents.
                                FileUtils.saveStringToFile("done", BookService.getSyncHistoryFilePath());
                            }
                        });
                    }

                    if (readingToogetherResult && readingTogetherResult && readingHistoryResult) {// 数据请求结束了才进行更新UI
                        // Any failed stage leaves synced false, so the next Wi‑Fi change or stop
                        // starts another attempt.
                        synced = true;
                        postEvent(new SyncReadingHistoryDoneEvent());
                    }

                    setSyncedWithServerDone(synced);
                    // Cleared last, so a new sync can begin only after every blocking request of
                    // this run has returned.
                    isSyncingWithServer = false;
                }
            });
            thread.start();
        }
    }

    /**
     * A null query result marks the data as not synced and starts a non-forced sync, but null is
     * still returned to the caller. An empty list does not start a sync.
     */
    public List<ReadingHistory> loadRecentReadList(int limit) {
        List<ReadingHistory> list = DatabaseManager.getInstance().historyDB().query(limit);
        if (list == null) {
            setSyncedWithServerDone(false);
            doSyncWithServer(false);
        }
        return list;
    }

    /**
     * Records a begin-reading habit and starts the timer. It does this on every start, so a resume
     * after a pause restarts timing within the same session.
     */
    public void onEvent(StartReadingEvent event) {
        UserHabitService.getInstance().setIsAppStartCommit(false);
        UserHabitService.getInstance().track(UserHabitService.newUserHabit(event.getDetailInfo().getBookId() + "", "beginreading", TimeUtil.currentTime()));
        startReadingTime = HHTimeUtil.currentMilliTime();
        // A new session opens only when none is pending. readingDuration is reset to zero here and
        // nowhere else in the start/stop flow.
        if (readingBooksInfo == null) {
            readingBooksInfo = new TrackingHelper.ReadingBooksInfo();
            bookDetailInfo = event.getDetailInfo();
            readingBooksInfo.setBookId((long) event.getDetailInfo().getBookId());
            readingBooksInfo.setBeginTime(HHTimeUtil.currentDateSecond());
            readingPages = event.getPageIndex();
            readingDuration = 0;
        }
    }

    /**
     * Adds the span since the last start. Started at 10,000 ms and paused at 70,000 ms adds
     * 60,000; a second pause in a row adds nothing because the timer is then 0.
     */
    public void onEvent(PauseReadingEvent event) {
        if (startReadingTime != 0) {
            readingDuration += HHTimeUtil.currentMilliTime() - startReadingTime;
        }
        startReadingTime = 0;
    }

    public void onEvent(PageChangedEvent event) {
        // Keeps the highest page index reported so far.
        if (readingPages < event.getPageIndex())
            readingPages = event.getPageIndex();
    }

    public void onEvent(StopReadingEvent event) {
        // A stop without detail info ends timing and drops bookDetailInfo. The open session and
        // its accumulated duration are left for a later stop.
        if (event == null || event.getDetailInfo() == null) {
            startReadingTime = 0;
            bookDetailInfo = null;
            return;
        }
        if (startReadingTime != 0) {
            // Time spent on the last page is excluded: a start at 0 ms, a stop at 120,000 ms and
            // 20,000 ms on the last page add 100,000 ms.
            readingDuration += HHTimeUtil.currentMilliTime() - startReadingTime - event.getStayInLastPageTime();
        }

        if (readingBooksInfo != null) {
            int currentIndex = event.getmCurrentIndex();
            // Milliseconds are truncated to whole seconds: 95,400 ms gives 95, and anything under
            // 1,000 ms gives 0.
            int readingTime = (int) (readingDuration/1000);
            // nothing is recorded for an empty session; the session is kept, only the timer is cleared
            if (readingTime <= 0 || currentIndex == 0) {
                startReadingTime = 0;
                return;
            }
            // The page index is clamped to the book's page count; index 14 in a 12-page book is
            // stored as 12.
            if (currentIndex > event.getDetailInfo().getPages().size()) {
                currentIndex = event.getDetailInfo().getPages().size();
            }
            readingBooksInfo.setReadingTime(readingTime);
            readingBooksInfo.setReadCurrentPage(currentIndex);
            readingBooksInfo.setReadingPages(event.getReadPage());
            readingBooksInfo.setEndTime(HHTimeUtil.currentDateSecond());
            readingBooksInfo.setType(1);
            TrackingHelper.save(readingBooksInfo);
            // Clearing the session lets the next StartReadingEvent open a fresh one and reset the
            // duration.
            readingBooksInfo = null;

            // Prefers the cover URL from a cached bookInfo.dat and falls back to the detail's own
            // URL.
            BookInfo bookInfo = loadBookInfoFromLocal(event.getDetailInfo().getBookId());
            String coverLocalUrl;
            if (bookInfo != null) {
                coverLocalUrl = bookInfo.getCoverUrl();
            } else {
                coverLocalUrl = event.getDetailInfo().getCoverUrl();
            }
            ReadingHistory readingHistory = ReadingHistoryInfo.createHistoryWithBookDetail(
                    event.getDetailInfo(),
                    coverLocalUrl,
                    currentIndex,
                    readingTime,
                    event.isFinished());
            DatabaseManager.getInstance().historyDB().refresh(readingHistory);
            // Posted after the database refresh, so listeners reloading history see the new row.
            EventBus.getDefault().post(new ReadingHistoryUpdatedEvent());

            UserService.getInstance().addUserReadTimes(readingTime);
            if (event.isFinished()) {
                UserHabitService.getInstance().track(UserHabitService.newUserHabit(event.getDetailInfo().getBookId() + "", "finishreading", TimeUtil.currentTime()));
                // Queues the finished book id through the same TrackingHelper.save overload that
                // stage one of the sync uses to save back unconfirmed ids.
                TrackingHelper.save(event.getDetailInfo().getBookId());
                // The user's read count rises only when readingStatDB has no finished record for
                // this book yet.
                boolean hasReadingFinish = DatabaseManager.getInstance().readingStatDB().hasReadingFinished(event.getDetailInfo().getBookId());
                if (!hasReadingFinish) {
                    UserService.getInstance().addUserReadNumber(1);
                }
            }

            setSyncedWithServerDone(false);
            // A non-forced sync uploads the new session but skips the history download once the
            // marker exists and local rows are present.
            doSyncWithServer(false);
        }
        startReadingTime = 0;
        bookDetailInfo = null;
    }

    public void onEvent(AppExitEvent event) {
        // Closes any open session when the app exits.
        stopReading();
    }

    /**
     * Saves an open session without page details from the reader: the current page and pages read
     * are both stored as 1, and the book is not marked finished. Returns early when no session or
     * book is known.
     */
    public void stopReading() {
        if (readingBooksInfo == null || bookDetailInfo == null) {
            return;
        }
        if (startReadingTime != 0) {
            readingDuration += HHTimeUtil.currentMilliTime() - startReadingTime - 1;
            // The recorded time is capped at ten minutes: 900,000 ms becomes 600,000 ms, which is
            // stored as 600 seconds.
            if (readingDuration > 10 * 60 * 1000) {
                readingDuration = 10 * 60 * 1000;
            }
        }

        if (readingBooksInfo != null) {
            int readingTime = (int) (readingDuration/1000);

            readingBooksInfo.setReadingTime(readingTime);
            readingBooksInfo.setReadCurrentPage(1);
            readingBooksInfo.setReadingPages(1);
            readingBooksInfo.setEndTime(HHTimeUtil.currentDateSecond());
            TrackingHelper.save(readingBooksInfo);
            readingBooksInfo = null;

            BookInfo bookInfo = loadBookInfoFromLocal(bookDetailInfo.getBookId());
            String coverLocalUrl;
            if (bookInfo != null) {
                coverLocalUrl = bookInfo.getCoverUrl();
            } else {
                coverLocalUrl = bookDetailInfo.getCoverUrl();
            }

            ReadingHistory readingHistory;
            if (bookDetailInfo != null) {
                readingHistory = ReadingHistoryInfo.createHistoryWithBookDetail(bookDetailInfo, coverLocalUrl, 1, readingTime, false);
                DatabaseManager.getInstance().historyDB().refresh(readingHistory);
            }

            EventBus.getDefault().post(new ReadingHistoryUpdatedEvent());

            UserService.getInstance().addUserReadTimes(readingTime);
            setSyncedWithServerDone(false);
            doSyncWithServer(false);
        }
        startReadingTime = 0;
        bookDetailInfo = null;
    }

    /**
     * 0 means no timer is running. Pause, stop and stopReading add the span since this value to
     * readingDuration and then reset it.
     */
    private long startReadingTime = 0;
    /**
     * Highest page index seen since the session opened.
     */
    private int readingPages = 0;
    /**
     * Non-null while a session is open; both stop paths save it and then clear it.
     */
    private TrackingHelper.ReadingBooksInfo readingBooksInfo = null;
    /**
     * Book of the open session; stopReading needs it, and both stop paths clear it.
     */
    private BookDetailInfo bookDetailInfo = null;
    /**
     * Milliseconds accumulated over the pause/resume spans of one session.
     */
    private long readingDuration = 0;

    //<books cache path>/<book-id>
    public static String getBookCachePath(int bookId) {
        // Empty for ids of 0 or below, or when no books cache path is set. Otherwise callers get
        // the value returned by FileUtils.makeDirIfNoExist.
        String bookCachePath = "";
        if (bookId > 0) {
            String bookPath = KaDaApplication.getBooksCachePath();
            if (!TextUtils.isEmpty(bookPath)) {
                bookCachePath = FileUtils.makeDirIfNoExist(bookPath + File.separator + bookId);
            }
        }
        return bookCachePath;
    }

    /**
     * Book 42 gives "<book cache path>/sound.mp3". The result is empty whenever getBookCachePath
     * returns empty.
     */
    public static String getSoundFilePath(int bookId) {
        String soundFilePath = "";
        String bookPath = getBookCachePath(bookId);
        if (bookPath.length() > 0) {
            soundFilePath = bookPath + File.separator + BOOK_CACHE_FILE_NAME_SOUND;
        }
        return soundFilePath;
    }

    /**
     * Collection 12 gives "<books cache>/12.dat". No empty-path check is made here;
     * loadCollectionFromCache performs that check before calling.
     */
    public static String cateCollectionItemFilePath(int collectionid) {
        String filePath = "";
        String cachePath = KaDaApplication.getBooksCachePath();
        filePath = cachePath + File.separator + collectionid + ".dat";
        return filePath;
    }

    /**
     * A sound file already on disk is handed to the callback synchronously. Otherwise a
     * DefaultFileDownloader is queued, tagged with the book id so that
     * cancelPendingRequests(bookId) can stop it.
     */
    public static void downloadSoundFile(ApiCallback<String> callback, int bookId,
                                         String soundUrl) {
        String soundFilePath = getSoundFilePath(bookId);
        if (FileUtils.fileExist(soundFilePath)) {
            if (callback != null) {
                callback.onDataReceived(soundFilePath);
            }
        } else {
            String cacheDir = FileUtils.getBookCacheDir(bookId);
            // Creates the book's cache directory before queuing, so the download target's folder
            // exists.
            FileUtils.makeDirIfNoExist(cacheDir);

            DefaultFileDownloader downloader = new DefaultFileDownloader(soundUrl, soundFilePath, callback);
            BookService.getInstance().addToRequestQueue(downloader, bookId);
        }
    }

    /**
     * On success, the list is written to the category cache file before the callback runs. A null
     * response triggers no callback, and errors pass only the message.
     */
    public static void loadCategory(final DefaultCallback<List<Category>> callback, RequestQueue requestQueue) {
        GetCategoryListRequest request = new GetCategoryListRequest(new Listener<List<Category>>() {
            @Override
            public void onResponse(List<Category> response) {
                if (response != null) {
                    FileUtils.saveToFile(response, BookService.cateListCacheFilePath());
                    callback.onDataReceived(response);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onException(error.getMessage());
            }
        });
        requestQueue.add(request);
    }

    /**
     * Returns null when the books cache path is empty or the collection file is missing or empty;
     * otherwise the Gson-parsed file contents.
     */
    public static BookCollectionVO loadCollectionFromCache(int collectionid) {
        BookCollectionVO resultList = null;
        String collectionFilePath;
        String path = KaDaApplication.getBooksCachePath();
        if (path.length() > 0) {
            collectionFilePath = cateCollectionItemFilePath(collectionid);
            String text = FileUtils.readStringFromFile(collectionFilePath);
            if (text != null && text.length() > 0) {
                Gson gson = new Gson();
                Type collectionType = new TypeToken<BookCollectionVO>() {
                }.getType();
                BookCollectionVO collectionVO = gson.fromJson(text.toString(), collectionType);
                return collectionVO;
            }
        }
        return resultList;
    }

    /**
     * Serves book.dat synchronously when cached. Otherwise it requests the detail, saves it to
     * book.dat and then calls back; a null response triggers no callback.
     */
    public static void getBookDetail(final DefaultCallback<BookDetailInfo> callback, int bookId) {
        BookDetailInfo info = loadBookDetailFromLocal(bookId);
        if (info != null) {
            callback.onDataReceived(info);
        } else {
            GetBookDetailRequest request = new GetBookDetailRequest(bookId, new Listener<BookDetailInfo>() {
                @Override
                public void onResponse(BookDetailInfo response) {
                    if (response != null) {
                        BookService.saveBookDetailToLocal(response);
                        callback.onDataReceived(response);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (callback != null) {
                        callback.onException(error.getMessage());
                    }
                }
            });
            KaDaApplication.getInstance().addToRequestQueue(request);
        }
    }
    public static void getQuestionDetail(final DefaultCallback<QuestionDetailInfo> callback, int bookId) {
        QuestionDetailInfo info = loadQuestionDetailFromLocal(bookId);
        if (info != null) {
            callback.onDataReceived(info);
        } else {
            // When offline and nothing is cached, the callback gets null, the same as a book
            // without questions.
            if(!KaDaApplication.isReachable()){
                callback.onDataReceived(null);
                return;
            }
            GetQuestionDetailRequest request = new GetQuestionDetailRequest(bookId, new Listener<QuestionDetailInfo>() {
                @Override
                public void onResponse(QuestionDetailInfo response) {
                    if (response != null) {
                        BookService.saveQuestionDetailToLocal(response);
                        callback.onDataReceived(response);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // A content-missing error is reported as null data rather than as an
                    // exception.
                    if(error.getCode() == ErrorDefs.E_CONTENT_NO_EXIST){
                        callback.onDataReceived(null);
                    }else{
                        if (callback != null) {
                            callback.onException(error.getMessage());
                        }
                    }
                }
            });
            KaDaApplication.getInstance().addToRequestQueue(request);
        }
    }
    /**
     * Asks the book-list request for this id and passes the first entry, or null for an empty or
     * null list. On error only the listener's default handling runs, and the callback is not
     * called.
     */
    public static void getBookInfo(final DefaultCallback<BookInfo> callback, int bookId) {
        GetBookListRequest request = new GetBookListRequest(new Listener<List<BookInfo>>() {
            @Override
            public void onResponse(List<BookInfo> response) {
                super.onResponse(response);
                if (response != null && response.size() > 0) {
                    callback.onDataReceived(response.get(0));
                }else{
                    callback.onDataReceived(null);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
            }
        },bookId);
        KaDaApplication.getInstance().addToRequestQueue(request);
    }
    /**
     * Fetches book detail and question detail together. When both are cached, the callback fires
     * once and null is returned. Otherwise one request is queued for each missing part and the
     * issued requests are returned.
     */
    public static List<BaseRequest> getBookDetail(final BookDetailCallback<List<BookDetailInfo>, List<QuestionDetailInfo>> callback, int bookId, RequestQueue requestQueue) {
        final List<BookDetailInfo> detailInfoList = new ArrayList<>();
        final List<QuestionDetailInfo> questionDetailInfoList = new ArrayList<>();
        BookDetailInfo info = loadBookDetailFromLocal(bookId);
        QuestionDetailInfo questionInfo = loadQuestionDetailFromLocal(bookId);
        ArrayList<BaseRequest> requestList = null;
        // Each network response calls back with both lists as they stand at that moment. When both
        // parts are missing, the first response arrives with the other list still empty and the
        // second arrives with both filled.
        if (info != null && questionInfo!=null) {
            detailInfoList.add(info);
            questionDetailInfoList.add(questionInfo);
            if(callback != null){
                callback.onDataReceived(detailInfoList, questionDetailInfoList);
            }
        } else {
            requestList = new ArrayList<>();
            if (info == null) {
                GetBookDetailRequest request = new GetBookDetailRequest(bookId, new Listener<BookDetailInfo>() {
                    @Override
                    public void onResponse(BookDetailInfo response) {
                        if (response != null) {
                            BookService.saveBookDetailToLocal(response);
                            detailInfoList.clear();
                            detailInfoList.add(response);
                            callback.onDataReceived(detailInfoList, questionDetailInfoList);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(callback != null){
                            callback.onException(error.getMessage());
                        }
                    }
                });
                // Tagged with the book id so the caller can cancel it with
                // requestQueue.cancelAll(bookId) or through the returned list.
                request.setTag(bookId);
                requestQueue.add(request);
                requestList.add(request);
            }else{
                // A cached half is put in its list up front, so a single network response
                // completes the pair.
                detailInfoList.add(info);
            }
            if (questionInfo == null) {
                GetQuestionDetailRequest request = new GetQuestionDetailRequest(bookId, new Listener<QuestionDetailInfo>() {
                    @Override
                    public void onResponse(QuestionDetailInfo response) {
                        if (response != null) {
                            BookService.saveQuestionDetailToLocal(response);
                            questionDetailInfoList.clear();
                            questionDetailInfoList.add(response);
                            callback.onDataReceived(detailInfoList, questionDetailInfoList);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(error.getCode() == ErrorDefs.E_CONTENT_NO_EXIST){
                            // A content-missing error passes null as the question list, while the
                            // detail list stays filled.
                            callback.onDataReceived(detailInfoList, null);
                        }else{
                            if(callback != null){
                                callback.onException(error.getMessage());
                            }
                        }
                    }
                });

                request.setTag(bookId);
                requestQueue.add(request);
                requestList.add(request);
            }else{
                questionDetailInfoList.add(questionInfo);
            }
        }
        return requestList;
    }

    /**
     * save data to local file.
     *
     * @param detailInfo
     */
    public static void saveBookDetailToLocal(BookDetailInfo detailInfo) {

        // Serializes the detail with Gson into book.dat inside the book's cache folder. Gson turns
        // a null argument into the text "null", so the null check here is what stops a write.
        Gson gson = new Gson();
        Type bookDetailType = new TypeToken<BookDetailInfo>() {
        }.getType();
        String text = gson.toJson(detailInfo, bookDetailType);
        if (text.length() > 0 && detailInfo != null) {
            String cacheDir = FileUtils.getBookCacheDir(detailInfo.getBookId());
            //save to book.dat
            if (cacheDir.length() > 0) {
                FileUtils.makeDirIfNoExist(cacheDir);
                String bookFilePath = cacheDir + File.separator + "book.dat";
                FileUtils.saveStringToFile(text, bookFilePath);
            }
        }

    }
    public static void saveQuestionDetailToLocal(QuestionDetailInfo detailInfo) {

        Gson gson = new Gson();
        Type questionDetailType = new TypeToken<QuestionDetailInfo>() {
        }.getType();
        String text = gson.toJson(detailInfo, questionDetailType);
        // Same scheme as saveBookDetailToLocal, but writes question.dat, the file that
        // loadQuestionDetailFromLocal reads.
        if (text.length() > 0 && detailInfo != null) {
            String cacheDir = FileUtils.getBookCacheDir(detailInfo.getBookId());
            //save to question.dat
            if (cacheDir.length() > 0) {
                FileUtils.makeDirIfNoExist(cacheDir);
                String bookFilePath = cacheDir + File.separator + "question.dat";
                FileUtils.saveStringToFile(text, bookFilePath);
            }
        }

    }

    /**
     * save data to local file.
     *
     * @param bookInfo
     */
    public static void saveBookInfoToLocal(BookInfo bookInfo) {

        // Writes bookInfo.dat, which the stop handlers read through loadBookInfoFromLocal to pick
        // a cover URL.
        Gson gson = new Gson();
        Type bookInfoType = new TypeToken<BookInfo>() {
        }.getType();
        String text = gson.toJson(bookInfo, bookInfoType);
        if (text.length() > 0 && bookInfo != null) {
            String cacheDir = FileUtils.getBookCacheDir(bookInfo.getBookId());
            //save to bookInfo.dat
            if (cacheDir.length() > 0) {
                FileUtils.makeDirIfNoExist(cacheDir);
                String bookInfoPath = cacheDir + File.separator + "bookInfo.dat";
                FileUtils.saveStringToFile(text, bookInfoPath);
            }
        }

    }

    /**
     * Returns null when the cache folder path is empty or book.dat is missing or empty.
     */
    public static BookDetailInfo loadBookDetailFromLocal(int bookId) {
        BookDetailInfo bookDetailInfo = null;
        String cacheDir = FileUtils.getBookCacheDir(bookId);
        if (cacheDir.length() > 0) {
            String bookFilePath = cacheDir + File.separator + "book.dat";
            String text = FileUtils.readStringFromFile(bookFilePath);
            if (text != null && text.length() > 0) {
                Gson gson = new Gson();
                Type bookType = new TypeToken<BookDetailInfo>() {
                }.getType();
                bookDetailInfo = gson.fromJson(text.toString(), bookType);
            }
        }
        return bookDetailInfo;
    }
    /**
     * Returns null when there is no usable question.dat; both getQuestionDetail methods then go to
     * the network.
     */
    public static QuestionDetailInfo loadQuestionDetailFromLocal(int bookId) {
        QuestionDetailInfo questionDetailInfo = null;
        String cacheDir = FileUtils.getBookCacheDir(bookId);
        if (cacheDir.length() > 0) {
            String bookFilePath = cacheDir + File.separator + "question.dat";
            String text = FileUtils.readStringFromFile(bookFilePath);
            if (text != null && text.length() > 0) {
                Gson gson = new Gson();
                Type questionType = new TypeToken<QuestionDetailInfo>() {
                }.getType();
                questionDetailInfo = gson.fromJson(text.toString(), questionType);
            }
        }
        return questionDetailInfo;
    }

    /**
     * Returns null when bookInfo.dat is absent; callers then use the cover URL from the detail.
     */
    public static BookInfo loadBookInfoFromLocal(int bookId) {
        BookInfo bookInfo = null;
        String cacheDir = FileUtils.getBookCacheDir(bookId);
        if (cacheDir.length() > 0) {
            String bookInfoPath = cacheDir + File.separator + "bookInfo.dat";
            String text = FileUtils.readStringFromFile(bookInfoPath);
            if (text != null && text.length() > 0) {
                Gson gson = new Gson();
                Type bookInfoType = new TypeToken<BookInfo>() {
                }.getType();
                bookInfo = gson.fromJson(text.toString(), bookInfoType);
            }
        }
        return bookInfo;
    }

    /**
     * @return the file path of category list cached file.
     */
    public static String cateListCacheFilePath() {
        // loadCategory writes its fetched list to this path.
        String path = KaDaApplication.getMainCachePath();
        path += File.separator + CATE_LIST_CACHE_FILE_NAME;
        return path;
    }

    public static String cateBookListCacheFilePath() {
        String path = KaDaApplication.getMainCachePath();
        path += File.separator + BOOK_LIST_CACHE_FILE_NAME;
        return path;
    }

    public static String cateBookListCacheFilePath(int categoryId) {
        String path = KaDaApplication.getMainCachePath();
        // Category 7 gives "<main cache>/7_bookList.dat".
        path += File.separator + categoryId + "_" + BOOK_LIST_CACHE_FILE_NAME;
        return path;
    }

    /**
     * Handled by the page-change handler, which keeps the highest page index. Built only through
     * the one-argument constructor, so its page index stays at the default 1.
     */
    public static class PageChangedEvent extends BaseReadingEvent {
        public PageChangedEvent(BookDetailInfo detailInfo) {
            super(detailInfo);
        }
    }

    /**
     * Opens or resumes a session. Its page index is always the default 1 because only the
     * detail-only constructor exists.
     */
    public static class StartReadingEvent extends BaseReadingEvent {

        public StartReadingEvent(BookDetailInfo detailInfo) {
            super(detailInfo);
        }
    }

    public static class PauseReadingEvent extends BaseReadingEvent {
        public PauseReadingEvent(BookDetailInfo detailInfo) {
            super(detailInfo);
        }
    }

    /**
     * Carries what the stop handler records. The one-argument constructor leaves finished false
     * and the current index 0, so the handler stops the timer without saving anything.
     */
    public static class StopReadingEvent extends BaseReadingEvent {
        private boolean listen;
        private boolean finished;
        private int mCurrentIndex; //当前正在阅读的页数
        /**
         * Milliseconds spent on the last page; subtracted from the reading duration.
         */
        private long stayInLastPageTime;
        private int readPage; //真实阅读页数

        public StopReadingEvent(BookDetailInfo detailInfo) {
            super(detailInfo);
        }

        public StopReadingEvent(BookDetailInfo detailInfo, boolean finished, int currentIndex, long stayInLastPageTime, int readPage) {
            super(detailInfo);
            this.finished = finished;
            this.mCurrentIndex = currentIndex;
            this.stayInLastPageTime = stayInLastPageTime;
            this.readPage = readPage;
        }

        public boolean isFinished() {
            return finished;
        }

        public void setFinished(boolean finished) {
            this.finished = finished;
        }

        public boolean isListen() {
            return listen;
        }

        public void setListen(boolean listen) {
            this.listen = listen;
        }

        public int getmCurrentIndex() {
            return mCurrentIndex;
        }

        public long getStayInLastPageTime() {
            return stayInLastPageTime;
        }

        public int getReadPage() {
            return readPage;
        }
    }

    public static class BaseReadingEvent {
        BookDetailInfo detailInfo;
        /**
         * Default page index for events built without one.
         */
        private int pageIndex = 1;

        public BaseReadingEvent(BookDetailInfo detailInfo) {
            this.detailInfo = detailInfo;
        }

        public BaseReadingEvent(BookDetailInfo detailInfo, int pageIndex) {
            this.detailInfo = detailInfo;
            this.pageIndex = pageIndex;
        }

        public BookDetailInfo getDetailInfo() {
            return detailInfo;
        }

        public int getPageIndex() {
            return pageIndex;
        }
    }

    public static class AppExitEvent {

    }

    public static class ReadingHistoryUpdatedEvent {

    }

    public static class SyncReadingHistoryDoneEvent {

    }

    /**
     * Carries one downloaded history page to the UI, with its page number and its converted rows.
     */
    public static class ReadingHistoryFetched {
        private int pageNumber;
        private List<ReadingHistory> list;
        private boolean finished;

        public ReadingHistoryFetched(int pageNumber, List<ReadingHistory> list, boolean finished) {
            this.pageNumber = pageNumber;
            this.list = list;
            this.finished = finished;
        }

        public int getPageNumber() {
            return pageNumber;
        }

        public List<ReadingHistory> getList() {
            return list;
        }

        public boolean isFinished() {
            return finished;
        }
    }

}
