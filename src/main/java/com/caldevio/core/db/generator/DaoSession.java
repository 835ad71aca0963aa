/*
 * Builds one greenDAO session over a database. For each of the six entity types it clones the
 * shared DaoConfig, gives the clone an identity scope of the requested type, creates the DAO on
 * it, and registers that DAO under its entity class. The getters hand out these DAOs, and clear()
 * empties every identity scope.
 */
package com.caldevio.core.db.generator;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig readingHistoryDaoConfig;
    private final DaoConfig trackingDaoConfig;
    private final DaoConfig readingStatDaoConfig;
    private final DaoConfig medalDaoConfig;
    private final DaoConfig listenHistoryDaoConfig;
    private final DaoConfig collectionHistoryDaoConfig;

    private final ReadingHistoryDao readingHistoryDao;
    private final TrackingDao trackingDao;
    private final ReadingStatDao readingStatDao;
    private final MedalDao medalDao;
    private final ListenHistoryDao listenHistoryDao;
    private final CollectionHistoryDao collectionHistoryDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning lets the identity scope set up next belong to this session rather than to the
        // shared map entry. The map needs an entry for each of the six DAO classes, or get returns
        // null and clone throws.
        readingHistoryDaoConfig = daoConfigMap.get(ReadingHistoryDao.class).clone();
        readingHistoryDaoConfig.initIdentityScope(type);

        trackingDaoConfig = daoConfigMap.get(TrackingDao.class).clone();
        trackingDaoConfig.initIdentityScope(type);

        readingStatDaoConfig = daoConfigMap.get(ReadingStatDao.class).clone();
        readingStatDaoConfig.initIdentityScope(type);

        medalDaoConfig = daoConfigMap.get(MedalDao.class).clone();
        medalDaoConfig.initIdentityScope(type);

        listenHistoryDaoConfig = daoConfigMap.get(ListenHistoryDao.class).clone();
        listenHistoryDaoConfig.initIdentityScope(type);

        collectionHistoryDaoConfig = daoConfigMap.get(CollectionHistoryDao.class).clone();
        collectionHistoryDaoConfig.initIdentityScope(type);

        // DAOs are created only after every config has its identity scope, and each gets this
        // session as its owner.
        readingHistoryDao = new ReadingHistoryDao(readingHistoryDaoConfig, this);
        trackingDao = new TrackingDao(trackingDaoConfig, this);
        readingStatDao = new ReadingStatDao(readingStatDaoConfig, this);
        medalDao = new MedalDao(medalDaoConfig, this);
        listenHistoryDao = new ListenHistoryDao(listenHistoryDaoConfig, this);
        collectionHistoryDao = new CollectionHistoryDao(collectionHistoryDaoConfig, this);

        // Registration lets the session's generic entity operations find the right DAO from an
        // entity's class.
        registerDao(ReadingHistory.class, readingHistoryDao);
        registerDao(Tracking.class, trackingDao);
        registerDao(ReadingStat.class, readingStatDao);
        registerDao(Medal.class, medalDao);
        registerDao(ListenHistory.class, listenHistoryDao);
        registerDao(CollectionHistory.class, collectionHistoryDao);
    }
    
    public void clear() {
        // Dropping cached instances makes later loads build fresh entities from the database
        // instead of returning previously loaded objects.
        readingHistoryDaoConfig.getIdentityScope().clear();
        trackingDaoConfig.getIdentityScope().clear();
        readingStatDaoConfig.getIdentityScope().clear();
        medalDaoConfig.getIdentityScope().clear();
        listenHistoryDaoConfig.getIdentityScope().clear();
        collectionHistoryDaoConfig.getIdentityScope().clear();
    }

    public ReadingHistoryDao getReadingHistoryDao() {
        return readingHistoryDao;
    }

    public TrackingDao getTrackingDao() {
        return trackingDao;
    }

    public ReadingStatDao getReadingStatDao() {
        return readingStatDao;
    }

    public MedalDao getMedalDao() {
        return medalDao;
    }

    public ListenHistoryDao getListenHistoryDao() {
        return listenHistoryDao;
    }

    public CollectionHistoryDao getCollectionHistoryDao() {
        return collectionHistoryDao;
    }

}
