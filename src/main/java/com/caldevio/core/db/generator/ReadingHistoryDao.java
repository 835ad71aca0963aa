/*
 * Maps ReadingHistory objects to rows of READING_HISTORY for greenDAO's AbstractDao, keyed by the
 * book id itself. Writes go through bindValues, which fills a statement's 1-based parameters in
 * column order. Reads go through readKey and the two readEntity overloads, which take 0-based
 * cursor columns starting at an offset. Properties, createTable, bindValues and readEntity all use
 * the same column order, so a change to one must be made in all four. Null fields are written as
 * SQL NULL and read back as null.
 */
package com.caldevio.core.db.generator;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "READING_HISTORY".
*/
public class ReadingHistoryDao extends AbstractDao<ReadingHistory, Long> {

    public static final String TABLENAME = "READING_HISTORY";

    /**
     * Properties of entity ReadingHistory.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 with the primary-key flag set makes BookId the key, and each ordinal here must
         * equal the column position that readEntity reads at offset plus ordinal.
         */
        public final static Property BookId = new Property(0, long.class, "bookId", true, "BOOK_ID");
        public final static Property CoverUrl = new Property(1, String.class, "coverUrl", false, "COVER_URL");
        public final static Property PageCount = new Property(2, Integer.class, "pageCount", false, "PAGE_COUNT");
        public final static Property ReadCurrentPage = new Property(3, Integer.class, "readCurrentPage", false, "READ_CURRENT_PAGE");
        public final static Property LastReadTime = new Property(4, Long.class, "lastReadTime", false, "LAST_READ_TIME");
        public final static Property ReadTime = new Property(5, Integer.class, "readTime", false, "READ_TIME");
        public final static Property Status = new Property(6, Integer.class, "status", false, "STATUS");
    };


    public ReadingHistoryDao(DaoConfig config) {
        super(config);
    }
    
    public ReadingHistoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // BOOK_ID is INTEGER PRIMARY KEY, so in SQLite it is the rowid itself and each book has at
        // most one history row. A plain insert of a book id that already exists is rejected by the
        // key constraint, so it does not add a second record.
        db.execSQL("CREATE TABLE " + constraint + "'READING_HISTORY' (" + //
                "'BOOK_ID' INTEGER PRIMARY KEY NOT NULL UNIQUE ," + // 0: bookId
                "'COVER_URL' TEXT," + // 1: coverUrl
                "'PAGE_COUNT' INTEGER," + // 2: pageCount
                "'READ_CURRENT_PAGE' INTEGER," + // 3: readCurrentPage
                "'LAST_READ_TIME' INTEGER," + // 4: lastReadTime
                "'READ_TIME' INTEGER," + // 5: readTime
                "'STATUS' INTEGER);"); // 6: status
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'READING_HISTORY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ReadingHistory entity) {
        // The statement is reused between entities, so bindings are cleared first; otherwise a
        // null field would keep the previous entity's value instead of becoming NULL.
        stmt.clearBindings();
        // bookId is a primitive long, so it is bound with no null check and is 0 if it was never
        // set.
        stmt.bindLong(1, entity.getBookId());
 
        String coverUrl = entity.getCoverUrl();
        if (coverUrl != null) {
            // The parameter index is the column ordinal plus one: coverUrl has ordinal 1, so it
            // binds at 2.
            stmt.bindString(2, coverUrl);
        }
 
        Integer pageCount = entity.getPageCount();
        if (pageCount != null) {
            stmt.bindLong(3, pageCount);
        }
 
        Integer readCurrentPage = entity.getReadCurrentPage();
        if (readCurrentPage != null) {
            stmt.bindLong(4, readCurrentPage);
        }
 
        Long lastReadTime = entity.getLastReadTime();
        if (lastReadTime != null) {
            stmt.bindLong(5, lastReadTime);
        }
 
        Integer readTime = entity.getReadTime();
        if (readTime != null) {
            stmt.bindLong(6, readTime);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(7, status);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // BOOK_ID is NOT NULL, so the key is read with no isNull check.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ReadingHistory readEntity(Cursor cursor, int offset) {
        // Each nullable column is tested with isNull first, because the numeric getters cannot
        // return null and would put a number where the value is missing.
        ReadingHistory entity = new ReadingHistory( //
            cursor.getLong(offset + 0), // bookId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // coverUrl
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // pageCount
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // readCurrentPage
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // lastReadTime
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // readTime
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6) // status
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ReadingHistory entity, int offset) {
        // Fills an existing entity in place, using the same positions and null handling as the
        // overload above.
        entity.setBookId(cursor.getLong(offset + 0));
        entity.setCoverUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPageCount(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setReadCurrentPage(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setLastReadTime(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setReadTime(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setStatus(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ReadingHistory entity, long rowId) {
        // BOOK_ID aliases the rowid, so the rowId returned by the insert equals the bound book id,
        // and this assignment leaves the key unchanged.
        entity.setBookId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ReadingHistory entity) {
        if(entity != null) {
            // The primitive id is boxed, so only a null entity yields a null key.
            return entity.getBookId();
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
