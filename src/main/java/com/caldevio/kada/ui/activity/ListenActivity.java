/*
 * Drives the player screen from three sources: the starter's extras, read by handleIntent; taps on
 * its own controls; and callbacks from ListenManager and EventBus. handleIntent resolves the
 * request to a play list (a collection through StoryService, the page's story list, the extra or
 * the listen history, or a server request) and hands it to play, which starts it through
 * ListenServiceBase or, when startPlay is false, keeps it in the pending fields without loading
 * it. While a pending list is held, currentList, currentIndex and the seek bar use it instead of
 * ListenManager, and the next start event or list tap plays it. refreshView, plus a handler loop
 * between onResume and onPause, redraws the screen from that current state.
 */
package com.caldevio.kada.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Listener;
import com.android.volley.error.VolleyError;
import com.caldevio.KaDaApplication;
import com.caldevio.core.db.DatabaseManager;
import com.caldevio.core.db.generator.CollectionHistory;
import com.caldevio.core.db.generator.ListenHistory;
import com.caldevio.core.model.StoryCollectionVO;
import com.caldevio.core.model.StoryInfo;
import com.caldevio.core.model.StoryVO;
import com.caldevio.core.request.GetStoryBookListRequest;
import com.caldevio.core.service.DefaultCallback;
import com.caldevio.core.service.StoryService;
import com.caldevio.kada.R;
import com.caldevio.kada.playback.ListenManager;
import com.caldevio.kada.playback.ListenService;
import com.caldevio.kada.playback.ListenServiceBase;
import com.caldevio.kada.ui.adapter.AlbumplayAdapter;
import com.caldevio.kada.ui.adapter.NextplayListAdapter;
import com.caldevio.kada.ui.viewholder.ListenBookViewHolder;
import com.caldevio.kada.view.HorizontialListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The story player. It plays a story, or a story of a collection, through ListenService and the
 * shared ListenManager, and shows the story's cover with its play button, its name, the progress,
 * prev/next, the collection's stories (when a collection plays) and the stories of the list it was
 * opened from. The boolean of the starters says whether the chosen story starts playing at once;
 * opened from the floating button ("startByIcon") it shows what already plays.
 */
public class ListenActivity extends BaseActivity {

    public static final String EXTRA_STORY_ID = "storyId";
    public static final String EXTRA_COLLECTION_ID = "collectionId";
    public static final String EXTRA_LISTEN_POSITION = "listenPosition";
    public static final String EXTRA_STORY_INFO = "storyInfo";
    public static final String EXTRA_START_PLAY = "startPlay";
    public static final String EXTRA_START_BY_ICON = "startByIcon";

    /**
     * The progress message re-posts itself every PROGRESS_INTERVAL ms (500) from onResume until
     * onPause removes it.
     */
    private static final int MSG_UPDATE_PROGRESS = 1;
    private static final int PROGRESS_INTERVAL = 500;

    private TextView mTitle;
    private TextView mName;
    private TextView mTimeNow;
    private TextView mTimeAll;
    private SeekBar mSeekBar;
    private View mPrev;
    private View mNext;
    private View mAlbumTitle;
    private HorizontialListView mAlbumListView;
    private View mNextplayTitle;
    private HorizontialListView mNextplayListView;
    private ListenBookViewHolder mBookViewHolder;

    private AlbumplayAdapter mAlbumAdapter;
    private NextplayListAdapter mNextplayAdapter;

    private ListenManager listenManager;
    /**
     * True while the user drags the seek bar, so the timed redraw does not move the thumb under
     * the finger.
     */
    private boolean mSeeking = false;
    /** The last state ListenManager reported (ListenServiceBase.STATE_*). */
    private int mState = ListenServiceBase.STATE_IDLE;

    /** The story shown while nothing is loaded yet (a starter with startPlay false). */
    private List<StoryInfo> mPendingList;
    /**
     * Index into mPendingList and the start position in ms used when the pending story is finally
     * played; -1 and 0 while nothing is pending.
     */
    private int mPendingIndex = -1;
    private long mPendingPosition = 0;

    public static void startActivity(Context context, int storyId) {
        // Starts at 0 ms and plays at once.
        startActivity(context, storyId, 0L, true);
    }

    public static void startActivity(Context context, int storyId, boolean startPlay) {
        startActivity(context, storyId, 0L, startPlay);
    }

    public static void startActivity(Context context, int storyId, long listenPosition, boolean startPlay) {
        Intent intent = new Intent(context, ListenActivity.class);
        intent.putExtra(EXTRA_STORY_ID, storyId);
        intent.putExtra(EXTRA_LISTEN_POSITION, listenPosition);
        intent.putExtra(EXTRA_START_PLAY, startPlay);
        start(context, intent);
    }

    /**
     * Plays story storyId of collection collectionId (the collection's first story when it has no
     * story of that id).
     */
    public static void startActivity(Context context, int collectionId, int storyId, boolean startPlay) {
        Intent intent = new Intent(context, ListenActivity.class);
        intent.putExtra(EXTRA_COLLECTION_ID, collectionId);
        intent.putExtra(EXTRA_STORY_ID, storyId);
        intent.putExtra(EXTRA_START_PLAY, startPlay);
        start(context, intent);
    }

    public static void startActivity(Context context, StoryInfo storyInfo, boolean startPlay) {
        Intent intent = new Intent(context, ListenActivity.class);
        intent.putExtra(EXTRA_STORY_INFO, storyInfo);
        // The id is also put as an int, so handleIntent can find the story in the page's list by
        // id before it falls back to the serialized info.
        intent.putExtra(EXTRA_STORY_ID, (int) storyInfo.getId());
        intent.putExtra(EXTRA_START_PLAY, startPlay);
        start(context, intent);
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listen_player);
        // The manager is shared; the callback added to it below is removed in onDestroy.
        listenManager = ListenManager.getInstance(this);
        initView();
        EventBus.getDefault().register(this);
        // Added before handleIntent so that state changes caused by the play it may start are
        // seen.
        listenManager.addCallback(mPlayEventCallback);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The stored intent is replaced so later getIntent calls see the new extras, and the
        // screen switches to the new story.
        setIntent(intent);
        handleIntent(intent);
    }

    void initView() {
        mTitle = (TextView) findViewById(R.id.title);
        mName = (TextView) findViewById(R.id.name);
        mTimeNow = (TextView) findViewById(R.id.time_now);
        mTimeAll = (TextView) findViewById(R.id.time_all);
        mSeekBar = (SeekBar) findViewById(R.id.story_seekbar);
        mPrev = findViewById(R.id.prev);
        mNext = findViewById(R.id.next);
        mAlbumTitle = findViewById(R.id.textView);
        mAlbumListView = (HorizontialListView) findViewById(R.id.albumdetail_listview);
        mNextplayTitle = findViewById(R.id.textView2);
        mNextplayListView = (HorizontialListView) findViewById(R.id.nextplay_listview);

        mBookViewHolder = new ListenBookViewHolder(this);
        View bookView = mBookViewHolder.initView();
        ((FrameLayout) findViewById(R.id.image_container)).addView(bookView);

        findViewById(R.id.back).setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                finish();
            }
        });
        mPrev.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                int index = currentIndex();
                // At the first story nothing happens.
                if (index - 1 >= 0) {
                    playIndex(index - 1);
                }
            }
        });
        mNext.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                List<StoryInfo> list = currentList();
                int index = currentIndex();
                // At the last story, or with no list, nothing happens.
                if (list != null && index + 1 < list.size()) {
                    playIndex(index + 1);
                }
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user set the time label here; timed progress is drawn by
                // updateProgress.
                if (fromUser) {
                    mTimeNow.setText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mSeeking = false;
                // A pending story is not loaded, so there is nothing to seek; the position is kept
                // and used when it plays.
                if (mPendingList != null) {
                    mPendingPosition = seekBar.getProgress();
                } else {
                    listenManager.seek(seekBar.getProgress());
                }
            }
        });

        mAlbumAdapter = new AlbumplayAdapter(this);
        mAlbumListView.setAdapter(mAlbumAdapter);
        mAlbumListView.setOnItemClickListener(new KaDaApplication.OnItemClickWithSound() {
            @Override
            public void OnItemClickWithSound(AdapterView<?> parent, View view, int position, long id) {
                // Album positions equal play-list indices because the album list shows the current
                // list itself.
                playIndex(position);
            }
        });
        mNextplayAdapter = new NextplayListAdapter(this);
        mNextplayListView.setAdapter(mNextplayAdapter);
        mNextplayListView.setOnItemClickListener(new KaDaApplication.OnItemClickWithSound() {
            @Override
            public void OnItemClickWithSound(AdapterView<?> parent, View view, int position, long id) {
                StoryInfo info = mNextplayAdapter.getItemAt(position);
                if (info == null) {
                    return;
                }
                // Type 2 entries are collections: the collection history is queried by id and 2,
                // and a missing record or index gives storyId 0, which matches no story id unless
                // one is 0, so the collection's first story plays.
                if (info.getType() == 2) {
                    // A collection goes on where its listening stopped, else at its first story.
                    CollectionHistory history = DatabaseManager.getInstance().collectionhistoryDB().queryOne((int) info.getId(), 2);
                    int storyId = (history != null && history.getIndexId() != null) ? history.getIndexId().intValue() : 0;
                    loadCollection((int) info.getId(), storyId, true);
                } else {
                    // Other entries are stories; they play within the stories of the same
                    // next-play list, and that list is kept as the next-play list.
                    List<StoryInfo> storys = listenManager.getStorys();
                    List<StoryInfo> list = storiesOf(storys);
                    play(list, indexOf(list, info.getId()), 0, true, storys);
                }
            }
        });
    }

    /**
     * Reads the starter's extras and finds the stories to play.
     */
    void handleIntent(Intent intent) {
        // Opened from the floating button, nothing is loaded; the screen only shows what
        // ListenManager already holds.
        if (intent.getBooleanExtra(EXTRA_START_BY_ICON, false)) {
            refreshView();
            return;
        }
        // Defaults: startPlay true, storyId 0, position 0 ms.
        final boolean startPlay = intent.getBooleanExtra(EXTRA_START_PLAY, true);
        final int storyId = intent.getIntExtra(EXTRA_STORY_ID, 0);
        final long position = intent.getLongExtra(EXTRA_LISTEN_POSITION, 0L);
        int collectionId = intent.getIntExtra(EXTRA_COLLECTION_ID, 0);
        // Copied so later changes to the application's list do not alter the next-play list kept
        // from here.
        List<StoryInfo> pageList = new ArrayList<StoryInfo>(KaDaApplication.getInstance().getStoryInfoList());

        // A collection id takes precedence over every other source.
        if (collectionId > 0) {
            loadCollection(collectionId, storyId, startPlay);
            return;
        }
        // A story of the list the player was opened from plays within that list's stories.
        List<StoryInfo> list = storiesOf(pageList);
        int index = indexOf(list, storyId);
        if (index >= 0) {
            play(list, index, position, startPlay, pageList);
            return;
        }
        // Next comes the serialized StoryInfo, then the listen history, which is used only when
        // its sound URL is non-empty.
        StoryInfo storyInfo = (StoryInfo) intent.getSerializableExtra(EXTRA_STORY_INFO);
        if (storyInfo == null) {
            ListenHistory history = DatabaseManager.getInstance().listenhistoryDB().queryOne(storyId);
            if (history != null && history.getSoundUrl() != null && history.getSoundUrl().length() > 0) {
                storyInfo = StoryInfo.createInfoByHistory(history);
            }
        }
        if (storyInfo != null) {
            play(single(storyInfo), 0, position, startPlay, pageList);
            return;
        }
        // Otherwise the story is fetched by id.
        final List<StoryInfo> storys = pageList;
        GetStoryBookListRequest request = new GetStoryBookListRequest(new Listener<List<StoryInfo>>() {
            @Override
            public void onResponse(List<StoryInfo> response) {
                // A reply arriving after the screen closed is ignored.
                if (isFinishing()) {
                    return;
                }
                // Only the first story of the reply is played, on its own.
                if (response != null && response.size() > 0 && response.get(0) != null) {
                    play(single(response.get(0)), 0, position, startPlay, storys);
                } else {
                    Toast.makeText(ListenActivity.this, "没有找到这个故事", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isFinishing()) {
                    Toast.makeText(ListenActivity.this, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
                }
            }
        }, storyId);
        KaDaApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Loads a collection (cache first) and plays its story storyId, or its first one.
     */
    void loadCollection(final int collectionId, final int storyId, final boolean startPlay) {
        StoryService.loadCollection(collectionId, new DefaultCallback<StoryCollectionVO>(this) {
            @Override
            public void onDataReceived(StoryCollectionVO collectionVO) {
                // Null data or items end silently, as does a collection with no stories below.
                if (isFinishing() || collectionVO == null || collectionVO.getItems() == null) {
                    return;
                }
                List<StoryInfo> list = new ArrayList<StoryInfo>();
                for (StoryVO.Story story : collectionVO.getItems()) {
                    list.add(StoryInfo.createInfoByStory(story, collectionId));
                }
                if (list.size() == 0) {
                    return;
                }
                int index = indexOf(list, storyId);
                // The next-play list stays as ListenManager holds it, or is copied from the
                // application's list when that is null or empty.
                List<StoryInfo> storys = listenManager.getStorys();
                if (storys == null || storys.size() == 0) {
                    storys = new ArrayList<StoryInfo>(KaDaApplication.getInstance().getStoryInfoList());
                }
                play(list, index >= 0 ? index : 0, 0, startPlay, storys);
            }
        }, KaDaApplication.getInstance().getRequestQueue());
    }

    /**
     * Makes list the play list and plays story index from position. The story that already plays
     * goes on where it is.
     */
    void play(final List<StoryInfo> list, final int index, final long position, boolean startPlay, final List<StoryInfo> storys) {
        // An index out of range does nothing, so a -1 from indexOf passed in by a caller is
        // harmless.
        if (list == null || index < 0 || index >= list.size()) {
            return;
        }
        StoryInfo target = list.get(index);
        StoryInfo now = listenManager.getNowStory();
        // The same story means the same id and the same collection id, so an equal id in another
        // collection is a different story. Example: tapping the story that is loaded replaces only
        // the next-play list and resumes it if paused, without reloading.
        if (now != null && now.getId() == target.getId() && now.getCollectionId() == target.getCollectionId()
                && (listenManager.isCanPlay() || listenManager.isPlaying())) {
            mPendingList = null;
            listenManager.setStorys(storys);
            if (startPlay && !listenManager.isPlaying()) {
                listenManager.setPause(false);
                listenManager.play();
            }
            refreshView();
            return;
        }
        // Not started: the choice is only kept as pending and shown; the next start event,
        // prev/next or album tap plays it.
        if (!startPlay) {
            mPendingList = list;
            mPendingIndex = index;
            mPendingPosition = position;
            listenManager.setStorys(storys);
            refreshView();
            return;
        }
        mPendingList = null;
        // The service arrives through a callback; the list must be set before playAtIndex, since
        // the index refers to it.
        ListenServiceBase.get(new ListenServiceBase.ServiceCallback() {
            @Override
            public void handleServiceInstanced(ListenServiceBase service) {
                service.setStoryList(list);
                service.setStorys(storys);
                service.playAtIndex(index, position, true);
                if (!isFinishing()) {
                    refreshView();
                }
                // Other screens learn of the new list and index through OnRefreshViewEvent; it is
                // posted even when this screen is finishing.
                EventBus.getDefault().post(new OnRefreshViewEvent(list, index));
            }
        });
    }

    /**
     * Plays story index of the play list from its start.
     */
    void playIndex(final int index) {
        // A pending list is not in the service yet, so it goes through play to be loaded, with
        // position 0.
        if (mPendingList != null) {
            play(mPendingList, index, 0, true, listenManager.getStorys());
            return;
        }
        final List<StoryInfo> list = listenManager.getStoryList();
        if (list == null || index < 0 || index >= list.size()) {
            return;
        }
        ListenServiceBase.get(new ListenServiceBase.ServiceCallback() {
            @Override
            public void handleServiceInstanced(ListenServiceBase service) {
                // The service keeps its list and only the index changes, so the event carries a
                // null list.
                service.playAtIndex(index, 0, true);
                if (!isFinishing()) {
                    refreshView();
                }
                EventBus.getDefault().post(new OnRefreshViewEvent(null, index));
            }
        });
    }

    List<StoryInfo> currentList() {
        // A pending list, when present, replaces both the list and the index of ListenManager.
        return mPendingList != null ? mPendingList : listenManager.getStoryList();
    }

    int currentIndex() {
        return mPendingList != null ? mPendingIndex : listenManager.getCurrentIndex();
    }

    StoryInfo currentStory() {
        List<StoryInfo> list = currentList();
        int index = currentIndex();
        if (list != null && index >= 0 && index < list.size()) {
            return list.get(index);
        }
        // Falls back to the manager's now-playing story when the index does not fit the list.
        return listenManager.getNowStory();
    }

    /**
     * Shows the current story, the lists and the play state.
     */
    void refreshView() {
        StoryInfo story = currentStory();
        List<StoryInfo> list = currentList();
        int index = currentIndex();
        if (story != null) {
            // The name label prefers the item name; the title always shows the plain name.
            mName.setText(story.getItemName() != null ? story.getItemName() : story.getName());
            mTitle.setText(story.getName());
            mBookViewHolder.loadData(story);
        }
        mPrev.setEnabled(index > 0);
        mNext.setEnabled(list != null && index + 1 < list.size());

        // The collection's stories show while a collection plays.
        boolean isCollection = story != null && story.getCollectionId() != 0 && list != null && list.size() > 0;
        mAlbumAdapter.clear();
        if (isCollection) {
            mAlbumAdapter.addAll(list);
        }
        // A pending story always shows as stopped; otherwise the mode is playing, loaded but
        // paused, or stopped, from ListenManager.
        int mode = mPendingList != null ? AlbumplayAdapter.STOP_MODE : (listenManager.isPlaying() ? AlbumplayAdapter.PLAY_MODE
                : (listenManager.isCanPlay() ? AlbumplayAdapter.PAUSE_MODE : AlbumplayAdapter.STOP_MODE));
        mAlbumAdapter.setData(story != null ? (int) story.getId() : 0, mode);
        mAlbumAdapter.notifyDataSetChanged();
        mAlbumTitle.setVisibility(isCollection ? View.VISIBLE : View.GONE);
        mAlbumListView.setVisibility(isCollection ? View.VISIBLE : View.GONE);

        List<StoryInfo> storys = listenManager.getStorys();
        mNextplayAdapter.clear();
        if (storys != null) {
            mNextplayAdapter.addAll(storys);
        }
        mNextplayAdapter.setData(story, mode);
        mNextplayAdapter.notifyDataSetChanged();
        // The next-play section is hidden when ListenManager holds no stories.
        boolean hasNext = storys != null && storys.size() > 0;
        mNextplayTitle.setVisibility(hasNext ? View.VISIBLE : View.GONE);
        mNextplayListView.setVisibility(hasNext ? View.VISIBLE : View.GONE);

        // The cover animates only while a loaded story actually plays.
        if (listenManager.isPlaying() && mPendingList == null) {
            mBookViewHolder.startAnim();
        } else {
            mBookViewHolder.stopAnim();
        }
        updateProgress();
    }

    void updateProgress() {
        long duration;
        long now;
        if (mPendingList != null) {
            duration = 0;
            now = mPendingPosition;
        } else {
            duration = listenManager.getDuration();
            now = listenManager.getNowTime();
        }
        // The max is the larger of duration and position, so the thumb stays in range when the
        // duration is 0. Example: a pending story at 30000 ms gives max 30000, a full bar and
        // "00:00" as total.
        mSeekBar.setMax((int) Math.max(duration, now));
        if (!mSeeking) {
            mSeekBar.setProgress((int) now);
            mTimeNow.setText(formatTime(now));
        }
        mTimeAll.setText(formatTime(duration));
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_UPDATE_PROGRESS) {
            updateProgress();
            // Removing first keeps at most one queued message, even when the loop was started
            // again while one was waiting.
            getHandler().removeMessages(MSG_UPDATE_PROGRESS);
            getHandler().sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, PROGRESS_INTERVAL);
            return true;
        }
        // Other codes go to BaseActivity, whose handleMessage returns false for all of them.
        return super.handleMessage(msg);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshView();
        getHandler().sendEmptyMessage(MSG_UPDATE_PROGRESS);
    }

    @Override
    protected void onPause() {
        getHandler().removeMessages(MSG_UPDATE_PROGRESS);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Both registrations from onCreate are undone so the shared manager and the bus stop
        // calling into a destroyed screen.
        listenManager.removeCallback(mPlayEventCallback);
        EventBus.getDefault().unregister(this);
        mBookViewHolder.recycle();
        mAlbumAdapter.recycle();
        mNextplayAdapter.recycle();
        super.onDestroy();
    }

    ListenManager.PlayEventCallback mPlayEventCallback = new ListenManager.PlayEventCallback() {
        @Override
        public void handleStateChanged(int state) {
            // The last state is kept for the start event, which does not reload while preparing or
            // buffering.
            mState = state;
            if (!isFinishing()) {
                refreshView();
                if (state == ListenServiceBase.STATE_PREPARING) {
                    // A story starting to prepare is announced with the current index and a null
                    // list.
                    EventBus.getDefault().post(new OnRefreshViewEvent(null, listenManager.getCurrentIndex()));
                }
            }
        }

        @Override
        public void handleErrorOccured() {
            // After an error the state counts as idle, so a following start event reloads the
            // story.
            mState = ListenServiceBase.STATE_IDLE;
            if (!isFinishing()) {
                refreshView();
            }
        }
    };

    /**
     * The cover's play button (ListenBookViewHolder), the lock screen and others tell that the
     * listening starts: the story shown plays.
     */
    public void onEvent(StartListenBookEvent event) {
        // A pending story is played from its kept index and position on the first start.
        if (mPendingList != null) {
            play(mPendingList, mPendingIndex, mPendingPosition, true, listenManager.getStorys());
            return;
        }
        listenManager.setPause(false);
        if (listenManager.isCanPlay()) {
            if (!listenManager.isPlaying()) {
                listenManager.play();
            }
        } else if (mState != ListenServiceBase.STATE_PREPARING && mState != ListenServiceBase.STATE_BUFFERING
                && listenManager.getStoryList() != null && listenManager.getCurrentIndex() >= 0) {
            // Nothing is loaded (stopped, ended or failed): the story is loaded again where it was.
            final int index = listenManager.getCurrentIndex();
            // The story is reloaded at the current index from the last known position, so
            // listening goes on where it was.
            final long position = listenManager.getNowTime();
            ListenServiceBase.get(new ListenServiceBase.ServiceCallback() {
                @Override
                public void handleServiceInstanced(ListenServiceBase service) {
                    service.playAtIndex(index, position, true);
                }
            });
        }
        refreshView();
    }

    /**
     * The listening stops (cover button, lock screen, phone call): playback pauses.
     */
    public void onEvent(StopListenBookEvent event) {
        // The pause flag is set on the manager before pausing, then the view is redrawn in its
        // paused or stopped mode.
        listenManager.setPause(true);
        listenManager.pause(false);
        refreshView();
    }

    public void onEvent(StoryService.StartReadingEvent event) {
        refreshView();
    }

    static List<StoryInfo> single(StoryInfo info) {
        List<StoryInfo> list = new ArrayList<StoryInfo>(1);
        list.add(info);
        return list;
    }

    /**
     * The stories (type 1) of a list that also holds collections.
     */
    static List<StoryInfo> storiesOf(List<StoryInfo> list) {
        List<StoryInfo> stories = new ArrayList<StoryInfo>();
        if (list != null) {
            for (StoryInfo info : list) {
                // Null entries and collections (type 2) are dropped; every other type counts as a
                // story.
                if (info != null && info.getType() != 2) {
                    stories.add(info);
                }
            }
        }
        return stories;
    }

    /**
     * Returns the first index whose id matches, or -1 when none does or the list is null.
     */
    static int indexOf(List<StoryInfo> list, long storyId) {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getId() == storyId) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 125000 ms shows as "02:05".
     */
    static String formatTime(long millis) {
        // Minutes are not capped at 59: 3723000 ms shows as "62:03".
        long seconds = millis / 1000;
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    public static class StartListenBookEvent {
        final StoryInfo storyInfo;

        public StartListenBookEvent(StoryInfo storyInfo) {
            this.storyInfo = storyInfo;
        }

        public StoryInfo getStoryInfo() {
            return storyInfo;
        }
    }

    public static class StopListenBookEvent {
    }

    /**
     * The play list (null: unchanged) or the index played (negative: unchanged) changed.
     */
    public static class OnRefreshViewEvent {
        final List<StoryInfo> list;
        final int playIndex;

        public OnRefreshViewEvent(List<StoryInfo> list, int playIndex) {
            this.list = list;
            this.playIndex = playIndex;
        }

        public List<StoryInfo> getList() {
            return list;
        }

        public int getPlayIndex() {
            return playIndex;
        }
    }
}
