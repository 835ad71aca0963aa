/*
 * Maps CollectionHistory entities to the COLLECTION_HISTORY table for greenDAO, with an ID primary
 * key plus nullable INDEX_ID and TYPE columns. createTable and dropTable issue the schema SQL, and
 * bindValues writes an entity into a prepared statement. readKey and the two readEntity methods
 * read a cursor row back. Column positions in Properties, the CREATE statement, the bind indexes
 * and the cursor offsets must stay in step, or values land in the wrong columns.
 */
package com.caldevio.core.db.generator;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "COLLECTION_HISTORY".
*/
public class CollectionHistoryDao extends AbstractDao<CollectionHistory, Long> {

    public static final String TABLENAME = "COLLECTION_HISTORY";

    /**
     * Properties of entity CollectionHistory.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, long.class, "id", true, "ID");
        public final static Property IndexId = new Property(1, Long.class, "indexId", false, "INDEX_ID");
        public final static Property Type = new Property(2, Integer.class, "type", false, "TYPE");
    };


    public CollectionHistoryDao(DaoConfig config) {
        super(config);
    }
    
    public CollectionHistoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // against an existing schema does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'COLLECTION_HISTORY' (" +
                "'ID' INTEGER PRIMARY KEY NOT NULL UNIQUE ," + // 0: id
                "'INDEX_ID' INTEGER," + // 1: indexId
                "'TYPE' INTEGER);"); // 2: type
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'COLLECTION_HISTORY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CollectionHistory entity) {
        // Clearing first resets every parameter to NULL, so an indexId or type that is null and
        // left unbound is stored as NULL rather than a value from the previous bind.
        stmt.clearBindings();
        // SQLite parameters are 1-based, so property 0 (id) binds at 1, indexId at 2 and type at
        // 3.
        stmt.bindLong(1, entity.getId());
 
        Long indexId = entity.getIndexId();
        if (indexId != null) {
            stmt.bindLong(2, indexId);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(3, type);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CollectionHistory readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row; the isNull checks keep
        // SQL NULL as a null Long or Integer instead of 0.
        CollectionHistory entity = new CollectionHistory(
            cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // indexId
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2) // type
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CollectionHistory entity, int offset) {
        entity.setId(cursor.getLong(offset + 0));
        entity.setIndexId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CollectionHistory entity, long rowId) {
        // Copies the row id SQLite assigned back into the entity so its key matches the stored
        // row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CollectionHistory entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
