/*
 * Holds one hot book's fields, the same as BookVO.Book's except for pageCount, and exposes them
 * only through getters. No constructor or setter in the class assigns them, so each field keeps
 * its default of 0 or null unless something outside the class fills it.
 */
package com.caldevio.core.model;

/**
 * A hot book of the search screen (popular/books.json).
 */
public class PopularBookVO extends BaseVO {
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

    public int getBookId() {
        return bookId;
    }

    public String getName() {
        return name;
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
}
