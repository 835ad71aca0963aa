/*
 * Maps ReadingStat session records to READING_STAT through greenDAO's AbstractDao, keyed by a
 * nullable Long id. When a new entity has a null id, parameter 1 stays unbound and SQLite assigns
 * the next rowid, which updateKeyAfterInsert copies back into the entity. Booleans are stored as 1
 * or 0 and read back by testing for nonzero. Nulls in any field round-trip as SQL NULL. Column
 * order must match across Properties, createTable, bindValues and both readEntity methods.
 */
package com.caldevio.core.db.generator;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "READING_STAT".
 * The medal checks query it with raw SQL on the columns DATE, FINISHED and BOOK_ID.
*/
public class ReadingStatDao extends AbstractDao<ReadingStat, Long> {

    public static final String TABLENAME = "READING_STAT";

    /**
     * Properties of entity ReadingStat.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property Date = new Property(1, Long.class, "date", false, "DATE");
        public final static Property Finished = new Property(2, Boolean.class, "finished", false, "FINISHED");
        public final static Property ReadTime = new Property(3, Integer.class, "readTime", false, "READ_TIME");
        public final static Property BookId = new Property(4, Integer.class, "bookId", false, "BOOK_ID");
        public final static Property Listen = new Property(5, Boolean.class, "listen", false, "LISTEN");
    };


    public ReadingStatDao(DaoConfig config) {
        super(config);
    }
    
    public ReadingStatDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ID has no NOT NULL, so inserting NULL there makes SQLite choose a fresh rowid. DATE and
        // BOOK_ID carry no uniqueness, so several sessions on one day or for one book are stored
        // as separate rows.
        db.execSQL("CREATE TABLE " + constraint + "'READING_STAT' (" + //
                "'ID' INTEGER PRIMARY KEY ," + // 0: id
                "'DATE' INTEGER," + // 1: date
                "'FINISHED' INTEGER," + // 2: finished
                "'READ_TIME' INTEGER," + // 3: readTime
                "'BOOK_ID' INTEGER," + // 4: bookId
                "'LISTEN' INTEGER);"); // 5: listen
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'READING_STAT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ReadingStat entity) {
        // Clearing is required because a null field skips its bind and must end up NULL rather
        // than keep the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long date = entity.getDate();
        if (date != null) {
            stmt.bindLong(2, date);
        }
 
        Boolean finished = entity.getFinished();
        if (finished != null) {
            // For example, finished=true binds 1 at parameter 3, and false binds 0.
            stmt.bindLong(3, finished ? 1l: 0l);
        }
 
        Integer readTime = entity.getReadTime();
        if (readTime != null) {
            stmt.bindLong(4, readTime);
        }
 
        Integer bookId = entity.getBookId();
        if (bookId != null) {
            stmt.bindLong(5, bookId);
        }
 
        Boolean listen = entity.getListen();
        if (listen != null) {
            stmt.bindLong(6, listen ? 1l: 0l);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key column is nullable in the schema, so it is checked first, and a NULL yields a
        // null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ReadingStat readEntity(Cursor cursor, int offset) {
        // Any nonzero stored flag reads as true, so a stored 2 also counts as finished or
        // listened. A NULL flag stays null instead of becoming false.
        ReadingStat entity = new ReadingStat( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // date
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // finished
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // readTime
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // bookId
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0 // listen
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ReadingStat entity, int offset) {
        // Fills an existing entity in place, with the same positions and boolean rule as the
        // constructor form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDate(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setFinished(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setReadTime(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setBookId(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setListen(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ReadingStat entity, long rowId) {
        // This is how a session inserted without an id learns the rowid SQLite gave it.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ReadingStat entity) {
        if(entity != null) {
            // Returns null for an entity whose id was never assigned, such as one not yet
            // inserted.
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
