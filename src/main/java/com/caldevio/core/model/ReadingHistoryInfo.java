/*
 * Converts one reading-history record between a screen-side form, whose last read time is a
 * string, and the `ReadingHistory` database row, whose last read time is in milliseconds;
 * `HHTimeUtil` does the conversion each way. `toReadingHistory` and `fromReadingHistory` copy the
 * same seven fields in opposite directions, so a field added to one should be added to the other.
 * `createHistoryWithBookDetail` builds a fresh row straight from book details and stamps it with
 * the current time. The status constants are shared by all of these, and `isOffline` and
 * `isDeleted` test the status against them.
 */
package com.caldevio.core.model;

import com.caldevio.core.db.generator.ReadingHistory;
import com.caldevio.utils.HHTimeUtil;

public class ReadingHistoryInfo {
    /**
     * Book id as a boxed `Long`, so it may be null until set from a row or a caller.
     */
    private Long bookId;
    private String coverUrl;
    private int pageCount;
    private int readCurrentPage;
    /**
     * Formatted date string; it is turned into milliseconds only when a database row is built.
     */
    private String lastReadTime;
    private int readTime;
    /**
     * Holds one of the `READING_HISTORY_STATUS_*` values; it stays 0 until set, and 0 matches none
     * of them.
     */
    private int status;

    // 阅读历史记录状态
    public static final int READING_HISTORY_STATUS_NORMAL = 1;
    public static final int READING_HISTORY_STATUS_FINISH = 2;
    public static final int READING_HISTORY_STATUS_OFFLINE = 3;
    public static final int READING_HISTORY_STATUS_RECORD_DELETED = 4;

    public Long getBookId() {
        return bookId;
    }

    public void setBookId(Long bookId) {
        this.bookId = bookId;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getReadCurrentPage() {
        return readCurrentPage;
    }

    public void setReadCurrentPage(int readCurrentPage) {
        this.readCurrentPage = readCurrentPage;
    }

    public String getLastReadTime() {
        return lastReadTime;
    }

    public void setLastReadTime(String lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    public void setReadTime(int readTime) {
            this.readTime = readTime;
    }

    public int getReadTime() {
        return readTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Builds a new row from this object without changing it; the date string is turned into
     * milliseconds on the way.
     */
    public ReadingHistory toReadingHistory() {
        ReadingHistory readingHistory = new ReadingHistory();
        readingHistory.setBookId(getBookId());
        readingHistory.setCoverUrl(getCoverUrl());
        readingHistory.setPageCount(getPageCount());
        readingHistory.setReadCurrentPage(getReadCurrentPage());
        readingHistory.setLastReadTime(HHTimeUtil.milliTimeFromDate(getLastReadTime()));
        readingHistory.setReadTime(getReadTime());
        readingHistory.setStatus(getStatus());

        return readingHistory;
    }

    public void fromReadingHistory(ReadingHistory readingHistory) {
        // Overwrites every field from the stored row. The row must be non-null, and so must its
        // last read time and read time, because both are unboxed.
        bookId = readingHistory.getBookId();
        coverUrl = readingHistory.getCoverUrl();
        pageCount = readingHistory.getPageCount();
        readCurrentPage = readingHistory.getReadCurrentPage();
        lastReadTime = HHTimeUtil.dateFromMilliTime(readingHistory.getLastReadTime());
        readTime = readingHistory.getReadTime().intValue();

        status = readingHistory.getStatus();
    }

    /**
     * Builds a row, not an info object, straight from book details, so no date string is involved.
     * The last read time is the moment of the call. The status is FINISH (2) when `isReadFinished`
     * is true, otherwise NORMAL (1). `bookDetail` must be non-null.
     */
    public static ReadingHistory createHistoryWithBookDetail(BookDetailInfo bookDetail, String coverUrl, int pageNo, int readTime, boolean isReadFinished) {
        ReadingHistory readingHistory = new ReadingHistory();
        readingHistory.setBookId(bookDetail.getBookId());
        readingHistory.setCoverUrl(coverUrl);
        readingHistory.setPageCount(bookDetail.getPageCount());
        readingHistory.setLastReadTime(HHTimeUtil.currentMilliTime());
        readingHistory.setReadCurrentPage(pageNo);
        readingHistory.setReadTime(readTime);
        readingHistory.setStatus(isReadFinished ? READING_HISTORY_STATUS_FINISH : READING_HISTORY_STATUS_NORMAL);

        return readingHistory;
    }

    /**
     * Compares the status with OFFLINE (3) only; finished and deleted records return false.
     */
    public boolean isOffline() {
        return status == READING_HISTORY_STATUS_OFFLINE;
    }

    public boolean isDeleted() {
        return status == READING_HISTORY_STATUS_RECORD_DELETED;
    }
}
