/*
 * Keeps a cached launch-advert image in step with a JSON config fetched from the server.
 * initialize starts a background thread when the network is up and no sync is running. That thread
 * waits for the config, reads the copy saved in daily.dat and decides whether to download the
 * advert. When the top-level timestamp changed, it writes the new config. Advert downloads go
 * through the shared request queue, and a flag skips a new request while one is pending. A local
 * broadcast receiver reruns initialize when connectivity returns and the download flag is still
 * false, so an unfinished sync is retried.
 */
package com.caldevio.core.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.KaDaApplication;
import com.caldevio.core.model.DailyUpdateVO;
import com.caldevio.core.request.DefaultFileDownloader;
import com.caldevio.core.request.FileDownloader;
import com.caldevio.core.request.GetDailyUpdateRequest;
import com.caldevio.utils.FileUtils;
import com.caldevio.utils.NetworkUtils;

import java.io.File;
import java.util.concurrent.ExecutionException;

/**
 * 本地文件：daily.dat
 格式：json
 一级：
 timestamp
 data: []

 二级：data 中每项
 name :updateLaunchADForAndroid
 value : 广告图片地址
 timestamp

 一级 timestamp 变化时，与本地数据比较广告项的 timestamp，不同则下载新的 ad 图片覆盖原图片，并保存新数据；
 一级 timestamp 未变化但本地没有广告图片时，重新下载。
 网络重连后如果还没有同步成功，再次同步。
 */
public class DailyUpdateService  extends BaseService{

    private static DailyUpdateService sInstance;

    /**单例*/
    public static DailyUpdateService getInstance(){
        if(sInstance==null){
            sInstance = new DailyUpdateService();
        }
        return sInstance;
    }

    /**
     * Becomes true once a sync gets past its server round trip without a caught exception; the
     * network receiver reads it to decide whether another sync is needed.
     */
    private boolean isDownload = false;

    /**
     * Synchronized because the worker thread writes this flag while the broadcast receiver reads
     * it.
     */
    public boolean isDownload() {
        synchronized (this) {
            return isDownload;
        }
    }

    protected void setDownload(boolean isDownload) {
        synchronized (this) {
            this.isDownload = isDownload;
        }
    }

    /**监听网络变化*/
    BroadcastReceiver mNetworkReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action must match the filter registered in the constructor; the extra defaults
            // to true, so a broadcast without it counts as connected.
            if (TextUtils.equals("com.caldevio.kada.network_changed", intent.getAction()))
            {
                boolean status = intent.getBooleanExtra("network_state_key", true);
                // Resyncs only when connected and no earlier sync has finished; initialize
                // separately refuses to start while a sync thread is still running.
                if(status && !isDownload()) {
                    initialize();
                }
            }
        }
    };

    @Override
    public void recycle() {
        super.recycle();
        // Removes the receiver registered in the constructor so network changes stop triggering
        // syncs.
        KaDaApplication.unregisterLocalBroadcastReceiver(mNetworkReceiver);
    }

    public DailyUpdateService(){
        // Registration happens on each construction, so an instance keeps listening until recycle
        // is called on it.
        KaDaApplication.registerLocalBroadcastReceiver(mNetworkReceiver, new IntentFilter(
                "com.caldevio.kada.network_changed"));
    }

    /**json文件的本地存储路径*/
    public static String dailyFilePath(){
        return KaDaApplication.getDailyCachePath() + File.separator + "daily.dat";
    }

    /**开机广告名称*/
    public static final String LAUNCH_ADVERTISEMENT="ad.jpg";

    /**开机文件类型*/
    public static final String TYPE_LAUNCH_AD = "updateLaunchADForAndroid";

    /**
     * Returns without doing anything while a download is pending; both callbacks clear the flag so
     * a later call can start again. The file is written to toFilePath, the same path that
     * currentADFile reads.
     */
    protected void downloadLaunchADFile(String url, final String toFilePath) {
        if (isDownloadingLaunchADFile == false) {
            isDownloadingLaunchADFile = true;
            FileDownloader downloader = new DefaultFileDownloader(url, toFilePath,
                    new DefaultCallback<String>(null) {
                        @Override
                        public void onDataReceived(
                                String info) {
                            isDownloadingLaunchADFile = false;
                        }

                        @Override
                        public void onException(String reason) {
                            isDownloadingLaunchADFile = false;
                            // The config is saved already: without the old advert, the next sync
                            // fetches the advert that it names.
                            new File(toFilePath).delete();
                        }
                    });
            // Queued asynchronously, so this method returns before the image exists on disk.
            KaDaApplication.getInstance().addToRequestQueue(downloader);
        }
    }

    /**开机广告文件路径*/
    public static  String getAdFilePath(){
        String filePath= KaDaApplication.getDailyCachePath();
        // An empty cache directory yields "" rather than a root path such as "/ad.jpg".
        if(!TextUtils.isEmpty(filePath)){
            filePath=filePath+ File.separator+LAUNCH_ADVERTISEMENT;
        }else
        {
            filePath="";
        }
        return filePath;
    }

    /**json文件数据同步阻止标识*/
    private volatile boolean isSyncingWithServer=false;

    public Bitmap currentADFile() {
        // Null when no advert file is cached, and also when BitmapFactory cannot decode the file.
        return FileUtils.fileExist(getAdFilePath())?BitmapFactory.decodeFile(getAdFilePath()):null;
    }

    /**
     * Guards downloadLaunchADFile against starting a second download while one is pending.
     */
    boolean isDownloadingLaunchADFile = false;

    @Override
    public void initialize() {
        super.initialize();
        // The check-and-set of isSyncingWithServer makes repeated calls return at once while a
        // sync runs; the thread clears it when it ends.
        if(NetworkUtils.isNetworkAvailable(KaDaApplication.getInstance())
                && isSyncingWithServer==false){
            isSyncingWithServer=true;

            Thread t = new Thread(new Runnable() {
                @Override
                public void run()
                {
                    boolean initDone = false;
                    if (initDone == false || DailyUpdateService.getInstance().isDownload() == false)
                    {
                        // The worker thread waits on this future through get2; its VolleyError,
                        // interrupt and execution failures are caught below.
                        RequestFuture<DailyUpdateVO> future = RequestFuture.newFuture();
                        // The base comes from the backend.url system property or a built-in
                        // default, and the config path is appended after a slash.
                        GetDailyUpdateRequest request = new GetDailyUpdateRequest(System.getProperty("backend.url", "http://cdn.storybook.example/") + "/assets/file/kadaConfigAndroid.json", future);
                        KaDaApplication.getInstance().addToRequestQueue(request);
                        DailyUpdateVO vo = null;
                        try
                        {
                            Gson gson=new Gson();

                            vo = future.get2();

                            DailyUpdateVO voOld=null;

                            // A missing or unparseable daily.dat leaves voOld null, which the
                            // branches below treat as having no previous config, so the advert is
                            // downloaded.
                            if(FileUtils.fileExist(dailyFilePath())){
                                String  data=FileUtils.readStringFromFile(dailyFilePath());
                                try
                                {
                                    voOld = gson.fromJson(data,new TypeToken<DailyUpdateVO>() {}.getType());
                                }
                                catch(Exception ex)
                                {
                                }

                            }

                            // A null response changes nothing on disk but still counts as a
                            // finished sync below.
                            if(vo!=null)
                            {
                                // Same top-level timestamp: the saved config is kept, and the
                                // image is refetched from the saved URL only if ad.jpg is missing,
                                // e.g. after a failed download deleted it.
                                if (voOld != null && voOld.getTimeStamp().equals(vo.getTimeStamp()))
                                {
                                    // 数据未变化，本地没有广告图片时重新下载
                                    if (voOld.getData() != null)
                                    {
                                        for (int i = 0; i < voOld.getData().size(); i++)
                                        {
                                            DailyUpdateVO.DailyUpdateBaseVO vo1 = voOld.getData().get(i);

                                            if (vo1.getName().equals(TYPE_LAUNCH_AD) && !FileUtils.fileExist(getAdFilePath()))
                                                downloadLaunchADFile(voOld.getData().get(i).getValue(), getAdFilePath());
                                        }
                                    }
                                }
                                else
                                {
                                    // Changed or first config: each launch-advert entry is checked
                                    // against saved entries by its own timestamp.
                                    if (vo.getData() != null)
                                    {
                                        for (int i = 0; i < vo.getData().size(); i++)
                                        {
                                            DailyUpdateVO.DailyUpdateBaseVO vo1 = vo.getData().get(i);

                                            if (vo1.getName().equals(TYPE_LAUNCH_AD))
                                            {
                                                if (voOld != null && voOld.getData() != null)
                                                {
                                                    // Example: the saved advert timestamp equals the new
                                                    // one, so no download happens even though the
                                                    // top-level timestamp differed; a different
                                                    // timestamp or no saved advert entry overwrites
                                                    // ad.jpg.
                                                    boolean adUnchanged = false;
                                                    for (int j = 0; j < voOld.getData().size(); j++)
                                                    {
                                                        DailyUpdateVO.DailyUpdateBaseVO voOldItem = voOld.getData().get(j);

                                                        if (voOldItem.getName().equals(TYPE_LAUNCH_AD) && voOldItem.getTimeStamp().equals(vo1.getTimeStamp()))
                                                            adUnchanged = true;
                                                    }
                                                    if (!adUnchanged)
                                                        downloadLaunchADFile(vo.getData().get(i).getValue(),getAdFilePath());
                                                } else
                                                    downloadLaunchADFile(vo.getData().get(i).getValue(),getAdFilePath());
                                            }
                                        }

                                    }

                                    // Saved right after the downloads are queued, so the next sync
                                    // compares against this config whatever happens to the image.
                                    String  data=gson.toJson(vo);
                                    FileUtils.saveStringToFile(data, dailyFilePath());
                                }

                            }

                            // Also reached when vo is null; only the caught exceptions leave
                            // isDownload false, which lets the network receiver retry.
                            initDone = true;
                            DailyUpdateService.this.setDownload(initDone);
                        } catch (InterruptedException e){
                            e.printStackTrace();
                        } catch (ExecutionException e){
                            e.printStackTrace();
                        } catch (VolleyError e){
                            e.printStackTrace();
                        }

                        // Cleared after success and after caught failures alike, so a later
                        // initialize can start a new sync.
                        isSyncingWithServer = false;
                    }
                }
            });
            t.start();
        }
    }




}
