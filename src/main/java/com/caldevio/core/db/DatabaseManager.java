/*
 * Manages one open SQLite database for the process, which is either a per-user file or a shared
 * default, along with the DaoMaster and DaoSession that wrap it and a single background
 * HandlerThread. Each nested manager takes that thread's handler. Its write methods post Runnables
 * that fetch the current session through getInstance() when they run, and its read methods query
 * synchronously on the caller's thread. loadUserDatabase and localDatabase switch the database,
 * rebuild every manager and carry the reading-stat listeners across to the new manager. recycle
 * stops the thread and closes the database, and reading-stat writes notify weakly held listeners
 * on the main thread.
 */
package com.caldevio.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.caldevio.KaDaApplication;
import com.caldevio.core.db.generator.CollectionHistory;
import com.caldevio.core.db.generator.CollectionHistoryDao;
import com.caldevio.core.db.generator.DaoMaster;
import com.caldevio.core.db.generator.DaoSession;
import com.caldevio.core.db.generator.ListenHistory;
import com.caldevio.core.db.generator.ListenHistoryDao;
import com.caldevio.core.db.generator.Medal;
import com.caldevio.core.db.generator.MedalDao;
import com.caldevio.core.db.generator.ReadingHistory;
import com.caldevio.core.db.generator.ReadingHistoryDao;
import com.caldevio.core.db.generator.ReadingStat;
import com.caldevio.core.db.generator.ReadingStatDao;
import com.caldevio.core.db.generator.Tracking;
import com.caldevio.core.db.generator.TrackingDao;
import com.caldevio.core.model.ReadingHistoryInfo;
import com.caldevio.core.service.UserService;
import com.caldevio.utils.FileUtils;
import com.caldevio.utils.SafeHandler;

import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DatabaseManager {

    /**
     * Base file name for the databases. The default database uses it unchanged, and a user's
     * database appends an underscore and the user id, so user id 42 opens the file kada_42.
     */
    public static final String DATABASE_NAME = "kada";

    /**
     * Session and master over the currently open database, replaced as a pair when the database
     * switches. getDaoMaster and getDaoSession build them lazily if no switch method has run yet.
     */
    private DaoSession mDaoSession;
    private DaoMaster mDaoMaster;

    /**
     * Created on the first getInstance() call and set back to null by recycle(), so the next call
     * after a recycle builds a fresh instance.
     */
    private static DatabaseManager sInstance;

    /**
     * Started by checkThread on first use and shared by every manager. Writes posted through
     * mHandler run one at a time on this thread in the order they were posted.
     */
    private HandlerThread mThread;
    private SafeHandler mHandler;

    /**
     * Built lazily by the accessor methods below and rebuilt by both switch methods. A rebuilt
     * ReadingStatDBManager starts with an empty listener list, so the switch methods copy its
     * listeners across.
     */
    private ReadingHistoryDBManager mReadingHistoryDBManager;
    private TrackingDBManager mTrackingDBManager;
    private ReadingStatDBManager mReadingStatDBManager;
    private MedalDBManager mMedalDBManager;
    private ListenHistoryDBManager mListenHistoryDBManager;
    private CollectionHistoryDBManager mCollectionHistoryDBManager;

    /**
     * Creates the instance on the first call only; later calls return the same object until
     * recycle() clears it.
     */
    public static DatabaseManager getInstance() {
        if (sInstance == null) {
            sInstance = new DatabaseManager();
        }
        return sInstance;
    }

    /**
     * Runs from the constructor and does nothing, so creating the singleton opens no database and
     * starts no thread.
     */
    void init() {
    }

    private DatabaseManager() {
        init();
    }

    /*
     * 登录成功调用
     */
    public void loadUserDatabase(String userId) {

        // Opens or creates the per-user file, so userId "42" gives kada_42. getWritableDatabase
        // runs onCreate or onUpgrade as needed, before the old database is touched at all.
        DaoMaster.OpenHelper helper = new DatabaseOpenHelper(KaDaApplication.getInstance(), DATABASE_NAME + "_" + userId, null);

        SQLiteDatabase db = helper.getWritableDatabase();

        // Clearing the old session drops its cached entities, so objects loaded from the previous
        // database are not handed out again.
        if (mDaoSession != null) {
            mDaoSession.clear();
        }
        if (mDaoMaster != null) {
            closeOnDbThread(mDaoMaster.getDatabase());
        }
        // From here on, a write that runs later on the db thread calls getDaoSession() and sees
        // this new session. A write that is already running keeps the dao it fetched from the old
        // one.
        mDaoMaster = new DaoMaster(db);
        mDaoSession = mDaoMaster.newSession();

        mDaoMaster = new DaoMaster(db);
        mDaoSession = mDaoMaster.newSession();

        // Listeners must be read out before the managers are nulled, because the rebuilt
        // ReadingStatDBManager has none. getListeners returns strong references to the live ones,
        // so none can be collected between here and re-registration. If no manager existed yet,
        // readingStatDB() creates one and the copy is empty.
        List<ReadingStatDBChangedListener> listeners = readingStatDB().getListeners();
        // Nulling every manager forces the accessors below to build fresh ones.
        mTrackingDBManager = null;
        mReadingStatDBManager = null;
        mMedalDBManager = null;
        mListenHistoryDBManager = null;
        mReadingHistoryDBManager = null;
        mCollectionHistoryDBManager = null;
        // Rebuilds each manager eagerly around the shared handler. checkThread inside each
        // accessor starts the db thread if it is not running yet.
        trackingDB();
        readingStatDB();
        medalDB();
        readingStatDB();
        listenhistoryDB();
        historyDB();
        collectionhistoryDB();
        // Re-registers each copied listener on the new manager, and addListener ignores any that
        // are already present by identity.
        for (ReadingStatDBChangedListener listener : listeners) {
            readingStatDB().addListener(listener);
        }
    }

    /*
     * 登录失败或者退出登录，使用的默认数据库
     */

    public void localDatabase() {

        // Does the same switch as loadUserDatabase, but to the shared file named by DATABASE_NAME
        // with no user suffix.
        DaoMaster.OpenHelper helper = new DatabaseOpenHelper(KaDaApplication.getInstance(), DATABASE_NAME, null);
        SQLiteDatabase db = helper.getWritableDatabase();

        if (mDaoSession != null) {
            mDaoSession.clear();
        }
        if (mDaoMaster != null) {
            closeOnDbThread(mDaoMaster.getDatabase());
        }
        mDaoMaster = new DaoMaster(db);
        mDaoSession = mDaoMaster.newSession();

        // The same listener carry-over as in loadUserDatabase. The copy has to be taken before the
        // field is nulled below.
        List<ReadingStatDBChangedListener> listeners = readingStatDB().getListeners();
        mTrackingDBManager = null;
        mReadingStatDBManager = null;
        mMedalDBManager = null;
        mListenHistoryDBManager = null;
        mReadingHistoryDBManager = null;
        mCollectionHistoryDBManager = null;
        trackingDB();
        readingStatDB();
        medalDB();
        readingStatDB();
        listenhistoryDB();
        historyDB();
        collectionhistoryDB();
        for (ReadingStatDBChangedListener listener : listeners) {
            readingStatDB().addListener(listener);
        }
    }

    /**
     * Closes a database that was switched away from on the db thread, behind the writes already
     * queued or running there, which may still hold its session. The fields are replaced without
     * passing through null, so no thread rebuilds a session on the old database meanwhile.
     */
    private void closeOnDbThread(final SQLiteDatabase db) {
        // The thread must exist before posting. After recycle() has cleared it, this call starts a
        // new one.
        checkThread();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                db.close();
            }
        });
    }

    /**
     * Sets up the schema for each database file it opens. A new file gets every table, and a
     * version change rebuilds the schema while keeping the listen history rows.
     */
    public static class DatabaseOpenHelper extends DaoMaster.OpenHelper {

        public DatabaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The second argument is greenDAO's if-not-exists flag, so running this on a file that
            // already has some tables does not fail on them.
            DaoMaster.createAllTables(db, true);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every table is dropped and recreated, except that LISTEN_HISTORY rows survive
            // through a staging copy made before the drop and renamed back afterwards.
            Log.i("greenDAO", "Upgrading schema from version " +
                    oldVersion + " to " + newVersion + " by dropping all tables");
            // Makes sure the source table exists, so the INSERT ... SELECT below works even on a
            // database that never had listen history. An empty table simply copies zero rows.
            db.execSQL("CREATE TABLE IF NOT EXISTS 'LISTEN_HISTORY' ('ID' INTEGER PRIMARY KEY NOT NULL UNIQUE ,'NAME' TEXT,'COVER_URL' TEXT,'SOUND_URL' TEXT,'LISTEN_POSITION' INTEGER,'TYPE' INTEGER,'COLLECTION_ID' INTEGER,'COUNT' INTEGER,'NEW_COUNT' INTEGER,'CREATE_TIME' INTEGER,'TIME' INTEGER);");
            // The staging table that receives the copied rows. It is created without IF NOT
            // EXISTS, so it requires that no LISTEN_HISTORY2 table is present when the upgrade
            // starts.
            db.execSQL("CREATE TABLE 'LISTEN_HISTORY2' ('ID' INTEGER PRIMARY KEY NOT NULL UNIQUE ,'NAME' TEXT,'COVER_URL' TEXT,'SOUND_URL' TEXT,'LISTEN_POSITION' INTEGER,'TYPE' INTEGER,'COLLECTION_ID' INTEGER,'COUNT' INTEGER,'NEW_COUNT' INTEGER,'CREATE_TIME' INTEGER,'TIME' INTEGER);");
            // Copies every listen history row across the same eleven columns, so ids, positions
            // and timestamps carry over unchanged.
            db.execSQL("INSERT INTO LISTEN_HISTORY2 (ID, NAME, COVER_URL, SOUND_URL, LISTEN_POSITION, TYPE,  COLLECTION_ID, COUNT, NEW_COUNT, CREATE_TIME, TIME) " +
                    "  SELECT ID, NAME, COVER_URL, SOUND_URL, LISTEN_POSITION, TYPE,  COLLECTION_ID, COUNT, NEW_COUNT, CREATE_TIME, TIME FROM LISTEN_HISTORY ;");
            // The staging copy has to survive this step, because its rows are the ones restored
            // under the original name below.
            DaoMaster.dropAllTables(db, true);
            // The rename that follows needs the LISTEN_HISTORY name to be free once this call
            // returns.
            DaoMaster.createAllTablesNoListenHistory(db, true);
            // The staged copy takes the LISTEN_HISTORY name, so the table ends up with this
            // eleven-column layout and its old rows.
            db.execSQL("ALTER TABLE LISTEN_HISTORY2 RENAME TO LISTEN_HISTORY");
        }
    }

    /**
     * 核心层一般不需要这个。
     */
    public synchronized DaoMaster getDaoMaster() {
        // This lazy path is taken when no switch method has set the master yet. It picks the file
        // by whether the login marker file exists under the user cache path. For example, a marker
        // present with login name 42 opens kada_42, and no marker opens kada.
        if (mDaoMaster == null) {
            boolean isLogining = false;

            String filePath = KaDaApplication.getUserCachePath() + File.separator + UserService.USER_LOGIN_FILE_NAME;
            isLogining = FileUtils.fileExist(filePath);
            DaoMaster.OpenHelper helper = null;
            if (isLogining) {
                // The stored login name becomes the suffix, and it must equal the id passed to
                // loadUserDatabase for both paths to reach the same file.
                String userId = UserService.getInstance().getUserLoginName();
                helper = new DatabaseOpenHelper(KaDaApplication.getInstance(), DATABASE_NAME + "_" + userId, null);
            } else {
                helper = new DatabaseOpenHelper(KaDaApplication.getInstance(), DATABASE_NAME, null);
            }

            SQLiteDatabase db = helper.getWritableDatabase();
            mDaoMaster = new DaoMaster(db);
        }
        return mDaoMaster;
    }

    /**
     * 核心层一般不需要这个。
     */
    public synchronized DaoSession getDaoSession() {
        // Builds the session from the master on first use. Both getters lock the same instance, so
        // the db thread and a caller thread cannot each build their own session at the same
        // moment.
        if (mDaoSession == null) {
            if (mDaoMaster == null) {
                mDaoMaster = getDaoMaster();
            }
            mDaoSession = mDaoMaster.newSession();
        }
        return mDaoSession;
    }

    /**
     * Starts the db thread and binds the handler to its looper. HandlerThread.getLooper blocks
     * until the looper is prepared, so the handler can be used as soon as this returns.
     */
    private void checkThread() {
        if (mThread == null) {
            mThread = new HandlerThread("db-thread");
            mThread.start();
            mHandler = new SafeHandler(mThread.getLooper());
        }
    }

    /**
     * Every accessor follows the same pattern: it makes sure the db thread exists, then builds its
     * manager once around the shared handler.
     */
    public ReadingHistoryDBManager historyDB() {
        checkThread();
        if (mReadingHistoryDBManager == null) {
            mReadingHistoryDBManager = new ReadingHistoryDBManager(mHandler);
        }
        return mReadingHistoryDBManager;
    }

    public TrackingDBManager trackingDB() {
        checkThread();
        if (mTrackingDBManager == null) {
            mTrackingDBManager = new TrackingDBManager(mHandler);
        }
        return mTrackingDBManager;
    }

    public ReadingStatDBManager readingStatDB() {
        checkThread();
        if (mReadingStatDBManager == null) {
            mReadingStatDBManager = new ReadingStatDBManager(mHandler);
        }
        return mReadingStatDBManager;
    }

    public MedalDBManager medalDB() {
        checkThread();
        if (mMedalDBManager == null) {
            mMedalDBManager = new MedalDBManager(mHandler);
        }
        return mMedalDBManager;
    }

    public ListenHistoryDBManager listenhistoryDB(){
        checkThread();
        if(mListenHistoryDBManager == null){
            mListenHistoryDBManager = new ListenHistoryDBManager(mHandler);
        }
        return mListenHistoryDBManager;
    }

    public CollectionHistoryDBManager collectionhistoryDB(){
        checkThread();
        if(mCollectionHistoryDBManager == null){
            mCollectionHistoryDBManager = new CollectionHistoryDBManager(mHandler);
        }
        return mCollectionHistoryDBManager;
    }

    /**
     * Reads run synchronously on the caller's thread against whatever session is current. Writes
     * are posted to the db thread and return before they have run.
     */
    public static class MedalDBManager {

        private Handler mHandler;

        public MedalDBManager(Handler handler) {
            mHandler = handler;
        }

        /**
         * Counts received medals. It returns 0 instead of querying if the session yields no dao.
         */
        public long grantedModalNum() {
            MedalDao dao = getInstance().getDaoSession().getMedalDao();
            if (dao != null) {
                return dao.queryBuilder().where(MedalDao.Properties.Receive.eq(true)).count();
            }
            return 0;
        }

        /**
         * Received medals ordered by receive time, oldest first, which is the reverse of
         * grantedMedals.
         */
        public List<Medal> grantedModalsAsc() {
            return getInstance().getDaoSession().getMedalDao().queryBuilder().where(MedalDao.Properties.Receive.eq(true)).orderAsc(MedalDao.Properties.ReceiveTime).build().list();
        }

        public List<Medal> grantedMedals() {
            return grantedMedals(-1);
        }

        /**
         * A limit of zero or less means no limit. For example, 3 returns the three most recently
         * received medals, while 0 or -1 returns all of them.
         */
        public List<Medal> grantedMedals(int limit) {
            MedalDao dao = getInstance().getDaoSession().getMedalDao();
            Query<Medal> query;
            if (limit > 0) {
                query = dao.queryBuilder().where(MedalDao.Properties.Receive.eq(true)).limit(limit).orderDesc(MedalDao.Properties.ReceiveTime).build();
            } else {
                query = dao.queryBuilder().where(MedalDao.Properties.Receive.eq(true)).orderDesc(MedalDao.Properties.ReceiveTime).build();
            }
            return query.list();
        }

        public long count() {
            MedalDao dao = getInstance().getDaoSession().getMedalDao();
            if (dao != null) {
                return dao.queryBuilder().count();
            }
            return 0;
        }

        /**
         * Returns the first row with this medal id, or null when no row matches.
         */
        public Medal queryOne(long medalId) {
            List<Medal> list = getInstance().getDaoSession().getMedalDao().queryBuilder().where(MedalDao.Properties.MedalId.eq(medalId)).build().list();
            return list != null && list.size() > 0 ? list.get(0) : null;
        }

        public List<Medal> query() {
            return getInstance().getDaoSession().getMedalDao().queryBuilder().build().list();
        }

        /**
         * The object is written in whatever state it has when the Runnable runs. Changes made to
         * it after this call, but before the write, are saved as well.
         */
        public void refresh(final Medal medal) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    MedalDao dao = getInstance().getDaoSession().getMedalDao();
                    dao.insertOrReplace(medal);
                }
            });
        }

        /**
         * Posts one Runnable per medal instead of one transaction, so the rows are stored one by
         * one in list order.
         */
        public void refresh(List<Medal> list) {
            for (Medal m : list) {
                refresh(m);
            }
        }

        /**
         * Medals that are received but not yet submitted, newest first. saveMedalsHasSubmit writes
         * the flag that removes them from this list.
         */
        public List<Medal> noSubmitMedals() {
            return getInstance().getDaoSession().getMedalDao().queryBuilder().where(MedalDao.Properties.Receive.eq(true), MedalDao.Properties.HasSubmit.eq(false)).orderDesc(MedalDao.Properties.ReceiveTime).build().list();
        }

        /**
         * Sets the flag on each passed object on the db thread, then updates its row by key. The
         * caller's objects are changed too, not just the stored rows.
         */
        public void saveMedalsHasSubmit(final List<Medal> list, final boolean hasSubmit) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    MedalDao dao = DatabaseManager.getInstance().getDaoSession().getMedalDao();
                    for (Medal m : list) {
                        m.setHasSubmit(hasSubmit);
                        dao.update(m);
                    }
                }
            });
        }

        /**
         * Medals not yet received, in no particular order.
         */
        public List<Medal> noGrantedMedals() {
            MedalDao dao = getInstance().getDaoSession().getMedalDao();
            QueryBuilder<Medal> qb = dao.queryBuilder();
            Query<Medal> query = qb.where(MedalDao.Properties.Receive.eq(false)).build();
            return query.list();
        }

        /**
         * 获取新勋章。包括：
         * 1.未获得得勋章
         * 2.已获得但未显示的新勋章
         *
         * @return 未获得需要显示的新勋章
         */
        public List<Medal> noGrantedMedalsOrNoDisplayed() {
            // A medal matches if either flag is false. A medal that has not been received is
            // therefore included whatever its Displayed value, and a received one only if it has
            // not been displayed.
            MedalDao dao = getInstance().getDaoSession().getMedalDao();
            QueryBuilder<Medal> qb = dao.queryBuilder();
            final Query<Medal> query = qb.where(qb.or(MedalDao.Properties.Receive.eq(false), MedalDao.Properties.Displayed.eq(false))).build();
            return query.list();
        }

    }

    public static class ListenHistoryDBManager{

            private Handler mHandler;

            public ListenHistoryDBManager(Handler handler) {
                mHandler = handler;
            }

            /**
             * The instance and its session are fetched when the Runnable runs. A write posted
             * before a database switch but run after it therefore lands in the new database.
             */
            public void refresh(final ListenHistory listenHistory) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DatabaseManager databaseManager = getInstance();
                        if (databaseManager != null) {
                            ListenHistoryDao dao = getInstance().getDaoSession().getListenHistoryDao();
                            dao.insertOrReplace(listenHistory);
                        }
                    }
                });
            }

            /**
             * Posts each row separately in list order; an empty list posts nothing.
             */
            public void refresh(final List<ListenHistory> list) {
                for (final ListenHistory history:list) {
                    refresh(history);
                }
            }

            /**
             * True when any row has this id.
             */
            public boolean exist(final int id) {
                ListenHistoryDao dao = DatabaseManager.getInstance().getDaoSession().getListenHistoryDao();
                if (dao != null){
                    return dao.queryBuilder().where(ListenHistoryDao.Properties.Id.eq(id)).count() > 0;
                }
                return false;
            }

            public List<ListenHistory> query() {
                return  query(-1);
            }

            /**
             * A limit of zero or more is applied as given, so 0 yields an empty list and a
             * negative value means all rows. Only rows with CollectionId 0 are returned, newest
             * CreateTime first.
             */
            public List<ListenHistory> query(final int limit){
                ListenHistoryDao dao = DatabaseManager.getInstance().getDaoSession().getListenHistoryDao();
                Query<ListenHistory> query;
                if (limit >= 0) {
                    query = dao.queryBuilder().limit(limit).where(ListenHistoryDao.Properties.CollectionId.eq(0)).orderDesc(ListenHistoryDao.Properties.CreateTime).build();
                }else{
                    query = dao.queryBuilder().where(ListenHistoryDao.Properties.CollectionId.eq(0)).orderDesc(ListenHistoryDao.Properties.CreateTime).build();
                }
                return query.list();
            }

            /**
             * Returns the row with this id, or null when none matches.
             */
            public ListenHistory queryOne(int id){
                Query<ListenHistory> query = DatabaseManager.getInstance().getDaoSession().getListenHistoryDao().queryBuilder().where(ListenHistoryDao.Properties.Id.eq(id)).build();
                return query.list() != null && query.list().size() > 0 ? query.list().get(0) : null;
            }

            /**
             * Rows with Type 2, newest first. A failing query is printed and yields null instead
             * of throwing, so callers must handle a null list.
             */
            public List<ListenHistory> queryCollection() {
                Query<ListenHistory> query = DatabaseManager.getInstance().getDaoSession().getListenHistoryDao().queryBuilder().where(ListenHistoryDao.Properties.Type.eq(2)).orderDesc(ListenHistoryDao.Properties.CreateTime).build();
                List<ListenHistory> list = null;
                try {
                    list = query.list();
                }catch (Exception e){
                    e.printStackTrace();
                }
                return list;

            }

            /**
             * Counts only rows whose Type is 1, which is a different filter from query(), which
             * selects on CollectionId.
             */
            public long count() {
                ListenHistoryDao dao = DatabaseManager.getInstance().getDaoSession().getListenHistoryDao();
                if (dao != null) {
                    return dao.queryBuilder().where(ListenHistoryDao.Properties.Type.eq(1)).count();
                }
                return 0;
            }

            /**
             * True when any row has this id.
             */
            public boolean exist(final int id, final boolean firstFinished) {
                ListenHistoryDao dao = DatabaseManager.getInstance().getDaoSession().getListenHistoryDao();
                return dao.queryBuilder().where(ListenHistoryDao.Properties.Id.eq(id)).orderDesc(ListenHistoryDao.Properties.CreateTime).count() > 0;
            }

            public long totalReadingComplete() {
                return 0;
            }

            public long totalReadingTimes() {
                return 0;
            }

            /**
             * Clears every listen history row on the db thread, after any writes posted earlier.
             */
            public void deleteAll() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DatabaseManager.getInstance().getDaoSession().getListenHistoryDao().deleteAll();
                    }
                });
            }

            /**
             * Deletes the row by the entity's key on the db thread.
             */
            public void delete(final ListenHistory history) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ListenHistoryDao dao = DatabaseManager.getInstance().getDaoSession().getListenHistoryDao();
                        if (dao != null){
                            dao.delete(history);
                        }
                    }
                });
            }

            /**
             * Deletes the whole list in one transaction, unlike refresh, which posts each row on
             * its own.
             */
            public void delete(final List<ListenHistory> list) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ListenHistoryDao dao = DatabaseManager.getInstance().getDaoSession().getListenHistoryDao();
                        if (dao != null){
                            dao.deleteInTx(list);
                        }
                    }
                });
            }


    }

    /**
     * Reads are synchronous on the caller's thread, and writes are posted to the db thread.
     */
    public static class CollectionHistoryDBManager{

        private Handler mHandler;

        public CollectionHistoryDBManager(Handler handler) {
            mHandler = handler;
        }

        /**
         * The upsert goes to whichever database is current when the Runnable runs.
         */
        public void refresh(final CollectionHistory collectionHistory) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    DatabaseManager databaseManager = getInstance();
                    if (databaseManager != null) {
                        CollectionHistoryDao dao = getInstance().getDaoSession().getCollectionHistoryDao();
                        dao.insertOrReplace(collectionHistory);
                    }
                }
            });
        }

        public void refresh(final List<CollectionHistory> list) {
            for (final CollectionHistory history:list) {
                refresh(history);
            }
        }

        /**
         * True when any row has this id, whatever its type.
         */
        public boolean exist(final int id) {
            CollectionHistoryDao dao = getInstance().getDaoSession().getCollectionHistoryDao();
            if (dao != null){
                return dao.queryBuilder().where(CollectionHistoryDao.Properties.Id.eq(id)).count() > 0;
            }
            return false;
        }

        public List<CollectionHistory> query() {
            return  query(-1);
        }

        /**
         * Applies no filter and no order, so rows come back in the order SQLite returns them. A
         * limit of zero or more applies, and a negative value means all rows.
         */
        public List<CollectionHistory> query(final int limit){
            CollectionHistoryDao dao = DatabaseManager.getInstance().getDaoSession().getCollectionHistoryDao();
            Query<CollectionHistory> query;
            if (limit >= 0) {
                query = dao.queryBuilder().limit(limit).build();
            }else{
                query = dao.queryBuilder().build();
            }
            return query.list();
        }

        /**
         * Both id and type must match, so a row with this id but another type gives null.
         */
        public CollectionHistory queryOne(int id, int type){
            Query<CollectionHistory> query = DatabaseManager.getInstance().getDaoSession().getCollectionHistoryDao().queryBuilder().where(CollectionHistoryDao.Properties.Id.eq(id),CollectionHistoryDao.Properties.Type.eq(type)).build();
            return query.list() != null && query.list().size() > 0 ? query.list().get(0) : null;
        }

        /**
         * Counts only rows whose Type is 1.
         */
        public long count() {
            CollectionHistoryDao dao = getInstance().getDaoSession().getCollectionHistoryDao();
            if (dao != null) {
                return dao.queryBuilder().where(CollectionHistoryDao.Properties.Type.eq(1)).count();
            }
            return 0;
        }



        public void delete(final CollectionHistory history) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    CollectionHistoryDao dao = DatabaseManager.getInstance().getDaoSession().getCollectionHistoryDao();
                    if (dao != null){
                        dao.delete(history);
                    }
                }
            });
        }

        /**
         * Removes the whole list in a single transaction on the db thread.
         */
        public void delete(final List<CollectionHistory> list) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    CollectionHistoryDao dao = DatabaseManager.getInstance().getDaoSession().getCollectionHistoryDao();
                    if (dao != null){
                        dao.deleteInTx(list);
                    }
                }
            });
        }


    }

    /**
     * Reading history is keyed here by BookId for reads. Writes are upserts posted to the db
     * thread.
     */
    public static class ReadingHistoryDBManager {

        private Handler mHandler;

        public ReadingHistoryDBManager(Handler handler) {
            mHandler = handler;
        }

        /**
         * Runs on the db thread against the session that is current at run time.
         */
        public void refresh(final ReadingHistory readingHistory) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    DatabaseManager databaseManager = getInstance();
                    if (databaseManager != null) {
                        ReadingHistoryDao dao = getInstance().getDaoSession().getReadingHistoryDao();
                        dao.insertOrReplace(readingHistory);
                    }
                }
            });
        }

        public void refresh(final List<ReadingHistory> list) {
            for (final ReadingHistory history:list) {
                refresh(history);
            }
        }

        /**
         * True when any row has this book id.
         */
        public boolean exist(final int bookId) {
            ReadingHistoryDao dao = DatabaseManager.getInstance().getDaoSession().getReadingHistoryDao();
            if (dao != null){
                return dao.queryBuilder().where(ReadingHistoryDao.Properties.BookId.eq(bookId)).count() > 0;
            }
            return false;
        }

        /**
         * Matches on BookId and returns the first such row, or null when none matches.
         */
        public ReadingHistory queryOne(int id){
            Query<ReadingHistory> query = DatabaseManager.getInstance().getDaoSession().getReadingHistoryDao().queryBuilder().where(ReadingHistoryDao.Properties.BookId.eq(id)).build();
            return query.list() != null && query.list().size() > 0 ? query.list().get(0) : null;
        }

        public List<ReadingHistory> query() {
           return  query(-1);
        }

        /**
         * Newest LastReadTime first. A limit of zero or more applies as given, and a negative
         * value returns every row.
         */
        public List<ReadingHistory> query(final int limit){
            ReadingHistoryDao dao = DatabaseManager.getInstance().getDaoSession().getReadingHistoryDao();
            Query<ReadingHistory> query;
            if (limit >= 0) {
                query = dao.queryBuilder().limit(limit).orderDesc(ReadingHistoryDao.Properties.LastReadTime).build();
            }else{
                query = dao.queryBuilder().orderDesc(ReadingHistoryDao.Properties.LastReadTime).build();
            }
            return query.list();
        }

        /**
         * Counts every reading history row with no filter.
         */
        public long count() {
            ReadingHistoryDao dao = DatabaseManager.getInstance().getDaoSession().getReadingHistoryDao();
            if (dao != null) {
                return dao.queryBuilder().count();
            }
            return 0;
        }

        /**
         * True when the book has a row whose Status equals the finished constant from
         * ReadingHistoryInfo.
         */
        public boolean exist(final int bookId, final boolean firstFinished) {
            ReadingHistoryDao dao = DatabaseManager.getInstance().getDaoSession().getReadingHistoryDao();
            return dao.queryBuilder().where(ReadingHistoryDao.Properties.BookId.eq(bookId),ReadingHistoryDao.Properties.Status.eq(ReadingHistoryInfo.READING_HISTORY_STATUS_FINISH)).orderDesc(ReadingHistoryDao.Properties.LastReadTime).count() > 0;
        }

        public long totalReadingComplete() {
            return 0;
        }

        public long totalReadingTimes() {
            return 0;
        }

        /**
         * Clears all reading history on the db thread, after any writes already queued.
         */
        public void deleteAll() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    DatabaseManager.getInstance().getDaoSession().getReadingHistoryDao().deleteAll();
                }
            });
        }

        public void delete(final ReadingHistory history) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ReadingHistoryDao dao = DatabaseManager.getInstance().getDaoSession().getReadingHistoryDao();
                    if (dao != null){
                        dao.delete(history);
                    }
                }
            });
        }

        /**
         * Deletes the list in one transaction on the db thread.
         */
        public void delete(final List<ReadingHistory> list) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ReadingHistoryDao dao = DatabaseManager.getInstance().getDaoSession().getReadingHistoryDao();
                    if (dao != null){
                        dao.deleteInTx(list);
                    }
                }
            });
        }

    }

    /**
     * Stores tracking rows. Writes are posted to the db thread and reads run on the caller's
     * thread.
     */
    public static class TrackingDBManager {
        private Handler mHandler;

        public TrackingDBManager(Handler handler) {
            mHandler = handler;
        }

        /**
         * Upserts one row on the db thread, replacing any row with the same key.
         */
        public void save(final Tracking tracking) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    DatabaseManager databaseManager = getInstance();
                    if (databaseManager != null) {
                        TrackingDao dao = DatabaseManager.getInstance().getDaoSession().getTrackingDao();
                        dao.insertOrReplace(tracking);
                    }
                }
            });
        }

        /**
         * Upserts the whole list in one transaction, which is a single posted Runnable instead of
         * one per row.
         */
        public void save(final List<Tracking> list) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    DatabaseManager databaseManager = getInstance();
                    if (databaseManager != null) {
                        DatabaseManager.getInstance().getDaoSession().getTrackingDao().insertOrReplaceInTx(list);
                    }
                }
            });
        }

        /**
         * Counts rows of the given type.
         */
        public long count(int type) {
            TrackingDao dao = DatabaseManager.getInstance().getDaoSession().getTrackingDao();
            if (dao != null) {
                return dao.queryBuilder().where(TrackingDao.Properties.Type.eq(type)).count();
            }
            return 0;
        }

        /**
         * Rows of every type, newest CreateTime first. A limit of zero or more applies, and a
         * negative value means no limit.
         */
        public List<Tracking> query(int limit) {
            TrackingDao dao = DatabaseManager.getInstance().getDaoSession().getTrackingDao();
            Query<Tracking> query;
            if (limit >= 0) {
                query = dao.queryBuilder().limit(limit).orderDesc(TrackingDao.Properties.CreateTime).build();
            } else {
                query = dao.queryBuilder().orderDesc(TrackingDao.Properties.CreateTime).build();
            }
            return query.list();
        }

        /**
         * The same as query(int), but restricted to one type. For example, type 2 with limit 10
         * returns the ten newest type-2 rows.
         */
        public List<Tracking> query(int type, int limit) {
            TrackingDao dao = DatabaseManager.getInstance().getDaoSession().getTrackingDao();
            Query<Tracking> query;
            if (limit >= 0) {
                query = dao.queryBuilder().where(TrackingDao.Properties.Type.eq(type)).limit(limit).orderDesc(TrackingDao.Properties.CreateTime).build();
            } else {
                query = dao.queryBuilder().where(TrackingDao.Properties.Type.eq(type)).orderDesc(TrackingDao.Properties.CreateTime).build();
            }
            return query.list();
        }

        /**
         * Deletes the list in one transaction on the db thread.
         */
        public void delete(final List<Tracking> list) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    TrackingDao dao = DatabaseManager.getInstance().getDaoSession().getTrackingDao();
                    if (dao != null) {
                        dao.deleteInTx(list);
                    }
                }
            });
        }

    }

    /**
     * Called on the main thread after each reading-stat write has been stored.
     */
    public static interface ReadingStatDBChangedListener {
        public void handleReadingStatDBRefreshed();
    }

    /**
     * Holds listeners through weak references, so registering one does not keep it alive. Entries
     * whose listener has been collected are skipped when the list is read, but they stay in the
     * list.
     */
    public static class ReadingStatDBManager {

        private List<WeakReference<ReadingStatDBChangedListener>> listeners = new ArrayList<WeakReference<ReadingStatDBChangedListener>>();

        /**
         * Returns a new list holding strong references to the listeners that are still alive.
         * Changing it does not affect the registered list.
         */
        public List<ReadingStatDBChangedListener> getListeners() {
            List<ReadingStatDBChangedListener> listenersTemp = new ArrayList<ReadingStatDBChangedListener>();
            for (WeakReference<ReadingStatDBChangedListener> listener : listeners) {
                if (listener.get() != null) {
                    listenersTemp.add(listener.get());
                }
            }
            return listenersTemp;
        }

        private Handler mHandler;

        public ReadingStatDBManager(Handler handler) {
            mHandler = handler;
        }

        /**
         * Built when the manager is constructed, using SafeHandler's no-argument constructor. Once
         * recycle has set it to null, getMainThreadHandler rebuilds it on the main looper.
         */
        SafeHandler mMainThreadHandler = new SafeHandler();

        /**
         * Notification follows the upsert inside the same Runnable. Listeners are therefore told
         * only after the row is written, even though they run later on the main thread.
         */
        public void refresh(final ReadingStat readingStat) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    DatabaseManager databaseManager = getInstance();
                    if (databaseManager != null) {
                        ReadingStatDao dao = DatabaseManager.getInstance().getDaoSession().getReadingStatDao();
                        dao.insertOrReplace(readingStat);
                    }
                    notifyAllListeners();
                }
            });
        }

        /**
         * Counts reading history rows, not reading-stat rows, whose Status equals the given value.
         */
        public long count(int type) {
            ReadingHistoryDao dao = DatabaseManager.getInstance().getDaoSession().getReadingHistoryDao();
            if (dao != null) {
                return dao.queryBuilder().where(ReadingHistoryDao.Properties.Status.eq(type)).count();
            }
            return 0;
        }

        /**
         * True when the book has a stat row that is not a listen row and is marked finished.
         */
        public boolean hasReadingFinished(int bookId) {
            ReadingStatDao dao = getInstance().getDaoSession().getReadingStatDao();
            return dao.queryBuilder().where(ReadingStatDao.Properties.Listen.eq(false), ReadingStatDao.Properties.Finished.eq(true), ReadingStatDao.Properties.BookId.eq(bookId)).count() > 0;
        }

        /**
         * True when the book has any stat row that is not a listen row.
         */
        public boolean hasReadingBook(int id) {
            ReadingStatDao dao = getInstance().getDaoSession().getReadingStatDao();
            return dao.queryBuilder().where(ReadingStatDao.Properties.Listen.eq(false), ReadingStatDao.Properties.BookId.eq(id)).count() > 0;
        }

        /**
         * The Listen flag separates reading rows from listening rows, and this checks for any
         * reading row.
         */
        public boolean hasReadingBooks() {
            ReadingStatDao dao = getInstance().getDaoSession().getReadingStatDao();
            return dao.queryBuilder().where(ReadingStatDao.Properties.Listen.eq(false)).count() > 0;
        }

        public boolean hasListenedBooks() {
            ReadingStatDao dao = getInstance().getDaoSession().getReadingStatDao();
            return dao.queryBuilder().where(ReadingStatDao.Properties.Listen.eq(true)).count() > 0;
        }

        /**
         * Counts stat rows whose Listen flag is true.
         */
        public long listenBooksCount() {
            ReadingStatDao dao = getInstance().getDaoSession().getReadingStatDao();
            return dao.queryBuilder().where(ReadingStatDao.Properties.Listen.eq(true)).count();
        }

        public long test() {
            ReadingStatDao mReadingStatDao = getInstance().getDaoSession().getReadingStatDao();
            return  0;
        }

        /**
         * The text is used as a raw WHERE part of the select, with no bound arguments, so the
         * caller supplies complete SQL after the column list.
         */
        public List<ReadingStat> queryRawCreate(String where) {
            ReadingStatDao dao = getInstance().getDaoSession().getReadingStatDao();
            Query<ReadingStat> query = dao.queryRawCreate(where);
            return query.list();
        }
        public long queryRawCreateSum(String where) {
            return 0;
        }

        public List<ReadingStat> query() {
            ReadingStatDao dao = getInstance().getDaoSession().getReadingStatDao();
            Query<ReadingStat> query = dao.queryBuilder().build();
            return query.list();
        }

        /**
         * Looks up the stat row for one date value. If several rows share the date, limit 1
         * returns just the first, and it returns null when there are none.
         */
        public ReadingStat query(long currentDate) {
            ReadingStatDao dao = DatabaseManager.getInstance().getDaoSession().getReadingStatDao();
            final Query<ReadingStat> query = dao.queryBuilder().where(ReadingStatDao.Properties.Date.eq(currentDate)).limit(1).build();
            List<ReadingStat> list = query.list();
            return list != null && list.size() > 0 ? list.get(0) : null;
        }

        /**
         * Compares by identity against live entries, so calling this twice with the same listener
         * registers it once.
         */
        public synchronized void addListener(ReadingStatDBChangedListener listener) {
            boolean exist = false;
            for (WeakReference<ReadingStatDBChangedListener> tmp : listeners) {
                if (tmp.get() == listener) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                listeners.add(new WeakReference<ReadingStatDBChangedListener>(listener));
            }
        }

        /**
         * Removes the first entry that holds this listener. Breaking right after the remove stops
         * the for-each, which would otherwise throw ConcurrentModificationException on its next
         * step.
         */
        public synchronized void removeListener(ReadingStatDBChangedListener listener) {
            for (WeakReference<ReadingStatDBChangedListener> tmp : listeners) {
                if (tmp.get() == listener) {
                    listeners.remove(tmp);
                    break;
                }
            }
        }

        /**
         * Moves the callbacks to the main thread. The snapshot is taken under the manager's lock
         * so that add and remove cannot change the list mid-copy, and the listeners are then
         * called outside the lock.
         */
        protected synchronized void notifyAllListeners() {
            getMainThreadHandler().post(new Runnable() {

                @Override
                public void run() {
                    List<ReadingStatDBChangedListener> snapshot;
                    synchronized (ReadingStatDBManager.this) {
                        snapshot = getListeners();
                    }
                    for (ReadingStatDBChangedListener listener : snapshot) {
                        listener.handleReadingStatDBRefreshed();
                    }
                }
            });
        }

        /**
         * Recreates the handler on the main looper if recycle has cleared it, so a notification
         * after recycle still gets delivered.
         */
        protected SafeHandler getMainThreadHandler() {
            if (mMainThreadHandler == null) {
                mMainThreadHandler = new SafeHandler(Looper.getMainLooper());
            }
            return mMainThreadHandler;
        }

        /**
         * Destroys the main-thread handler and drops every registered listener.
         */
        public void recycle() {
            if (mMainThreadHandler != null) {
                mMainThreadHandler.destroy();
                mMainThreadHandler = null;
            }
            listeners.clear();
        }

    }

    /**
     * Tears down in order: the db thread, the session, the database, the reading-stat manager and
     * finally the singleton, so the next getInstance() starts with no thread, session or open
     * database.
     */
    public void recycle() {
        if (mThread != null) {
            try {
                // quit() discards messages still waiting in the queue, so writes posted but not
                // yet run are dropped. A write already running is waited for, and the database is
                // closed afterwards.
                mThread.quit();
                // join waits for the thread to exit. An interruption is printed, and teardown
                // continues with the handler and the session.
                mThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // The handler is destroyed only once the thread has stopped. Both fields are then
            // nulled so checkThread would start a new thread.
            mHandler.destroy();
            mHandler = null;
            mThread = null;
        }

        if (mDaoSession != null) {
            // Drops the session's cached entities before the database underneath it is closed.
            mDaoSession.clear();
            mDaoSession = null;
        }
        if (mDaoMaster != null) {
            mDaoMaster.getDatabase().close();
            mDaoMaster = null;
        }
        // Releases the main-thread handler and the listener list held by the reading-stat manager.
        if (mReadingStatDBManager != null) {
            mReadingStatDBManager.recycle();
            mReadingStatDBManager = null;
        }
        // Clearing the singleton makes the next getInstance() build a new manager that opens its
        // database lazily.
        sInstance = null;
    }
}
