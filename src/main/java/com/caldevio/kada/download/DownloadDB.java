/*
 * Keeps download records as DownloadInfo rows in a SQLite database through greenDAO. Each story or
 * book is stored as Gson JSON along with its item id, item type, name, cover URL, status and
 * last-modified time. Writes and the callback-style reads are posted as Runnables to one
 * background HandlerThread, so they run one at a time in the order posted, and their results are
 * handed back by posting to mHandlerMainThread. The synchronous list and count methods run on the
 * caller's thread instead. That is why every database access holds the shared lock, and why all of
 * them share the single DaoSession built in the constructor.
 */
package com.caldevio.kada.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.HandlerThread;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.KaDaApplication;
import com.caldevio.core.model.BookInfo;
import com.caldevio.core.model.StoryInfo;
import com.caldevio.kada.download.generator.DaoMaster;
import com.caldevio.kada.download.generator.DaoSession;
import com.caldevio.kada.download.generator.DownloadInfo;
import com.caldevio.kada.download.generator.DownloadInfoDao;
import com.caldevio.utils.SafeHandler;

import de.greenrobot.dao.query.DeleteQuery;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.Date;
import java.util.List;

public class DownloadDB {

    private DaoMaster mDaoMaster;
    private DaoSession mDaoSession;

    /**
     * Zero-length array used only as a monitor. Posted work runs on db-thread while the
     * synchronous list and count methods run on whatever thread calls them, so both sides
     * synchronize on this object before touching the session.
     */
    private byte[] lock = new byte[0];

    public static final String DATABASE_NAME = "downloads";

    /**
     * One HandlerThread has one Looper, so every Runnable posted through mHandler runs serially in
     * posting order. A save followed by a saveStatus on the same row therefore always applies in
     * that order.
     */
    private HandlerThread mThread;

    private SafeHandler mHandler;

    /**
     * Opens the database on the calling thread, creating or upgrading it through
     * DatabaseOpenHelper, before any work is queued. mThread is an instance field assigned nowhere
     * else, so in a new object this branch always runs, and each DownloadDB starts its own
     * db-thread.
     */
    public DownloadDB() {
        DaoMaster.OpenHelper helper = new DownloadDB.DatabaseOpenHelper(KaDaApplication.getInstance(), DATABASE_NAME, null);
         SQLiteDatabase db = helper.getWritableDatabase();
        mDaoMaster = new DaoMaster(db);
        mDaoSession = mDaoMaster.newSession();

        if (mThread == null) {
            mThread = new HandlerThread("db-thread");
            mThread.start();
            mHandler = new SafeHandler(mThread.getLooper());
        }

    }

    /**
     * Removes every DownloadInfo row on db-thread, after any work already queued ahead of it has
     * run.
     */
    public void deleteAll() {
        mHandler.removeCallbacks(null);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {

                    DownloadInfoDao dao = getDaoSession().getDownloadInfoDao();
                    dao.queryBuilder();
                    dao.deleteAll();
                }
            }
        });

    }

    /**
     * Receives the result list of listAllUnCompleteItems, delivered through mHandlerMainThread.
     */
    public interface ListCallBack {
        void handleFetchedItems(List<DownloadInfo> downloadInfoList);
    }

    /**
     * Every callback in this class is posted through this handler rather than called on db-thread.
     * It is built with no Looper argument.
     */
    SafeHandler mHandlerMainThread = new SafeHandler();

    /**
     * Default handleSaved does nothing, so subclasses override it only when they need the result.
     * Callers should expect three shapes: exist passes (0, -1) when no row matches, the list saves
     * pass (0, 0) once at the end, and single saves pass the real row id and status.
     */
    public static abstract class Callback{
        public void handleSaved(long downloadId, int status) {

        }
    }


    /**
     * Used by query; the argument is null when no row has the requested id.
     */
    public interface ListOneCallBack {
        void handleFetchedItem(DownloadInfo downloadInfo);
    }


    /**
     * Looks up rows by the pair (itemId, itemType) and reports the id and status of the first
     * match. For example, item 42 of type STORY with no stored row gives handleSaved(0, -1). The
     * query runs even when callback is null, because the null check happens only inside the posted
     * Runnable.
     */
    public void exist(final long itemId, final int itemType, final Callback callback){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    DownloadInfoDao dao = getDaoSession().getDownloadInfoDao();
                    QueryBuilder<DownloadInfo> qb = dao.queryBuilder();
                    qb.where(DownloadInfoDao.Properties.ItemId.eq(itemId), DownloadInfoDao.Properties.ItemType.eq(itemType));
                    final Query<DownloadInfo> query = qb.build();
                    final List<DownloadInfo> downloadInfos = query.list();

                    mHandlerMainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            if (downloadInfos != null && downloadInfos.size() > 0) {
                                if (callback != null) {
                                    callback.handleSaved(downloadInfos.get(0).getId(), downloadInfos.get(0).getStatus());
                                }
                            } else {
                                if (callback != null) {
                                    callback.handleSaved(0, -1);
                                }
                            }
                        }
                    });

                }
            }
        });
    }


    /**
     * Inserts each story not already stored under the same item id and type, with status
     * STATUS_INITIAL. Stories already present keep their row, data and status untouched. For
     * example, three stories of which one exists give two inserts and a single handleSaved(0, 0)
     * after the loop.
     */
    public void saveStoryList(final List<StoryInfo> storyInfoList, final Callback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    for(StoryInfo storyInfo : storyInfoList) {
                        long id = storyInfo.getId();
                        int itemType = DownloadItemType.itemType(storyInfo);

                        // The existence check and the insert happen under the same lock on
                        // db-thread, so no other queued write can slip in between them.
                        DownloadInfoDao dao = getDaoSession().getDownloadInfoDao();
                        QueryBuilder<DownloadInfo> qb = dao.queryBuilder();
                        qb.where(DownloadInfoDao.Properties.ItemId.eq(id), DownloadInfoDao.Properties.ItemType.eq(itemType));
                        final Query<DownloadInfo> query = qb.build();
                        final List<DownloadInfo> downloadInfos = query.list();
                        if (downloadInfos != null && downloadInfos.size() > 0) {
                            continue;
                        }


                        Gson gson = new Gson();
                        // Serializing with the explicit StoryInfo type keeps the stored JSON in
                        // the shape DownloadDO.createFromDownloadInfo parses back.
                        String jsonStr = gson.toJson(storyInfo, new TypeToken<StoryInfo>(){}.getType());

                        DownloadInfo downloadInfo = new DownloadInfo();
                        downloadInfo.setData(jsonStr);
                        downloadInfo.setItemId(id);
                        downloadInfo.setItemType(itemType);
                        downloadInfo.setItemName(storyInfo.getName());
                        downloadInfo.setCoverUrl(storyInfo.getCoverUrl());
                        downloadInfo.setStatus(DownloadStatus.STATUS_INITIAL);
                        // save takes no lock itself, so it relies on being called like this,
                        // inside synchronized(lock) on db-thread. Passing null makes each per-item
                        // notification a no-op.
                        save(downloadInfo, null);
                    }

                }

                // Posted after the lock is released, and after every per-item post made by save,
                // so the completion call comes last.
                if (callback != null && mHandlerMainThread != null) {
                    mHandlerMainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.handleSaved(0, 0);
                        }
                    });
                }

            }
        });

    }

    /**
     * Delegates with status 0.
     */
    public void saveStory(final StoryInfo storyInfo, Callback callback) {
        saveStory(storyInfo, 0, callback);
    }


    /**
     * Unlike saveStoryList, this does not look for an existing row with the same item id and type
     * first. It writes the given status rather than STATUS_INITIAL. The callback receives the row
     * id returned by insertOrReplace together with that status.
     */
    public void saveStory(final StoryInfo storyInfo, final int status, final Callback callback) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    long id = storyInfo.getId();
                    int itemType = DownloadItemType.itemType(storyInfo);

                    Gson gson = new Gson();
                    String jsonStr = gson.toJson(storyInfo, new TypeToken<StoryInfo>(){}.getType());

                    DownloadInfo downloadInfo = new DownloadInfo();
                    downloadInfo.setData(jsonStr);
                    downloadInfo.setItemId(id);
                    downloadInfo.setItemType(itemType);
                    downloadInfo.setItemName(storyInfo.getName());
                    downloadInfo.setCoverUrl(storyInfo.getCoverUrl());
                    downloadInfo.setStatus(status);
                    save(downloadInfo, callback);
                }
            }
        });
    }

    /**
     * Same flow as saveStory, but for a BookInfo. The item id comes from getBookId and the JSON is
     * written with the BookInfo type.
     */
    public void saveBookInfo(final BookInfo bookInfo, final int status, final Callback callback) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    long id = bookInfo.getBookId();
                    int itemType = DownloadItemType.itemType(bookInfo);

                    Gson gson = new Gson();
                    String jsonStr = gson.toJson(bookInfo, new TypeToken<BookInfo>(){}.getType());

                    DownloadInfo downloadInfo = new DownloadInfo();
                    downloadInfo.setData(jsonStr);
                    downloadInfo.setItemId(id);
                    downloadInfo.setItemType(itemType);
                    downloadInfo.setItemName(bookInfo.getName());
                    downloadInfo.setCoverUrl(bookInfo.getCoverUrl());
                    downloadInfo.setStatus(status);
                    save(downloadInfo, callback);
                }
            }
        });
    }


    /**
     * Book counterpart of saveStoryList: rows already present are skipped, new ones start at
     * STATUS_INITIAL, and one handleSaved(0, 0) follows the loop.
     */
    public void saveBookInfoList(final List<BookInfo> bookInfoList, final Callback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    for(BookInfo bookInfo : bookInfoList) {
                        long id = bookInfo.getBookId();
                        int itemType = DownloadItemType.itemType(bookInfo);

                        DownloadInfoDao dao = getDaoSession().getDownloadInfoDao();
                        QueryBuilder<DownloadInfo> qb = dao.queryBuilder();
                        qb.where(DownloadInfoDao.Properties.ItemId.eq(id), DownloadInfoDao.Properties.ItemType.eq(itemType));
                        final Query<DownloadInfo> query = qb.build();
                        final List<DownloadInfo> downloadInfos = query.list();
                        if (downloadInfos != null && downloadInfos.size() > 0) {
                            continue;
                        }


                        Gson gson = new Gson();
                        String jsonStr = gson.toJson(bookInfo, new TypeToken<BookInfo>(){}.getType());

                        DownloadInfo downloadInfo = new DownloadInfo();
                        downloadInfo.setData(jsonStr);
                        downloadInfo.setItemId(id);
                        downloadInfo.setItemType(itemType);
                        downloadInfo.setItemName(bookInfo.getName());
                        downloadInfo.setCoverUrl(bookInfo.getCoverUrl());
                        downloadInfo.setStatus(DownloadStatus.STATUS_INITIAL);
                        save(downloadInfo, null);
                    }

                }

                if (callback != null && mHandlerMainThread != null) {
                    mHandlerMainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.handleSaved(0, 0);
                        }
                    });
                }

            }
        });
    }


    /**
     * Delegates with status 0.
     */
    public void saveBookInfo(final BookInfo bookInfo, Callback callback) {
        saveBookInfo(bookInfo, 0, callback);
    }


    /**
     * Stamps lastMod with the current time in epoch milliseconds, which the list queries and
     * resetUnCompleteItems sort on, newest first. It then inserts or replaces the row and posts
     * the returned row id to the callback. Callers must already hold lock on db-thread.
     */
    private void save(final DownloadInfo downloadInfo, final Callback callback) {
        getDaoSession().getDownloadInfoDao();
        downloadInfo.setLastMod(new Date().getTime());
        final long downloadId = getDaoSession().getDownloadInfoDao().insertOrReplace(downloadInfo);
        mHandlerMainThread.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.handleSaved(downloadId, downloadInfo.getStatus());
                }
            }
        });
    }



    /**
     * where and whereOr are ANDed, so the filter is ItemId in itemIds AND (type STORY OR
     * STORY_COLLECTION). For ids [5, 7], where 5 is a STORY and 7 a BOOK, only row 5 changes. All
     * matches are written back in one transaction, and no callback reports completion.
     */
    public void saveItemsStatus(final List<Long> itemIds, final int status) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    DownloadInfoDao dao = getDaoSession().getDownloadInfoDao();
                    QueryBuilder<DownloadInfo> qb = dao.queryBuilder();
                    qb.where(DownloadInfoDao.Properties.ItemId.in(itemIds));
                    qb.whereOr(DownloadInfoDao.Properties.ItemType.eq(DownloadItemType.STORY), DownloadInfoDao.Properties.ItemType.eq(DownloadItemType.STORY_COLLECTION));
                    Query<DownloadInfo> query = qb.build();
                    List<DownloadInfo> downloadInfos = query.list();
                    if (downloadInfos != null) {
                        for(DownloadInfo info : downloadInfos) {
                            info.setStatus(status);
                        }
                        dao.insertOrReplaceInTx(downloadInfos);
                    }
                }
            }
        });
    }

    /**
     * Loads the row with this primary key, sets its status and writes it back. When no row has
     * that id, nothing is written.
     */
    public void saveStatus(final long downloadId, final int status) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    DownloadInfoDao dao = getDaoSession().getDownloadInfoDao();
                    QueryBuilder<DownloadInfo> qb = dao.queryBuilder();
                    qb.where(DownloadInfoDao.Properties.Id.eq(downloadId));
                    Query<DownloadInfo> query = dao.queryBuilder().where(DownloadInfoDao.Properties.Id.eq(downloadId)).build();
                    List<DownloadInfo> downloadInfos = query.list();
                    if (downloadInfos != null && downloadInfos.size() > 0) {
                        DownloadInfo pvInfo = downloadInfos.get(0);
                        pvInfo.setStatus(status);
                        dao.insertOrReplaceInTx(pvInfo);
                    }
                }
            }
        });

    }

    /**
     * Moves every row left in STATUS_DOWNLOADING back to STATUS_INITIAL in one transaction. The
     * lastMod ordering does not change which rows are affected.
     */
    public void resetUnCompleteItems() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    DownloadInfoDao dao = getDaoSession().getDownloadInfoDao();
                    QueryBuilder<DownloadInfo> qb = dao.queryBuilder();
                    qb.where(DownloadInfoDao.Properties.Status.eq(DownloadStatus.STATUS_DOWNLOADING));
                    qb.orderDesc(DownloadInfoDao.Properties.LastMod);
                    Query<DownloadInfo> query = qb.build();
                    List<DownloadInfo> downloadInfoList = query.list();
                    if (downloadInfoList != null && downloadInfoList.size() > 0) {
                        for(DownloadInfo downloadInfo : downloadInfoList) {
                            downloadInfo.setStatus(DownloadStatus.STATUS_INITIAL);
                        }
                    }
                    getDaoSession().getDownloadInfoDao().insertOrReplaceInTx(downloadInfoList);
                }
            }
        });

    }

    /**
     * Deletes by primary key on db-thread; an id with no row deletes nothing.
     */
    public void delete(final long downloadId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    DownloadInfoDao dao = getDaoSession().getDownloadInfoDao();
                    dao.deleteByKey(downloadId);
                }
            }
        });

    }


    /**
     * Delivers the first row with this primary key, or null when none exists. The post is skipped
     * entirely when callBack is null.
     */
    public void query(final long downloadId, final ListOneCallBack callBack) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    DownloadInfoDao dao = getDaoSession().getDownloadInfoDao();
                    Query<DownloadInfo> query = dao.queryBuilder().where(DownloadInfoDao.Properties.Id.eq(downloadId)).build();
                    List<DownloadInfo> downloadInfos = query.list();
                    final DownloadInfo fetchedInfo = (downloadInfos != null && downloadInfos.size() > 0) ? downloadInfos.get(0) : null;
                    if (callBack != null) {
                        mHandlerMainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                callBack.handleFetchedItem(fetchedInfo);
                            }
                        });
                    }
                }

            }
        });
    }


    /**
     * The three conditions are ANDed: status is not STATUS_COMPLETE, the item id is not 0, and the
     * type is not UNKNOWN. The lock is released before the result is posted, so the callback never
     * runs while db-thread holds it.
     */
    public void listAllUnCompleteItems(final ListCallBack callBack) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<DownloadInfo> downloadInfos;
                synchronized (lock) {
                    DownloadInfoDao dao = getDaoSession().getDownloadInfoDao();
                    QueryBuilder<DownloadInfo> qb = dao.queryBuilder();
                    qb.where(DownloadInfoDao.Properties.Status.notEq(DownloadStatus.STATUS_COMPLETE),
                            DownloadInfoDao.Properties.ItemId.notEq(0),
                            DownloadInfoDao.Properties.ItemType.notEq(DownloadItemType.UNKNOWN)
                    );
                    Query<DownloadInfo> query = qb.build();
                    downloadInfos = query.list();
                }

                final List<DownloadInfo> fetchedList = downloadInfos;
                if (callBack != null) {
                    mHandlerMainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.handleFetchedItems(fetchedList);
                        }
                    });
                }
            }
        });
    }

    /**
     * Deletes every row whose status is not STATUS_COMPLETE, with no item id or type filter. This
     * can remove rows that listAllUnCompleteItems would not return.
     * executeDeleteWithoutDetachingEntities leaves entities already loaded in the session cache
     * attached.
     */
    public void removeAllUnCompleteItems() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    DownloadInfoDao dao = getDaoSession().getDownloadInfoDao();
                    QueryBuilder<DownloadInfo> qb = dao.queryBuilder();
                    qb.where(DownloadInfoDao.Properties.Status.notEq(DownloadStatus.STATUS_COMPLETE));
                    DeleteQuery<DownloadInfo>  deleteQuery = qb.buildDelete();
                    deleteQuery.executeDeleteWithoutDetachingEntities();
                }
            }
        });

    }


    /**
     * Runs synchronously on the caller's thread with the same filter as listAllUnCompleteItems. It
     * does not wait for Runnables still queued on db-thread, so a write posted just before this
     * call may not be counted yet.
     */
    public long unCompeteItemsCount() {
        synchronized (lock) {

            DownloadInfoDao dao = getDaoSession().getDownloadInfoDao();

            QueryBuilder<DownloadInfo> qb = dao.queryBuilder();
            qb.where(DownloadInfoDao.Properties.Status.notEq(DownloadStatus.STATUS_COMPLETE),
                    DownloadInfoDao.Properties.ItemId.notEq(0),
                    DownloadInfoDao.Properties.ItemType.notEq(DownloadItemType.UNKNOWN));
            return qb.count();
        }
    }


    /**
     * Synchronous. Returns rows whose item id is in itemIds and whose type is STORY or
     * STORY_COLLECTION, in no particular order.
     */
    public List<DownloadInfo> listStories(final List<Long> itemIds) {
        synchronized (lock) {
            DownloadInfoDao dao = getDaoSession().getDownloadInfoDao();
            QueryBuilder<DownloadInfo> qb = dao.queryBuilder();
            qb.where(DownloadInfoDao.Properties.ItemId.in(itemIds));
            qb.whereOr(DownloadInfoDao.Properties.ItemType.eq(DownloadItemType.STORY), DownloadInfoDao.Properties.ItemType.eq(DownloadItemType.STORY_COLLECTION));

            Query<DownloadInfo> query = qb.build();
            return query.list();
        }
    }

    /**
     * isEqual chooses between status equal to and status not equal to the given value; both
     * branches keep only story types, newest lastMod first. For example, (STATUS_COMPLETE, false)
     * returns every story row that has not finished.
     */
    public List<DownloadInfo> listAllStories(final int status, boolean isEqual) {
        List<DownloadInfo> downloadInfos = null;
        synchronized (lock) {

            DownloadInfoDao dao = getDaoSession().getDownloadInfoDao();
            if (isEqual) {
                QueryBuilder<DownloadInfo> qb = dao.queryBuilder();
                qb.where(DownloadInfoDao.Properties.Status.eq(status));
                qb.whereOr(DownloadInfoDao.Properties.ItemType.eq(DownloadItemType.STORY), DownloadInfoDao.Properties.ItemType.eq(DownloadItemType.STORY_COLLECTION));
                qb.orderDesc(DownloadInfoDao.Properties.LastMod);

                Query<DownloadInfo> query = qb.build();
                downloadInfos = query.list();
            } else {
                QueryBuilder<DownloadInfo> qb = dao.queryBuilder();
                qb.where(DownloadInfoDao.Properties.Status.notEq(status));
                qb.whereOr(DownloadInfoDao.Properties.ItemType.eq(DownloadItemType.STORY), DownloadInfoDao.Properties.ItemType.eq(DownloadItemType.STORY_COLLECTION));
                qb.orderDesc(DownloadInfoDao.Properties.LastMod);

                Query<DownloadInfo> query = qb.build();
                downloadInfos = query.list();
            }
        }
        return downloadInfos;
    }

    /**
     * Book counterpart of listStories, matching BOOK or BOOK_COLLECTION types.
     */
    public List<DownloadInfo> listBooks(final List<Long> itemIds) {
        synchronized (lock) {
            DownloadInfoDao dao = getDaoSession().getDownloadInfoDao();
            QueryBuilder<DownloadInfo> qb = dao.queryBuilder();
            qb.where(DownloadInfoDao.Properties.ItemId.in(itemIds));
            qb.whereOr(DownloadInfoDao.Properties.ItemType.eq(DownloadItemType.BOOK), DownloadInfoDao.Properties.ItemType.eq(DownloadItemType.BOOK_COLLECTION));

            Query<DownloadInfo> query = qb.build();
            return query.list();
        }
    }


    /**
     * Book counterpart of listAllStories, with the same isEqual rule and newest-first ordering.
     */
    public List<DownloadInfo> listAllBooks(final int status, boolean isEqual){
        List<DownloadInfo> downloadInfos = null;
        synchronized (lock) {

            DownloadInfoDao dao = getDaoSession().getDownloadInfoDao();
            if (isEqual) {
                QueryBuilder<DownloadInfo> qb = dao.queryBuilder();
                qb.where(DownloadInfoDao.Properties.Status.eq(status));
                qb.whereOr(DownloadInfoDao.Properties.ItemType.eq(DownloadItemType.BOOK), DownloadInfoDao.Properties.ItemType.eq(DownloadItemType.BOOK_COLLECTION));
                qb.orderDesc(DownloadInfoDao.Properties.LastMod);

                Query<DownloadInfo> query = qb.build();
                downloadInfos = query.list();
            } else {
                QueryBuilder<DownloadInfo> qb = dao.queryBuilder();
                qb.where(DownloadInfoDao.Properties.Status.notEq(status));
                qb.whereOr(DownloadInfoDao.Properties.ItemType.eq(DownloadItemType.BOOK), DownloadInfoDao.Properties.ItemType.eq(DownloadItemType.BOOK_COLLECTION));
                qb.orderDesc(DownloadInfoDao.Properties.LastMod);

                Query<DownloadInfo> query = qb.build();
                downloadInfos = query.list();
            }
        }
        return downloadInfos;
    }

    /**
     * Returns the single session created in the constructor; every method here goes through it.
     */
    private DaoSession getDaoSession() {

        return mDaoSession;
    }

    /**
     * Tells greenDAO how to build the schema for the downloads database.
     */
    private static class DatabaseOpenHelper extends DaoMaster.OpenHelper {
        public DatabaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Passing true creates each table only if it does not exist yet.
            DaoMaster.createAllTables(db, true);
        }

        // drops all tables and recreates them on any version change
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DaoMaster.dropAllTables(db, true);
            onCreate(db);
        }

    }



}
