// Plain stand-in for the Umeng push vendor service: its log helper, writing to the Android log.
package com.umeng.common.message;

public class Log {

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }
}
