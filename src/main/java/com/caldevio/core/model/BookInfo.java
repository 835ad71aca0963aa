/*
 * Builds a flat list item either from a BookVO, which holds a book or a collection, or from a
 * PopularBookVO, which is always treated as a book. The factories copy the fields across, set
 * infoType, and derive isNew from bit 0 of extFlag. After that, setBookId keeps id in step with
 * bookId only for non-collections, and clone gives the lists an independent copy.
 */
package com.caldevio.core.model;

import java.io.Serializable;

/**
 * A book or a book collection as the lists show it. infoType 1 is a book (id is the book id),
 * 2 a book collection (id and bookId are the collection id: download records key items by bookId). Bit 0 of extFlag marks a new item, bit 4 a book
 * with questions.
 */
public class BookInfo extends BaseVO implements Serializable, Cloneable {
    private int id;
    private int bookId;
    private String name;
    private String coverUrl;
    private String author;
    private int minAge;
    private int maxAge;
    private int extFlag;
    private int direction;
    private int type;
    private String uploadUser;
    private int infoType;
    private boolean isNew;
    private int pageCount;

    /**
     * A null vo returns an empty info with infoType 0. It is also left at 0 when the vo has
     * neither a usable collection nor a book.
     */
    public static BookInfo createInfoByBook(BookVO vo) {
        BookInfo info = new BookInfo();
        if (vo == null) {
            return info;
        }
        // If type is 2 but the collection is null, the code falls through to the book branch and
        // the item is built as a book.
        if (vo.getType() == 2 && vo.getCollection() != null) {
            BookVO.Collection c = vo.getCollection();
            info.id = c.getCollectId();
            info.bookId = c.getCollectId();
            info.name = c.getName();
            info.coverUrl = c.getCoverUrl();
            info.minAge = c.getMinAge();
            info.maxAge = c.getMaxAge();
            info.extFlag = c.getExtFlag();
            info.infoType = 2;
        } else if (vo.getBook() != null) {
            BookVO.Book b = vo.getBook();
            info.id = b.getBookId();
            info.bookId = b.getBookId();
            info.name = b.getName();
            info.coverUrl = b.getCoverUrl();
            info.author = b.getAuthor();
            info.minAge = b.getMinAge();
            info.maxAge = b.getMaxAge();
            info.extFlag = b.getExtFlag();
            info.direction = b.getDirection();
            info.type = b.getType();
            info.uploadUser = b.getUploadUser();
            info.pageCount = b.getPageCount();
            info.infoType = 1;
        }
        // For example, extFlag 17, binary 10001, gives 17 & 1 = 1, so the item is new; bit 4 is
        // also set, which marks questions. An item with infoType 0 has extFlag 0, so it is never
        // new.
        info.isNew = (info.extFlag & 1) == 1;
        return info;
    }

    public static BookInfo createInfoByPopularBook(PopularBookVO vo) {
        BookInfo info = new BookInfo();
        // There is no null check here, so a null vo throws. pageCount is not copied and stays 0.
        info.id = vo.getBookId();
        info.bookId = vo.getBookId();
        info.name = vo.getName();
        info.coverUrl = vo.getCoverUrl();
        info.author = vo.getAuthor();
        info.minAge = vo.getMinAge();
        info.maxAge = vo.getMaxAge();
        info.extFlag = vo.getExtFlag();
        info.direction = vo.getDirection();
        info.type = vo.getType();
        info.uploadUser = vo.getUploadUser();
        info.infoType = 1;
        info.isNew = (info.extFlag & 1) == 1;
        return info;
    }

    @Override
    public BookInfo clone() {
        try {
            // The class implements Cloneable, so the checked exception is treated as impossible
            // and rethrown as an AssertionError.
            return (BookInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public int getId() {
        return id;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
        // For a book, id follows the new bookId: id 5 with setBookId(9) gives id 9. For a
        // collection, id keeps the collection id: id 3 with setBookId(9) leaves id at 3 and sets
        // bookId to 9.
        if (infoType != 2) {
            this.id = bookId;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getAuthor() {
        return author;
    }

    public int getMinAge() {
        return minAge;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public int getExtFlag() {
        return extFlag;
    }

    public int getDirection() {
        return direction;
    }

    public int getType() {
        return type;
    }

    public String getUploadUser() {
        return uploadUser;
    }

    public int getInfoType() {
        return infoType;
    }

    public boolean isNew() {
        return isNew;
    }

    /**
     * This changes only the flag and leaves extFlag alone, so isNew can differ from bit 0 of
     * extFlag afterwards.
     */
    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public int getPageCount() {
        return pageCount;
    }
}
