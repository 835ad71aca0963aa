/*
 * Maps ListenHistory entities to the LISTEN_HISTORY table for greenDAO, with an ID primary key and
 * ten nullable columns: three text fields and seven integer fields holding positions, counts, ids
 * and times. createTable and dropTable run the schema SQL, and bindValues writes an entity into a
 * statement. readKey and the two readEntity methods turn a cursor row back into a key, a new
 * entity, or refreshed fields of an existing one. Each Property's index, its CREATE column, its
 * bind parameter (index plus one) and its cursor offset must all agree.
 */
package com.caldevio.core.db.generator;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "LISTEN_HISTORY".
*/
public class ListenHistoryDao extends AbstractDao<ListenHistory, Long> {

    public static final String TABLENAME = "LISTEN_HISTORY";

    /**
     * Properties of entity ListenHistory.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Property ordinals double as column order. The true flag marks ID as the primary key, and
         * only ID uses a primitive type, matching its NOT NULL column.
         */
        public final static Property Id = new Property(0, long.class, "id", true, "ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property CoverUrl = new Property(2, String.class, "coverUrl", false, "COVER_URL");
        public final static Property SoundUrl = new Property(3, String.class, "soundUrl", false, "SOUND_URL");
        public final static Property ListenPosition = new Property(4, Long.class, "listenPosition", false, "LISTEN_POSITION");
        public final static Property Type = new Property(5, Integer.class, "type", false, "TYPE");
        public final static Property CollectionId = new Property(6, Long.class, "collectionId", false, "COLLECTION_ID");
        public final static Property Count = new Property(7, Integer.class, "count", false, "COUNT");
        public final static Property NewCount = new Property(8, Integer.class, "newCount", false, "NEW_COUNT");
        public final static Property CreateTime = new Property(9, Long.class, "createTime", false, "CREATE_TIME");
        public final static Property Time = new Property(10, Long.class, "time", false, "TIME");
    };


    public ListenHistoryDao(DaoConfig config) {
        super(config);
    }
    
    public ListenHistoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The long and int fields alike are stored in INTEGER columns. Only ID is declared NOT
        // NULL and UNIQUE, so every other column may hold NULL.
        db.execSQL("CREATE TABLE " + constraint + "'LISTEN_HISTORY' (" +
                "'ID' INTEGER PRIMARY KEY NOT NULL UNIQUE ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'COVER_URL' TEXT," + // 2: coverUrl
                "'SOUND_URL' TEXT," + // 3: soundUrl
                "'LISTEN_POSITION' INTEGER," + // 4: listenPosition
                "'TYPE' INTEGER," + // 5: type
                "'COLLECTION_ID' INTEGER," + // 6: collectionId
                "'COUNT' INTEGER," + // 7: count
                "'NEW_COUNT' INTEGER," + // 8: newCount
                "'CREATE_TIME' INTEGER," + // 9: createTime
                "'TIME' INTEGER);"); // 10: time
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes execSQL throw; true turns
        // that case into a no-op.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'LISTEN_HISTORY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ListenHistory entity) {
        // Clearing resets every parameter to NULL, so each null field skipped below is written as
        // NULL rather than keeping a value bound for a previous entity.
        stmt.clearBindings();
        // Parameters are 1-based: property n binds at n + 1, for example listenPosition (property
        // 4) at 5 and time (property 10) at 11.
        stmt.bindLong(1, entity.getId());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String coverUrl = entity.getCoverUrl();
        if (coverUrl != null) {
            stmt.bindString(3, coverUrl);
        }
 
        String soundUrl = entity.getSoundUrl();
        if (soundUrl != null) {
            stmt.bindString(4, soundUrl);
        }
 
        Long listenPosition = entity.getListenPosition();
        if (listenPosition != null) {
            stmt.bindLong(5, listenPosition);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            // bindLong takes a long, so the Integer fields type, count and newCount are widened
            // when bound and read back with getInt.
            stmt.bindLong(6, type);
        }
 
        Long collectionId = entity.getCollectionId();
        if (collectionId != null) {
            stmt.bindLong(7, collectionId);
        }
 
        Integer count = entity.getCount();
        if (count != null) {
            stmt.bindLong(8, count);
        }
 
        Integer newCount = entity.getNewCount();
        if (newCount != null) {
            stmt.bindLong(9, newCount);
        }
 
        Long createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindLong(10, createTime);
        }
 
        Long time = entity.getTime();
        if (time != null) {
            stmt.bindLong(11, time);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns, found at the given offset.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ListenHistory readEntity(Cursor cursor, int offset) {
        // offset lets the entity's columns start anywhere in the row; for offset 3, name is read
        // from column 4 and time from column 13. A SQL NULL becomes a Java null rather than the 0
        // that getLong or getInt would return.
        ListenHistory entity = new ListenHistory(
            cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // coverUrl
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // soundUrl
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // listenPosition
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // type
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // collectionId
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // count
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // newCount
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // createTime
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10) // time
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ListenHistory entity, int offset) {
        // Overwrites every field of the existing entity from the row, nulls included, so no value
        // from its earlier state survives.
        entity.setId(cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCoverUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSoundUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setListenPosition(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setType(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setCollectionId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setCount(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setNewCount(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setCreateTime(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setTime(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ListenHistory entity, long rowId) {
        // Writes the SQLite row id into the entity after insert so its key matches the stored row
        // for later updates and deletes.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ListenHistory entity) {
        // A null entity yields a null key instead of throwing.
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
