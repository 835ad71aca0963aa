/*
 * Tests the stories screens against the local server, starting from the stories tab of
 * TabActivity. build and follow create each activity from the intent its caller started and record
 * its controller so tearDown can stop it. openPlayer taps a cover, follows to ListenActivity and
 * creates ListenService from its start intent, since Robolectric only records started services.
 * texts, storyView and findView search the window's view tree. advance moves the main looper's
 * clock, which is what ends stories and triggers periodic work. clearHistory and tearDown reset
 * the shared history tables, player service and offline setting around every test.
 */
package com.caldevio.kada.stories;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.caldevio.KaDaApplication;
import com.caldevio.core.db.DatabaseManager;
import com.caldevio.core.db.generator.ListenHistory;
import com.caldevio.core.model.Category;
import com.caldevio.core.model.StoryInfo;
import com.caldevio.kada.AppRun;
import com.caldevio.kada.R;
import com.caldevio.kada.mediaserver.MediaServer2;
import com.caldevio.kada.playback.FloatingWindowService;
import com.caldevio.kada.playback.ListenManager;
import com.caldevio.kada.playback.ListenService;
import com.caldevio.kada.settings.Settings;
import com.caldevio.kada.ui.activity.CateStoryListActivity;
import com.caldevio.kada.ui.activity.ListenActivity;
import com.caldevio.kada.ui.activity.ListenHistoryActivity;
import com.caldevio.kada.ui.activity.LockScreenActivity;
import com.caldevio.kada.ui.activity.StoryCollectionActivity;
import com.caldevio.kada.ui.activity.TabActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stories jobs as the program joins them, from the stories tab, and the rules they
 * rest on: next story on completion, the new-episode count, the row types of the empty lists.
 */
@RunWith(RobolectricTestRunner.class)
public class StoriesTest {

    /**
     * One hour in milliseconds, the length the media player shadow reports for every source unless
     * playSingles replaces it.
     */
    private static final int STORY_MS = 3600000;
    /**
     * The server's base URL, used to build cover and sound URLs for seeded history rows.
     */
    private static String sBase;
    /**
     * Controllers are kept in creation order so tearDown can stop them newest first.
     */
    private final List<ActivityController<?>> mActivities = new ArrayList<>();
    private final List<ServiceController<?>> mServices = new ArrayList<>();

    @BeforeClass
    public static void server() throws Exception {
        sBase = AppRun.startServer();
    }

    @Before
    public void clearHistory() throws Exception {
        AppRun.startServer();
        // Stories an hour long: cover images load meanwhile and move Robolectric's clock on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(STORY_MS, 0));
        // The app's singletons (DB, player) outlive one test: start each test with no history.
        DatabaseManager.getInstance().getDaoSession().getListenHistoryDao().deleteAll();
        // Collection history is also cleared, so each test starts with neither history table
        // holding earlier rows.
        DatabaseManager.getInstance().getDaoSession().getCollectionHistoryDao().deleteAll();
    }

    @After
    public void tearDown() {
        // Walking backwards stops activities opened from the tab before the tab itself.
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            try {
                // Each controller is paused and stopped. RuntimeExceptions are swallowed so one
                // failing teardown does not skip the rest.
                ActivityController<?> controller = mActivities.get(i).pause().stop();
                if (controller.get() instanceof TabActivity) {
                    // Its onDestroy ends the process (app exit): it only leaves the bus here.
                    de.greenrobot.event.EventBus.getDefault().unregister(controller.get());
                } else {
                    // Every activity other than TabActivity is fully destroyed.
                    controller.destroy();
                }
            } catch (RuntimeException ignored) {
            }
        }
        for (ServiceController<?> service : mServices) {
            try {
                service.destroy();
            } catch (RuntimeException ignored) {
            }
        }
        // The player service is stopped through its static call after the controllers are
        // destroyed.
        ListenService.stopService();
        // The offline test turns this setting on, and Settings is a shared instance, so it is
        // reset after every test.
        Settings.getInstance().setDisplayDownloadOnlyWhenNoWifi(false);
    }

    // ---- jobs

    @Test
    public void storiesTabShowsBannersCategoryBarAndTheServersStories() throws Exception {
        TabActivity tab = openStoriesTab();
        List<String> texts = texts(tab);
        // visibleTexts labels story rows as "story: " plus the name.
        assertTrue(texts.toString(), texts.toString().contains("story: 两只老虎"));
        assertTrue("category bar: " + texts, texts.contains("title: 全部分类") || texts.toString().contains("全部分类"));
        // The grid's stories are the play queue the player opens in.
        assertTrue(KaDaApplication.getInstance().getStoryInfoList().size() >= 60);
        assertNotNull("banner row", findView(root(tab), v -> v instanceof android.support.v4.view.ViewPager));
    }

    @Test
    public void categoryListShowsOnlyThatCategoryAndAge() throws Exception {
        TabActivity tab = openStoriesTab();
        // Category 12 with the age "0-3": the list may show only stories of that category and age.
        CateStoryListActivity.startActivity(tab, new Category(12, "儿歌童谣"), "0-3");
        Activity list = follow(tab, CateStoryListActivity.class);
        assertTrue(AppRun.idleUntil(() -> texts(list).toString().contains("story: 两只老虎"), 10000));
        String shown = texts(list).toString();
        assertTrue(shown, shown.contains("story: 小星星"));
        assertFalse("other category: " + shown, shown.contains("story: 小红帽"));
        assertFalse("other age: " + shown, shown.contains("story: 守株待兔"));
    }

    @Test
    public void listeningToAStoryPlaysItAndSavesWhereItStopped() throws Exception {
        TabActivity tab = openStoriesTab();
        ListenActivity player = openPlayer(tab, "两只老虎");
        ListenManager manager = ListenManager.getInstance(tab);
        assertTrue("plays", AppRun.idleUntil(manager::isPlaying, 5000));
        assertEquals("两只老虎", ((TextView) player.findViewById(R.id.title)).getText().toString());
        long id = manager.getNowStory().getId();
        // 1200 ms of playback, so the position saved when moving on is at least 1000.
        advance(1200);
        player.findViewById(R.id.next).performClick();
        // The next story must be a different one and already playing.
        assertTrue(AppRun.idleUntil(() -> manager.getNowStory().getId() != id && manager.isPlaying(), 5000));
        assertTrue("history written", AppRun.idleUntil(() -> history(id) != null, 5000));
        long saved = history(id).getListenPosition();
        // The saved position must be at least 1000 ms and short of the story's length.
        assertTrue("position saved: " + saved, saved >= 1000 && saved < STORY_MS);
    }

    @Test
    public void collectionWithNewEpisodesIsMarkedAndOpeningItClearsTheMark() throws Exception {
        // A listened collection that had 2 episodes and 1 unseen; the server now has 4.
        ListenHistory h = new ListenHistory();
        // A collection row (type 2) that had 2 episodes, with 1 of them unseen.
        h.setId(2901L);
        h.setName("西游记（少儿版）");
        h.setType(2);
        h.setCount(2);
        h.setNewCount(1);
        h.setCollectionId(0L);
        h.setCreateTime(System.currentTimeMillis());
        h.setTime(System.currentTimeMillis());
        DatabaseManager.getInstance().getDaoSession().getListenHistoryDao().insertOrReplace(h);

        TabActivity tab = openStoriesTab();
        // compare() adds the server's new episodes to the unseen ones: 1 + 4 - 2.
        assertTrue(AppRun.idleUntil(() -> history(2901) != null && history(2901).getNewCount() == 3, 5000));
        // Once the server's list is compared, the episode count becomes the server's 4.
        assertEquals(4, history(2901).getCount().intValue());

        assertTrue(AppRun.idleUntil(() -> storyView(root(tab), "西游记（少儿版）") != null, 5000));
        storyView(root(tab), "西游记（少儿版）").performClick();
        Activity collection = follow(tab, StoryCollectionActivity.class);
        assertTrue(AppRun.idleUntil(() -> texts(collection).toString().contains("共4个故事"), 5000));
        assertTrue(texts(collection).toString(), texts(collection).toString().contains("石猴出世"));
        // Opening the collection brings the unseen count back to 0.
        assertTrue("badge reset", AppRun.idleUntil(() -> history(2901).getNewCount() == 0, 5000));
    }

    @Test
    public void historyStripOpensTheHistoryAndATapResumesTheStory() throws Exception {
        ListenHistory h = new ListenHistory();
        h.setId(2003L);
        h.setName("龟兔赛跑");
        // A single story (type 1) listened to up to 1500 ms, with the server's cover and sound.
        h.setCoverUrl(sBase + "media/cover/story_2003.png");
        h.setSoundUrl(sBase + "media/story/2003.wav");
        h.setListenPosition(1500L);
        h.setType(1);
        h.setCollectionId(0L);
        h.setCount(0);
        h.setCreateTime(System.currentTimeMillis());
        h.setTime(System.currentTimeMillis());
        DatabaseManager.getInstance().getDaoSession().getListenHistoryDao().insertOrReplace(h);

        TabActivity tab = openStoriesTab();
        // The history strip's title is the first shown view with id title_layout.
        View title = findView(root(tab), v -> v.getId() == R.id.title_layout && v.isShown());
        assertNotNull("history strip: " + texts(tab), title);
        title.performClick();
        Activity history = follow(tab, ListenHistoryActivity.class);
        assertTrue(AppRun.idleUntil(() -> texts(history).toString().contains("历史听书1本"), 5000));
        storyView(root(history), "龟兔赛跑").performClick();
        Intent intent = shadowOf(history).getNextStartedActivity();
        assertEquals(ListenActivity.class.getName(), intent.getComponent().getClassName());
        // The player is built from the tapped row's intent, then its service is created from the
        // recorded start.
        build(ListenActivity.class, intent);
        startListenService();
        ListenManager manager = ListenManager.getInstance(tab);
        assertTrue(AppRun.idleUntil(manager::isPlaying, 5000));
        assertEquals(2003L, manager.getNowStory().getId());
        // Playback resumes from the saved 1500 ms, not from the start.
        assertTrue("resumed at " + manager.getNowTime(), manager.getNowTime() >= 1500);
    }

    @Test
    public void floatingButtonShowsWhileAStoryPlaysAndReopensThePlayer() throws Exception {
        TabActivity tab = openStoriesTab();
        Intent floating = null;
        Intent started;
        // All recorded service starts are drained, keeping the last FloatingWindowService intent.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (FloatingWindowService.class.getName().equals(started.getComponent().getClassName())) {
                floating = started;
            }
        }
        assertNotNull("TabActivity starts the floating-button service", floating);
        // Robolectric does not run started services itself, so the service is created and given
        // its start command here.
        mServices.add(Robolectric.buildService(FloatingWindowService.class, floating).create().startCommand(0, 1));
        FrameLayout main = tab.findViewById(R.id.main_layout);
        // The floating button is expected as a new last child of main_layout, so the child count
        // is noted first.
        int before = main.getChildCount();

        // Finishing the player while the story keeps playing should make the button appear and be
        // visible.
        openPlayer(tab, "两只老虎").finish();
        assertTrue(AppRun.idleUntil(() -> main.getChildCount() > before
                && main.getChildAt(main.getChildCount() - 1).getVisibility() == View.VISIBLE, 5000));
        View button = main.getChildAt(main.getChildCount() - 1);
        button.performClick();
        Intent intent = shadowOf(tab).getNextStartedActivity();
        assertEquals(ListenActivity.class.getName(), intent.getComponent().getClassName());
        // The button opens the player with startByIcon set to true.
        assertTrue(intent.getBooleanExtra("startByIcon", false));
        ListenActivity player = build(ListenActivity.class, intent);
        assertEquals("两只老虎", ((TextView) player.findViewById(R.id.title)).getText().toString());
        assertTrue(ListenManager.getInstance(tab).isPlaying());
    }

    @Test
    public void screenOffWhilePlayingOpensTheLockScreenPlayer() throws Exception {
        TabActivity tab = openStoriesTab();
        ListenManager manager = playTigers(tab);
        Application app = RuntimeEnvironment.getApplication();
        // Idling lets the screen-off receiver run before the started activity is read.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("lock screen started", intent);
        assertEquals(LockScreenActivity.class.getName(), intent.getComponent().getClassName());
        LockScreenActivity lock = build(LockScreenActivity.class, intent);
        assertEquals("两只老虎", ((TextView) lock.findViewById(R.id.name)).getText().toString());

        // The lock screen's next button must move the queue on by exactly one index.
        int index = manager.getCurrentIndex();
        lock.findViewById(R.id.next).performClick();
        assertTrue(AppRun.idleUntil(() -> manager.getCurrentIndex() == index + 1 && manager.isPlaying(), 5000));
        assertEquals(manager.getNowStory().getName(), ((TextView) lock.findViewById(R.id.name)).getText().toString());
        // play_control must pause the story that is playing.
        lock.findViewById(R.id.play_control).performClick();
        assertTrue(AppRun.idleUntil(() -> !manager.isPlaying() && manager.isPause(), 5000));
    }

    // The system's phone-state broadcast of a ringing call pauses the playing story; a call
    // that ends (idle) does not touch it.
    @Test
    public void aRingingCallPausesThePlayingStory() throws Exception {
        TabActivity tab = openStoriesTab();
        ListenManager manager = playTigers(tab);
        Application app = RuntimeEnvironment.getApplication();
        Intent call = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // The same intent is reused; putExtra replaces EXTRA_STATE, so idle is sent first and
        // ringing second.
        app.sendBroadcast(call.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isPlaying());
        app.sendBroadcast(call.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        assertTrue(AppRun.idleUntil(() -> !manager.isPlaying() && manager.isPause(), 5000));
    }

    // ---- rules

    @Test
    public void aFinishedStoryStartsTheNextAndTheLastEndsTheListening() throws Exception {
        TabActivity tab = openStoriesTab();
        List<StoryInfo> two = playSingles(tab, 2);
        ListenManager manager = ListenManager.getInstance(tab);
        // 600100 ms is the 600000 ms story plus a 100 ms margin, enough for completion to fire.
        advance(600100);
        assertTrue("next story plays", AppRun.idleUntil(() -> manager.getCurrentIndex() == 1 && manager.isPlaying(), 5000));
        advance(600100);
        assertTrue(AppRun.idleUntil(() -> history(two.get(1).getId()) != null, 5000));
        assertFalse("nothing after the last story", manager.isPlaying());
        assertEquals(1, manager.getCurrentIndex());
        // After the last story ends, the index stays on it and the manager reports that nothing
        // can play.
        assertFalse(manager.isCanPlay());
        // A story that played to the end has its saved position reset to 0.
        assertEquals("finished stories restart at 0", 0L, history(two.get(0).getId()).getListenPosition().longValue());
    }

    @Test
    public void afterTheLastStoryEndsTheLockScreenPlayButtonStillWorks() throws Exception {
        TabActivity tab = openStoriesTab();
        List<StoryInfo> one = playSingles(tab, 1);
        ListenManager manager = ListenManager.getInstance(tab);
        // The lock screen is built from an explicit intent before the only story ends.
        LockScreenActivity lock = build(LockScreenActivity.class, new Intent(tab, LockScreenActivity.class));
        advance(600100);
        assertTrue(AppRun.idleUntil(() -> !manager.isPlaying(), 5000));
        // Two taps on play_control after the end; the name shown must still be the one story.
        lock.findViewById(R.id.play_control).performClick();
        lock.findViewById(R.id.play_control).performClick();
        assertEquals(one.get(0).getName(), ((TextView) lock.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void aCategoryListThatLoadsLeavesTheOpenDownloadedListAlone() throws Exception {
        TabActivity tab = openStoriesTab();
        // The first list is opened with -1 and called downloaded here; the second list is the
        // category list.
        CateStoryListActivity.startActivity(tab, -1);
        Activity downloaded = follow(tab, CateStoryListActivity.class);
        CateStoryListActivity.startActivity(tab, new Category(12, "儿歌童谣"), "0-3");
        Activity list = follow(tab, CateStoryListActivity.class);
        assertTrue(AppRun.idleUntil(() -> texts(list).toString().contains("story: 两只老虎"), 10000));
        // Loading the category must not put its stories into the first list.
        assertFalse(texts(downloaded).toString(), texts(downloaded).toString().contains("story: 两只老虎"));
    }

    @Test
    public void anAgeWithNoStoriesShowsTheNotFoundRow() throws Exception {
        TabActivity tab = openStoriesTab();
        // Posts the refresh event as if the age "10-12" had been chosen. With no stories for that
        // age, the not-found row must appear and the downloaded header must not.
        de.greenrobot.event.EventBus.getDefault().post(new com.caldevio.kada.view.CategoryPopWindow.OnRefreshDoneEvent("10-12"));
        assertTrue(texts(tab).toString(), AppRun.idleUntil(() -> texts(tab).toString().contains("未搜索到相关年龄段的内容"), 5000));
        assertFalse(texts(tab).toString().contains("已下载的内容"));
    }

    @Test
    public void offlineModeWithNoDownloadsOffersTheOfflineDownload() throws Exception {
        // Robolectric's network is mobile data: no Wi-Fi.
        Settings.getInstance().setDisplayDownloadOnlyWhenNoWifi(true);
        // The tab is considered ready once the downloaded header shows, instead of once a story
        // row shows.
        TabActivity tab = openStoriesTab("已下载的内容");
        assertTrue(texts(tab).toString(), AppRun.idleUntil(() -> texts(tab).toString().contains("您还未下载任何内容"), 5000));
    }


    @Test
    public void mediaServerServesARangeOfTheDecodedSoundAndRefusesOneBeyondIt() throws Exception {
        String url = sBase + "media/story/2001.wav";
        // The raw file exactly as the server sends it, which the served range is compared against.
        byte[] raw = read(new java.net.URL(url).openConnection());
        // MediaServer2 returns a local URL that serves the decoded sound, using 1234 as the value
        // the mask is derived from.
        String local = MediaServer2.prepare(url, 1234, true, RuntimeEnvironment.getApplication().getCacheDir().getPath());
        java.net.HttpURLConnection range = (java.net.HttpURLConnection) new java.net.URL(local).openConnection();
        range.setRequestProperty("Range", "bytes=10-19");
        byte[] body = read(range);
        assertEquals(206, range.getResponseCode());
        // The 32-byte trailer is not served; each byte is decoded with mask 1234 % 100 = 34.
        assertEquals("bytes 10-19/" + (raw.length - 32), range.getHeaderField("Content-Range"));
        byte[] expected = new byte[10];
        for (int i = 0; i < 10; i++) {
            byte b = raw[10 + i];
            // Decoding rule per byte: 0 stays 0, -34 becomes 34, and any other byte has 34 added.
            // For example, 10 becomes 44.
            expected[i] = b == 0 ? 0 : b == -34 ? (byte) 34 : (byte) (b + 34);
        }
        assertTrue(java.util.Arrays.equals(expected, body));
        java.net.HttpURLConnection beyond = (java.net.HttpURLConnection) new java.net.URL(local).openConnection();
        // A range starting at the served length lies past the end and must be refused with 416.
        beyond.setRequestProperty("Range", "bytes=" + (raw.length - 32) + "-");
        assertEquals(416, beyond.getResponseCode());
        // A suffix range serves the last bytes.
        java.net.HttpURLConnection tail = (java.net.HttpURLConnection) new java.net.URL(local).openConnection();
        tail.setRequestProperty("Range", "bytes=-10");
        byte[] end = read(tail);
        assertEquals(206, tail.getResponseCode());
        int served = raw.length - 32;
        // For a suffix range of 10: if 1000 bytes are served, the header reads "bytes
        // 990-999/1000".
        assertEquals("bytes " + (served - 10) + "-" + (served - 1) + "/" + served, tail.getHeaderField("Content-Range"));
        assertEquals(10, end.length);
    }

    // ---- support

    private TabActivity openStoriesTab() throws Exception {
        // "story: " means at least one story row is visible.
        return openStoriesTab("story: ");
    }

    private TabActivity openStoriesTab(String shows) throws Exception {
        TabActivity tab = build(TabActivity.class, null);
        // The stories button must lead to the marker text within 20 seconds.
        tab.findViewById(R.id.ListenBtn).performClick();
        assertTrue("stories tab: " + texts(tab), AppRun.idleUntil(() -> texts(tab).toString().contains(shows), 20000));
        return tab;
    }

    /** Taps the story's cover on the stories tab and runs the player and its service. */
    /** Opens 两只老虎 in the player and waits until it plays. */
    private ListenManager playTigers(TabActivity tab) throws Exception {
        openPlayer(tab, "两只老虎");
        ListenManager manager = ListenManager.getInstance(tab);
        assertTrue(AppRun.idleUntil(manager::isPlaying, 5000));
        return manager;
    }

    /** Plays the tab's first n single stories, ten minutes each, and waits until the first plays. */
    private List<StoryInfo> playSingles(TabActivity tab, int n) throws Exception {
        List<StoryInfo> singles = new ArrayList<>();
        // The first n stories of type 1, in the grid's order, become the queue.
        for (StoryInfo info : KaDaApplication.getInstance().getStoryInfoList()) {
            if (info.getType() == 1 && singles.size() < n) {
                singles.add(info);
            }
        }
        // Ten-minute stories: fewer of the tab's periodic tasks run while the clock moves on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        ListenManager manager = ListenManager.getInstance(tab);
        // Sets the queue, clears the pause flag, then prepares index 0.
        manager.setStoryList(singles);
        manager.setPause(false);
        manager.prepare(0);
        assertTrue(AppRun.idleUntil(manager::isPlaying, 5000));
        return singles;
    }

    private ListenActivity openPlayer(TabActivity tab, String name) throws Exception {
        assertTrue(AppRun.idleUntil(() -> storyView(root(tab), name) != null, 5000));
        storyView(root(tab), name).performClick();
        // The player must be the activity the tap started.
        ListenActivity player = follow(tab, ListenActivity.class);
        startListenService();
        return player;
    }

    private void startListenService() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // A ListenService is created only if none exists yet, so the loop drains every
            // recorded start without building a second service.
            if (ListenService.class.getName().equals(intent.getComponent().getClassName()) && ListenService.getsInstance() == null) {
                mServices.add(Robolectric.buildService(ListenService.class, intent).create().startCommand(0, 1));
            }
        }
    }

    private <T extends Activity> T follow(Activity from, Class<T> cls) {
        // getNextStartedActivity consumes the intent it returns, so each started activity can be
        // followed once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return build(cls, intent);
    }

    private <T extends Activity> T build(Class<T> cls, Intent intent) {
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(cls) : Robolectric.buildActivity(cls, intent);
        // The controller is recorded before setup, so tearDown still reaches it if setup throws.
        mActivities.add(controller);
        return controller.setup().get();
    }

    private static byte[] read(java.net.URLConnection connection) throws Exception {
        try (java.io.InputStream in = connection.getInputStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static void advance(long ms) {
        // Moves the main looper's clock by ms and runs every task that falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static ListenHistory history(long id) {
        // queryOne takes an int; the ids used here (2003, 2901) fit in one.
        return DatabaseManager.getInstance().listenhistoryDB().queryOne((int) id);
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static List<String> texts(Activity activity) {
        return AppRun.visibleTexts(root(activity));
    }

    /** The shown cover that carries the story or collection called name. */
    private static View storyView(View root, String name) {
        // Matches a shown view whose listen_list_book_info tag is a StoryInfo with this exact
        // name; the first match in search order wins.
        return findView(root, v -> v.isShown() && v.getTag(R.id.listen_list_book_info) instanceof StoryInfo
                && name.equals(((StoryInfo) v.getTag(R.id.listen_list_book_info)).getName()));
    }

    /**
     * A single-method predicate, so the searches above can pass lambdas.
     */
    private interface Match {
        boolean test(View view);
    }

    /**
     * Depth-first, checking a view before its children and the children in index order. Returns
     * the first match, or null if nothing in the tree matches.
     */
    private static View findView(View view, Match match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findView(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
