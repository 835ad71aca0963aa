/*
 * Maps DownloadInfo objects to DOWNLOAD_INFO rows for greenDAO. createTable and dropTable hold the
 * schema that DaoMaster runs. bindValues turns an entity into the parameters of the library's
 * insert and update statements, and readKey and both readEntity forms turn a cursor row back into
 * an object. Column positions are shared by Properties, the CREATE statement, the 1-based binding
 * indexes and the 0-based cursor offsets, so any column that is added or moved must be changed in
 * all four together.
 */
package com.caldevio.kada.download.generator;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "DOWNLOAD_INFO".
*/
public class DownloadInfoDao extends AbstractDao<DownloadInfo, Long> {

    public static final String TABLENAME = "DOWNLOAD_INFO";

    /**
     * Properties of entity DownloadInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The true marks ID as the primary key; each ordinal equals the cursor offset that
         * readEntity uses for that column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property ItemId = new Property(1, long.class, "itemId", false, "ITEM_ID");
        public final static Property ItemType = new Property(2, int.class, "itemType", false, "ITEM_TYPE");
        public final static Property ItemName = new Property(3, String.class, "itemName", false, "ITEM_NAME");
        public final static Property CoverUrl = new Property(4, String.class, "coverUrl", false, "COVER_URL");
        public final static Property Data = new Property(5, String.class, "data", false, "DATA");
        public final static Property Status = new Property(6, int.class, "status", false, "STATUS");
        public final static Property LastMod = new Property(7, long.class, "lastMod", false, "LAST_MOD");
    };


    public DownloadInfoDao(DaoConfig config) {
        super(config);
    }
    
    public DownloadInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists set, the statement does nothing on an existing table instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ID INTEGER PRIMARY KEY makes ID the alias of SQLite's rowid, so an insert that leaves ID
        // NULL gets the next rowid.
        db.execSQL("CREATE TABLE " + constraint + "'DOWNLOAD_INFO' (" + //
                "'ID' INTEGER PRIMARY KEY ," + // 0: id
                "'ITEM_ID' INTEGER NOT NULL," + // 1: itemId
                "'ITEM_TYPE' INTEGER NOT NULL," + // 2: itemType
                "'ITEM_NAME' TEXT," + // 3: itemName
                "'COVER_URL' TEXT," + // 4: coverUrl
                "'DATA' TEXT," + // 5: data
                "'STATUS' INTEGER NOT NULL," + // 6: status
                "'LAST_MOD' INTEGER NOT NULL);"); // 7: lastMod
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DOWNLOAD_INFO'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DownloadInfo entity) {
        // Cleared first because the statement is reused across entities; an index skipped below
        // then binds NULL instead of the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bindings are 1-based: ID at offset 0 is index 1, so ITEM_ID at offset 1 binds to index
        // 2.
        stmt.bindLong(2, entity.getItemId());
        stmt.bindLong(3, entity.getItemType());
 
        String itemName = entity.getItemName();
        if (itemName != null) {
            stmt.bindString(4, itemName);
        }
 
        String coverUrl = entity.getCoverUrl();
        if (coverUrl != null) {
            stmt.bindString(5, coverUrl);
        }
 
        String data = entity.getData();
        if (data != null) {
            stmt.bindString(6, data);
        }
        stmt.bindLong(7, entity.getStatus());
        stmt.bindLong(8, entity.getLastMod());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, 0 for a query over this table
        // alone; ID is the first of those columns.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DownloadInfo readEntity(Cursor cursor, int offset) {
        // Only ID and the TEXT columns are null-checked; the NOT NULL columns are read straight
        // into primitives.
        DownloadInfo entity = new DownloadInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // itemId
            cursor.getInt(offset + 2), // itemType
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // itemName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // coverUrl
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // data
            cursor.getInt(offset + 6), // status
            cursor.getLong(offset + 7) // lastMod
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DownloadInfo entity, int offset) {
        // Overwrites every field of the given object from the row and keeps the same instance.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setItemId(cursor.getLong(offset + 1));
        entity.setItemType(cursor.getInt(offset + 2));
        entity.setItemName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCoverUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setData(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setStatus(cursor.getInt(offset + 6));
        entity.setLastMod(cursor.getLong(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DownloadInfo entity, long rowId) {
        // Copies SQLite's new rowid into the entity, so the object can be updated or deleted by
        // key afterwards; because ID aliases the rowid, the two values agree.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DownloadInfo entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Allows the library's update calls for this entity, which has a primary key to match rows
        // on.
        return true;
    }
    
}
