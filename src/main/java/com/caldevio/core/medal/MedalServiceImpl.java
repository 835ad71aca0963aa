/*
 * Answers each medal check from local data. Sources are the reading-stat table, queried with raw
 * WHERE fragments, plus the history table count, the user's read-time total and counters in app
 * settings. The time-windowed checks treat days == -1 as no window, except continuousReading,
 * which rejects it. Otherwise getTime turns days into a cutoff that is compared with the DATE
 * column. Every check returns only a boolean, and the base class turns it into a medal id.
 */
package com.caldevio.core.medal;

import com.caldevio.core.db.DatabaseManager;
import com.caldevio.core.db.generator.ReadingStat;
import com.caldevio.core.service.UserService;
import com.caldevio.kada.settings.Settings;
import com.caldevio.utils.HHTimeUtil;

import java.util.List;

public class MedalServiceImpl extends AbstractMedalService {
    /**
     * Sentinel day count meaning no time window, matching the -1 used in condition factors.
     */
    public static int DAY_UNLIMITED = -1;

    @Override
    public boolean completeReadingBooks(int days, int count) {
        // With no window, a count below 1 is rejected outright. With a window, a count of 0 or
        // less is met whenever the query returns a non-null list.
        if (days == DAY_UNLIMITED && count < 1) {
            return false;
        } else if (days == DAY_UNLIMITED) { // 完整读取时间不限
            // The unlimited case counts history rows rather than FINISHED reading stats, so the
            // two branches read different tables.
            return DatabaseManager.getInstance().historyDB().count() >= count;
        } else {
            // GROUP BY BOOK_ID leaves one row per book, so size() is the number of distinct books
            // finished after the cutoff. For example, count=10 needs ten different books, not ten
            // readings.
            List<ReadingStat> books = DatabaseManager.getInstance().readingStatDB().queryRawCreate("WHERE FINISHED=1 AND DATE>" + getTime(days) + " GROUP BY BOOK_ID");
            return books != null && books.size() >= count;
        }
    }

    @Override
    public boolean completeReadingTimes(int days, int minutes) {
        if (days == DAY_UNLIMITED && minutes < 1) {
            return false;
        } else if (days == DAY_UNLIMITED) {
            // Example: minutes=120 needs a total of at least 7200 from currentUserReadTimes.
            return UserService.getInstance().currentUserReadTimes() >= 60 * minutes;
        } else {
            // Sums getReadTime over every row in the window and compares the total with
            // seconds, as in the unlimited case.
            List<ReadingStat> books = DatabaseManager.getInstance().readingStatDB().queryRawCreate("WHERE DATE>" + getTime(days));
            // An empty window gives false even when minutes is 0 or negative.
            if (books != null && books.size() > 0) {
                long readingTimes = 0;
                for (ReadingStat book : books) {
                    readingTimes += book.getReadTime();
                }
                return readingTimes >= 60 * minutes;
            }
            return false;
        }
    }

    @Override
    public boolean repeatedlyReading(int days, int count) {
        if (days == DAY_UNLIMITED && count < 1) {
            return false;
        } else if (days == DAY_UNLIMITED) {
            // Lists the distinct finished books, then runs one query per book for its finished
            // rows. The loop stops at the first book with at least count rows.
            List<ReadingStat> books = DatabaseManager.getInstance().readingStatDB().queryRawCreate("WHERE FINISHED=1 GROUP BY BOOK_ID");
            if (books != null && books.size() > 0) {
                for (ReadingStat book : books) {
                    List<ReadingStat> list = DatabaseManager.getInstance().readingStatDB().queryRawCreate("WHERE FINISHED=1 AND BOOK_ID=" + book.getBookId());
                    if (list != null && list.size() >= count) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            // The cutoff is computed once, so both queries use the same window.
            long time = getTime(days);
            List<ReadingStat> books = DatabaseManager.getInstance().readingStatDB().queryRawCreate("WHERE FINISHED=1 AND DATE>" + time + " GROUP BY BOOK_ID");
            if (books != null && books.size() > 0) {
                for (ReadingStat book : books) {
                    // Example: days=7 and count=4 is met when one BOOK_ID has four FINISHED rows
                    // after the cutoff. Four rows spread over two books do not qualify.
                    List<ReadingStat> list = DatabaseManager.getInstance().readingStatDB().queryRawCreate("WHERE FINISHED=1 AND BOOK_ID=" + book.getBookId() + " AND DATE>" + time);
                    if (list != null && list.size() >= count) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    @Override
    public boolean continuousReading(int days) {
        // days < 1 already covers -1; both values make the check unmeetable.
        if (days == DAY_UNLIMITED || days < 1) {
            return false;
        }
        // GROUP BY DATE gives one row per distinct DATE value after the cutoff, so days=7 needs at
        // least seven distinct values in the window.
        List<ReadingStat> books = DatabaseManager.getInstance().readingStatDB().queryRawCreate("WHERE DATE>" + getTime(days) + " GROUP BY DATE");
        return books.size() >= days;
    }

    @Override
    public boolean specialDates(String dates) {
        // Uses a substring test against the current month-day text, so a factor listing several
        // dates passes if any of them matches.
        return dates != null && dates.contains(HHTimeUtil.currentMonthDay());
    }

    @Override
    public boolean isFirst(String operation) {
        // Operation names compare case-insensitively. startApp and setPhoto check counters in
        // Settings, while readingBook and listeningBooks query the reading-stat table. Any other
        // name, or null, gives false.
        return operation != null && (operation.compareToIgnoreCase("startApp") == 0 ?
                Settings.getInstance().getRunTimes() > 0 : operation.compareToIgnoreCase("readingBook") == 0 ?
                DatabaseManager.getInstance().readingStatDB().hasReadingBooks() :
                operation.compareToIgnoreCase("listeningBooks") == 0 ?
                        DatabaseManager.getInstance().readingStatDB().hasListenedBooks() :
                        operation.compareToIgnoreCase("setPhoto") == 0 && Settings.getInstance().getAvatarChangeTimes() > 0);
    }

    /**
     * Every windowed query compares DATE against this value, so HHTimeUtil.beforeCurrentDateLong
     * decides where the window starts.
     */
    public long getTime(int days) {
        return HHTimeUtil.beforeCurrentDateLong(days);
    }
}
