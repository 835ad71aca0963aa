/*
 * Turns a generic Condition into a medal id. The public grantMedal accepts only MedalCondition
 * instances and maps the condition's type string to an IssueType. It then reads the factors that
 * type needs and passes them to one of the abstract MedalService checks, which subclasses
 * implement. A satisfied check returns the given medal id, and every other path returns 0.
 */
package com.caldevio.core.medal;

public abstract class AbstractMedalService implements MedalService {

    @Override
    public long grantMedal(Condition condition, long medalId) {
        // Any Condition that is not a MedalCondition, including a plain Condition, yields 0
        // without evaluating anything.
        return condition != null && condition instanceof MedalCondition
                ? grantMedal((MedalCondition) condition, medalId) : 0l;
    }

    private long grantMedal(MedalCondition medalCondition, long medalId) {
        // A medalId of 0 or less is rejected, because 0 is also the not-granted result.
        if (medalCondition == null || medalId < 1)
            return 0l;

        boolean isSatisfied = false;
        // An unknown or null type string maps to IssueType.other, which reaches default and is
        // never satisfied.
        MedalUtils.IssueType issueType = MedalUtils.IssueType.getIssueType(medalCondition.getType());
        switch (issueType) {
            case books: // days=30;count=10 表示30天内完整阅读10本图书 days=-1;count=1 表示1本图书完整阅读
                isSatisfied = completeReadingBooks(medalCondition.getIntFactor("days"), medalCondition.getIntFactor("count"));
                break;
            case times:// days=60;count=120 表示60天内阅读120分钟 days=-1;count=1表示阅读1分钟
                isSatisfied = completeReadingTimes(medalCondition.getIntFactor("days"), medalCondition.getIntFactor("count"));
                break;
            case count:// days=7;bookCount=4 表示7天内有图书重复阅读4次
                // A missing bookCount reads as 0 through getIntFactor, and a bookCount of 0 or
                // less returns false before any database query runs.
                isSatisfied = medalCondition.getIntFactor("bookCount") > 0 && repeatedlyReading(medalCondition.getIntFactor("days"), medalCondition.getIntFactor("bookCount"));
                break;
            case continuous:// days=7表示连续7天
                isSatisfied = continuousReading(medalCondition.getIntFactor("days"));
                break;
            case holiday: // dates=0601 表示6月1日阅读
                isSatisfied = specialDates(medalCondition.getDateFactor("dates"));
                break;
            case first: // operation=startApp表示启动应用 operation=setPhoto表示设置头像 operation=readingBook表示阅读图书
                isSatisfied = isFirst(medalCondition.getFactor("operation"));
                break;
            default:
                isSatisfied = false;
        }
        return isSatisfied ? medalId : 0;
    }
}
