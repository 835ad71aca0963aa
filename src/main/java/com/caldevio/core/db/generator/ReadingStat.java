package com.caldevio.core.db.generator;

/**
 * One reading or listening session: the day (yyyyMMdd), whether the book was finished, the time in
 * seconds, the book (or story) id and whether it was listened to. The id is given by the database on
 * insert, so a new row is written for every session.
 */
public class ReadingStat {

    private Long id;
    private Long date;
    private Boolean finished;
    private Integer readTime;
    private Integer bookId;
    private Boolean listen;

    public ReadingStat() {
    }

    public ReadingStat(Long id) {
        this.id = id;
    }

    public ReadingStat(Long id, Long date, Boolean finished, Integer readTime, Integer bookId, Boolean listen) {
        this.id = id;
        this.date = date;
        this.finished = finished;
        this.readTime = readTime;
        this.bookId = bookId;
        this.listen = listen;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public Boolean getFinished() {
        return finished;
    }

    public void setFinished(Boolean finished) {
        this.finished = finished;
    }

    public Integer getReadTime() {
        return readTime;
    }

    public void setReadTime(Integer readTime) {
        this.readTime = readTime;
    }

    public Integer getBookId() {
        return bookId;
    }

    public void setBookId(Integer bookId) {
        this.bookId = bookId;
    }

    public Boolean getListen() {
        return listen;
    }

    public void setListen(Boolean listen) {
        this.listen = listen;
    }

}
