/*
 * Coordinates story and book downloads: it records each item in DownloadDB, sends DownloadService
 * intents that carry a numeric "type" and usually a download id, and receives task events through
 * one internal DownloadTaskListener. That listener first writes the new status to the database,
 * then updates the batch bookkeeping, then passes the event on to registered
 * DownloadTaskListeners. A batch is the set of download ids seeded at 0 into downloadProcessMaps
 * when a download is started or re-added. Its average progress goes to BatchDownloadListeners, and
 * the batch is cleared once every entry reaches 100. A local network-change broadcast either
 * re-adds pending work or cancels it, depending on WiFi.
 */
package com.caldevio.kada.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.caldevio.KaDaApplication;
import com.caldevio.core.model.BookInfo;
import com.caldevio.core.model.StoryInfo;
import com.caldevio.kada.download.generator.DownloadInfo;
import com.caldevio.utils.PrefsManager;
import com.caldevio.utils.SafeHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadManager {
    /**
     * The single shared instance, built by getInstance() on its first call.
     */
    private static DownloadManager sInstance;
    /**
     * Registered in init() for the local network-change action. It reaches the manager through
     * getInstance() rather than through the enclosing instance.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (TextUtils.equals("com.caldevio.kada.network_changed", intent.getAction())) {
                // A missing extra counts as connected, because the default passed here is true.
                boolean status = intent.getBooleanExtra("network_state_key", true);
                if (status) {
                    if (KaDaApplication.isReachableViaWiFi()) {
                        // Acts only while a batch is tracked, meaning downloadProcessMaps is
                        // non-empty. With nothing tracked, network changes are ignored.
                        if (getInstance().hasDownloadingItems()) {
                            getInstance().reAddAllUnCompleteTasks();
                        }
                    } else {
                        //非WiFi网络下的处理方法
                        if (getInstance().hasDownloadingItems()) {
                            // Cancelling leaves the batch entries in place, so
                            // hasDownloadingItems() stays true and a later WiFi broadcast re-adds
                            // the unfinished items.
                            getInstance().cancelAllPendingTasks();
                        }
                    }
                } else {
                    //网络断开的处理方法
                    if (getInstance().hasDownloadingItems()) {
                        getInstance().cancelAllPendingTasks();
                    }
                }
            }
        }
    };

    /**
     * Field initializers run before this body, so init() can already use mDownloadDB, mHandler and
     * the maps, even though they are declared further down.
     */
    protected DownloadManager() {
        init();
    }

    /**
     * Returns the shared instance and builds it on first use, which also runs init() and registers
     * the network receiver.
     */
    public static DownloadManager getInstance() {
        if (sInstance == null) {
            sInstance = new DownloadManager();
        }
        return sInstance;
    }

    protected void init() {
        // Runs before the receiver is registered, so no network broadcast handled here can re-add
        // items before the database reset is done.
        mDownloadDB.resetUnCompleteItems();
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.caldevio.kada.network_changed");
        KaDaApplication.registerLocalBroadcastReceiver(mBroadcastReceiver, filter);
    }

    List<DownloadTaskListener> mTaskListeners = new ArrayList<DownloadTaskListener>();
    /**
     * The event sink returned by taskListener(). Each callback writes the status first, then
     * updates batch state, then notifies every listener in mTaskListeners.
     */
    DownloadTaskListener mTaskListener = new DownloadTaskListener() {

        @Override
        public void addedDownloads(List<DownloadTask> taskList) {
            List<Long> ids = new ArrayList<Long>();
            for (DownloadTask task : taskList) {
                ids.add(task.downloadId());
                // Batch listeners hear about each task before the single status write for the
                // whole list below.
                handleAddedDownloadTask(task);
            }

            // One call saves STATUS_ADDED for all the collected ids. An empty taskList produces an
            // empty id list and notifies no batch listener.
            mDownloadDB.saveItemsStatus(ids, DownloadStatus.STATUS_ADDED);
            for (DownloadTaskListener listener : mTaskListeners) {
                listener.addedDownloads(taskList);
            }
        }

        @Override
        public void addedDownload(DownloadTask task) {
            mDownloadDB.saveStatus(task.downloadId(), DownloadStatus.STATUS_ADDED);
            handleAddedDownloadTask(task);
            for (DownloadTaskListener listener : mTaskListeners) {
                listener.addedDownload(task);
            }
        }

        @Override
        public void preDownload(DownloadTask task) {
            mDownloadDB.saveStatus(task.downloadId(), DownloadStatus.STATUS_DOWNLOADING);
            for (DownloadTaskListener listener : mTaskListeners) {
                listener.preDownload(task);
            }
        }

        @Override
        public void pausedDownload(long downloadId) {
            mDownloadDB.saveStatus(downloadId, DownloadStatus.STATUS_PAUSED);
            for (DownloadTaskListener listener : mTaskListeners) {
                listener.pausedDownload(downloadId);
            }
        }

        @Override
        public void updateProcess(DownloadTask task) {
            // The log line is written before the thread check, so a call from another thread still
            // logs before the exception is thrown.
            Log.d("downloadManager", " downloadId=" + task.downloadId() + " progress=" + task.getDownloadProcess());
            // Compares the current thread with the main looper's thread. handleUpdateProcess
            // changes plain HashMaps without locks, and this check keeps progress updates on that
            // one thread.
            if (Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId()) {
                throw new RuntimeException("Please call this method in Main Thread");
            }
            handleUpdateProcess(task);
            for (DownloadTaskListener listener : mTaskListeners) {
                listener.updateProcess(task);
            }
        }

        @Override
        public void finishDownload(DownloadTask task) {
            mDownloadDB.saveStatus(task.downloadId(), DownloadStatus.STATUS_COMPLETE);
            // Sets this id to 100 and may clear the whole batch. The hasDownloadingItems() check
            // below relies on that.
            handleFinishDownload(task);
            for (DownloadTaskListener listener : mTaskListeners) {
                listener.finishDownload(task);
            }

            // True after handleFinishDownload has cleared the batch, and also when no batch was
            // tracked at all. In both cases the two preference keys are set to 10.
            if (!hasDownloadingItems()) {
                PrefsManager.getInstance().putInt("com.caldevio.download.books", 10);
                PrefsManager.getInstance().putInt("com.caldevio.download.stories", 10);
            }
        }

        @Override
        public void errorDownload(DownloadTask task, Throwable error) {
            mDownloadDB.saveStatus(task.downloadId(), DownloadStatus.STATUS_ERROR);
            handleErrorDownload(task, error);
            for (DownloadTaskListener listener : mTaskListeners) {
                listener.errorDownload(task, error);
            }
        }
    };

    /**
     * Hands out the sink whose callbacks update the database and batch state before outside
     * listeners are called.
     */
    protected DownloadTaskListener taskListener() {
        return mTaskListener;
    }

    /**
     * Duplicate adds are ignored, so each registered listener gets one callback per event.
     */
    public synchronized void addListener(DownloadTaskListener listener) {
        if (!mTaskListeners.contains(listener)) {
            mTaskListeners.add(listener);
        }
    }


    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeListener(DownloadTaskListener listener) {
        if (mTaskListeners.contains(listener)) {
            mTaskListeners.remove(listener);
        }
    }

    public List<DownloadInfo> listStories(final List<Long> storyIds) {
        return mDownloadDB.listStories(storyIds);
    }

    /**
     * Creates a record for a story that has none, then asks the service to handle its new id.
     */
    private void downloadNew(final StoryInfo storyInfo) {
        mDownloadDB.saveStory(storyInfo, new DownloadDB.Callback() {
            @Override
            public void handleSaved(final long downloadId, int status) {
                // Posted through mHandler, so the service start and the map seeding run on the
                // handler's thread, not on the thread that invoked the database callback.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Context ctx = KaDaApplication.getInstance();
                        Intent inter = new Intent(ctx, DownloadService.class);
                        inter.setAction("com.caldevio.download.services");
                        inter.putExtra("type", 6);
                        inter.putExtra("downloadId", downloadId);
                        KaDaApplication.getInstance().startService(inter);
                        // Seeding the id at 0 puts it in the batch. An id that is already tracked
                        // keeps its current progress.
                        if (!downloadProcessMaps.containsKey(downloadId)) {
                            downloadProcessMaps.put(downloadId, 0L);
                        }
                    }
                });

            }
        });
    }

    /**
     * Every handleSaved callback re-adds all unfinished records, not only the stories just saved.
     */
    public void downloadStoryList(List<StoryInfo> storyInfoList) {
        mDownloadDB.saveStoryList(storyInfoList, new DownloadDB.Callback() {
            @Override
            public void handleSaved(long downloadId, int status) {
                reAddAllUnCompleteTasks();
            }
        });
    }

    /**
     * Reuses an existing record when DownloadDB reports one; otherwise it goes through downloadNew
     * to create one.
     */
    public void download(final StoryInfo storyInfo) {
        final long itemId = storyInfo.getId();
        final int itemType = DownloadItemType.itemType(storyInfo);
        // Items without a positive id or item type are dropped silently, and no callback or
        // listener fires.
        if (itemId<=0||itemType<=0){
            return;
        }

        mDownloadDB.exist(itemId, itemType, new DownloadDB.Callback() {
            @Override
            public void handleSaved(long downloadId, int status) {
                // A positive id means a record already exists. For example, if exist reports 42, a
                // type 6 request is sent for 42 and 42 joins the batch at 0 unless it is already
                // there.
                if (downloadId > 0) {
                    Context ctx = KaDaApplication.getInstance();
                    Intent inter = new Intent(ctx, DownloadService.class);
                    inter.setAction("com.caldevio.download.services");
                    inter.putExtra("type", 6);
                    inter.putExtra("downloadId", downloadId);
                    KaDaApplication.getInstance().startService(inter);
                    if (!downloadProcessMaps.containsKey(downloadId)) {
                        downloadProcessMaps.put(downloadId, 0L);
                    }
                } else {
                    downloadNew(storyInfo);
                }
            }
        });
    }

    public List<DownloadInfo> listBooks(List<Long> bookIds) {
        return mDownloadDB.listBooks(bookIds);
    }

    /**
     * Unlike the story version, this callback starts the service directly without posting to
     * mHandler, so it runs on whatever thread DownloadDB calls back on.
     */
    private void downloadNew(final BookInfo bookInfo) {
        mDownloadDB.saveBookInfo(bookInfo, new DownloadDB.Callback() {
            @Override
            public void handleSaved(long downloadId, int status) {
                Context ctx = KaDaApplication.getInstance();
                Intent inter = new Intent(ctx, DownloadService.class);
                inter.setAction("com.caldevio.download.services");
                inter.putExtra("type", 6);
                inter.putExtra("downloadId", downloadId);
                KaDaApplication.getInstance().startService(inter);
                if (!downloadProcessMaps.containsKey(downloadId)) {
                    downloadProcessMaps.put(downloadId, 0L);
                }
            }
        });
    }

    public void downloadBookList(List<BookInfo> bookInfoList) {
        mDownloadDB.saveBookInfoList(bookInfoList, new DownloadDB.Callback() {
            @Override
            public void handleSaved(long downloadId, int status) {
                reAddAllUnCompleteTasks();
            }
        });
    }

    /**
     * Same flow as the story overload, keyed by getBookId() and the book's item type.
     */
    public void download(final BookInfo bookInfo) {
        final long itemId = bookInfo.getBookId();
        final int itemType = DownloadItemType.itemType(bookInfo);
        if (itemId<=0||itemType<=0){
            return;
        }

        mDownloadDB.exist(itemId, itemType, new DownloadDB.Callback() {
            @Override
            public void handleSaved(long downloadId, int status) {
                if (downloadId > 0) {
                    Context ctx = KaDaApplication.getInstance();
                    Intent inter = new Intent(ctx, DownloadService.class);
                    inter.setAction("com.caldevio.download.services");
                    inter.putExtra("type", 6);
                    inter.putExtra("downloadId", downloadId);
                    KaDaApplication.getInstance().startService(inter);
                    if (!downloadProcessMaps.containsKey(downloadId)) {
                        downloadProcessMaps.put(downloadId, 0L);
                    }
                } else {
                    downloadNew(bookInfo);
                }
            }
        });
    }

    /**
     * Changes the database only. The service is not told, and the batch maps keep their entries.
     */
    public void removeAllItems() {
        mDownloadDB.deleteAll();
    }

    /**
     * The order is: the service gets a type 4 request for the id, the record is deleted, and then
     * the id leaves the batch, which may report all tasks finished.
     */
    public void delete(long downloadId) {
        Context ctx = KaDaApplication.getInstance();
        Intent inter = new Intent(ctx, DownloadService.class);
        inter.setAction("com.caldevio.download.services");
        inter.putExtra("type", 4);
        inter.putExtra("downloadId", downloadId);
        KaDaApplication.getInstance().startService(inter);
        mDownloadDB.delete(downloadId);
        handleRemovedDownloadTask(downloadId);
    }

    /**
     * Only sends a type 3 request. The stored paused status is written by pausedDownload on the
     * internal listener, not here.
     */
    public void pause(long downloadId) {
        Context ctx = KaDaApplication.getInstance();
        Intent inter = new Intent(ctx, DownloadService.class);
        inter.setAction("com.caldevio.download.services");
        inter.putExtra("type", 3);
        inter.putExtra("downloadId", downloadId);
        KaDaApplication.getInstance().startService(inter);
    }

    /**
     * Only sends a type 5 request; no database or batch state changes here.
     */
    public void resume(long downloadId) {
        Context ctx = KaDaApplication.getInstance();
        Intent inter = new Intent(ctx, DownloadService.class);
        inter.setAction("com.caldevio.download.services");
        inter.putExtra("type", 5);
        inter.putExtra("downloadId", downloadId);
        KaDaApplication.getInstance().startService(inter);
    }

    public void getDownloadInfo(long downloadId, DownloadDB.ListOneCallBack callBack) {
        mDownloadDB.query(downloadId, callBack);
    }

    /**
     * Used to post the service start and batch seeding from database callbacks in
     * downloadNew(StoryInfo) and reAddAllUnCompleteTasks.
     */
    SafeHandler mHandler = new SafeHandler();
    DownloadDB mDownloadDB = new DownloadDB();

    public List<DownloadInfo> listAllBooks(boolean isCompleted) {
        // Always passes STATUS_COMPLETE together with the caller's flag; how the flag selects rows
        // is up to DownloadDB.
        return mDownloadDB.listAllBooks(DownloadStatus.STATUS_COMPLETE, isCompleted);
    }
    public List<DownloadInfo> listAllStories(boolean isCompleted) {
        return mDownloadDB.listAllStories(DownloadStatus.STATUS_COMPLETE, isCompleted);
    }

    public long unCompeteItemsCount() {
        return mDownloadDB.unCompeteItemsCount();
    }

    public void listAllUnCompleteItems(final DownloadDB.ListCallBack callBack) {
        mDownloadDB.listAllUnCompleteItems(callBack);
    }

    /**
     * Queries every unfinished record and, if any are valid, sends one type 8 request and seeds
     * their ids into the batch.
     */
    public void reAddAllUnCompleteTasks() {
        mDownloadDB.listAllUnCompleteItems(new DownloadDB.ListCallBack() {
            @Override
            public void handleFetchedItems(List<DownloadInfo> downloadInfoList) {
                final DownloadService.IDsArray iDsArray = new DownloadService.IDsArray();
                for (DownloadInfo downloadInfo : downloadInfoList) {
                    // Uses the same validity rule as download(): records without a positive item
                    // id or item type are skipped.
                    if(downloadInfo.getItemId()<=0||downloadInfo.getItemType()<=0){
                        continue;
                    }
                    long downloadId = downloadInfo.getId();
                    iDsArray.add(downloadId);
                }
                // If no record qualifies, no intent is sent and the batch stays unchanged.
                if (iDsArray.size() > 0) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Context ctx = KaDaApplication.getInstance();
                            Intent inter = new Intent(ctx, DownloadService.class);
                            inter.setAction("com.caldevio.download.services");
                            // The type 8 request carries no ids; the collected ids only seed the
                            // batch below. For example, records (id 7, item 3, type 1) and (id 8,
                            // item 0) seed only id 7, at 0.
                            inter.putExtra("type", 8);
                            KaDaApplication.getInstance().startService(inter);
                            for (Long downloadId : iDsArray) {
                                if (!downloadProcessMaps.containsKey(downloadId)) {
                                    downloadProcessMaps.put(downloadId, 0L);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends type 9 and nothing else, so the batch map and the database keep the items for a later
     * re-add.
     */
    public void cancelAllPendingTasks() {
        Context ctx = KaDaApplication.getInstance();
        Intent inter = new Intent(ctx, DownloadService.class);
        inter.setAction("com.caldevio.download.services");
        inter.putExtra("type", 9);
        KaDaApplication.getInstance().startService(inter);
    }

    /**
     * Sends the same type 9 request, then also drops unfinished records and clears both progress
     * maps, so hasDownloadingItems() turns false. totalProcess keeps its last value.
     */
    public void removeAllPendingTasks() {
        Context ctx = KaDaApplication.getInstance();
        Intent inter = new Intent(ctx, DownloadService.class);
        inter.setAction("com.caldevio.download.services");
        inter.putExtra("type", 9);
        KaDaApplication.getInstance().startService(inter);
        mDownloadDB.removeAllUnCompleteItems();
        downloadProcessMaps.clear();
        downloadProcessMapsForError.clear();
    }

    /**
     * Batch progress per download id. The value 100 counts as finished, and a non-empty map means
     * a batch is active.
     */
    Map<Long, Long> downloadProcessMaps = new HashMap<Long, Long>();
    /**
     * Only read into the average and cleared in removeAllPendingTasks. Its entries count in both
     * the sum and the divisor.
     */
    Map<Long, Long> downloadProcessMapsForError = new HashMap<Long, Long>();
    List<BatchDownloadListener> downloadProcessListeners = new ArrayList<BatchDownloadListener>();
    /**
     * The last average computed by handleUpdateProcess, returned as is by getBatchTotalProcess().
     */
    long totalProcess = 0;

    /**
     * An id outside the batch reports 0, the same value as a just-seeded id.
     */
    public long getProcessByDownloadId(long downloadId) {
        Long process = downloadProcessMaps.get(downloadId);
        if (process != null) {
            return process;
        }
        return 0;
    }

    public long getBatchTotalProcess() {
        return totalProcess;
    }

    /**
     * Reports that a batch is tracked, not that the service is running anything; cancelled tasks
     * still count.
     */
    public boolean hasDownloadingItems() {
        return downloadProcessMaps.size() > 0;
    }

    /**
     * Null is ignored, and so is a listener already in the list.
     */
    public void addBatchDownloadListener(BatchDownloadListener listener) {
        if (listener == null) {
            return;
        }
        if (!downloadProcessListeners.contains(listener)) {
            downloadProcessListeners.add(listener);
        }
    }

    public void removeBatchDownloadListener(BatchDownloadListener listener) {
        if (listener == null) {
            return;
        }
        if (downloadProcessListeners.contains(listener)) {
            downloadProcessListeners.remove(listener);
        }
    }

    /**
     * Batch listeners hear only about tasks whose id was seeded into the batch.
     */
    void handleAddedDownloadTask(DownloadTask task) {
        if (task == null) {
            return;
        }
        if (downloadProcessMaps.size() > 0 && downloadProcessMaps.containsKey(task.downloadId())) {
            for (BatchDownloadListener listener : downloadProcessListeners) {
                listener.addedDownloadTask(task);
            }
        }
    }

    /**
     * For example, with {1:100, 2:40}, deleting 2 leaves {1:100}. Every remaining entry is then
     * finished, so the map is cleared and allTasksFinished fires.
     */
    void handleRemovedDownloadTask(long downloadId) {
        downloadProcessMaps.remove(downloadId);
        boolean allIsFinished = true;
        // An empty map leaves allIsFinished true, so removing the last entry, or any id while
        // nothing is tracked, still fires allTasksFinished.
        for (Long value : downloadProcessMaps.values()) {
            if (value != 100) {
                allIsFinished = false;
                break;
            }
        }
        if (allIsFinished) {
            downloadProcessMaps.clear();
            for (BatchDownloadListener listener : downloadProcessListeners) {
                listener.allTasksFinished();
            }
        }
    }

    /**
     * Recomputes the batch average whenever a tracked task reports progress. Untracked ids change
     * nothing.
     */
    void handleUpdateProcess(DownloadTask task) {
        if (task == null) {
            return;
        }
        if (downloadProcessMaps.size() > 0 && downloadProcessMaps.containsKey(task.downloadId())) {
            if (task.getDownloadProcess() > 100) {

            }
            // Stores the task's reported value as the new progress for that id.
            downloadProcessMaps.put(task.downloadId(), task.getDownloadProcess());
            //总进度为所有任务进度的平均值
            long tmpTotalProcess = 0;
            for (Long value : downloadProcessMaps.values()) {
                tmpTotalProcess = tmpTotalProcess + value;
            }
            if (!downloadProcessMapsForError.isEmpty()) {
                for (Long value : downloadProcessMapsForError.values()) {
                    tmpTotalProcess = tmpTotalProcess + value;
                }
            }
            // The divisor is at least 1, because the guard above needs a non-empty map. The
            // average is over both maps: {1:50, 2:100, 3:0} gives 150/3 = 50. Integer division
            // truncates, so {1:33, 2:34} gives 67/2 = 33.
            int process = (int) (tmpTotalProcess / (downloadProcessMaps.size() + downloadProcessMapsForError.size()));

            // Both branches store the new average and notify every batch listener, so the total
            // can go down, for example when a new id joins at 0.
            if (totalProcess > process) {

                totalProcess = process;
                for (BatchDownloadListener listener : downloadProcessListeners) {
                    listener.updateTotalProcess(process);
                }
            } else {
                totalProcess = process;
                for (BatchDownloadListener listener : downloadProcessListeners) {
                    listener.updateTotalProcess(process);
                }
            }
        }
    }

    void handleErrorDownload(DownloadTask task, Throwable error) {
        if (task == null) {
            return;
        }
        // Only forwards the error. The entry keeps its last progress, so the batch is not reported
        // finished while that value stays below 100.
        if (downloadProcessMaps.size() > 0 && downloadProcessMaps.containsKey(task.downloadId())) {
            for (BatchDownloadListener listener : downloadProcessListeners) {
                listener.errorDownload(task, error);
            }
        }
    }

    void handleFinishDownload(DownloadTask task) {
        if (task == null) {
            return;
        }
        if (downloadProcessMaps.size() > 0 && downloadProcessMaps.containsKey(task.downloadId())) {
            // For example, with {1:100, 2:60}, finishing 2 makes every entry 100. The map is
            // cleared, allTasksFinished fires, and finishDownload then sees no batch.
            downloadProcessMaps.put(task.downloadId(), 100L);
            boolean allIsFinished = true;
            for (Long value : downloadProcessMaps.values()) {
                if (value != 100) {
                    allIsFinished = false;
                    break;
                }
            }
            if (allIsFinished) {
                downloadProcessMaps.clear();
                for (BatchDownloadListener listener : downloadProcessListeners) {
                    listener.allTasksFinished();
                }

            }
        }
    }

    /**
     * Brings the database in line with files already on disk, keyed by bookInfo.getId() and the
     * book's item type.
     */
    public void checkAndSaveDownloadedItem(final BookInfo bookInfo) {
        if (bookInfo == null) {
            return;
        }
        final long itemId = bookInfo.getId();
        final int itemType = DownloadItemType.itemType(bookInfo);
        mDownloadDB.exist(itemId, itemType, new DownloadDB.Callback() {
            @Override
            public void handleSaved(long downloadId, int status) {
                if (downloadId > 0) {
                    //有下载任务，但状态没有更新为下载完成
                    if (status != DownloadStatus.STATUS_COMPLETE && DownloadBookTaskHelper.checkBookDownloadDone(bookInfo.getId())) {
                        // Reached when a stored record is not complete but the helper reports the
                        // book's files done; only the status changes.
                        mDownloadDB.saveStatus(downloadId, DownloadStatus.STATUS_COMPLETE);
                    }
                } else {
                    //如果文件全部下载完成，则创建一个下载完成的任务
                    final BookInfo bookInfoTemp = bookInfo.clone();
                    // For a book with no record, the file check runs on a new thread using a clone
                    // of bookInfo, and saves a completed record with no callback. The
                    // existing-record check above runs on the callback's thread instead.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final int bookId = bookInfoTemp.getId();
                            if (DownloadBookTaskHelper.checkBookDownloadDone(bookId)) {
                                mDownloadDB.saveBookInfo(bookInfoTemp, DownloadStatus.STATUS_COMPLETE, null);
                            }
                        }
                    });
                    thread.start();
                }
            }
        });
    }

    /**
     * Same as the book overload, except that the helper receives the whole StoryInfo instead of an
     * id.
     */
    public void checkAndSaveDownloadedItem(final StoryInfo storyInfo) {
        if (storyInfo == null) {
            return;
        }

        final long itemId = storyInfo.getId();
        final int itemType = DownloadItemType.itemType(storyInfo);
        mDownloadDB.exist(itemId, itemType, new DownloadDB.Callback() {
            @Override
            public void handleSaved(long downloadId, int status) {
                if (downloadId > 0) {
                    //有下载任务，但状态没有更新为下载完成
                    if (status != DownloadStatus.STATUS_COMPLETE && DownloadStoryTaskHelper.checkStoryDownloadDone(storyInfo)) {
                        mDownloadDB.saveStatus(downloadId, DownloadStatus.STATUS_COMPLETE);
                    }
                } else {
                    //如果文件全部下载完成，则创建一个下载完成的任务
                    final StoryInfo storyInfoTemp = storyInfo.clone();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (DownloadStoryTaskHelper.checkStoryDownloadDone(storyInfoTemp)) {
                                // Runs only when the helper reports every file present. It creates
                                // the record already marked STATUS_COMPLETE and does not seed the
                                // batch.
                                mDownloadDB.saveStory(storyInfoTemp, DownloadStatus.STATUS_COMPLETE, null);
                            }
                        }
                    }).start();
                }
            }
        });
    }
}
