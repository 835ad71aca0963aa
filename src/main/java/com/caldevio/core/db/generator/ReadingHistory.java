package com.caldevio.core.db.generator;

import com.caldevio.core.model.BaseVO;

/**
 * One read book, keyed by its book id: cover, page count, the page reached, the last read time in epoch
 * milliseconds, the reading time in seconds and the status (ReadingHistoryInfo.READING_HISTORY_STATUS_*).
 * It is a BaseVO, so the history lists show it directly.
 */
public class ReadingHistory extends BaseVO {

    private long bookId;
    private String coverUrl;
    private Integer pageCount;
    private Integer readCurrentPage;
    private Long lastReadTime;
    private Integer readTime;
    private Integer status;

    public ReadingHistory() {
    }

    public ReadingHistory(long bookId) {
        this.bookId = bookId;
    }

    public ReadingHistory(long bookId, String coverUrl, Integer pageCount, Integer readCurrentPage, Long lastReadTime, Integer readTime, Integer status) {
        this.bookId = bookId;
        this.coverUrl = coverUrl;
        this.pageCount = pageCount;
        this.readCurrentPage = readCurrentPage;
        this.lastReadTime = lastReadTime;
        this.readTime = readTime;
        this.status = status;
    }

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public Integer getPageCount() {
        return pageCount;
    }

    public void setPageCount(Integer pageCount) {
        this.pageCount = pageCount;
    }

    public Integer getReadCurrentPage() {
        return readCurrentPage;
    }

    public void setReadCurrentPage(Integer readCurrentPage) {
        this.readCurrentPage = readCurrentPage;
    }

    public Long getLastReadTime() {
        return lastReadTime;
    }

    public void setLastReadTime(Long lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    public Integer getReadTime() {
        return readTime;
    }

    public void setReadTime(Integer readTime) {
        this.readTime = readTime;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

}
