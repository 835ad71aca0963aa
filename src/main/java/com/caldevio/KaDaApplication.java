/*
 * Application object that sets up shared services at start. It reads the screen height and version
 * name, loads six click sounds into one SoundPool, restores the story and book age filters from
 * preferences, and prepares the request queue and image loader. It then installs the push click
 * handler and a crash handler. Static helpers serve the rest of the app: a cached device id, cache
 * subdirectories created on demand, foreground checks, local broadcasts, one shared progress
 * dialog and toast, and click listener bases that play a sound before delegating. The sound fields
 * are filled in onCreate, so the click classes rely on it having run.
 */
package com.caldevio;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.ApplicationController;
import com.caldevio.core.model.StoryInfo;
import com.caldevio.kada.R;
import com.caldevio.kada.ui.activity.RedirectActivity;
import com.caldevio.utils.FileUtils;
import com.caldevio.utils.NetworkUtils;
import com.caldevio.utils.PrefsManager;
import com.caldevio.utils.ScreenUtil;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class KaDaApplication extends ApplicationController {
    public static final String TAG = "KaDaApplication";

    /**
     * 设备IMEI
     */
    public static String IMEI = "";

    /**
     * 是否开启测试环境
     */
    public static boolean isTest = false;

    /**
     * The one progress dialog currently held; showProgressDialog replaces it and
     * hideProgressDialog dismisses and clears it.
     */
    private static ProgressDialog mProgressDialog;
    /**
     * Shared by every click listener class below; created in onCreate.
     */
    private static SoundPool sp;
    /**
     * Sample ids returned by sp.load in onCreate: music is the pop sound, music1 to music5 the
     * matching raw resources, and each is later passed to sp.play.
     */
    private static int music;
    private static int music1;
    private static int music2;
    private static int music3;
    private static int music4;
    private static int music5;

    /**
     * Subdirectory names joined to FileUtils.getCachePath by the matching get...CachePath helpers
     * and by initImageLoader.
     */
    public static final String CACHE_DIR_IMAGE = "images";
    public static final String CACHE_DIR_TEMP = "tmp";
    public static final String CACHE_DIR_BOOKS = "books";
    public static final String CACHE_DIR_SCREENSHOT = "screenshot";
    public static final String CACHE_DIR_HONORS = "honors";
    public static final String CACHE_DIR_USER = "user";
    public static final String CACHE_DIR_LISTEN = "storys";
    public static final String CACHE_DIR_LISTEN_LIST = "storyslist";
    public static final String CACHE_DIR_PUSH = "push";
    public static final String CACHE_DIR_SEARCH = "search";
    public static final String CACHE_DIR_DAILY = "daily";
    public static final String CACHE_DIR_MESSAGE = "message";
    public static final String CACHE_DIR_MOM = "mom";
    public static final String CACHE_DIR_MAIN = "main";

    /**
     * One toast is reused, so a new message replaces the text of the last one instead of queuing
     * another toast.
     */
    private static Toast mToast = null;

    /**
     * Set once in onCreate: true when ScreenUtil.getScreenHeight reports 1024 or more.
     */
    private boolean useBigImage;

    //选择故事的年龄段类型
    public String storyAgeType = "所有年龄";
    //选择绘本的年龄段类型
    public String bookAgeType = "所有年龄";

    /**
     * Version name filled in by onCreate through getVersion.
     */
    public static String APP_VERSION;

    private static final float TARGET_HEAP_UTILIZATION = 0.75f;
    private static final int CWJ_HEAP_SIZE = 6 * 1024 * 1024 ;

    /**
     * The list object itself is never replaced, only refilled by setStoryInfoList, so a reference
     * taken from getStoryInfoList follows later updates.
     */
    private List<StoryInfo> storyInfoList = new ArrayList<>();

    public List<StoryInfo> getStoryInfoList() {
        return storyInfoList;
    }

    /**
     * A null or empty list is ignored and the old contents stay. Otherwise the elements are copied
     * in, so later changes to the caller's list do not reach this one.
     */
    public void setStoryInfoList(List<StoryInfo> storyInfoList) {
        if (storyInfoList == null || storyInfoList.size() == 0) {
            return;
        }
        this.storyInfoList.clear();
        this.storyInfoList.addAll(storyInfoList);
    }

    public boolean getUseBigImage() {
        return useBigImage;
    }

    /**
     * 获取手机的IMEI
     * @return
     */
    public static String getIMEI() {
        // The id is looked up once and kept in IMEI; later calls return the cached value. If the
        // phone service gives null or an empty id, getUUID supplies one instead.
        if (IMEI.equals("")) {
            TelephonyManager tm = (TelephonyManager) getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            IMEI = tm.getDeviceId();
            if (IMEI == null || IMEI.equals("")) {
                IMEI = getUUID();
            }
        }
        return IMEI;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        useBigImage = (ScreenUtil.getScreenHeight(this) >= 1024);
        APP_VERSION = getVersion();

        // Up to 10 sounds can play at once, on the system stream.
        sp = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        music = sp.load(this, R.raw.pop, 1);
        music1 = sp.load(this, R.raw.music1, 1);
        music2 = sp.load(this, R.raw.music2, 1);
        music3 = sp.load(this, R.raw.music3, 1);
        music4 = sp.load(this, R.raw.music4, 1);
        music5 = sp.load(this, R.raw.music5, 1);

        // A missing or empty saved filter falls back to the same default as the field initializer;
        // the story filter below does the same.
        bookAgeType = PrefsManager.getInstance().getString("bookAgeType");
        if (bookAgeType == null || bookAgeType.equals("")) {
            bookAgeType = "所有年龄";
        }

        storyAgeType = PrefsManager.getInstance().getString("storyAgeType");
        if (storyAgeType == null || storyAgeType.equals("")) {
            storyAgeType = "所有年龄";
        }

        // The request queue and image loader are set up here, before push handling is registered.
        init();

        initPush();

        /**
         * 崩溃捕捉
         */
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());

    }


    /**
     * Push agent kept by initPush; the notification click handler is registered on it.
     */
    private PushAgent mPushAgent;

    /**
     * Turns a tapped push notification into a RedirectActivity launch. The launch carries the
     * message's redirect_uri as data, the push flag, the foreground activity's class name and
     * whether the app has a task.
     */
    private void initPush() {
        mPushAgent = PushAgent.getInstance(this);
        //是否对消息进行分组显示
        PushAgent.getInstance(this).setMergeNotificaiton(false);

        UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {
            @Override
            public void launchApp(Context context, UMessage uMessage) {
                //判断应用是否启动
                android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                // The class of the top activity in the foreground task is handed to
                // RedirectActivity; with no running task an empty name is passed.
                List<android.app.ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
                String runningActivity = runningTaskInfos.isEmpty() ? "" : runningTaskInfos.get(0).topActivity.getClassName();
                // Up to 100 tasks are scanned. The app counts as running if any task has its top
                // or base activity in the app's package, so a task in the background also counts.
                List<android.app.ActivityManager.RunningTaskInfo> appProcesses = am.getRunningTasks(100);
                boolean isAppRunning = false;
                String MY_PKG_NAME = "com.caldevio.kada";
                for (android.app.ActivityManager.RunningTaskInfo appProcess : appProcesses) {
                    if (appProcess.topActivity.getPackageName().equals(MY_PKG_NAME) || appProcess.baseActivity.getPackageName().equals(MY_PKG_NAME)){
                        isAppRunning = true;
                        break;
                    }
                }
                String redirectUri = uMessage.extra.get("redirect_uri");
                Intent i = new Intent(context, RedirectActivity.class);
                i.setData(Uri.parse(redirectUri));
                // NEW_TASK is set because the activity is started from the handler's context,
                // which need not be an activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra(RedirectActivity.EXTRA_FLAG, RedirectActivity.FLAG_PUSH);
                i.putExtra(RedirectActivity.EXTRA_RUNNING_ACTIVITY, runningActivity);
                i.putExtra(RedirectActivity.EXTRA_IS_APP_RUNNING, isAppRunning);
                context.startActivity(i);
            }
        };
        mPushAgent.setNotificationClickHandler(notificationClickHandler);
    }

    /**
     * Holds the list object the caller passed; setBitmapList stores the reference without copying.
     */
    private List<Bitmap> bitmapList;

    public List<Bitmap> getBitmapList() {
        return bitmapList;
    }

    public void setBitmapList(List<Bitmap> bitmapList) {
        this.bitmapList = bitmapList;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Casts the base class's shared instance, so it works only while that instance is this
     * application.
     */
    public static synchronized KaDaApplication getInstance() {
        return (KaDaApplication)ApplicationController.getInstance();
    }

    /**
     * Asks the base class for its request queue, then configures the global image loader; onCreate
     * calls this once.
     */
    void init() {
        getRequestQueue();
        initImageLoader(this);
    }

    /**
     * Images are cached on disk under the images subdirectory, with file names from an MD5 hash of
     * the image URI. Three loader threads run at NORM_PRIORITY - 2 = 3, and LIFO order loads the
     * most recently requested image first. The size passed is 100 * 1024 * 1024 = 104,857,600
     * bytes.
     */
    public static void initImageLoader(Context context) {
        String cachePath = FileUtils.getCachePath(KaDaApplication.getInstance())
                + File.separator + CACHE_DIR_IMAGE;
        // The directory is created before the disk cache is pointed at it.
        FileUtils.makeDirIfNoExist(cachePath);
        File cacheDir = new File(cachePath);
        Log.e("cacheDir", cacheDir.getPath());
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .diskCacheSize(100 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCache(new UnlimitedDiskCache(cacheDir, null, new Md5FileNameGenerator()))
                .writeDebugLogs()
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Each path helper from here on joins one subdirectory to the cache root, creates it if absent
     * and returns what makeDirIfNoExist returns. With no cache root it returns an empty string,
     * which callers have to handle.
     */
    public static String getImageCachePath() {
        String cachePath = FileUtils.getCachePath(KaDaApplication.getInstance());
        if (!TextUtils.isEmpty(cachePath)) {
            return FileUtils.makeDirIfNoExist(cachePath + File.separator + CACHE_DIR_IMAGE);
        }
        return "";
    }

    public static String getTmpCachePath() {
        String cachePath = FileUtils.getCachePath(KaDaApplication.getInstance());
        if (!TextUtils.isEmpty(cachePath)) {
            return FileUtils.makeDirIfNoExist(cachePath + File.separator + CACHE_DIR_TEMP);
        }
        return "";
    }

    public static String getBooksCachePath() {
        String cachePath = FileUtils.getCachePath(KaDaApplication.getInstance());
        if (!TextUtils.isEmpty(cachePath)) {
            return FileUtils.makeDirIfNoExist(cachePath + File.separator + CACHE_DIR_BOOKS);
        }
        return "";
    }

    public static String getMainCachePath() {
        String cachePath = FileUtils.getCachePath(KaDaApplication.getInstance());
        if (!TextUtils.isEmpty(cachePath)) {
            return FileUtils.makeDirIfNoExist(cachePath + File.separator + CACHE_DIR_MAIN);
        }
        return "";
    }

    /**
     * Book bitmaps go to the screenshot subdirectory, not to books.
     */
    public static String getBooksBitmapPath() {
        String cachePath = FileUtils.getCachePath(KaDaApplication.getInstance());
        if (!TextUtils.isEmpty(cachePath)) {
            return FileUtils.makeDirIfNoExist(cachePath + File.separator + CACHE_DIR_SCREENSHOT);
        }
        return "";
    }

    public static String getHonorsCachePath() {
        String cachePath = FileUtils.getCachePath(KaDaApplication.getInstance());
        if (!TextUtils.isEmpty(cachePath)) {
            return FileUtils.makeDirIfNoExist(cachePath + File.separator + CACHE_DIR_HONORS);
        }
        return "";
    }

    public static String getUserCachePath() {
        String cachePath = FileUtils.getCachePath(KaDaApplication.getInstance());
        if (!TextUtils.isEmpty(cachePath)) {
            return FileUtils.makeDirIfNoExist(cachePath + File.separator + CACHE_DIR_USER);
        }
        return "";
    }

    public static String getListenCachePath() {
        String cachePath = FileUtils.getCachePath(KaDaApplication.getInstance());
        if (!TextUtils.isEmpty(cachePath)) {
            return FileUtils.makeDirIfNoExist(cachePath + File.separator + CACHE_DIR_LISTEN);
        }
        return "";
    }
    public static String getListenListCachePath() {
        String cachePath = FileUtils.getCachePath(KaDaApplication.getInstance());
        if (!TextUtils.isEmpty(cachePath)) {
            return FileUtils.makeDirIfNoExist(cachePath + File.separator + CACHE_DIR_LISTEN_LIST);
        }
        return "";
    }

    public static String getPushCachePath() {
        String cachePath = FileUtils.getCachePath(KaDaApplication.getInstance());
        if (!TextUtils.isEmpty(cachePath)) {
            return FileUtils.makeDirIfNoExist(cachePath + File.separator + CACHE_DIR_PUSH);
        }
        return "";
    }
    public static String getSearchCachePath() {
        String cachePath = FileUtils.getCachePath(KaDaApplication.getInstance());
        if (!TextUtils.isEmpty(cachePath)) {
            return FileUtils.makeDirIfNoExist(cachePath + File.separator + CACHE_DIR_SEARCH);
        }
        return "";
    }
    public static String getDailyCachePath() {
        String cachePath = FileUtils.getCachePath(KaDaApplication.getInstance());
        if (!TextUtils.isEmpty(cachePath)) {
            return FileUtils.makeDirIfNoExist(cachePath + File.separator + CACHE_DIR_DAILY);
        }
        return "";
    }

    public static String getMessageCachePath() {
        String cachePath = FileUtils.getCachePath(KaDaApplication.getInstance());
        if (!TextUtils.isEmpty(cachePath)) {
            return FileUtils.makeDirIfNoExist(cachePath + File.separator + CACHE_DIR_MESSAGE);
        }
        return "";
    }
    public static String getMomCachePath() {
        String cachePath = FileUtils.getCachePath(KaDaApplication.getInstance());
        if (!TextUtils.isEmpty(cachePath)) {
            return FileUtils.makeDirIfNoExist(cachePath + File.separator + CACHE_DIR_MOM);
        }
        return "";
    }


    /**
     * True only if a running process named exactly as this application's package has foreground
     * importance; a null context or a null process list yields false. The package name comes from
     * the application, not from context.
     */
    public static boolean isOnTop(Context context) {
        boolean result = false;
        if (context != null) {
            ActivityManager activityManager = (ActivityManager) (context.getSystemService(Context.ACTIVITY_SERVICE));
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses != null)
            {
                String packageName = KaDaApplication.getInstance().getPackageName();
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Local broadcasts stay inside this app's process; register and unregister both go through the
     * application's LocalBroadcastManager, so any component can call them.
     */
    public static void registerLocalBroadcastReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(KaDaApplication.getInstance()).registerReceiver(receiver, filter);
    }

    public static void unregisterLocalBroadcastReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(KaDaApplication.getInstance()).unregisterReceiver(receiver);
    }

    public static boolean isReachable() {
        return NetworkUtils.isNetworkAvailable(KaDaApplication.getInstance());
    }

    /**
     * The literal comes first in the comparison, so a null connection type gives false rather than
     * an exception.
     */
    public static boolean isReachableViaWiFi() {
        return "wifi".equals(NetworkUtils.getNetConnType(KaDaApplication.getInstance()));
    }

    /**
     * Uses an empty title and the fr_loading string as the message.
     */
    public static void showProgressDialog(Activity activity) {
        showProgressDialog(activity, "", activity.getString(R.string.fr_loading));
    }

    /**
     * 设置整个应用程序的选项
     */
    public static class Options {
        /**
         * Default list options, built on first use and then shared.
         */
        static DisplayImageOptions options = null;

        public static DisplayImageOptions getListOptions() {
            if (options == null) {
                options = getListOptions(R.drawable.books_two);
            }
            return options;
        }

        /**
         * Builds fresh options on each call: no memory cache, disk caching on, EXIF orientation
         * applied, and images scaled exactly to the target size, even upward. Pixels are RGB_565
         * at 2 bytes each instead of 4, loading waits 20 ms, and the view is reset before each
         * load.
         */
        public static DisplayImageOptions getListOptions(int imageResOnLoading) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(imageResOnLoading)
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .delayBeforeLoading(20)             //int delayInMillis为你设置的下载前的延迟时间
                    .resetViewBeforeLoading(true)
                    .build();
            return options;
        }
    }

    public static void showProgressDialog(Activity activity, String title, String info) {
        // Nothing is shown for a finishing activity, since its window is going away.
        if (!activity.isFinishing()) {
            // Indeterminate and cancelable. Only the latest dialog is held, so an earlier one
            // still showing is dismissed first.
            hideProgressDialog();
            mProgressDialog = ProgressDialog.show(activity, title, info, true, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            // Returning false leaves every key, the back key included, to the dialog's default
            // handling, so back still cancels it.
            mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return false;
                }
            });
        }
    }

    /**
     * Each of these click classes plays its click sound (1..5: music1..5, the plain one and the
     * item click: pop), then forwards to onClickWithSound; subclasses implement that.
     */
    public abstract static class OnClickWithSound1 implements  View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Volume 1 on both channels, priority 0, no loop, normal rate; the sound starts before
            // the subclass's handler runs. The classes below pass the same arguments.
            sp.play(music1, 1, 1, 0, 0, 1);
            onClickWithSound(v);
        }

        public abstract void onClickWithSound(View v);
    }
    public abstract static class OnClickWithSound2 implements  View.OnClickListener{

        @Override
        public void onClick(View v) {
            sp.play(music2, 1, 1, 0, 0, 1);
            onClickWithSound(v);
        }

        public abstract void onClickWithSound(View v);
    }
    public abstract static class OnClickWithSound3 implements  View.OnClickListener{

        @Override
        public void onClick(View v) {
            sp.play(music3, 1, 1, 0, 0, 1);
            onClickWithSound(v);
        }

        public abstract void onClickWithSound(View v);
    }
    public abstract static class OnClickWithSound4 implements  View.OnClickListener{

        @Override
        public void onClick(View v) {
            sp.play(music4, 1, 1, 0, 0, 1);
            onClickWithSound(v);
        }

        public abstract void onClickWithSound(View v);
    }
    public abstract static class OnClickWithSound5 implements  View.OnClickListener{

        @Override
        public void onClick(View v) {
            sp.play(music5, 1, 1, 0, 0, 1);
            onClickWithSound(v);
        }

        public abstract void onClickWithSound(View v);
    }

    public abstract static class OnClickWithSound implements  View.OnClickListener{

        @Override
        public void onClick(View v) {
            sp.play(music, 1, 1, 0, 0, 1);
            onClickWithSound(v);
        }

        public abstract void onClickWithSound(View v);
    }

    public static abstract class OnItemClickWithSound implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            sp.play(music, 1, 1, 0, 0, 1);
            // The abstract callback's name starts with a capital O; subclasses must override it
            // under that exact name.
            OnItemClickWithSound(parent,view,position,id);
        }

        public abstract void OnItemClickWithSound(AdapterView<?> parent, View view, int position, long id);
    }

    /**
     * The reference is cleared only when the dialog was showing. A held dialog that is no longer
     * showing stays referenced until the next show replaces it.
     */
    public static void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }


    //获取版本号
    public String getVersion() {
        // Returns the versionName from the package manager, or the can_not_find_version_name
        // string if the lookup throws.
        String localVersion = "";
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    this.getPackageName(), 0);
            localVersion = info.versionName;
        }catch (Exception e) {
            e.printStackTrace();
            localVersion = getString(R.string.can_not_find_version_name);
        }
        return localVersion;

    }

    /**
     * 获取statusBar高度
     * @param context
     * @return
     */
    public static int getStatusBarHeight(Context context){
        // Reads the resource id status_bar_height by reflection on the platform's internal R$dimen
        // class, then converts it to a pixel size; any failure along the way returns 0.
        int result = 0;
        try{
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(o).toString());
            result = context.getResources().getDimensionPixelSize(x);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 当IMEI不存在时，显示这个ID
     * @return
     */
    public static String getUUID(){
        // Builds an id from three device values. The high 64 bits are the hash of the Android id.
        // The low 64 bits are the device id hash shifted up 32 bits, ORed with the SIM serial
        // hash. Prefixing with an empty string turns a null value into the text null, so hashing
        // never meets a null. The same three values always give the same id.
        TelephonyManager tm = (TelephonyManager) KaDaApplication.getInstance().getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice, tmSerial, androidId;

            tmDevice = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();

            androidId = "" + Settings.Secure.getString(KaDaApplication.getInstance().getContentResolver(),
                    Settings.Secure.ANDROID_ID);

        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String uuid = deviceUuid.toString();
        Log.d("debug", "uuid=" + uuid);
        return uuid;
    }

    /**
     * Toast
     * @param text
     * @param duration
     */
    public static void showToast(Context context, String text, int duration)  {
        // The first call creates the toast with its context; later calls keep that toast and
        // change only its text and duration.
        if (mToast == null) {
            mToast = Toast.makeText(context, text, duration);
        } else {
            mToast.setText(text);
            mToast.setDuration(duration);
        }
        mToast.show();
    }

}
