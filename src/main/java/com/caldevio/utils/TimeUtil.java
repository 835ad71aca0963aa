package com.caldevio.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time strings for the user-habit log and the history screens.
 */
public class TimeUtil {

    /**
     * Now as "yyyy-MM-dd HH:mm:ss", the trigger time of a user-habit record.
     */
    public static String currentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    /**
     * A duration in seconds as Chinese text, e.g. 4500 gives "1小时15分钟" and 90 gives "1分钟".
     */
    public static String formatListenTime(Long secs) {
        long total = secs != null && secs > 0 ? secs : 0;
        long hours = total / 3600;
        long minutes = (total % 3600) / 60;
        if (hours > 0) {
            return hours + "小时" + minutes + "分钟";
        }
        return minutes + "分钟";
    }
}
