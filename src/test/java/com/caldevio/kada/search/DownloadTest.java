/*
 * Runs the app's download flows end to end under Robolectric against AppRun's local server: a
 * single book from search results, an offline batch, the downloads manager, the no-Wi-Fi display
 * switch, network changes, the start-up prompt about unfinished downloads, a failed download and a
 * repeated request. Because Robolectric only records service starts, drainServiceIntents pops each
 * intent sent to DownloadService, records its type in sentTypes and, when asked, feeds it to one
 * ServiceController that is kept for the test and destroyed in back. The DownloadManager singleton
 * keeps records across tests, so clean empties it before and after each test. Polling helpers such
 * as serve and done run inside AppRun.advanceUntil conditions, so each poll also moves the service
 * forward.
 */
package com.caldevio.kada.search;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.caldevio.KaDaApplication;
import com.caldevio.core.model.BookDetailInfo;
import com.caldevio.core.model.BookInfo;
import com.caldevio.core.model.SearchVO;
import com.caldevio.core.service.BookService;
import com.caldevio.core.service.UserService;
import com.caldevio.kada.AppRun;
import com.caldevio.kada.R;
import com.caldevio.kada.download.DownloadBookTaskHelper;
import com.caldevio.kada.download.DownloadManager;
import com.caldevio.kada.download.DownloadService;
import com.caldevio.kada.download.DownloadTask;
import com.caldevio.kada.download.DownloadTaskListener;
import com.caldevio.kada.download.generator.DownloadInfo;
import com.caldevio.kada.mediaserver.MediaServer2;
import com.caldevio.kada.receiver.NetworkReceiver;
import com.caldevio.kada.settings.Settings;
import com.caldevio.kada.ui.activity.DownloadQueueActivity;
import com.caldevio.kada.ui.activity.LoginOrRegisterActivity;
import com.caldevio.kada.ui.activity.OfflineDownloadActivity;
import com.caldevio.kada.ui.activity.TabActivity;
import com.caldevio.kada.ui.tabfragment.MainFragment;
import com.caldevio.kada.ui.tabfragment.SearchFragment;
import com.caldevio.kada.view.RangeSeekBar;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One download, batch download, the downloads manager, offline mode and
 * download housekeeping, plus the failed-download path. The download service is built from the
 * intents the app sends (Robolectric does not start services).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land")
public class DownloadTest {

    @BeforeClass
    public static void server() throws Exception {
        // Started once for the class here, and again before each test in cleanDownloads.
        AppRun.startServer();
    }

    Application app;
    /**
     * Created from the first delivered DownloadService intent and reused for every later one; it
     * stays null if a test delivers nothing, and back then has nothing to destroy.
     */
    ServiceController<DownloadService> service;
    /**
     * Incremented for each delivered intent, so every onStartCommand call gets a new start id
     * beginning at 1.
     */
    int startId;

    @Before
    public void cleanDownloads() throws Exception {
        AppRun.startServer(); // also the media info, which each test resets
        app = RuntimeEnvironment.getApplication();
        // Each test starts with the login flag cleared; logIn sets it again.
        UserService.getInstance().setIsLogining(false);
        clean();
    }

    @After
    public void back() throws Exception {
        // Turns the no-Wi-Fi display switch off again, in case the personal-centre test stopped
        // with it on.
        Settings.getInstance().setDisplayDownloadOnlyWhenNoWifi(false);
        UserService.getInstance().setIsLogining(false);
        clean();
        if (service != null) {
            service.destroy();
        }
    }

    /** The download records outlive a test (the manager is an app-wide singleton). */
    void clean() throws Exception {
        // Drops queued tasks, then every record, and waits up to 5 seconds until the book list,
        // the story list and the unfinished count are all empty.
        DownloadManager.getInstance().removeAllPendingTasks();
        DownloadManager.getInstance().removeAllItems();
        assertTrue(AppRun.advanceUntil(() -> DownloadManager.getInstance().listAllBooks(true).isEmpty()
                && DownloadManager.getInstance().listAllStories(true).isEmpty()
                && DownloadManager.getInstance().unCompeteItemsCount() == 0, 5000));
        // Service intents caused by the removal are popped without being delivered, though their
        // types are still added to sentTypes.
        drainServiceIntents(false);
    }

    @Test
    public void aLoggedInUserDownloadsABookFromTheSearchResultsForTheReader() throws Exception {
        logIn();
        SearchFragment search = openSearch("小熊过河");
        // Tag 101_3 picks book 101's row in the search results; its download button queues the
        // book, and the poll serves intents for up to 20 seconds until the record is done.
        View row = list(search).findViewWithTag("101_3");
        row.findViewById(R.id.download).performClick();
        assertTrue(AppRun.advanceUntil(() -> serve() && done(101), 20000));
        // The reader's files: detail, info, cover, sound and every page image.
        assertTrue(DownloadBookTaskHelper.checkBookDownloadDone(101));
        assertNotNull(BookService.loadBookDetailFromLocal(101));
        // Once the download finishes, the row hides both its download button and its progress bar.
        assertTrue(AppRun.advanceUntil(() -> row.findViewById(R.id.download).getVisibility() != View.VISIBLE
                && row.findViewById(R.id.progress).getVisibility() != View.VISIBLE, 3000));
    }

    @Test
    public void offlineDownloadFetchesTheChosenNumbersOfBooksAndStoriesAndDownloadsThem() throws Exception {
        logIn();
        DownloadQueueActivity queue = Robolectric.buildActivity(DownloadQueueActivity.class).setup().get();
        queue.findViewById(R.id.offline_btn).performClick();
        Intent next = shadowOf(queue).getNextStartedActivity();
        assertEquals(OfflineDownloadActivity.class.getName(), next.getComponent().getClassName());
        // The offline button starts OfflineDownloadActivity; the test builds that screen from the
        // recorded intent.
        OfflineDownloadActivity offline = Robolectric.buildActivity(OfflineDownloadActivity.class, next).setup().get();
        ((RangeSeekBar) offline.findViewById(R.id.book_seekbar)).setSelectedMaxValue(2);
        ((RangeSeekBar) offline.findViewById(R.id.story_seekbar)).setSelectedMaxValue(1);
        // With the seek bars set to 2 books and 1 story, the batch must end with exactly two book
        // records, one story record, and nothing downloading or unfinished, within 30 seconds.
        offline.findViewById(R.id.download_progress).performClick();
        assertTrue(AppRun.advanceUntil(() -> serve() && DownloadManager.getInstance().listAllBooks(true).size() == 2
                && DownloadManager.getInstance().listAllStories(true).size() == 1
                && !DownloadManager.getInstance().hasDownloadingItems(), 30000));
        assertEquals(0, DownloadManager.getInstance().unCompeteItemsCount());
        // The batch holds collection 901: each member's sound and pages are the server's files for that member.
        assertTrue(DownloadManager.getInstance().listAllBooks(true).stream().anyMatch(info -> info.getItemId() == 901));
        // For each member, the sound file and each page image on disk must equal the bytes served
        // at the detail's URLs. The sound file is named by MediaServer2.cachedFileName, and pages
        // by the image loader's MD5 name generator using the size the app's big-image setting
        // selects.
        for (JsonElement item : served("book/getCollectItems.json?collectId=901").getAsJsonArray("items")) {
            int id = item.getAsJsonObject().get("bookId").getAsInt();
            BookDetailInfo detail = new Gson().fromJson(served("book/getBookDetail.json?bookId=" + id), BookDetailInfo.class);
            File dir = new File(BookService.getBookCachePath(id));
            assertArrayEquals("sound of " + id, fetch(detail.getSoundUrl()), Files.readAllBytes(new File(dir, MediaServer2.cachedFileName(detail.getSoundUrl(), id)).toPath()));
            for (BookDetailInfo.PageInfo page : detail.getPages()) {
                String url = page.getImgUrl(KaDaApplication.getInstance().getUseBigImage());
                assertArrayEquals("page of " + id, fetch(url), Files.readAllBytes(new File(dir, new Md5FileNameGenerator().generate(url)).toPath()));
            }
        }
    }

    static byte[] fetch(String url) throws Exception {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The data of the server's answer to a path. */
    static JsonObject served(String path) throws Exception {
        // The string startServer returns is used as the prefix of the path, and only the
        // response's data object is returned.
        return JsonParser.parseString(new String(fetch(AppRun.startServer() + path), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("data");
    }

    @Test
    public void theDownloadsManagerListsDeletesAndClearsDownloads() throws Exception {
        logIn();
        // Two books must be downloaded before the manager can list, delete and clear them.
        downloadBooks(101, 102);
        // Reached from the parent channel's link kada://openofflinedownload.
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("kada://openofflinedownload"));
        // The link goes through RedirectActivity, which must start DownloadQueueActivity.
        link.setClass(app, com.caldevio.kada.ui.activity.RedirectActivity.class);
        com.caldevio.kada.ui.activity.RedirectActivity redirect = Robolectric.buildActivity(com.caldevio.kada.ui.activity.RedirectActivity.class, link).setup().get();
        Intent open = shadowOf(redirect).getNextStartedActivity();
        assertEquals(DownloadQueueActivity.class.getName(), open.getComponent().getClassName());
        final DownloadQueueActivity queue = Robolectric.buildActivity(DownloadQueueActivity.class, open).setup().get();
        final ListView[] found = new ListView[1];
        // booksList can return null until a pager page lists books, so the poll stores the list in
        // a one-element array and accepts it only once two book names show.
        assertTrue(AppRun.advanceUntil(() -> (found[0] = booksList(queue)) != null && bookNames(found[0]).size() == 2, 5000));
        final ListView books = found[0];
        assertTrue(AppRun.visibleTexts(books).toString().contains("text_book_name: 小熊过河"));

        // Long press → "删除": the record and the book's files go.
        int position = bookNames(books).indexOf("小熊过河") + books.getHeaderViewsCount();
        // The listener is called directly with a null view, as a long press would trigger it; the
        // dialog it shows is a menu whose first item deletes.
        books.getOnItemLongClickListener().onItemLongClick(books, null, position, 0);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(0);
        assertTrue(AppRun.advanceUntil(() -> DownloadManager.getInstance().listAllBooks(true).size() == 1, 3000));
        assertEquals("[月亮船]", bookNames(books).toString());
        // After deletion, book 101's cache folder is either gone or empty.
        assertFalse(new File(BookService.getBookCachePath(101)).exists() && new File(BookService.getBookCachePath(101)).list().length > 0);

        // Clear cache → ClearCacheDialog2 "yes": every record and the cached files go.
        queue.findViewById(R.id.clear_cache).performClick();
        // Clear cache shows a confirm dialog; its yes button must empty the records, the list and
        // book 102's files within 5 seconds.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.btn_yes).performClick();
        assertTrue(AppRun.advanceUntil(() -> DownloadManager.getInstance().listAllBooks(true).isEmpty()
                && bookNames(books).isEmpty() && !DownloadBookTaskHelper.checkBookDownloadDone(102), 5000));
    }

    @Test
    public void withoutWifiTheSwitchInThePersonalCentreListsOnlyDownloadsUntilTurnedOff() throws Exception {
        logIn();
        // Book 104 is the only download, and NAMES[104 - 101] is 小水滴去旅行, the one book the home
        // page must still show once the switch is on.
        downloadBooks(104);
        // A later start (the first run shows the bundled sample books): the app saves its
        // version when it exits.
        String verName = Settings.getInstance().getVerName();
        // Sets the saved version to the running one; finally restores it so later tests see the
        // original value.
        Settings.getInstance().setVerName(com.caldevio.KaDaApplication.getInstance().getVersion());
        try {
            // Robolectric's network is mobile data: no Wi-Fi.
            final TabActivity tab = Robolectric.buildActivity(TabActivity.class).setup().get();
            final MainFragment main = fragment(tab, MainFragment.class);
            // Before the switch, the home page lists 小熊过河, which this test never downloaded.
            assertTrue(AppRun.advanceUntil(() -> AppRun.visibleTexts(main.getView()).toString().contains("book: 小熊过河"), 10000));
            tab.findViewById(R.id.UserHomeBtn).performClick();
            tab.findViewById(R.id.download_when_no_wifi).performClick();
            // The first click turns the setting on at once.
            assertTrue(Settings.getInstance().isDisplayDownloadOnlyWhenNoWifi());
            tab.findViewById(R.id.HomeBtn).performClick();
            // With the switch on, the not-downloaded book disappears from the home page.
            assertTrue(AppRun.advanceUntil(() -> !AppRun.visibleTexts(main.getView()).toString().contains("book: 小熊过河"), 10000));
            assertTrue(AppRun.visibleTexts(main.getView()).toString().contains("book: 小水滴去旅行"));
            tab.findViewById(R.id.ListenBtn).performClick();
            // The listen tab has no downloaded stories, so it shows its empty message.
            assertTrue(AppRun.advanceUntil(() -> AppRun.visibleTexts(tab.getWindow().getDecorView()).toString().contains("您还未下载任何内容"), 10000));

            tab.findViewById(R.id.UserHomeBtn).performClick();
            tab.findViewById(R.id.download_when_no_wifi).performClick(); // off again
            tab.findViewById(R.id.HomeBtn).performClick();
            // With the switch off, the not-downloaded book returns to the home page.
            assertTrue(AppRun.advanceUntil(() -> AppRun.visibleTexts(main.getView()).toString().contains("book: 小熊过河"), 10000));
        } finally {
            Settings.getInstance().setVerName(verName);
        }
    }

    @Test
    public void networkChangesResumeDownloadsOnWifiAndCancelThemOtherwise() throws Exception {
        logIn();
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // Clearing the static field lets registerReceiver register again, on this test's
        // application.
        forget(NetworkReceiver.class, "sReceiver"); // registered on an earlier test's application
        NetworkReceiver.registerReceiver(app);
        // Book 105 is queued on mobile data; its service intents are popped without delivery, so
        // it stays unfinished.
        DownloadManager.getInstance().download(book(105));
        assertTrue(AppRun.advanceUntil(() -> DownloadManager.getInstance().hasDownloadingItems()
                && DownloadManager.getInstance().unCompeteItemsCount() == 1, 3000));
        drainServiceIntents(false);

        // The system's connectivity broadcast goes through NetworkReceiver → network_changed.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // The system connectivity broadcast, sent with Wi-Fi active, must lead to an
        // ADD_UNCOMPLETE_ALL intent for the service.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue("resume on Wi-Fi", AppRun.advanceUntil(() -> serviceTypes().contains(DownloadService.Types.ADD_UNCOMPLETE_ALL), 3000));

        Intent changed = new Intent("com.caldevio.kada.network_changed");
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        changed.putExtra("network_state_key", true);
        // The local network_changed broadcast is sent directly with network_state_key true while
        // mobile data is active; the app must answer with CANCEL_ALL_TASKS, which serviceTypes
        // sees without running it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(changed);
        assertTrue("cancel on mobile", AppRun.advanceUntil(() -> serviceTypes().contains(DownloadService.Types.CANCEL_ALL_TASKS), 3000));
    }

    @Test
    public void atStartALoggedInUserIsAskedAboutUnfinishedDownloadsAndMayClearThem() throws Exception {
        logIn();
        // Book 106 is queued but never served, so it stays unfinished.
        DownloadManager.getInstance().download(book(106));
        assertTrue(AppRun.advanceUntil(() -> DownloadManager.getInstance().unCompeteItemsCount() == 1
                && DownloadManager.getInstance().hasDownloadingItems(), 3000));
        // A new start: nothing is downloading in this process yet.
        DownloadManager.getInstance().cancelAllPendingTasks();
        // After the pending tasks are cancelled and the batch map is cleared, only the stored
        // unfinished record remains, as after a restart.
        clearBatch();
        // Starting TabActivity must show an alert about unfinished downloads; its positive button
        // must bring the unfinished count to 0.
        Robolectric.buildActivity(TabActivity.class).setup();
        assertTrue(AppRun.advanceUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(prompt).getMessage().toString().contains("有未完成的下载任务"));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 清除
        assertTrue(AppRun.advanceUntil(() -> DownloadManager.getInstance().unCompeteItemsCount() == 0, 3000));
    }

    @Test
    public void aDownloadThatLosesTheNetworkFailsAndOffersTheButtonAgain() throws Exception {
        logIn();
        SearchFragment search = openSearch("月亮船");
        View row = list(search).findViewWithTag("102_3");
        // A negative type makes setNetwork clear the active network, so the download starts with
        // no connection.
        setNetwork(-1);
        row.findViewById(R.id.download).performClick();
        // The poll serves until book 102's status reads 5, the value this test expects for the
        // lost-network record. The row then offers its download button again, and the book's files
        // are incomplete.
        assertTrue(AppRun.advanceUntil(() -> serve() && status(102) == 5, 20000));
        assertEquals(View.VISIBLE, row.findViewById(R.id.download).getVisibility());
        assertFalse(DownloadBookTaskHelper.checkBookDownloadDone(102));
    }

    @Test
    public void aSecondRequestForTheSameDownloadRunsItOnce() throws Exception {
        logIn();
        // One-element arrays let the anonymous listener count preDownload and finishDownload
        // calls, since it can only capture effectively final locals.
        final int[] started = new int[1];
        final int[] finished = new int[1];
        DownloadTaskListener counter = new DownloadTaskListener() {
            public void addedDownloads(List<DownloadTask> taskList) { }
            public void addedDownload(DownloadTask task) { }
            public void preDownload(DownloadTask task) { started[0]++; }
            public void pausedDownload(long downloadId) { }
            public void updateProcess(DownloadTask task) { }
            public void finishDownload(DownloadTask task) { finished[0]++; }
            public void errorDownload(DownloadTask task, Throwable error) { }
        };
        DownloadManager.getInstance().addListener(counter);
        try {
            DownloadManager.getInstance().download(book(103));
            // Waits until the first request is in progress before sending the second.
            assertTrue(AppRun.advanceUntil(() -> DownloadManager.getInstance().hasDownloadingItems(), 3000));
            // The user taps again while the first request is queued: the record is re-sent (ADD).
            DownloadManager.getInstance().download(book(103));
            assertTrue(AppRun.advanceUntil(() -> serve() && done(103) && finished[0] == 1, 20000));
            // The condition is false whatever serve returns, so this runs for the full second,
            // delivering any intents left by the second request before the counts are read; its
            // result is ignored.
            AppRun.advanceUntil(() -> serve() && false, 1000);
            // One start, one finish and one record show that the repeated request did not run the
            // download twice.
            assertEquals(1, started[0]);
            assertEquals(1, finished[0]);
            assertEquals(1, DownloadManager.getInstance().listAllBooks(true).size());
        } finally {
            // The listener is removed in finally because the manager outlives the test.
            DownloadManager.getInstance().removeListener(counter);
        }
    }

    // ---- shared setup ----

    /** The app's own login screen: phone and password against the backend replacement. */
    void logInThroughTheLoginScreen() throws Exception {
        LoginOrRegisterActivity login = Robolectric.buildActivity(LoginOrRegisterActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.phone_number)).setText("13800000000");
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        // The login counts as successful once the login flag is set and the screen is finishing,
        // within 10 seconds.
        assertTrue(AppRun.advanceUntil(() -> UserService.getInstance().isLogining() && login.isFinishing(), 10000));
    }

    /**
     * Static, so it survives across test instances in one run; only the first logIn goes through
     * the login screen.
     */
    static boolean sLoggedInOnce;

    /**
     * The login screen once per run; later tests only log in through UserService again, as the
     * account's database is already the current one (loading it again while the db thread writes
     * can close the database under a pending write).
     */
    void logIn() throws Exception {
        // The user starts on the main screen, which authorises the device first.
        Robolectric.buildActivity(TabActivity.class).setup();
        // Authorisation must finish, within 10 seconds, before either kind of login.
        assertTrue(AppRun.advanceUntil(() -> com.caldevio.core.service.AuthService.getInstance().isAuthorized(), 10000));
        if (!sLoggedInOnce) {
            logInThroughTheLoginScreen();
            sLoggedInOnce = true;
        } else {
            // LoginFragment.loginSuccess's steps but the database load: flag and login marker file.
            UserService.getInstance().setIsLogining(true);
            UserService.getInstance().login("13800000000", false);
        }
    }

    SearchFragment openSearch(String keyword) throws Exception {
        // Each call builds a fresh TabActivity. The search fragment is found in the support
        // fragment manager, the keyword is typed and the search run until the list holds more than
        // two rows, within 15 seconds.
        TabActivity tab = Robolectric.buildActivity(TabActivity.class).setup().get();
        tab.findViewById(R.id.SearchBtn).performClick();
        final SearchFragment search = fragment(tab, SearchFragment.class);
        ((EditText) search.getView().findViewById(R.id.search_text)).setText(keyword);
        search.getView().findViewById(R.id.search_btn).performClick();
        assertTrue(AppRun.advanceUntil(() -> list(search).getCount() > 2, 15000));
        return search;
    }

    static ListView list(SearchFragment search) {
        // PullToRefreshListView wraps the actual ListView, which getRefreshableView returns; rows
        // and their tags live there.
        return ((PullToRefreshListView) search.getView().findViewById(R.id.listview)).getRefreshableView();
    }

    /** Queues books through DownloadManager and runs the service until they are done. */
    void downloadBooks(final int... ids) throws Exception {
        // All ids are queued first, then each poll serves the service once and checks every id; &=
        // keeps calling done for the remaining ids even after one is false.
        for (int id : ids) {
            DownloadManager.getInstance().download(book(id));
        }
        assertTrue(AppRun.advanceUntil(() -> {
            boolean all = serve();
            for (int id : ids) {
                all &= done(id);
            }
            return all;
        }, 20000));
    }

    static final String[] NAMES = {"小熊过河", "月亮船", "我会自己穿衣服", "小水滴去旅行", "生气的小火龙", "三字经故事"};

    /** A book as the app stores it in a download record. */
    static BookInfo book(int id) {
        // Builds the record from JSON with Gson, naming it NAMES[id - 101]; 103 gives 我会自己穿衣服, and
        // an id outside 101 to 106 throws ArrayIndexOutOfBoundsException.
        return new com.google.gson.Gson().fromJson("{\"id\":" + id + ",\"bookId\":" + id
                + ",\"infoType\":1,\"name\":\"" + NAMES[id - 101] + "\"}", BookInfo.class);
    }

    boolean done(int bookId) {
        // A book counts as done when its record's status is 3.
        return status(bookId) == 3;
    }

    int status(int bookId) {
        List<Long> ids = new ArrayList<>();
        ids.add((long) bookId);
        List<DownloadInfo> infos = DownloadManager.getInstance().listBooks(ids);
        // An empty result, meaning no record, gives -1, which matches neither the done value nor
        // the failure value the tests wait for.
        return infos.isEmpty() ? -1 : infos.get(0).getStatus();
    }

    /** Hands the intents the app sent to DownloadService to one running service; always true. */
    boolean serve() {
        // Delivers every pending service intent, so a poll condition that starts with serve()
        // moves the downloads on at each check.
        drainServiceIntents(true);
        return true;
    }

    /**
     * Types of every DownloadService intent popped in this test, delivered or not, in order; clean
     * adds to it as well.
     */
    List<Integer> sentTypes = new ArrayList<>();

    List<Integer> serviceTypes() {
        // Pops new intents without running them, so a test can see what was requested without
        // anything downloading.
        drainServiceIntents(false);
        return sentTypes;
    }

    void drainServiceIntents(boolean deliver) {
        Intent intent;
        // Pops recorded service starts until none remain; intents for other services are
        // discarded.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!DownloadService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            // -1 is recorded for an intent without a type extra.
            sentTypes.add(intent.getIntExtra(DownloadService.INTENT_PARAM_TYPE, -1));
            if (deliver) {
                // The first delivered intent creates the service; that intent and every later one
                // then go through withIntent and onStartCommand with a new start id.
                if (service == null) {
                    service = Robolectric.buildService(DownloadService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    /** Forgets the running batch, as a fresh process would have none. */
    void clearBatch() throws Exception {
        // Reflection reaches the singleton's private map; clearing it drops the in-memory batch
        // while the stored records stay.
        java.lang.reflect.Field maps = DownloadManager.class.getDeclaredField("downloadProcessMaps");
        maps.setAccessible(true);
        ((java.util.Map<?, ?>) maps.get(DownloadManager.getInstance())).clear();
    }

    static void forget(Class<?> cls, String staticField) throws Exception {
        java.lang.reflect.Field field = cls.getDeclaredField(staticField);
        field.setAccessible(true);
        // A null target object is allowed because the field is static; it is set back to null.
        field.set(null, null);
    }

    void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no network; otherwise this builds a connected, available
        // NetworkInfo of that type with subtype 0.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    static List<String> bookNames(ListView list) {
        List<String> out = new ArrayList<>();
        // Keeps only SearchVO items that wrap a BookInfo, in adapter order; a list with no adapter
        // yields an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof SearchVO && ((SearchVO) item).getItem() instanceof BookInfo) {
                out.add(((BookInfo) ((SearchVO) item).getItem()).getName());
            }
        }
        return out;
    }

    /** The page of the downloads manager whose rows are books. */
    static ListView booksList(DownloadQueueActivity queue) {
        android.view.ViewGroup pager = (android.view.ViewGroup) queue.findViewById(R.id.viewpager);
        // Returns the first pager page whose list shows any book, or null while none does; callers
        // poll until it is found.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View list = pager.getChildAt(i).findViewById(R.id.listview);
            if (list != null && !bookNames(((PullToRefreshListView) list).getRefreshableView()).isEmpty()) {
                return ((PullToRefreshListView) list).getRefreshableView();
            }
        }
        return null;
    }

    static <T extends Fragment> T fragment(TabActivity tab, Class<T> cls) {
        // Returns the first fragment of the given type held by the tab's support fragment manager,
        // or null.
        for (Fragment f : tab.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        return null;
    }
}
