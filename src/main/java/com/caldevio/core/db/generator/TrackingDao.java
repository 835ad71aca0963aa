/*
 * Maps Tracking records to the TRACKING table through greenDAO's AbstractDao, keyed by a nullable
 * Long id that SQLite assigns when it is left null on insert. bindValues writes the type, status,
 * data text and creation time as statement parameters 2 to 5. The readEntity methods read them
 * back from cursor columns offset+1 to offset+4, turning SQL NULL into null. The column order in
 * Properties, createTable, bindValues and readEntity must stay in step.
 */
package com.caldevio.core.db.generator;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "TRACKING".
*/
public class TrackingDao extends AbstractDao<Tracking, Long> {

    public static final String TABLENAME = "TRACKING";

    /**
     * Properties of entity Tracking.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property Type = new Property(1, Integer.class, "type", false, "TYPE");
        public final static Property Status = new Property(2, Integer.class, "status", false, "STATUS");
        public final static Property Data = new Property(3, String.class, "data", false, "DATA");
        public final static Property CreateTime = new Property(4, Long.class, "createTime", false, "CREATE_TIME");
    };


    public TrackingDao(DaoConfig config) {
        super(config);
    }
    
    public TrackingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ID is INTEGER PRIMARY KEY, an alias of the rowid, so inserting with a null id appends a
        // new record with the next free rowid.
        db.execSQL("CREATE TABLE " + constraint + "'TRACKING' (" + //
                "'ID' INTEGER PRIMARY KEY ," + // 0: id
                "'TYPE' INTEGER," + // 1: type
                "'STATUS' INTEGER," + // 2: status
                "'DATA' TEXT," + // 3: data
                "'CREATE_TIME' INTEGER);"); // 4: createTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TRACKING'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Tracking entity) {
        // Bindings are cleared so a null field from this entity is written as NULL, not as a value
        // left from the previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(2, type);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(3, status);
        }
 
        String data = entity.getData();
        if (data != null) {
            // data is bound as text only when non-null, so an empty string and null stay distinct
            // in the table.
            stmt.bindString(4, data);
        }
 
        Long createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindLong(5, createTime);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL key column gives a null key rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Tracking readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, so a missing type, status or time stays null
        // instead of becoming 0.
        Tracking entity = new Tracking( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // type
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // status
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // data
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // createTime
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Tracking entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setType(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setStatus(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setData(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCreateTime(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Tracking entity, long rowId) {
        // Copies the rowid from the insert into the entity, so later updates or deletes of the
        // same object target its row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Tracking entity) {
        if(entity != null) {
            // Yields null for a record not yet inserted, since its id is still unset.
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
