/*
 * Serves story categories and collections from a file cache or the server, and tracks one
 * listening session at a time to record history and listening totals. Callers pass their own
 * RequestQueue and callback to loadCollection and loadCategory, and responses are written to
 * per-collection and category files under the listen list cache path. The singleton subscribes to
 * the EventBus. StartReadingEvent opens a session and starts the timer, PauseReadingEvent adds
 * elapsed time, and StopReadingEvent writes ListenHistory rows, updates user counters and clears
 * the session.
 */
package com.caldevio.core.service;

import com.android.volley.Listener;
import com.android.volley.RequestQueue;
import com.android.volley.error.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.KaDaApplication;
import com.caldevio.core.db.DatabaseManager;
import com.caldevio.core.db.generator.CollectionHistory;
import com.caldevio.core.db.generator.ListenHistory;
import com.caldevio.core.model.Category;
import com.caldevio.core.model.StoryCollectionVO;
import com.caldevio.core.model.StoryInfo;
import com.caldevio.core.request.GetCollectionItemRequest;
import com.caldevio.core.request.GetStoryCategoryListRequest;
import com.caldevio.kada.download.DownloadManager;
import com.caldevio.utils.FileUtils;
import com.caldevio.utils.HHTimeUtil;
import com.caldevio.utils.TimeUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

public class StoryService extends BaseService {

    public static final String BOOK_LIST_CACHE_FILE_NAME = "storyList.dat";

    private static StoryService sInstance;

    /**
     * Set true after a stop records history. Only the setter sets it back to false, so a reader
     * should call setNeedRefresh(false) after reloading.
     */
    boolean needRefresh = false;

    /**
     * Session state: storyInfo is the story that opened the session, and collectInfo is its
     * collection. collectInfo is null when the story was played standalone or its collection is
     * not cached. Both are null between sessions.
     */
    StoryInfo storyInfo = null;
    StoryInfo collectInfo = null;

    /**
     * startListenTime is the millisecond time of the last start, or 0 while paused or idle.
     * readingDuration sums the played milliseconds of the current session.
     */
    long startListenTime;
    long readingDuration;
    private StoryService() {
        EventBus.getDefault().register(this);
    }

    /**
     * 是否需要onresume页面时更新数据
     * @param needRefresh
     */
    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    /**
     * 获取是否需要在onresume时更新数据
     */
    public boolean isNeedRefresh() {
        return this.needRefresh;
    }

    public static synchronized StoryService getInstance() {
        if (sInstance == null) {
            sInstance = new StoryService();
        }

        return sInstance;
    }

    /**
     * Checks that getListenCachePath is non-empty, but reads from cateCollectionItemFilePath,
     * which is built on getListenListCachePath. Returns null when the read gives null or empty
     * text.
     */
    public static StoryCollectionVO loadCollectionFromCache(int collectionid)
    {
        String filePath = KaDaApplication.getListenCachePath();
        if (filePath.length()>0)
        {
            filePath = cateCollectionItemFilePath(collectionid);
            String json= FileUtils.readStringFromFile(filePath);
            if (json!=null && json.length()>0)
            {
                Gson gson = new Gson();
                Type listType = new TypeToken<StoryCollectionVO>() {}.getType();
                StoryCollectionVO collectionVO = gson.fromJson(json, listType);
                return collectionVO;
            }
        }

        return null;
    }

    public static List<Category> loadCategoryFromCache()
    {
        String filePath = KaDaApplication.getListenListCachePath();
        if (filePath.length()>0)
        {
            filePath = categoryFilePath();
            String json= FileUtils.readStringFromFile(filePath);
            if (json!=null && json.length()>0)
            {
                Gson gson = new Gson();
                Type listType = new TypeToken<List<Category>>() {}.getType();
                List<Category> categories = gson.fromJson(json, listType);
                return categories;
            }
        }

        return null;
    }

    /**
     * Unregisters from the EventBus so session events stop arriving, while sInstance still holds
     * this instance.
     */
    @Override
    public void recycle() {
        super.recycle();
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void initialize() {
        super.initialize();
    }

    public static String cateCollectionItemFilePath(int collectionid) {
        return KaDaApplication.getListenListCachePath() + File.separator + collectionid + ".dat";
    }

    public static String categoryFilePath() {
        return KaDaApplication.getListenListCachePath() + File.separator + "category170.dat";
    }

    public static String cateBookListCacheFilePath() {
        String datafilename = "storyList.dat";
        return KaDaApplication.getListenListCachePath() + File.separator + datafilename;
    }

    /**
     * The category id is prepended directly to the file name with no separator, so category 12
     * gives "12storyList.dat".
     */
    public static String cateBookListItemCacheFilePath(int cateogryid) {
        String datafilename = "storyList.dat";
        return KaDaApplication.getListenListCachePath() + File.separator + cateogryid+datafilename;
    }

    /**
     * 从缓存或服务器加载合集数据
     */
    public static void loadCollection(int collectionid, final DefaultCallback<StoryCollectionVO> callback, RequestQueue mQueue)
    {
        // A cache hit answers the callback synchronously and skips the network, so a cached
        // collection is not refreshed by this method.
        StoryCollectionVO storyCollectionVO = loadCollectionFromCache(collectionid);
        if (storyCollectionVO != null)
        {
            callback.onDataReceived(storyCollectionVO);
        }
        else
        {
            // Without reachability, the callback gets an exception message at once instead of a
            // request being queued.
            if(KaDaApplication.isReachable())
            {

                GetCollectionItemRequest request = new GetCollectionItemRequest(collectionid, new Listener<StoryCollectionVO>() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onException(error.getMessage());
                    }

                    @Override
                    public void onResponse(StoryCollectionVO response) {

                        if (response != null)
                        {
                            Gson gson = new Gson();
                            Type listType = new TypeToken<StoryCollectionVO>() {}.getType();
                            String json= gson.toJson(response,listType);
                            // The file is keyed by the id inside the response rather than the
                            // requested id, so a later cache hit needs the two to match.
                            FileUtils.saveStringToFile(json, cateCollectionItemFilePath(response.getCollectId()));
                            callback.onDataReceived(response);
                        }
                    }
                });
                // Tagging with the collection id lets whoever owns mQueue cancel this request by
                // that tag.
                request.setTag(collectionid);

                mQueue.add(request);
            }
            else
            {
                callback.onException("网络异常，请检查网络");
            }
        }
    }

    /**
     * Always goes to the server, with no cache read and no reachability check. A non-null response
     * is saved to the category file before the callback, and a null response produces no callback
     * at all.
     */
    public static void loadCategory(final DefaultCallback<List<Category>> callback, RequestQueue mQueue)
    {

        GetStoryCategoryListRequest request = new GetStoryCategoryListRequest(new Listener<List<Category>>() {

            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onException(error.getMessage());
            }

            @Override
            public void onResponse(List<Category> response) {

                if (response != null)
                {
                    FileUtils.saveToFile(response, categoryFilePath());
                    callback.onDataReceived(response);
                }
            }
        });

        mQueue.add(request);

    }



    /**
     * Every start restarts the timer. Only a start with no open session captures the story, zeroes
     * the duration and looks up its collection. A start during a session, such as resuming after a
     * pause, keeps the session. The collection lookup needs the collection in the file cache;
     * otherwise collectInfo stays null and the session counts as standalone.
     */
    public void onEvent(StartReadingEvent event) {
        startListenTime=HHTimeUtil.currentMilliTime();
        if(storyInfo == null)
        {
            storyInfo = event.getStoryInfo();
            readingDuration=0;
            if(storyInfo.getCollectionId() != 0)
            {
                StoryCollectionVO storyCollectionVO = loadCollectionFromCache((int)storyInfo.getCollectionId());
                if(storyCollectionVO != null)
                {
                    collectInfo = new StoryInfo();
                    collectInfo.setId(storyCollectionVO.getCollectId());
                    collectInfo.setCoverUrl(storyCollectionVO.getCoverUrl());
                    collectInfo.setType(2);
                    collectInfo.setCount(storyCollectionVO.getCount());
                    collectInfo.setCollectType(storyCollectionVO.getType());

                    // Records which story was opened in the collection, as a type-2 row keyed by
                    // the collection id.
                    CollectionHistory ch = new CollectionHistory();
                    ch.setId(collectInfo.getId());
                    ch.setIndexId(storyInfo.getId());
                    ch.setType(2);
                    DatabaseManager.getInstance().collectionhistoryDB().refresh(ch);
                }
            }
        }
        UserHabitService.getInstance().track(UserHabitService.newUserHabit("" + event.getStoryInfo().getId(), "storybeginplay", TimeUtil.currentTime()));
    }

    /**
     * Adds the time since the last start only while the timer runs, then stops it, so repeated
     * pauses do not count twice. Example: a start at 10,000 ms and a pause at 25,000 ms add 15,000
     * ms.
     */
    public void onEvent(PauseReadingEvent event) {

        if(startListenTime !=0 ){
            readingDuration=readingDuration+HHTimeUtil.currentMilliTime()-startListenTime;
        }
        startListenTime=0;
    }

    /**
     * Records the session only when the stop matches it. A standalone session needs the same story
     * by equals, and a collection session needs the stopped story's collection id to equal the
     * collection's id. Any other stop records nothing, but the session is still cleared at the
     * end.
     */
    public void onEvent(StopReadingEvent event) {
        if (storyInfo!= null && collectInfo == null && storyInfo.equals(event.getStoryInfo()))
        {
            //计算阅读时长
            if(startListenTime !=0 ){
                readingDuration=readingDuration+HHTimeUtil.currentMilliTime()-startListenTime;
            }
            ListenHistory listenHistory=StoryInfo.createHistoryByInfo(event.getStoryInfo(),event.getListenPosition());
            // Example: 15,000 ms before a pause plus 12,500 ms after resuming gives 27,500 ms,
            // which integer division turns into 27 seconds.
            int autoReadTime=(int)(readingDuration/1000);
            if(event.isFinished())
            {
                UserService.getInstance().addUserListenNumber(1);
                UserHabitService.getInstance().track(UserHabitService.newUserHabit("" + event.getStoryInfo().getId(), "storyfinishplay", TimeUtil.currentTime()));
            }
            UserService.getInstance().addUserListenTimes(autoReadTime);

            DatabaseManager.getInstance().listenhistoryDB().refresh(listenHistory);
            needRefresh = true;
            if(storyInfo.getName() != null && !storyInfo.getName().equals(""))
            {
                DownloadManager.getInstance().checkAndSaveDownloadedItem(storyInfo);
            }

        }
        else if (storyInfo!= null && collectInfo != null && collectInfo.getId() == event.getStoryInfo().getCollectionId())
        {
            //计算阅读时长
            if(startListenTime !=0 )
            {
                readingDuration=readingDuration+HHTimeUtil.currentMilliTime()-startListenTime;
            }
            // History here is built from the session's story, not the event's, with the stopped
            // position.
            ListenHistory listenHistory=StoryInfo.createHistoryByInfo(storyInfo,event.getListenPosition());
            int autoReadTime=(int)(readingDuration/1000);
            if(event.isFinished())
            {
                UserService.getInstance().addUserListenNumber(1);
                UserHabitService.getInstance().track(UserHabitService.newUserHabit("" + event.getStoryInfo().getId(), "storyfinishplay", TimeUtil.currentTime()));
            }

            UserService.getInstance().addUserListenTimes(autoReadTime);

            // Type 1 saves the story history detached from its collection, with the collection id
            // set to 0. Type 2 saves the story history plus a collection-level history at position
            // 0. Any other type writes no history, though the listen counts were already added.
            if (collectInfo.getCollectType() == 1)
            {
                listenHistory.setCollectionId(0l);
                DatabaseManager.getInstance().listenhistoryDB().refresh(listenHistory);
                if(storyInfo.getName() != null && !storyInfo.getName().equals(""))
                {
                    DownloadManager.getInstance().checkAndSaveDownloadedItem(storyInfo);
                }
            }
            else if (collectInfo.getCollectType() == 2)
            {
                ListenHistory collectionlh=StoryInfo.createHistoryByInfo(collectInfo,0);
                DatabaseManager.getInstance().listenhistoryDB().refresh(listenHistory);
                DatabaseManager.getInstance().listenhistoryDB().refresh(collectionlh);
            }
            needRefresh = true;
        }
        // Clearing here, whether or not anything was recorded, lets the next StartReadingEvent
        // open a fresh session, and that start resets readingDuration.
        storyInfo = null;
        collectInfo = null;
        startListenTime=0;
    }

    /**
     * Shared base for listen events; the story it carries is what the stop handler compares
     * against the session.
     */
    public static class BaseListenEvent {
        final StoryInfo storyInfo;

        public BaseListenEvent(StoryInfo storyInfo) {
            this.storyInfo = storyInfo;
        }

        public StoryInfo getStoryInfo() {
            return storyInfo;
        }

    }

    public static class ListenHistoryUpdatedEvent {

    }

    public static class BookStartPlayEvent {

    }

    public static class StartReadingEvent extends BaseListenEvent {

        public StartReadingEvent(StoryInfo storyInfo) {
            super(storyInfo);
        }
    }

    public static class PauseReadingEvent extends BaseListenEvent {

        public PauseReadingEvent(StoryInfo storyInfo) {
            super(storyInfo);
        }
    }

    public static class StopReadingEvent extends BaseListenEvent {

        private boolean finished;

        private boolean listen;

        private long listenPosition;

        /**
         * Leaves finished false and listenPosition 0, so a stop built this way adds no finished
         * count and saves position 0.
         */
        public StopReadingEvent(StoryInfo storyInfo) {
            super(storyInfo);
        }

        public StopReadingEvent(StoryInfo storyInfo, boolean finished, boolean listen,long listenPosition) {
            super(storyInfo);
            this.finished = finished;
            this.listen = listen;
            this.listenPosition=listenPosition;
        }

        public boolean isFinished() {
            return finished;
        }

        public void setFinished(boolean finished) {
            this.finished = finished;
        }

        public boolean isListen() {
            return listen;
        }

        public void setListen(boolean listen) {
            this.listen = listen;
        }

        public void setListenPosition(long listenPosition) {
            this.listenPosition = listenPosition;
        }

        public long getListenPosition() {
            return listenPosition;
        }
    }

}
