/*
 * Maps entity Medal to the MEDAL table for greenDAO. Property ordinals, the CREATE TABLE column
 * order, the 1-based bind indexes in bindValues and the cursor offsets in both readEntity methods
 * all follow the same twelve-column order, so a column added or moved must change all four
 * together. Null object fields are stored as SQL NULL and read back as null.
 */
package com.caldevio.core.db.generator;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "MEDAL".
 * Booleans are stored as INTEGER 1 or 0, so raw SQL can test them with =1.
*/
public class MedalDao extends AbstractDao<Medal, Long> {

    /**
     * Table name without quotes. The SQL strings quote it as 'MEDAL'.
     */
    public static final String TABLENAME = "MEDAL";

    /**
     * Properties of entity Medal.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0, the primary key. The ordinal equals the cursor offset, and bind index =
         * ordinal + 1.
         */
        public final static Property MedalId = new Property(0, long.class, "medalId", true, "MEDAL_ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property MedalUrl = new Property(2, String.class, "medalUrl", false, "MEDAL_URL");
        public final static Property MedalImgUrl = new Property(3, String.class, "medalImgUrl", false, "MEDAL_IMG_URL");
        public final static Property Conditions = new Property(4, String.class, "conditions", false, "CONDITIONS");
        public final static Property Description = new Property(5, String.class, "description", false, "DESCRIPTION");
        public final static Property SoundUrl = new Property(6, String.class, "soundUrl", false, "SOUND_URL");
        public final static Property ReceiveTime = new Property(7, Long.class, "receiveTime", false, "RECEIVE_TIME");
        /**
         * Boolean columns 8 to 10 map to INTEGER columns holding 1 or 0.
         */
        public final static Property Receive = new Property(8, Boolean.class, "receive", false, "RECEIVE");
        public final static Property HasSubmit = new Property(9, Boolean.class, "hasSubmit", false, "HAS_SUBMIT");
        public final static Property Displayed = new Property(10, Boolean.class, "displayed", false, "DISPLAYED");
        public final static Property CreateTime = new Property(11, Long.class, "createTime", false, "CREATE_TIME");
    };


    public MedalDao(DaoConfig config) {
        super(config);
    }
    
    public MedalDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Lets createAllTables skip an existing table when true.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // An INTEGER PRIMARY KEY column is SQLite's alias for the rowid, so MEDAL_ID and the
        // insert rowid are the same number.
        db.execSQL("CREATE TABLE " + constraint + "'MEDAL' (" + //
                "'MEDAL_ID' INTEGER PRIMARY KEY NOT NULL UNIQUE ," + // 0: medalId
                "'NAME' TEXT," + // 1: name
                "'MEDAL_URL' TEXT," + // 2: medalUrl
                "'MEDAL_IMG_URL' TEXT," + // 3: medalImgUrl
                "'CONDITIONS' TEXT," + // 4: conditions
                "'DESCRIPTION' TEXT," + // 5: description
                "'SOUND_URL' TEXT," + // 6: soundUrl
                "'RECEIVE_TIME' INTEGER," + // 7: receiveTime
                "'RECEIVE' INTEGER," + // 8: receive
                "'HAS_SUBMIT' INTEGER," + // 9: hasSubmit
                "'DISPLAYED' INTEGER," + // 10: displayed
                "'CREATE_TIME' INTEGER);"); // 11: createTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MEDAL'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Medal entity) {
        // The statement is reused across entities. Clearing first means a null field binds NULL
        // instead of the previous entity's value.
        stmt.clearBindings();
        // medalId is a primitive, so it is always bound, as 0 when never set.
        stmt.bindLong(1, entity.getMedalId());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String medalUrl = entity.getMedalUrl();
        if (medalUrl != null) {
            stmt.bindString(3, medalUrl);
        }
 
        String medalImgUrl = entity.getMedalImgUrl();
        if (medalImgUrl != null) {
            stmt.bindString(4, medalImgUrl);
        }
 
        String conditions = entity.getConditions();
        if (conditions != null) {
            stmt.bindString(5, conditions);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(6, description);
        }
 
        String soundUrl = entity.getSoundUrl();
        if (soundUrl != null) {
            stmt.bindString(7, soundUrl);
        }
 
        Long receiveTime = entity.getReceiveTime();
        if (receiveTime != null) {
            stmt.bindLong(8, receiveTime);
        }
 
        Boolean receive = entity.getReceive();
        if (receive != null) {
            // true binds 1 and false binds 0. A null Boolean is left unbound, which stores NULL.
            stmt.bindLong(9, receive ? 1l: 0l);
        }
 
        Boolean hasSubmit = entity.getHasSubmit();
        if (hasSubmit != null) {
            stmt.bindLong(10, hasSubmit ? 1l: 0l);
        }
 
        Boolean displayed = entity.getDisplayed();
        if (displayed != null) {
            stmt.bindLong(11, displayed ? 1l: 0l);
        }
 
        Long createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindLong(12, createTime);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets rows be read from a cursor whose MEDAL columns start later, as in joins.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Medal readEntity(Cursor cursor, int offset) {
        // Builds a new entity from one row, column i being at offset + i.
        Medal entity = new Medal( //
            cursor.getLong(offset + 0), // medalId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // medalUrl
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // medalImgUrl
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // conditions
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // description
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // soundUrl
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // receiveTime
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // receive
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // hasSubmit
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // displayed
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11) // createTime
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Medal entity, int offset) {
        // Overwrites every field of an existing entity, used when refreshing an object already in
        // the identity scope.
        entity.setMedalId(cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMedalUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMedalImgUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setConditions(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDescription(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setSoundUrl(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setReceiveTime(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setReceive(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setHasSubmit(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setDisplayed(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setCreateTime(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Medal entity, long rowId) {
        // The rowid from the insert is the MEDAL_ID, since the key aliases the rowid, so the
        // entity gets its stored key.
        entity.setMedalId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Medal entity) {
        // A null entity has no key, so the result is null rather than an exception.
        if(entity != null) {
            return entity.getMedalId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Allows update() on loaded entities through their MEDAL_ID key.
        return true;
    }
    
}
