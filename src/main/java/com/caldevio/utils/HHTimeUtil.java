package com.caldevio.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Times as the server and the local database keep them: epoch milliseconds, date strings
 * "yyyy-MM-dd HH:mm:ss" (reading history, medals, reading reports), and a day as the number
 * yyyyMMdd (the DATE column of the reading stats, so "DATE>x" and "GROUP BY DATE" work per day).
 */
public class HHTimeUtil {

    private static final String DATE_SECOND = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_DAY = "yyyy-MM-dd";

    public static long currentMilliTime() {
        return System.currentTimeMillis();
    }

    /**
     * Today as yyyyMMdd, e.g. 20160307.
     */
    public static long currentDateLong() {
        return dateLong(Calendar.getInstance());
    }

    /**
     * The day the given number of days before today, as yyyyMMdd.
     */
    public static long beforeCurrentDateLong(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return dateLong(calendar);
    }

    public static String currentDateSecond() {
        return format(DATE_SECOND, new Date());
    }

    /**
     * Today as "MMdd", e.g. "0601", the form the holiday medal lists its dates in.
     */
    public static String currentMonthDay() {
        return format("MMdd", new Date());
    }

    public static String dateFromMilliTime(long milliTime) {
        return format(DATE_SECOND, new Date(milliTime));
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" (or just "yyyy-MM-dd") into epoch milliseconds; 0 when the
     * text is empty or in neither form.
     */
    public static Long milliTimeFromDate(String date) {
        if (date == null || date.length() == 0) {
            return 0L;
        }
        String[] patterns = {DATE_SECOND, DATE_DAY};
        for (String pattern : patterns) {
            try {
                return new SimpleDateFormat(pattern, Locale.CHINA).parse(date).getTime();
            } catch (ParseException e) {
                // try the next form
            }
        }
        return 0L;
    }

    private static long dateLong(Calendar calendar) {
        return calendar.get(Calendar.YEAR) * 10000L
                + (calendar.get(Calendar.MONTH) + 1) * 100L
                + calendar.get(Calendar.DAY_OF_MONTH);
    }

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }
}
