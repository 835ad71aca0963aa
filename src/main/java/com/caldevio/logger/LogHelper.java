package com.caldevio.logger;

import android.util.Log;

/**
 * Log helper for the playback classes: tags carry a common prefix, and the message parts are
 * joined into one line.
 */
public class LogHelper {

    private static final String LOG_PREFIX = "kada_";
    private static final int MAX_LOG_TAG_LENGTH = 23;

    public static String makeLogTag(Class<?> cls) {
        String tag = LOG_PREFIX + cls.getSimpleName();
        // Android rejects tags longer than 23 characters on older releases.
        if (tag.length() > MAX_LOG_TAG_LENGTH) {
            tag = tag.substring(0, MAX_LOG_TAG_LENGTH);
        }
        return tag;
    }

    public static void d(String tag, Object... messages) {
        log(tag, Log.DEBUG, null, messages);
    }

    public static void e(String tag, Object... messages) {
        log(tag, Log.ERROR, null, messages);
    }

    public static void e(String tag, Throwable t, Object... messages) {
        log(tag, Log.ERROR, t, messages);
    }

    public static void printStackTrace(Throwable t) {
        if (t != null) {
            Log.e(LOG_PREFIX, Log.getStackTraceString(t));
        }
    }

    private static void log(String tag, int level, Throwable t, Object... messages) {
        StringBuilder sb = new StringBuilder();
        if (messages != null) {
            for (Object m : messages) {
                sb.append(m);
            }
        }
        if (t != null) {
            sb.append('\n').append(Log.getStackTraceString(t));
        }
        Log.println(level, tag, sb.toString());
    }
}
