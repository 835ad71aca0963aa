/*
 * Wraps a ReadingBooksInfo, a UserHabitInfo or a bare book id in a Tracking row, saves it through
 * DatabaseManager's tracking database, and reads rows back once. Each create method sets a type
 * code, status 0, the current time in milliseconds and a data string: Gson JSON for the two info
 * classes, and the decimal book id otherwise. Each load method queries one type, turns the data
 * strings back into values, then deletes every row that query returned, so a load drains what it
 * read. loadFromFile reads a JSON list from a file instead of the database.
 */
package com.caldevio.core.tracking;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.core.db.DatabaseManager;
import com.caldevio.core.db.generator.Tracking;
import com.caldevio.utils.FileUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TrackingHelper extends Tracking {



    /**
     * Payload of a type 1 row; Gson writes and reads these fields by their names, so renaming a
     * field changes the stored JSON, and rows saved earlier lose that value when read back.
     */
    public static class ReadingBooksInfo {//每次阅读的书籍信息
        Long bookId;//阅读书籍
        String beginTime;//阅读开始时间
        String endTime;//阅读结束时间
        int readingTime;//阅读时长
        int readingPages;//阅读页数
        int readCurrentPage;//当前页数
        int type;//类型

        public Long getBookId() {
            return bookId;
        }

        public void setBookId(Long bookId) {
            this.bookId = bookId;
        }

        public String getBeginTime() {
            return beginTime;
        }

        public void setBeginTime(String beginTime) {
            this.beginTime = beginTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public int getReadingTime() {
            return readingTime;
        }

        public void setReadingTime(int readingTime) {
            this.readingTime = readingTime;
        }

        public int getReadingPages() {
            return readingPages;
        }

        public void setReadingPages(int readingPages) {
            this.readingPages = readingPages;
        }

        public int getReadCurrentPage() {
            return readCurrentPage;
        }

        public void setReadCurrentPage(int readCurrentPage) {
            this.readCurrentPage = readCurrentPage;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }

    /**
     * Payload of a type 4 row, turned into JSON by field name in the same way as ReadingBooksInfo.
     */
    public static class UserHabitInfo {//行为习惯信息(触发时间 + 策略内容 +策略名称)
        String content;//内容
        String name;//名称
        String triggerTime;//触发时间

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getTriggerTime() {
            return triggerTime;
        }

        public void setTriggerTime(String triggerTime) {
            this.triggerTime = triggerTime;
        }
    }

    /**
     * Type codes stored in each row's type field; the load methods query and filter by them, so
     * changing a value leaves rows saved under the old code unread.
     */
    public static final int TRACKING_TYPE_ReadingBooksInfo = 1;
    public static final int TRACKING_TYPE_ReadingComplete = 3;
    public static final int TRACKING_TYPE_UserHabitInfo = 4;

    /**
     * Stores the id as its decimal text, so 42 becomes the data "42"; loadReadingComplete hands
     * that text back without parsing it.
     */
    public static Tracking createWithReadingComplete(int bookId) {
        Tracking trackingDO = new TrackingHelper();
        trackingDO.setType(TRACKING_TYPE_ReadingComplete);
        trackingDO.setStatus(0);
        trackingDO.setData("" + bookId);
        trackingDO.setCreateTime(new Date().getTime());
        return trackingDO;
    }

    public static Tracking createWithReadingBooksInfo(ReadingBooksInfo followCount) {
        Tracking trackingDO = new TrackingHelper();
        trackingDO.setType(TRACKING_TYPE_ReadingBooksInfo);
        trackingDO.setStatus(0);
        Gson gson=new Gson();
        // Gson leaves out null fields by default, so an unset bookId or time string is absent from
        // the JSON and reads back as null, while the int fields are always written, as 0 when
        // unset.
        String data = gson.toJson(followCount, new TypeToken<ReadingBooksInfo>(){}.getType());
        trackingDO.setData(data);
        trackingDO.setCreateTime(new Date().getTime());
        return trackingDO;
    }

    public static Tracking createWithUserHabitInfo(UserHabitInfo followCount) {
        Tracking trackingDO = new TrackingHelper();
        trackingDO.setType(TRACKING_TYPE_UserHabitInfo);
        trackingDO.setStatus(0);
        Gson gson=new Gson();
        String data = gson.toJson(followCount, new TypeToken<UserHabitInfo>(){}.getType());
        trackingDO.setData(data);
        trackingDO.setCreateTime(new Date().getTime());
        return trackingDO;
    }

    /**
     * Each save overload builds its row with the matching create method and hands it to the
     * tracking database in a single call.
     */
    public static void save(int bookId) {
        DatabaseManager.getInstance().trackingDB().save(createWithReadingComplete(bookId));
    }

    public static void save(ReadingBooksInfo readingBooksInfo) {
        DatabaseManager.getInstance().trackingDB().save(createWithReadingBooksInfo(readingBooksInfo));
    }

    public static void save(UserHabitInfo userHabitInfo) {
        DatabaseManager.getInstance().trackingDB().save(createWithUserHabitInfo(userHabitInfo));
    }

    /**
     * Saves the rows exactly as given, with no type, status or time set here; a row whose type or
     * data fails a load method's filter is never returned by that load.
     */
    public static void save(List<Tracking> list){
        DatabaseManager.getInstance().trackingDB().save(list);
    }

    /**
     * Queries type 3 rows with the given number and returns their data strings, leaving out rows
     * whose data is null or empty.
     */
    public static List<String> loadReadingComplete(int number){
        List<String> list = new ArrayList<>();
        List<Tracking> trackingList = DatabaseManager.getInstance().trackingDB().query(TRACKING_TYPE_ReadingComplete, number);
        for (Tracking tracking :  trackingList ) {
            if (tracking.getType() == TRACKING_TYPE_ReadingComplete && tracking.getData() != null && !TextUtils.isEmpty(tracking.getData()) ){
                list.add(tracking.getData());
            }
        }
        // Deletes the whole queried list, including rows the filter skipped, so those rows are
        // removed without ever being returned.
        DatabaseManager.getInstance().trackingDB().delete(trackingList);
        return list;
    }

    public static List<ReadingBooksInfo> loadReadingBooksInfo(int number){
        List<ReadingBooksInfo> readingBooksInfoList = new ArrayList<>();
        List<Tracking> trackingList = DatabaseManager.getInstance().trackingDB().query(TRACKING_TYPE_ReadingBooksInfo, number);
        Gson gson = new Gson();
        for (Tracking tracking :  trackingList ) {
            if (tracking.getType() == TRACKING_TYPE_ReadingBooksInfo && tracking.getData() != null && !TextUtils.isEmpty(tracking.getData()) ){
                // Malformed JSON makes fromJson throw before the delete below is reached, so in
                // that case no row from this query is removed.
                ReadingBooksInfo readingBooksInfo = gson.fromJson(tracking.getData(), new TypeToken<ReadingBooksInfo>(){}.getType());
                readingBooksInfoList.add(readingBooksInfo);
            }
        }
        DatabaseManager.getInstance().trackingDB().delete(trackingList);
        return readingBooksInfoList;
    }

    public static List<UserHabitInfo> loadUserHabitInfo(int number){
        List<UserHabitInfo> userHabitInfoList = new ArrayList<>();
        List<Tracking> trackingList = DatabaseManager.getInstance().trackingDB().query(TRACKING_TYPE_UserHabitInfo, number);
        Gson gson = new Gson();
        for (Tracking tracking :  trackingList ) {
            if (tracking.getType() == TRACKING_TYPE_UserHabitInfo && tracking.getData() != null && !TextUtils.isEmpty(tracking.getData())  && tracking.getData().length() > 0){
                // As with the reading info, a parse failure throws before the delete, and every
                // queried row stays stored.
                UserHabitInfo userHabitInfo = gson.fromJson(tracking.getData(), new TypeToken<UserHabitInfo>(){}.getType());

                userHabitInfoList.add(userHabitInfo);
            }
        }
        DatabaseManager.getInstance().trackingDB().delete(trackingList);
        return userHabitInfoList;
    }

    protected static <T> List<T> loadWithType(int type, int number, boolean shoudlCopy){return null;}



    /**
     * Returns null, not an empty list, when the file text is null or empty. The caller names the
     * list's type, as T is not known at run time.
     */
    protected <T> List<T> loadFromFile(String fileName, TypeToken<List<T>> listType) {
        List<T> trackingDOList = null;
        String json = FileUtils.readStringFromFile(fileName);
        if (json != null && json.length() > 0) {
            Gson gson = new Gson();
            trackingDOList = gson.fromJson(json, listType.getType());
        }
        return trackingDOList;
    }
}
