package com.caldevio;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.caldevio.utils.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 崩溃捕捉: the default uncaught-exception handler of the app. It logs the crash, writes it with
 * the device and version details to a file under the cache folder "crash", and then hands the
 * exception on to the handler that was installed before, so the process still ends as usual.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private static final String CRASH_DIR = "crash";

    private static CrashHandler sInstance;

    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (sInstance == null) {
            sInstance = new CrashHandler();
        }
        return sInstance;
    }

    public void init(Context context) {
        mContext = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second init keeps the first saved handler instead of chaining to itself.
        if (current != this) {
            mDefaultHandler = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
            saveCrashInfo(thread, ex);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveCrashInfo(Thread thread, Throwable ex) {
        if (mContext == null) {
            return;
        }
        String cachePath = FileUtils.getCachePath(mContext);
        if (cachePath == null || cachePath.length() == 0) {
            return;
        }
        String dir = FileUtils.makeDirIfNoExist(cachePath + File.separator + CRASH_DIR);
        String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date());
        StringBuilder sb = new StringBuilder();
        sb.append("time=").append(time).append('\n');
        sb.append("thread=").append(thread.getName()).append('\n');
        sb.append("versionName=").append(KaDaApplication.APP_VERSION).append('\n');
        sb.append("model=").append(Build.MODEL).append('\n');
        sb.append("sdk=").append(Build.VERSION.SDK_INT).append('\n');
        sb.append(Log.getStackTraceString(ex));
        FileUtils.saveStringToFile(sb.toString(), dir + File.separator + "crash-" + time + ".log");
    }
}
