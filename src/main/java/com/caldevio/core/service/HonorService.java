package com.caldevio.core.service;

import android.accounts.NetworkErrorException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import com.caldevio.kada.http.AndroidHttpClient;
import android.text.TextUtils;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.cache.BitmapImageCache;
import com.android.volley.cache.DiskLruBasedCache;
import com.android.volley.cache.SimpleImageLoader;
import com.android.volley.error.VolleyError;
import com.android.volley.misc.NetUtils;
import com.android.volley.misc.Utils;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.caldevio.KaDaApplication;
import com.caldevio.core.db.DatabaseManager;
import com.caldevio.core.db.generator.Medal;
import com.caldevio.core.db.generator.ReadingStat;
import com.caldevio.core.medal.MedalCondition;
import com.caldevio.core.medal.MedalServiceImpl;
import com.caldevio.core.model.MedalInfo;
import com.caldevio.core.request.GetMedalListRequest;
import com.caldevio.core.request.PostHonorRequest;
import com.caldevio.kada.download.NoMemoryException;
import com.caldevio.kada.download.SimpleFileDownloader;
import com.caldevio.utils.FileUtils;
import com.caldevio.utils.HHTimeUtil;
import com.caldevio.utils.NetworkUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * This is the service to support to get all the reward relative stuff including give reward to current login user,
 * etc.
 */
public class HonorService extends BaseService implements DatabaseManager.ReadingStatDBChangedListener {

    /**
     * Tag under which this service's requests are cancelled in recycle().
     */
    public static final String TAG = HonorService.class.getName();
    private static HonorService sInstance;

    /**
     * Network change receiver.
     */
    BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals("com.caldevio.kada.network_changed", intent.getAction())) {
                // A broadcast without the extra counts as connected.
                boolean isConnected = intent.getBooleanExtra("network_state_key", true);
                if (isConnected) {
                    if ("wifi".equals(NetworkUtils.getNetConnType(KaDaApplication.getInstance()))) {
                        //check medal data state.
                        if (!isSyncedWithServerDone() && AuthService.getInstance().isAuthorized()) {
                            doSyncWithServer(false);
                        }
                    }

                }
            }
        }
    };

    /**
     * Get singleton instance of this service.
     *
     * @return The static instance of this service.
     */
    public static synchronized HonorService getInstance() {
        // Lazy singleton guarded by the class lock, so the constructor's registrations happen once
        // per instance.
        if (sInstance == null) {
            sInstance = new HonorService();
        }
        return sInstance;
    }

    /**
     * Constructor.
     */
    private HonorService() {
        // Each registration here has a matching removal in recycle(); add or drop them in pairs.
        KaDaApplication.registerLocalBroadcastReceiver(mNetworkReceiver, new IntentFilter("com.caldevio.kada.network_changed"));
        EventBus.getDefault().register(this);
        DatabaseManager.getInstance().readingStatDB().addListener(this);
    }

    /**
     * @see com.caldevio.core.service.BaseService#recycle()
     */
    @Override
    public void recycle() {
        super.recycle();

        KaDaApplication.unregisterLocalBroadcastReceiver(mNetworkReceiver);
        EventBus.getDefault().unregister(this);
        DatabaseManager.getInstance().readingStatDB().removeListener(this);
        // The loader is dropped so that a later getImageLoader() builds a fresh one with a new
        // queue.
        if (mImageLoader != null) {
            mImageLoader.stopProcessingQueue();
            mImageLoader.flushCache();
            mImageLoader = null;
        }
        KaDaApplication.getInstance().cancelPendingRequests(TAG);
    }


    /**
     * @see com.caldevio.core.service.BaseService#initialize()
     */
    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Get image loader.
     *
     * @return The image for honor.
     */
    public SimpleImageLoader getImageLoader() {
        // Built on first use with its own request queue and disk cache, separate from the
        // application queue.
        if (mImageLoader == null) {
            mImageLoader = new SimpleImageLoader(newRequestQueue(KaDaApplication.getInstance()),
                    BitmapImageCache.getInstance(null), KaDaApplication.getInstance().getResources());
        }
        return mImageLoader;
    }

    /**
     * Creates a default instance of the worker pool and calls {@link RequestQueue#start()} on it.
     *
     * @param context A {@link Context} to use for creating the user agent.
     * @return A started {@link RequestQueue} instance.
     */
    private static RequestQueue newRequestQueue(Context context) {
        // Honeycomb and later use HttpURLConnection; older releases use AndroidHttpClient with the
        // app's user agent.
        Network network = new BasicNetwork(Utils.hasHoneycomb() ?
                new HurlStack() :
                new HttpClientStack(AndroidHttpClient.newInstance(NetUtils.getUserAgent(context))));
        Cache cache = new DiskLruBasedCache(new File(KaDaApplication.getHonorsCachePath()));
        RequestQueue queue = new RequestQueue(cache, network);
        // The queue is started here, so callers receive one that is already processing requests.
        queue.start();
        return queue;
    }

    /**
     * Called by event bus when user authorized successfully.
     *
     * @param event The authorization successful event object.
     */
    public void onEvent(AuthService.AuthorizedSuccessEvent event) {
        // A login clears the sync flag and forces a full medal list fetch, replacing any sync
        // already running.
        setSyncedWithServerDone(false);
        doSyncWithServer(true);
    }


    /**
     * Called by event bus when user log out current account.
     *
     * @param event The log out account event object.
     */
    public void onEvent(UserService.LogoutEvent event) {
        // Logout only stops the running sync; the synced flag is left as it was.
        if (syncThread != null) {
            syncThread.quit();
            syncThread = null;
        }
    }

    /**
     * The synchronized thread to support to post all the local unsubmitted medals to server.
     */
    class SyncThread extends Thread {
        /**
         * Written by quit() on another thread and read between steps, hence volatile.
         */
        volatile boolean mQuit = false;
        final boolean syncMedalListByForce;
        final List<Medal> localMedals;
        final long count;
        final List<Medal> needSubmitList;
        final RequestQueue  requestQueue;
        /**
         * Both medal lists and the count are read on the calling thread when the thread is built,
         * not when it runs.
         */
        public SyncThread(boolean syncMedalListByForce) {
            this.syncMedalListByForce = syncMedalListByForce;
            this.localMedals = DatabaseManager.getInstance().medalDB().query();
            this.count = localMedals.size();
            this.needSubmitList = DatabaseManager.getInstance().medalDB().noSubmitMedals();
            // Each sync thread has its own Volley queue, so quit() affects only this thread's
            // requests.
            requestQueue = Volley.newRequestQueue(KaDaApplication.getInstance());
        }
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            final List<Medal> postedMedalList = new ArrayList<Medal>();
            boolean postDone = true;
            boolean getMedalListDone = true;
            boolean allMetalDataDownloaded = true;
            boolean syncDone = false;
            List<MedalInfo> medalList = null;
            // Any "break sync" jumps straight to saving the result with syncDone still false.
            sync: {
                if (needSubmitList != null && needSubmitList.size() > 0) {
                    // Medals are posted one at a time; the loop stops at the first failure or when
                    // quit is requested.
                    for (int i = 0; i < needSubmitList.size() && !mQuit; i++) {
                        try {
                            RequestFuture<Void> futurePostHonorRequest = RequestFuture.newFuture();
                            Medal medal = needSubmitList.get(i);
                            final PostHonorRequest request = new PostHonorRequest(futurePostHonorRequest, (int) medal.getMedalId(), "");
                            requestQueue.add(request);
                            // The blocking wait is acceptable only because this runs on the sync
                            // thread.
                            futurePostHonorRequest.get();  // this will block
                            postedMedalList.add(medal);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            postDone = false;
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                            postDone = false;
                        }
                        if (!postDone) {
                            break;
                        }
                    }
                }
                // A failed post skips the list fetch, the downloads and granting; the sync is then
                // recorded as not done.
                if (!postDone) {
                    break sync;
                }
                // Only medals that were actually posted are marked as submitted, and the database
                // write is handed to getHandler().
                if (postedMedalList.size() > 0 && !mQuit) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            DatabaseManager.getInstance().medalDB().saveMedalsHasSubmit(postedMedalList, true);

                        }
                    });
                }
                // The list is fetched only when forced or when no medals were stored locally when
                // the thread was built.
                if ((syncMedalListByForce || count == 0) && !mQuit) {
                    try {
                        // Within this branch the flag is always true, since it repeats the branch
                        // condition.
                        boolean asDispalyedByForceIfExist = syncMedalListByForce || count == 0;
                        RequestFuture<List<MedalInfo>> futureGetMedalListRequest = RequestFuture.newFuture();
                        final GetMedalListRequest request = new GetMedalListRequest(futureGetMedalListRequest);
                        requestQueue.add(request);
                        medalList = futureGetMedalListRequest.get2();  // this will block
                        if (medalList != null && medalList.size() > 0) {
                            final List<MedalInfo> fetchedMedalList = medalList;
                            final boolean displayedByForce = asDispalyedByForceIfExist;
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Merging runs first; listeners are told 3000 ms later that
                                    // the list is ready.
                                    mergeHonorListWithLocal(fetchedMedalList, displayedByForce);
                                    getHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // notify the caller to fetch medal list now.
                                            EventBus.getDefault().post(new MedalListFetchedEvent());
                                        }
                                    }, 3000);
                                }
                            });
                        } else {
                            // An empty or missing server list ends the sync as not done.
                            break sync;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break sync;
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        break sync;
                    } catch (VolleyError e) {
                        e.printStackTrace();
                        getMedalListDone = false;
                    }
                }
                // A fetched list replaces the local snapshot for the download check below; it
                // stays null if no fetch happened or it failed.
                if (medalList != null) {
                    localMedals.clear();
                    for (MedalInfo medalInfo: medalList) {
                        localMedals.add(medalInfo.createMedal());
                    }
                }
                // With no medals at all, the data counts as fully downloaded.
                if (localMedals.size() > 0) {
                    boolean downloadMedalImagesAndVoices = true;
                    for (Medal medal: localMedals) {
                        if (!hasDownloadedMedalData(medal)) {
                            downloadMedalImagesAndVoices = false;
                            break;
                        }
                    }
                    allMetalDataDownloaded = downloadMedalImagesAndVoices;
                }
                // Media is downloaded only over WiFi; otherwise the sync stays not done and is
                // retried on a later WiFi change.
                if (!allMetalDataDownloaded && KaDaApplication.isReachableViaWiFi()) {
                    boolean done = true;
                    if (localMedals.size() > 0) {
                        for (Medal medal: localMedals) {
                            if (!mQuit) {
                                // Every medal is attempted even after a failure; any false result
                                // marks the data as incomplete.
                                if (!downloadMedalDataNew(medal)) {
                                    done = false;
                                }
                            } else {
                                break;
                            }
                        }
                    }
                    allMetalDataDownloaded = done;
                }
                syncDone = postDone && getMedalListDone && allMetalDataDownloaded && !mQuit ;
                // Granting waits for the list and the media; a failed post never reaches this
                // point.
                if (getMedalListDone && allMetalDataDownloaded) {
                    //if at least we get the medal list done, we check if any medal get, we grant it to local user.
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doGrantMedal();
                        }
                    }, 3000);
                }
            }
            // save the final synchronization result.
            synchronized (HonorService.this) {
                if (syncThread == this) {
                    setSyncedWithServerDone(syncDone);
                    syncThread = null;
                }
            }
            requestQueue.stop();
        }
        /**
         * Loops in run() check the flag between steps.
         */
        public void quit() {
            mQuit = true;
            if (requestQueue != null) {
                requestQueue.cancelAll(0);
            }
        }
    }  // end of sync thread.

    SyncThread syncThread;

    /**
     * Start the sync request.
     * @param syncMedalListByForce Whether to fetch the medal list from server even if local medals exist.
     */
    protected synchronized void doSyncWithServer(boolean syncMedalListByForce) {
        // Nothing starts without a network. A forced request replaces a running thread; a
        // non-forced one leaves it running.
        if (KaDaApplication.isReachable()) {
            if (syncMedalListByForce && syncThread != null) {
                syncThread.quit();
                syncThread = null;
            }
            if (syncThread == null) {
                syncThread = new SyncThread(syncMedalListByForce);
                syncThread.start();
            }
        }
    }

    // check whether the medal has downloaded all the data for future displaying.
    protected boolean hasDownloadedMedalData(Medal medal) {
        // check image part.
        boolean doneDownloadMedalImage = true; // default true, means no medal or image is available.
        if (medal != null && medal.getMedalUrl() != null && medal.getMedalUrl().length() > 0) {
            Md5FileNameGenerator fileNameGenerator = new Md5FileNameGenerator();
            // The image file name is the MD5 of the medal URL inside the image cache directory.
            String medalFilePath = KaDaApplication.getImageCachePath() + File.separator + fileNameGenerator.generate(medal.getMedalUrl());
            if (!FileUtils.fileExist(medalFilePath)) {
                doneDownloadMedalImage = false;
            }
        }
        // check sound part
        boolean doneDownloadMedalSound = true; // default true, means no audio medal or image is available.
        if (medal != null && medal.getSoundUrl() != null && medal.getSoundUrl().length() > 0) {
            // The sound file is keyed by medal id, not by URL.
            String filePath = getSoundFilePath(medal.getMedalId());
            if (!FileUtils.fileExist(filePath)) {
                doneDownloadMedalSound = false;
            }
        }
        return doneDownloadMedalImage && doneDownloadMedalSound;
    }

    /** Download the missing medal data such as audio and image data. {@code true} only if no needed image or audio is missing afterwards.
     * @param medal The given medal to download data for.
     * @return true or false.
     * */
    protected boolean downloadMedalDataNew(Medal medal) {
        // download image part.
        boolean doneDownloadMedalImage = true; // default true, means no medal or image is needed.
        if (medal != null && medal.getMedalUrl() != null && medal.getMedalUrl().length() > 0) {
            Md5FileNameGenerator fileNameGenerator = new Md5FileNameGenerator();
            String medalFilePath = KaDaApplication.getImageCachePath() + File.separator + fileNameGenerator.generate(medal.getMedalUrl());
            if (!FileUtils.fileExist(medalFilePath)) { // File does not exist, we have to download it.
                SimpleFileDownloader simpleFileDownloader = new SimpleFileDownloader(
                        KaDaApplication.getInstance(),
                        medal.getMedalUrl(),
                        medalFilePath,
                        null);
                // A failed download is logged and leaves the image flag false.
                doneDownloadMedalImage = false;
                try {
                    simpleFileDownloader.download();
                    doneDownloadMedalImage = true;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NetworkErrorException e) {
                    e.printStackTrace();
                } catch (NoMemoryException e) {
                    e.printStackTrace();
                }
            }
        }
        // Download audio part
        boolean doneDownloadMedalSound = true; // default true, means no audio medal or image is needed.
        if (medal != null && medal.getSoundUrl() != null && medal.getSoundUrl().length() > 0) {
            String filePath = getSoundFilePath(medal.getMedalId());
            if (!FileUtils.fileExist(filePath)) { // File does not exist, we have to download it.
                SimpleFileDownloader simpleFileDownloader = new SimpleFileDownloader(
                        KaDaApplication.getInstance(),
                        medal.getSoundUrl(),
                        filePath,
                        null);
                // A failed download is logged and leaves the sound flag false.
                doneDownloadMedalSound = false;
                try {
                    simpleFileDownloader.download();
                    doneDownloadMedalSound = true;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NetworkErrorException e) {
                    e.printStackTrace();
                } catch (NoMemoryException e) {
                    e.printStackTrace();
                }
            }
        }
        return doneDownloadMedalImage && doneDownloadMedalSound;
    }

    /*
     * Start reading event records the start time of reading.
     */
    public void onEvent(BookService.StartReadingEvent event) {
        startReadingTime = HHTimeUtil.currentMilliTime();
    }

    /*
     * Pause reading event will do nothing important in book service.
     */
    public void onEvent(BookService.PauseReadingEvent event) {

    }

    /*
     * stop reading event will trigger the stop stamp of time event and a local db operation to recode the stats for
     * the reading operation.
     */
    public void onEvent(BookService.StopReadingEvent event) {
        if (event != null && event.getDetailInfo() != null) {
            // The millisecond difference is divided before the cast; for example, 90,500
            // ms gives 90 seconds. With no start time seen, 0 is stored.
            int currentTime = startReadingTime > 0 ? (int) ((HHTimeUtil.currentMilliTime() - startReadingTime) / 1000) : 0;
            final long currentDate = HHTimeUtil.currentDateLong();
            final ReadingStat readingStat = new ReadingStat();
            readingStat.setDate(currentDate);
            readingStat.setFinished(event.isFinished());
            readingStat.setReadTime(currentTime);
            readingStat.setBookId(event.getDetailInfo().getBookId());
            readingStat.setListen(event.isListen());
            // One row is written per stop event, with the duration measured from the most recent
            // start event.
            DatabaseManager.getInstance().readingStatDB().refresh(readingStat);
        }
    }

    /*
     * Start reading event records the start time of reading.
     */
    public void onEvent(StoryService.StartReadingEvent event) {
        startReadingTime = HHTimeUtil.currentMilliTime();
    }

    /*
     * Pause reading event will do nothing important in story service.
     */
    public void onEvent(StoryService.PauseReadingEvent event) {

    }

    /*
     * stop reading event will trigger the stop stamp of time event and a local db operation to recode the stats for
     * the reading operation.
     */
    public void onEvent(StoryService.StopReadingEvent event) {
        if (event != null && event.getStoryInfo() != null) {
            int currentTime = startReadingTime > 0 ? (int) ((HHTimeUtil.currentMilliTime() - startReadingTime) / 1000) : 0;
            final long currentDate = HHTimeUtil.currentDateLong();
            final ReadingStat readingStat = new ReadingStat();
            readingStat.setDate(currentDate);
            readingStat.setFinished(event.isFinished());
            readingStat.setReadTime(currentTime);
            // The story id is narrowed to int and stored in the book id field.
            readingStat.setBookId((int)event.getStoryInfo().getId());
            readingStat.setListen(event.isListen());
            DatabaseManager.getInstance().readingStatDB().refresh(readingStat);
        }
    }

    /*
     * The callback method for monitor database changed of ReadingStat.
     */
    @Override
    public void handleReadingStatDBRefreshed() {
        doGrantMedal();
    }


    /**
     * Called by event bus when user avatar changes.
     *
     * @param event The avatar changed event object.
     */
    public void onEvent(UserService.AvatarChangedEvent event) {
        doGrantMedal();
    }

    /** Grant medal. */
    protected void doGrantMedal() {
        if (AuthService.getInstance().isAuthorized()) {
            Thread t = new Thread() {
                @Override
                public void run() {
                    super.run();

                    // loadMedalList() starts a forced sync when no medals are stored.
                    List<Medal> medalList = HonorService.this.loadMedalList();
                    if (medalList != null && medalList.size() > 0) {
                        //go through not get medals to confirm which can be got.
                        for (final Medal medalInfo : medalList) {
                            if (!medalInfo.getReceive() && medalInfo.getConditions() != null && medalInfo.getConditions().length() > 0) {
                                // A result above zero means the conditions are met and the medal
                                // is granted.
                                int medalId = (int) HonorService.this.getMedalService().grantMedal(new MedalCondition(medalInfo.getConditions()), medalInfo.getMedalId());
                                if (medalId > 0) {
                                    // The medal is stored as received but not yet displayed or
                                    // submitted, so the next sync posts it and the display check
                                    // shows it.
                                    medalInfo.setDisplayed(false);
                                    medalInfo.setHasSubmit(false);
                                    medalInfo.setReceive(true);
                                    medalInfo.setReceiveTime(HHTimeUtil.currentMilliTime());
                                    DatabaseManager.getInstance().medalDB().refresh(medalInfo);

                                    if (KaDaApplication.isReachable()) {
                                        // The download blocks this worker thread before the
                                        // granted event is posted.
                                        HonorService.this.downloadMedalDataNew(medalInfo);
                                    }
                                    final Medal medalToPost = medalInfo;
                                    getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The sync flag is cleared and a sync started on the
                                            // handler so the new medal is submitted to the server.
                                            HonorService.this.setSyncedWithServerDone(false);
                                            HonorService.this.doSyncWithServer(false);
                                            EventBus.getDefault().post(new MedalGrantedEvent(medalToPost));
                                        }
                                    });

                                    // Only the first medal that qualifies is granted; another
                                    // refresh is needed for the next one.
                                    break;
                                }
                            }
                        }
                    }
                }
            };
            t.start();
        }
    }
    /**
     * Get sound file path.
     *
     * @param medalId The given medal id.
     * @return The sound file path for the given medal, or an empty string if there is no cache directory.
     */
    public static String getSoundFilePath(long medalId) {
        // This returns an empty string when the honors cache path is empty.
        String path = "";
        String cacheDir = KaDaApplication.getHonorsCachePath();
        if (cacheDir.length() > 0) {
            path = cacheDir + File.separator + medalId + "sound.mp3";
        }
        return path;
    }

    /**
     * Check the local medal and see if need to display the medal on profile page.
     */
    public void checkIfNeedDisplayMedal() {
        if (KaDaApplication.isReachable()) {
            List<Medal> medalList = DatabaseManager.getInstance().medalDB().grantedModalsAsc();
            if (medalList != null) {
                for (Medal medal : medalList) {
                    if (!medal.getDisplayed() && medal.getReceive()) {
                        if (hasDownloadedMedalData(medal)) {
                            // has already downloaded, post the event.
                            EventBus.getDefault().post(new DisplayGrantedMedalEvent(medal));
                            break;
                        } else {  // haven't downloaded before, download data for it.
                            final Medal medalToDisplay = medal;
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    HonorService.this.downloadMedalDataNew(medalToDisplay);
                                }
                            };
                            thread.start();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Event to display a granted medal.
     */
    public static class DisplayGrantedMedalEvent {
        private final Medal grantedMedal;

        public DisplayGrantedMedalEvent(Medal grantedMedal) {
            this.grantedMedal = grantedMedal;
        }

        public Medal getGrantedMedal() {
            return grantedMedal;
        }

    }

    /**
     * Medal get event.
     */
    public static class MedalGrantedEvent {
        private final Medal grantedMedal;

        public MedalGrantedEvent(Medal grantedMedal) {
            this.grantedMedal = grantedMedal;
        }
        public Medal getGrantedMedal() {
            return grantedMedal;
        }
    }

    private SimpleImageLoader mImageLoader;

    private MedalServiceImpl mMedalServiceImpl;

    /**
     * The reading start time, set when a start reading event is received.
     */
    private long startReadingTime = 0;

    /**
     * Get the appriete medal service to be used.
     *
     * @return The medal service object.
     */
    protected MedalServiceImpl getMedalService() {
        if (mMedalServiceImpl == null) {
            mMedalServiceImpl = new MedalServiceImpl();
        }
        return mMedalServiceImpl;
    }

    /**
     * Merge with honor list with local value. It should be run in worker thread in case some time consuming operations.
     *
     * @param medalList   The specified honor list need to be merged with local data.
     * @param asDispalyedByForceIfExist Display the medal by force if exists in medalList.
     */
    protected void mergeHonorListWithLocal(List<MedalInfo> medalList, boolean asDispalyedByForceIfExist) {
        // Each remote medal is matched against the local table by medal id; the result replaces
        // the stored rows through refresh().
        List<Medal> localMedals = DatabaseManager.getInstance().medalDB().query();
        List<Medal> medalsToSave = new ArrayList<>();
        for (MedalInfo medalInfo : medalList) {
            Medal newMedal = medalInfo.createMedal();
            boolean localExists = false;
            for (Medal tmp : localMedals) {
                if (tmp.getMedalId() == medalInfo.getMedalId()) {
                    // keep the local displayed state
                    newMedal.setDisplayed(tmp.getDisplayed());
                    // A medal the server reports as received counts as submitted; otherwise the
                    // local submit state is kept.
                    if (medalInfo.isReceive() == true) {
                        newMedal.setHasSubmit(true);  // if remote result to indicate it has submit, it has been sbumitted indeed.
                    } else {
                        newMedal.setHasSubmit(tmp.getHasSubmit());
                    }
                    newMedal.setReceive(medalInfo.isReceive());
                    localExists = true;
                    break;
                }
            }
            // a received medal that is unknown locally is marked as already displayed.
            if (!localExists && newMedal.getReceive()) {
                // A received medal with no local row gets no popup.
                newMedal.setDisplayed(true);
            }
            medalsToSave.add(newMedal);
        }
        DatabaseManager.getInstance().medalDB().refresh(medalsToSave);
    }

    /**
     * Firs load all the materialized Medals, then load those grantable medals afterwards.
     *
     * @return The list of current honor medals, including true for materialized condition, while false for grantable
     * condition.
     */
    public List<Medal> loadMedalList() {
        // Granted medals come first, followed by those not yet granted.
        List<Medal> medalList = new ArrayList<>();
        List<Medal> toBeReturned = DatabaseManager.getInstance().medalDB().grantedMedals();
        List<Medal> noGrantedMedal = DatabaseManager.getInstance().medalDB().noGrantedMedals();
        if(toBeReturned!=null)
        {
            medalList.addAll(toBeReturned);
        }
        if(noGrantedMedal!=null)
        {
            medalList.addAll(noGrantedMedal);
        }
        // An empty result starts a forced sync on every call until medals are stored.
        if(medalList.size()==0)
        {
            setSyncedWithServerDone(false);
            doSyncWithServer(true);
        }

        return medalList;
    }

    /**
     * The event for fetching medal list is done.
     */
    public static class MedalListFetchedEvent {

    }

    /**
     * Get the number of granted medals to show the medal in the mine centre.
     *
     * @return The numer of granted medals.
     */
    public long grantedModalNum() {
        return DatabaseManager.getInstance().medalDB().grantedModalNum();
    }

    /**
     * Limit the number of displayed granted medals to show the medal in the mine centre.
     *
     * @param limitNum The numer limit of the granted medal list.
     * @return The granted medal list.
     */
    public List<Medal> loadGrantedModalList(int limitNum) {
        // The granted query returns up to limitNum medals.
        List<Medal> toBeReturned = DatabaseManager.getInstance().medalDB().grantedMedals(limitNum);
        // fill up with not granted medals when there are not enough granted ones.
        if (toBeReturned.size() < limitNum) {
            List<Medal> noGrantedModal = DatabaseManager.getInstance().medalDB().noGrantedMedals();
            if (noGrantedModal != null) {
                List<Medal> medalList = loadMedalList();
                // Filling happens only when there are more medals in total than the limit;
                // otherwise only granted ones are returned. Because all granted medals fit under
                // the limit, the not-granted list has more than restCount entries. Example: limit
                // 6, 2 granted, 10 in total gives 4 not-granted medals appended.
                if (medalList.size() > limitNum) {
                    int restCount = limitNum - toBeReturned.size();
                    for (int i=0; i<restCount; i++) {
                        toBeReturned.add(noGrantedModal.get(i));
                    }
                }
            }
        }
        return toBeReturned;
    }
}
