/*
 * Tests MedalServiceImpl.grantMedal against a real ReadingStat table: each test starts from an
 * empty table, inserts readings dated some days back, then checks that a condition built from a
 * type and semicolon-separated factors returns the medal id when met and 0 otherwise. Order
 * matters inside a test, since later inserts change what the same condition returns.
 */
package com.caldevio.kada.parent;

import com.caldevio.core.db.DatabaseManager;
import com.caldevio.core.db.generator.ReadingStat;
import com.caldevio.core.db.generator.ReadingStatDao;
import com.caldevio.core.medal.MedalCondition;
import com.caldevio.core.medal.MedalServiceImpl;
import com.caldevio.utils.HHTimeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The medal rules as HonorService applies them: a condition from the server's medal list, read
 * against the reading records, grants the medal id or 0.
 */
@RunWith(RobolectricTestRunner.class)
public class MedalRulesTest {

    /**
     * The expected result of a met condition is this id itself.
     */
    private static final long MEDAL = 42;
    private final MedalServiceImpl rules = new MedalServiceImpl();
    private ReadingStatDao dao;

    @Before
    public void freshDatabase() {
        DatabaseManager.getInstance().localDatabase();
        dao = DatabaseManager.getInstance().getDaoSession().getReadingStatDao();
        // Removing every row keeps one test's readings out of another's counts.
        dao.deleteAll();
    }

    /**
     * Builds the JSON by plain concatenation: "books" and "days=7;count=1" give
     * {"type":"books","factors":"days=7;count=1"}, so neither argument may hold a quote.
     */
    private long grant(String type, String factors) {
        return rules.grantMedal(new MedalCondition("{\"type\":\"" + type + "\",\"factors\":\"" + factors + "\"}"), MEDAL);
    }

    /**
     * Row values in order: no id, the date daysAgo before today, finished, seconds, book id, and
     * whether it was listening.
     */
    private void read(int daysAgo, int bookId, boolean finished, int seconds, boolean listen) {
        dao.insert(new ReadingStat(null, HHTimeUtil.beforeCurrentDateLong(daysAgo), finished, seconds, bookId, listen));
    }

    @Test
    public void booksInAWindowCountDistinctFinishedBooksAfterTheCutoffDay() {
        read(0, 1, true, 30, false);
        read(0, 1, true, 30, false);   // a reread adds no book
        read(0, 3, false, 30, false);  // not finished
        read(7, 2, true, 30, false);   // on the cutoff day: outside a 7-day window
        // Only book 1 counts yet, so count=1 is met and count=2 waits for book 2 read on day 6.
        assertEquals(MEDAL, grant("books", "days=7;count=1"));
        assertEquals(0, grant("books", "days=7;count=2"));
        read(6, 2, true, 30, false);
        assertEquals(MEDAL, grant("books", "days=7;count=2"));
        // A negative window grants nothing, even with a count of zero.
        assertEquals(0, grant("books", "days=-1;count=0"));
    }

    @Test
    public void timesInAWindowNeedTheMinutesInSeconds() {
        read(0, 1, false, 59, false);
        assertEquals(0, grant("times", "days=7;count=1"));
        // 59 seconds plus 1 second on another day makes 60 seconds, the one minute that count=1
        // asks for.
        read(1, 2, false, 1, false);
        assertEquals(MEDAL, grant("times", "days=7;count=1"));
        assertEquals(0, grant("times", "days=7;count=2"));
        assertEquals(0, grant("times", "days=-1;count=0"));
    }

    @Test
    public void timesInAWindowAddUpEveryReadingOfOneBook() {
        // Two 40-second readings of one book sum to 80 seconds, over one minute.
        read(0, 1, false, 40, false);
        read(1, 1, false, 40, false);
        assertEquals(MEDAL, grant("times", "days=7;count=1"));
    }

    @Test
    public void repeatsCountOneBooksFinishedReadsInTheWindow() {
        read(0, 5, true, 30, false);
        read(2, 5, true, 30, false);
        read(7, 5, true, 30, false);   // before the window
        read(0, 6, false, 30, false);
        // Book 5 has two finished reads in the window; with days=-1 all three count, so here a
        // negative window means no limit.
        assertEquals(MEDAL, grant("count", "days=7;bookCount=2"));
        assertEquals(0, grant("count", "days=7;bookCount=3"));
        assertEquals(MEDAL, grant("count", "days=-1;bookCount=3"));
        // A bookCount of zero, or none at all, grants nothing.
        assertEquals(0, grant("count", "days=7;bookCount=0"));
        assertEquals(0, grant("count", "days=7"));
    }

    @Test
    public void continuousDaysNeedAReadingOnEachDayUpToToday() {
        for (int day = 0; day < 6; day++) {
            read(day, 1, false, 10, false);
        }
        read(0, 2, false, 10, false);  // two readings on one day are one day
        // Days 0 to 5 are only six days in a row.
        assertEquals(0, grant("continuous", "days=7"));
        read(7, 1, false, 10, false);  // a day too early
        assertEquals(0, grant("continuous", "days=7"));
        // Day 6 fills the gap, giving seven days in a row ending today.
        read(6, 1, false, 10, false);
        assertEquals(MEDAL, grant("continuous", "days=7"));
        assertEquals(0, grant("continuous", "days=0"));
        assertEquals(0, grant("continuous", "days=-1"));
    }

    @Test
    public void holidayMatchesTodayInTheListedDates() {
        String today = HHTimeUtil.currentMonthDay();
        // Picks a date other than today so this check holds on any day.
        String other = "0601".equals(today) ? "0602" : "0601";
        assertEquals(MEDAL, grant("holiday", "dates=1225," + today));
        assertEquals(0, grant("holiday", "dates=" + other));
        assertEquals(0, grant("holiday", "days=1"));
    }

    @Test
    public void firstReadingAndFirstListeningAreToldApart() {
        assertEquals(0, grant("first", "operation=listeningBooks"));
        read(0, 9, false, 10, true);
        assertEquals(MEDAL, grant("first", "operation=listeningBooks"));
        assertEquals(0, grant("first", "operation=readingBook"));
        read(0, 9, false, 10, false);
        // The operation matches without regard to case, and a listening row alone did not count as
        // reading.
        assertEquals(MEDAL, grant("first", "operation=READINGBOOK"));
        assertEquals(0, grant("first", "operation=flyToTheMoon"));
    }

    @Test
    public void unknownTypesAndIdsBelowOneGrantNothing() {
        read(0, 1, true, 600, false);
        assertEquals(0, grant("stars", "days=7;count=1"));
        // An id of 0, or a null condition, grants nothing even when the reading would qualify.
        assertEquals(0, rules.grantMedal(new MedalCondition("{\"type\":\"books\",\"factors\":\"days=7;count=1\"}"), 0));
        assertEquals(0, rules.grantMedal(null, MEDAL));
    }
}
