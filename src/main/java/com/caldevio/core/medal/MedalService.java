package com.caldevio.core.medal;

/**
 * Checks behind each medal type. AbstractMedalService calls one per condition type, and a days
 * value of -1 means no time limit.
 */
public interface MedalService extends IGrantMedal {

    /**
     * 在days时间内，有count本书为完整阅读
     * @param days -1，表示不限时间
     * @param count 图书本数
     * @return
     */
    public boolean completeReadingBooks(int days, int count);

    /**
     * days时间内，累计阅读时间
     * @param days -1，表示不限时间
     * @param minutes 时间长度（单位：分钟）
     * @return
     */
    public boolean completeReadingTimes(int days, int minutes);

    /**
     * 在days时间内，至少有一本图书被读了bookCount遍
     * @param days -1，表示不限时间
     * @param bookCount  次数
     * @return
     */
    public boolean repeatedlyReading(int days, int bookCount);

    /**
     * 在days时间内，每天都有阅读记录
     * @param days 天数，小于1时不满足
     * @return
     */
    public boolean continuousReading(int days);

    /**
     * 当天是特殊日期
     * @param dates
     * @return
     */
    public boolean specialDates(String dates);

    /**
     * 第一次做某些事情
     * @param operation
     * @return
     */
    public boolean isFirst(String operation);
}
