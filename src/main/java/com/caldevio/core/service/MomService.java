/*
 * Keeps a locally unpacked copy of a server-provided zip bundle in step with the server's
 * configuration. A sync starts from initialize(), which runs when auth succeeds (via EventBus) or
 * when a local network-changed broadcast reports a connection while authorized. A shared synced
 * flag limits it to one run until a failure clears it. A worker thread reads the cached MomVO
 * JSON, then a config request compares the cached zip URL with the server's. When they differ or
 * nothing is cached, the code wipes the cache directory, saves the new JSON, downloads the zip and
 * hands off to upZip(), which unpacks it and posts MomUpZipDoneEvent.
 */
package com.caldevio.core.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.android.volley.Listener;
import com.android.volley.error.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.KaDaApplication;
import com.caldevio.core.model.MomVO;
import com.caldevio.core.request.FileDownloader;
import com.caldevio.core.request.GetMomConfigRequest;
import com.caldevio.utils.FileUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Type;

public class MomService extends BaseService {

    private static MomService sInstance;


    /**
     * Name of the JSON metadata file, which sits directly under the mom cache path and outside the
     * cache directory that gets wiped, so it survives that wipe and has to be deleted explicitly
     * on failure.
     */
    public static final String MOM_FILE_NAME = "mom.dat";
    public static final String MOM_MEDIALIST_HTM_FILE_NAME = "mediaList.htm";

    public static MomService getInstance() {
        if (sInstance == null) {
            sInstance = new MomService();
        }
        return sInstance;
    }

    /**
     * Reacts only to the app's network-changed local broadcast. The extra defaults to true, so a
     * broadcast without it still triggers a sync, while an explicit false is ignored.
     */
    BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String nowaction  = intent.getAction();

            if(TextUtils.equals("com.caldevio.kada.network_changed", nowaction))
            {
                boolean network_changed = intent.getBooleanExtra("network_state_key", true);
                if(!network_changed)
                {
                    return;
                }

                if (AuthService.getInstance().isAuthorized()) {
                    initialize();
                }
            }

        }
    };
    /**
     * Both sync triggers are registered here, so creating the instance through getInstance() is
     * what wires them up.
     */
    public MomService() {
        KaDaApplication.registerLocalBroadcastReceiver(mNetworkReceiver, new IntentFilter("com.caldevio.kada.network_changed"));
        EventBus.getDefault().register(this);
    }

    public void onEvent(AuthService.AuthorizedSuccessEvent event) {
        initialize();
    }

    @Override
    public void initialize() {
        // The flag is set before any work so that triggers arriving during this run do nothing.
        // The error callbacks and a failed unzip clear it so the next trigger retries. When the
        // server's zip URL matches the cache, it stays set and no further sync happens.
        if (AuthService.getInstance().isAuthorized() && !isSyncedWithServerDone())
        {
            setSyncedWithServerDone(true);
            Thread t = new Thread(){
                @Override
                public void run() {
                    super.run();
                    Gson gson = new Gson();
                    MomVO localVo = null;
                    // An absent or empty file leaves localVo null, which forces a full download
                    // below.
                    if (FileUtils.fileExist(cacheFilePath()))
                    {
                        String json= FileUtils.readStringFromFile(cacheFilePath());
                        if (json!=null && json.length()>0)
                        {
                            Type listType = new TypeToken<MomVO>() {}.getType();
                            localVo = gson.fromJson(json, listType);
                        }
                    }
                    final Gson finalGson = gson;
                    final MomVO cachedVo = localVo;
                    // The request is built and queued through getHandler(), with the parsed cache
                    // captured in final locals for the callbacks.
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            GetMomConfigRequest request = new GetMomConfigRequest(new Listener<MomVO>() {

                                @Override
                                public void onResponse(MomVO response) {
                                    if (response == null)
                                    {
                                        return;
                                    }

                                    // Example: cached zip URL A and response URL B differ, so the
                                    // old bundle is discarded. Equal URLs mean the unpacked
                                    // content is current and nothing is done.
                                    if (cachedVo == null  || !TextUtils.equals(cachedVo.getZipUrl(), response.getZipUrl()))
                                    {
                                        // Wiping cacheDirPath also removes the previous cache.zip
                                        // and unpacked files, since both live inside it. The
                                        // directory is then recreated as the download target.
                                        FileUtils.deleteFolderFile(cacheDirPath(), true);
                                        FileUtils.makeDirIfNoExist(cacheDirPath());
                                        // Metadata is written before the download completes, so
                                        // the error callback deletes it again. Otherwise the next
                                        // sync would see a matching URL and never fetch the zip.
                                        FileUtils.saveStringToFile(finalGson.toJson(response), cacheFilePath());
                                        FileDownloader downloader = new FileDownloader(response.getZipUrl(), cacheZipPath(), new Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                //download finished
                                                upZip();
                                            }

                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                new File(cacheFilePath()).delete();
                                                MomService.this.setSyncedWithServerDone(false);
                                            }
                                        });
                                        KaDaApplication.getInstance().addToRequestQueue(downloader);
                                    }

                                }
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    super.onErrorResponse(error);
                                    MomService.this.setSyncedWithServerDone(false);
                                }
                            });

                            KaDaApplication.getInstance().addToRequestQueue(request);
                        }
                    });

                }
            };
            t.start();
        }
    }

    /**
     * Unpacks cache.zip into the same cache directory on a new thread. A missing zip returns
     * without posting anything or touching the flag. On any exception, the whole directory and the
     * metadata file are removed and the flag is cleared, so the next initialize() redownloads from
     * scratch.
     */
    void upZip()
    {
        Thread t = new Thread(){

            @Override
            public void run() {
                super.run();

                if (!FileUtils.fileExist(MomService.cacheZipPath()))
                {
                    return;
                }

                boolean success = false;

                try {

                    FileUtils.UnZipFolder(MomService.cacheZipPath(), MomService.cacheDirPath());
                    success = true;

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (!success)
                    {
                        FileUtils.deleteFolderFile(MomService.cacheDirPath(), true);
                        new File(MomService.cacheFilePath()).delete();
                        MomService.this.setSyncedWithServerDone(false);
                    }
                    else
                    {
                        EventBus.getDefault().post(new MomUpZipDoneEvent());
                    }
                }
            }
        };

        t.start();
    }


    @Override
    public void recycle() {
        super.recycle();
    }

    public static String cacheFilePath() {
        return KaDaApplication.getMomCachePath() + File.separator + MOM_FILE_NAME;
    }

    /**
     * Returns whatever FileUtils.makeDirIfNoExist gives back for the cache subdirectory, and runs
     * on every lookup, including those made through the zip and media-list paths.
     */
    public static String cacheDirPath() {
        return FileUtils.makeDirIfNoExist(KaDaApplication.getMomCachePath() + File.separator + "cache");
    }

    public static String cacheZipPath() {
        return cacheDirPath() + File.separator + "cache.zip";
    }

    /**
     * Path of the media list page expected among the files unpacked from the zip.
     */
    public static String cacheMediaListPath() {
        return cacheDirPath() + File.separator + MOM_MEDIALIST_HTM_FILE_NAME;
    }

    /**
     * Posted on the EventBus after a successful unzip; it carries no data.
     */
    public static class MomUpZipDoneEvent {

    }
}
