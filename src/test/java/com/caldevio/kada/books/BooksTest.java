/*
 * Robolectric tests drive the app's picture-book screens the way a user does: each test builds
 * `TabActivity` through `startHome`, waits for the home feed to load, then taps cells, banners,
 * popups and dialogs. Each tap is checked by the `Intent` it starts, and often by the activity
 * then built from that intent. Helpers walk the whole view tree breadth-first (`all`) to find
 * views, and read the home list's adapter rows by item type. Waiting is done with
 * `AppRun.advanceUntil`, or with short main-looper idles plus real sleeps. `PlaybackService`
 * instances a player starts are built by hand in `openPlayer` and kept in the static `SERVICES`
 * list, which is emptied after every test. History is read straight from the database, and server
 * state through `serverGet` with the app's session cookie.
 */
package com.caldevio.kada.books;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.caldevio.core.db.DatabaseManager;
import com.caldevio.core.db.generator.ReadingHistory;
import com.caldevio.core.model.BaseVO;
import com.caldevio.core.model.BookInfo;
import com.caldevio.core.model.Category;
import com.caldevio.core.model.HomeVO;
import com.caldevio.core.model.RecommendVO;
import com.caldevio.core.service.AuthService;
import com.caldevio.core.service.UrlAPI;
import com.caldevio.kada.AppRun;
import com.caldevio.kada.R;
import com.caldevio.kada.playback.PlaybackActivity;
import com.caldevio.kada.playback.PlaybackService;
import com.caldevio.kada.ui.activity.BookCollectionActivity;
import com.caldevio.kada.ui.activity.CateStoryListActivity;
import com.caldevio.kada.ui.activity.ListenActivity;
import com.caldevio.kada.ui.activity.StoryCollectionActivity;
import com.caldevio.kada.ui.activity.CateBookListActivity;
import com.caldevio.kada.ui.activity.FavorBooksActivity;
import com.caldevio.kada.ui.activity.ReadingHistoryActivity;
import com.caldevio.kada.ui.activity.RedirectActivity;
import com.caldevio.kada.ui.activity.TabActivity;
import com.caldevio.kada.ui.adapter.BannerAdapter;
import com.caldevio.kada.ui.tabfragment.ListenFragment2;
import com.caldevio.kada.ui.tabfragment.MainFragment;
import com.caldevio.kada.view.DecryptUrlImageView;
import com.caldevio.kada.view.HorizontialListView;
import com.caldevio.utils.ScreenUtil;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.flipview.FlipView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Picture books: the home feed, banners, the player, categories, collections, the
 * reading history and its sync, started where a user starts, against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class BooksTest {

    /** Each test: Robolectric resets MediaPlayer's media info between tests, so it is set again. */
    @Before
    public void server() throws Exception {
        // Runs before every test, so each test's first activity finds the server ready.
        AppRun.startServer();
        // A book's sound holds every page's narration (2 s a page): a short file would end each
        // page's narration at once and turn the pages on by themselves.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /**
     * Filled only by `openPlayer` and emptied by `stopServices`; being static, the history test
     * can also call `stopServices` midway and keep using the same list.
     */
    private static final List<ServiceController<?>> SERVICES = new ArrayList<>();

    /** The services a test built end with it (PlaybackService keeps itself in a static). */
    @After
    public void stopServices() {
        // Destroying each controller ends the service a player started, so its static instance
        // does not reach the next test.
        for (ServiceController<?> service : SERVICES) {
            service.destroy();
        }
        // Clearing matters because `stopServices` may run twice in one test, once by hand and once
        // as the `@After` step; the second run then has nothing to destroy.
        SERVICES.clear();
    }

    // ----- Home feed -----

    @Test
    public void homeFeedShowsBannersCategoryBarAndPagesOfSixtyUntilTheEnd() throws Exception {
        // `startHome` has already waited for at least 60 books and 4 banners, so the checks below
        // need no further waiting.
        TabActivity tab = startHome();
        ListView list = homeList(tab);
        // Row type 0 is the banner row; `rowItems` flattens the item lists of every row of that
        // type.
        assertEquals("the banner row holds the server's book banners", 4, rowItems(list, 0).size());
        assertEquals("one category bar", 1, rows(list, 1).size());
        assertTrue(AppRun.visibleTexts(tab.getWindow().getDecorView()).contains("title: 全部分类"));
        // `books` gathers the items of the type-2 grid rows only, so this counts grid entries, not
        // list rows.
        assertEquals("first page: 60 books", 60, books(list).size());
        assertEquals("first book", "小熊过河", books(list).get(0).getName());

        // Reaching the end of the list loads the next page, then the rest, then nothing more.
        PullToRefreshListView pull = (PullToRefreshListView) tab.findViewById(R.id.listview);
        // `onLoading` is called straight on the fragment instead of scrolling the list to its end.
        MainFragment fragment = mainFragment(tab);
        fragment.onLoading();
        // The second page adds another 60 entries: 60 + 60 = 120.
        assertTrue(AppRun.advanceUntil(() -> books(list).size() == 120, 10000));
        fragment.onLoading();
        // 130 bulk books, 8 named ones and 2 collections: a last page of 20
        assertTrue("" + books(list).size(), AppRun.advanceUntil(() -> books(list).size() == 140, 10000));
        // With all 140 entries loaded, this third request gets an empty page.
        fragment.onLoading();
        // `mMode` is read by reflection and compared by its name, so the pull library's mode type
        // need not be imported; the test passes once the fragment turns end-loading off.
        assertTrue("an empty page ends paging", AppRun.advanceUntil(() -> "DISABLED".equals(String.valueOf(pullState(pull, "mMode"))), 10000));
        // The empty page added no entries.
        assertEquals(140, books(list).size());
    }

    // ----- Banners -----

    @Test
    public void eachBookBannerOpensWhatItNames() throws Exception {
        // Banners on the home feed, in server order: a book, a web page, a category and a
        // collection.
        TabActivity tab = startHome();
        ViewPager pager = find(homeList(tab), ViewPager.class);
        BannerAdapter banners = (BannerAdapter) pager.getAdapter();

        clickBanner(banners, pager, 0);
        // `nextStarted` waits up to 5 s and takes the start off the queue, so each banner's check
        // sees only its own intent.
        Intent book = nextStarted(tab, 5000);
        assertEquals(PlaybackActivity.class.getName(), book.getComponent().getClassName());
        assertEquals(101, book.getIntExtra(PlaybackActivity.EXTRA_BOOK_ID, 0));

        clickBanner(banners, pager, 1);
        Intent web = nextStarted(tab, 5000);
        assertEquals(RedirectActivity.class.getName(), web.getComponent().getClassName());
        // The whole intent URI serves both as the failure message and as the text searched for the
        // page name.
        assertTrue(web.toUri(0), web.toUri(0).contains("activity.htm"));

        clickBanner(banners, pager, 2);
        Intent category = nextStarted(tab, 5000);
        // The category screen receives both the id and the display name as extras.
        assertEquals(CateBookListActivity.class.getName(), category.getComponent().getClassName());
        assertEquals(2, category.getIntExtra("categoryId", 0));
        assertEquals("科普百科", category.getStringExtra("categoryName"));

        clickBanner(banners, pager, 3);
        Intent collection = nextStarted(tab, 5000);
        assertEquals(BookCollectionActivity.class.getName(), collection.getComponent().getClassName());
        assertEquals(901, collection.getIntExtra(BookCollectionActivity.EXTRA_COLLECTION_ID, 0));

        // A category banner that names no category opens nothing.
        List<BaseVO> unnamed = new ArrayList<>();
        // The banner is built from JSON with Gson, so no server reply is needed; `type` 3 marks it
        // as a category banner and `content` is left empty.
        unnamed.add(new Gson().fromJson("{\"kind\":0,\"type\":3,\"content\":\"\",\"name\":\"科普百科\"}", RecommendVO.class));
        // A fresh adapter holding only this banner; the home pager is passed just as a parent view
        // for `getView`.
        clickBanner(new BannerAdapter(tab, unnamed, 720, 300), pager, 0);
        // Earlier starts were already taken off the queue, so null here means this click started
        // nothing.
        assertNull(shadowOf(tab).getNextStartedActivity());
    }

    // ----- The player -----

    @Test
    public void readingABookShowsItsDecodedPagesPlaysNarrationAndRecordsHistory() throws Exception {
        TabActivity tab = startHome();
        // `openFromGrid` taps book 101's cell and also builds the `PlaybackService` the player
        // starts.
        PlaybackActivity player = openFromGrid(tab, 101);
        // The tapped cover grows from its band on the shelf to the size of the screen.
        View band = player.findViewById(R.id.animcontainer);
        // The band's layout height is polled until it equals the screen height reported by
        // `ScreenUtil`.
        assertTrue(AppRun.advanceUntil(() -> band.getLayoutParams().height == ScreenUtil.getScreenHeight(player), 5000));
        FlipView flip = (FlipView) player.findViewById(R.id.flip_view);
        // first page, 6 book pages, 2 question pages, last page
        assertTrue(AppRun.advanceUntil(() -> flip.getAdapter() != null && flip.getAdapter().getCount() == 10, 10000));
        assertTrue(texts(player).contains("text_book_name: 小熊过河"));

        // The start image moves the player from the first page to page 1, the first book page.
        player.findViewById(R.id.start_image).performClick();
        assertTrue(AppRun.advanceUntil(() -> flip.getCurrentPage() == 1, 5000));
        assertTrue(texts(player).toString(), texts(player).contains("subtitle: 小熊要到河对岸去看外婆。"));
        // The index counts book pages only, so it reads 1 of 6 although the flip view holds 10
        // pages.
        assertTrue(texts(player).contains("playback_page_index: 1/6"));
        // The page image arrives encoded and is decoded into the server's 1024x768 or 640x480 picture.
        assertTrue("page image decoded", AppRun.advanceUntil(() -> pageBitmapWidth(player) == 1024 || pageBitmapWidth(player) == 640, 10000));
        // The narration file is decoded and played.
        assertTrue("narration plays", AppRun.advanceUntil(() -> PlaybackService.getsInstance() != null && PlaybackService.getsInstance().isPlaying(), 10000));
        // The decoded narration is written to this file under the app's temporary cache path.
        java.io.File sound = new java.io.File(com.caldevio.KaDaApplication.getTmpCachePath() + "/sound/sound.tmp.mp3");
        byte[] head = new byte[4];
        try (InputStream in = new java.io.FileInputStream(sound)) {
            // The first four bytes are enough to check the format header; a shorter file fails
            // here.
            assertEquals(4, in.read(head));
        }
        assertEquals("the narration is decoded back to the server's WAV", "RIFF", new String(head, StandardCharsets.US_ASCII));

        // Pause the narration, go to page 3, read a while and leave: the history keeps page 3.
        player.findViewById(R.id.play_control).performClick();
        flip.flipTo(3);
        idle();
        // `Thread.sleep` passes real time, which idling the looper does not.
        Thread.sleep(1200);
        player.findViewById(R.id.back).performClick();
        // The history row is written after leaving, so the test waits for it to appear.
        assertTrue("history row written", AppRun.advanceUntil(() -> history(101) != null, 5000));
        assertEquals(3, history(101).getReadCurrentPage().intValue());
        // Status 1 here is for a book left partway; the sync test expects 2 after reading to the
        // end.
        assertEquals(1, history(101).getStatus().intValue());

        // Read to the last page: it offers the grid's next entries; a collection there opens its
        // collection screen, a book opens in a new player.
        PlaybackActivity again = openFromGrid(tab, 101);
        FlipView pages = (FlipView) again.findViewById(R.id.flip_view);
        assertTrue(AppRun.advanceUntil(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 10, 10000));
        again.findViewById(R.id.play_control).performClick();
        // Page 9 is the last of the 10 pages, the one that offers further entries.
        pages.flipTo(9);
        idle();
        Thread.sleep(1200); // read a while: a session under a second stays pending for the next book
        // The strip of offered entries is found by its view class anywhere in the player's window.
        HorizontialListView offered = find(again.getWindow().getDecorView(), HorizontialListView.class);
        tapOffered(offered, 901);
        Intent collection = nextStarted(again, 5000);
        assertEquals(BookCollectionActivity.class.getName(), collection.getComponent().getClassName());
        assertEquals(901, collection.getIntExtra(BookCollectionActivity.EXTRA_COLLECTION_ID, 0));
        // The same offered strip is tapped again, this time for a book.
        tapOffered(offered, 102);
        Intent book = nextStarted(again, 5000);
        assertEquals(PlaybackActivity.class.getName(), book.getComponent().getClassName());
        assertEquals(102, book.getIntExtra(PlaybackActivity.EXTRA_BOOK_ID, 0));
    }

    /** Taps the last page's entry for a book or collection id. */
    private static void tapOffered(HorizontialListView offered, int id) {
        // Entries are matched on `getId`, which here covers both book and collection ids, such as
        // 102 and 901.
        for (int i = 0; i < offered.getAdapter().getCount(); i++) {
            if (((BookInfo) offered.getAdapter().getItem(i)).getId() == id) {
                // A fresh item view is made with no convert view, and the position doubles as the
                // item id.
                offered.performItemClick(offered.getAdapter().getView(i, null, offered), i, i);
                return;
            }
        }
        // Fails with the id when no entry matches, rather than tapping nothing.
        throw new AssertionError(id + " not offered");
    }

    /**
     * The story tab's four banners must open the same four kinds of screen as the book banners.
     */
    @Test
    public void eachStoryBannerOpensWhatItNames() throws Exception {
        TabActivity tab = startHome();
        // Switching to the listen tab creates `ListenFragment2` later, so the list may still be
        // absent at first.
        tab.findViewById(R.id.ListenBtn).performClick();
        // A one-element array lets the lambda hand the found list back out.
        final ListView[] list = new ListView[1];
        assertTrue("the story tab shows its banners", AppRun.advanceUntil(() -> {
            list[0] = storyList(tab);
            return list[0] != null && rowItems(list[0], 0).size() == 4;
        }, 20000));
        ViewPager pager = find(list[0], ViewPager.class);
        BannerAdapter banners = (BannerAdapter) pager.getAdapter();
        // Screen names in banner order, index 0 to 3, matching the four clicks below.
        String[] screens = {ListenActivity.class.getName(), RedirectActivity.class.getName(),
                CateStoryListActivity.class.getName(), StoryCollectionActivity.class.getName()};
        for (int i = 0; i < 4; i++) {
            clickBanner(banners, pager, i);
            Intent intent = nextStarted(tab, 5000);
            assertEquals("story banner " + i, screens[i], intent.getComponent().getClassName());
        }
    }

    // ----- The player's rules: questions and a missing book -----

    @Test
    public void aBookWithoutQuestionsIsReadWithoutThemAndAMissingBookOffersRetry() throws Exception {
        TabActivity tab = startHome();
        // The flag says questions, the server has none for book 103 (404): the pages still show.
        PlaybackActivity.startActivity(tab, 103, "我会自己穿衣服", null, PlaybackActivity.EXT_FLAG_QUESTION, 2, 1, "");
        PlaybackActivity player = openPlayer(nextStarted(tab, 5000));
        FlipView flip = (FlipView) player.findViewById(R.id.flip_view);
        // Six pages and no question pages: a missing question set does not stop the book from
        // opening.
        assertTrue(AppRun.advanceUntil(() -> flip.getAdapter() != null && flip.getAdapter().getCount() == 6, 10000));
        // Finishing the player keeps its views out of the searches made for the next one.
        player.finish();

        // Id 99999 does not exist, and the flag argument is 0 here.
        PlaybackActivity.startActivity(tab, 99999, "不存在", null, 0, 1, 1, "");
        PlaybackActivity missing = openPlayer(nextStarted(tab, 5000));
        // A failed load swaps the loading text for a tap-to-retry message.
        assertTrue(AppRun.advanceUntil(() -> texts(missing).contains("play_back_loading_text: 加载失败，点击重试"), 10000));
    }

    // ----- Categories and ages -----

    @Test
    public void aCategoryFromThePopupListsItsBooksAndDownloadedIsEmpty() throws Exception {
        TabActivity tab = startHome();
        // `openCategory` presses the category button, then the tile for id 2 in the popup.
        CateBookListActivity science = openCategory(tab, 2);
        ListView list = ((PullToRefreshListView) science.findViewById(R.id.listview)).getRefreshableView();
        // In the category list, books sit in rows of type 5, which fill in only after loading.
        assertTrue(AppRun.advanceUntil(() -> !rowItems(list, 5).isEmpty(), 10000));
        List<String> names = new ArrayList<>();
        for (BaseVO vo : rowItems(list, 5)) {
            names.add(((BookInfo) vo).getName());
        }
        assertTrue(names.toString(), names.contains("小水滴去旅行") && names.contains("恐龙从哪里来"));
        assertTrue(names.toString(), !names.contains("小熊过河"));
        // With a page size of 100, the list must show exactly as many entries as the server
        // returns for category 2.
        assertEquals(countOf(serverGet("book/getList.json?categoryId=2&pagingNumber=1&pagingSize=100")), names.size());
        science.finish();

        // Id -1 is the downloaded category; this test has downloaded nothing.
        CateBookListActivity downloaded = openCategory(tab, -1);
        ListView empty = ((PullToRefreshListView) downloaded.findViewById(R.id.listview)).getRefreshableView();
        // An empty category shows one row of type 8 in place of books.
        assertTrue("no downloads: the empty row", AppRun.advanceUntil(() -> rows(empty, 8).size() == 1, 10000));
    }

    /**
     * Choosing an age range filters the home grid; choosing all ages brings back the full first
     * page.
     */
    @Test
    public void anAgeRangeOnlyListsBooksForThatAge() throws Exception {
        TabActivity tab = startHome();
        ListView list = homeList(tab);
        // The age button opens a dialog of options.
        mainFragment(tab).getView().findViewById(R.id.age_option).performClick();
        // The wait also needs `option3` to exist, so it never clicks a dialog still being built.
        assertTrue(AppRun.advanceUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.option3) != null, 5000));
        ShadowDialog.getLatestDialog().findViewById(R.id.option3).performClick();
        // A book passes only if its age range overlaps 4–6. For example, min 7 and max 9 fail
        // because min > 6, while min 3 and max 5 pass; an empty list is rejected so the check
        // cannot pass on no books.
        assertTrue(AppRun.advanceUntil(() -> {
            List<BookInfo> books = books(list);
            for (BookInfo b : books) {
                if (b.getMinAge() > 6 || b.getMaxAge() < 4) {
                    return false;
                }
            }
            return !books.isEmpty();
        }, 10000));
        assertTrue(texts(tab).contains("age_option: 4-6岁"));
        for (BookInfo b : books(list)) {
            // Book 101 must not appear in the filtered list.
            assertTrue(b.getName(), b.getBookId() != 101);
        }

        // All ages again (the choice is kept for the next start).
        mainFragment(tab).getView().findViewById(R.id.age_option).performClick();
        assertTrue(AppRun.advanceUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        // Option 1 restores all ages.
        ShadowDialog.getLatestDialog().findViewById(R.id.option1).performClick();
        // The unfiltered first page is back: 60 entries, with 101 first.
        assertTrue(AppRun.advanceUntil(() -> books(list).size() == 60 && books(list).get(0).getBookId() == 101, 10000));
    }

    // ----- A collection -----

    @Test
    public void aCollectionShowsItsBooksAndOpensThem() throws Exception {
        TabActivity tab = startHome();
        ViewPager pager = find(homeList(tab), ViewPager.class);
        // Banner 3 is the collection banner, with id 901.
        clickBanner((BannerAdapter) pager.getAdapter(), pager, 3);
        BookCollectionActivity collection = Robolectric.buildActivity(BookCollectionActivity.class, nextStarted(tab, 5000)).setup().get();
        // The count line shows only after the collection has loaded.
        assertTrue(AppRun.advanceUntil(() -> texts(collection).contains("textView: 共4本绘本"), 10000));
        assertTrue(texts(collection).contains("title: 好习惯养成套装"));
        assertTrue(texts(collection).toString(), texts(collection).contains(" book: 刷牙歌"));

        View cell = bookCell(collection, 108);
        // Set to 0 before each tap, as every tapping helper does, so no earlier tap's time is
        // carried into this one.
        MainFragment.lastClickTime = 0;
        cell.performClick();
        // The collection activity was built outside the tab, so `nextStarted` may find this start
        // on the application's queue.
        Intent intent = nextStarted(tab, 5000);
        assertEquals(PlaybackActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(108, intent.getIntExtra(PlaybackActivity.EXTRA_BOOK_ID, 0));

        // A collection the server does not have: its message, and no books.
        BookCollectionActivity.startActivity(tab, 999);
        BookCollectionActivity missing = Robolectric.buildActivity(BookCollectionActivity.class, nextStarted(tab, 5000)).setup().get();
        assertTrue(AppRun.advanceUntil(() -> "请求内容不存在".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // No line of the missing collection's screen carries a book entry.
        assertTrue(texts(missing).toString(), !texts(missing).toString().contains("book:"));
    }

    // ----- Reading history -----

    @Test
    public void historyListsTheNewestFirstAndReopensAtTheSavedPage() throws Exception {
        TabActivity tab = startHome();
        // Book 102 is read to page 2 first and book 101 to page 1 after it, so 101 is the newest.
        read(openFromGrid(tab, 102), 2);
        read(openFromGrid(tab, 101), 1);
        ListView list = homeList(tab);
        // Row type 4 is the home history strip; its items are `ReadingHistory` rows, newest first.
        assertTrue("the home strip shows both, newest first", AppRun.advanceUntil(() -> {
            List<BaseVO> strip = rowItems(list, 4);
            return strip.size() >= 2 && ((ReadingHistory) strip.get(0)).getBookId() == 101
                    && ((ReadingHistory) strip.get(1)).getBookId() == 102;
        }, 10000));

        // Scrolling to the top lets the strip's title view be laid out and shown.
        list.setSelection(0);
        assertTrue(AppRun.advanceUntil(() -> visibleHistoryTitle(tab) != null, 5000));
        visibleHistoryTitle(tab).performClick();
        Intent all = nextStarted(tab, 5000);
        assertEquals(ReadingHistoryActivity.class.getName(), all.getComponent().getClassName());
        ReadingHistoryActivity history = Robolectric.buildActivity(ReadingHistoryActivity.class, all).setup().get();
        // The "read" count must match the number of rows in the history table.
        assertTrue(texts(history).contains("books_finished: 已阅读" + DatabaseManager.getInstance().historyDB().count() + "本"));
        // This grid uses the app's own pull-to-refresh class, not the one imported from the pull
        // library.
        android.widget.GridView grid = ((com.caldevio.pulltorefresh.PullToRefreshGridView) history.findViewById(R.id.listview)).getRefreshableView();
        // More than 5 children ensures position 5 is laid out.
        assertTrue(AppRun.advanceUntil(() -> grid.getChildCount() > 5, 5000));
        // one header row of 4 columns, then 101, 102
        int position = 4 + 1;
        grid.performItemClick(grid.getChildAt(position), position, position);
        Intent reopen = nextStarted(history, 5000);
        assertEquals(102, reopen.getIntExtra(PlaybackActivity.EXTRA_BOOK_ID, 0));
        // Without narration (no PlaybackService this time) the pages stay where the player opens.
        stopServices();
        PlaybackActivity player = Robolectric.buildActivity(PlaybackActivity.class, reopen).setup().get();
        FlipView reopened = (FlipView) player.findViewById(R.id.flip_view);
        assertTrue("re-opened at page 2: " + reopen.getExtras() + texts(player), AppRun.advanceUntil(() -> reopened.getCurrentPage() == 2
                && texts(player).contains("subtitle: 小兔坐上月亮船去旅行。"), 10000));
    }

    // ----- Sync -----

    @Test
    public void aFinishedBookReachesTheServerAndComesBackFromIt() throws Exception {
        TabActivity tab = startHome();
        // Book 103 has 6 pages: the first page plus 5 more.
        PlaybackActivity player = openFromGrid(tab, 103);
        FlipView flip = (FlipView) player.findViewById(R.id.flip_view);
        assertTrue(AppRun.advanceUntil(() -> flip.getAdapter() != null && flip.getAdapter().getCount() == 6, 10000));
        player.findViewById(R.id.play_control).performClick();
        // Turning through pages 1 to 5 in order, idling after each, reaches the end of the book.
        for (int page = 1; page <= 5; page++) {
            flip.flipTo(page);
            idle();
        }
        Thread.sleep(1200);
        // A sync still running (the one a start begins) would make the reading's own sync wait for
        // the next occasion: leave the book once it is done.
        java.lang.reflect.Field syncing = com.caldevio.core.service.BookService.class.getDeclaredField("isSyncingWithServer");
        syncing.setAccessible(true);
        // Waits up to 30 s for any sync already running to end before leaving the book.
        assertTrue(AppRun.advanceUntil(() -> !(Boolean) syncing.get(com.caldevio.core.service.BookService.getInstance()), 30000));
        player.findViewById(R.id.back).performClick();
        // Checked by plain substring search of the server's JSON: book 103 must be listed with
        // status 2.
        java.util.concurrent.Callable<Boolean> sent = () -> {
            String json = serverGet("user/getRecentlyReadList.json?pagingNumber=1&pagingSize=100");
            return json.contains("\"bookId\":103") && json.contains("\"status\":2");
        };
        // The reading's own sync reads the tracking rows at once while their write still waits on
        // the db thread: on a busy machine it misses them, and the next start's sync sends them.
        if (!AppRun.advanceUntil(sent, 10000)) {
            assertTrue(AppRun.advanceUntil(() -> history(103) != null && !(Boolean) syncing.get(com.caldevio.core.service.BookService.getInstance()), 30000));
            de.greenrobot.event.EventBus.getDefault().post(new AuthService.AuthorizedSuccessEvent());
        }
        // On failure, the message shows the server's list, the local row and the sync flag
        // together.
        assertTrue("the server's recently-read list has the finished book: "
                + serverGet("user/getRecentlyReadList.json?pagingNumber=1&pagingSize=100") + " local " + history(103)
                + " syncing " + syncing.get(com.caldevio.core.service.BookService.getInstance()), AppRun.advanceUntil(sent, 10000));

        // A new authorization pulls the list back into an emptied history.
        DatabaseManager.getInstance().historyDB().deleteAll();
        assertTrue(AppRun.advanceUntil(() -> history(103) == null, 5000));
        // The authorization event starts a sync that fills the emptied history from the server.
        de.greenrobot.event.EventBus.getDefault().post(new AuthService.AuthorizedSuccessEvent());
        assertTrue("pulled back", AppRun.advanceUntil(() -> history(103) != null, 10000));
        // The row pulled back keeps status 2 and current page 4.
        assertEquals(2, history(103).getStatus().intValue());
        assertEquals(4, history(103).getReadCurrentPage().intValue());
    }

    // ----- Favourite books (a placeholder: nothing opens it, its list loads nothing) -----

    @Test
    public void favouriteBooksOpensEmpty() {
        // Built with no intent, since no screen starts it.
        FavorBooksActivity favor = Robolectric.buildActivity(FavorBooksActivity.class).setup().get();
        android.widget.GridView grid = ((PullToRefreshGridView) favor.findViewById(R.id.listview)).getRefreshableView();
        assertEquals(0, grid.getAdapter().getCount());
        favor.findViewById(R.id.back).performClick();
        // The back button finishes the activity.
        assertTrue(favor.isFinishing());
    }

    // ----- helpers -----

    private static TabActivity startHome() throws Exception {
        // Cleared so the first tap of a test is not affected by a time left over from an earlier
        // test.
        MainFragment.lastClickTime = 0;
        // `setup` takes the activity through create, start and resume.
        TabActivity tab = Robolectric.buildActivity(TabActivity.class).setup().get();
        ListView list = homeList(tab);
        // The first load gets up to 30 s, and needs both a full first page and the four banners.
        assertTrue("the home feed loads the server's books", AppRun.advanceUntil(() -> books(list).size() >= 60
                && rowItems(list, 0).size() == 4, 30000));
        // A first run asks the parent for a usage-time limit before books open: confirm it as shown.
        AppRun.advanceUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 2000);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog holding `time_confirm` is confirmed; any other dialog is left as it is.
        if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.time_confirm) != null) {
            dialog.findViewById(R.id.time_confirm).performClick();
        }
        return tab;
    }

    /** A state field of the pull-to-refresh list (its mode: whether loading at the end is on). */
    private static Object pullState(View pull, String name) throws Exception {
        // `getDeclaredField` sees only a class's own fields, so each superclass is tried in turn.
        for (Class<?> c = pull.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(pull);
            } catch (NoSuchFieldException e) {
                // up the chain
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new AssertionError("no " + name);
    }

    private static MainFragment mainFragment(TabActivity tab) {
        // The first `MainFragment` among the tab's fragments; fails when there is none.
        for (Object f : tab.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainFragment) {
                return (MainFragment) f;
            }
        }
        throw new AssertionError("no MainFragment");
    }

    private static ListView homeList(TabActivity tab) {
        // The refreshable view is the inner `ListView` whose adapter holds the `HomeVO` rows.
        return ((PullToRefreshListView) mainFragment(tab).getView().findViewById(R.id.listview)).getRefreshableView();
    }

    /**
     * Rows of one item type, in adapter order. A missing adapter gives an empty list, and items
     * that are not `HomeVO` are skipped.
     */
    private static List<HomeVO> rows(ListView list, int type) {
        List<HomeVO> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof HomeVO && ((HomeVO) item).getItemType() == type) {
                out.add((HomeVO) item);
            }
        }
        return out;
    }

    private static List<BaseVO> rowItems(ListView list, int type) {
        List<BaseVO> out = new ArrayList<>();
        // Concatenates the item lists of every matching row, keeping row order.
        for (HomeVO row : rows(list, type)) {
            out.addAll(row.getItemList());
        }
        return out;
    }

    private static List<BookInfo> books(ListView list) {
        List<BookInfo> out = new ArrayList<>();
        // Type-2 items are cast to `BookInfo`; an item of any other class would throw here.
        for (BaseVO vo : rowItems(list, 2)) {
            out.add((BookInfo) vo);
        }
        return out;
    }

    private static void clickBanner(BannerAdapter banners, ViewPager pager, int index) {
        // Cleared first, as in every tapping helper.
        MainFragment.lastClickTime = 0;
        // A new view is built from the adapter and its cover clicked, so the banner need not be
        // the page the pager shows.
        banners.getView(index, null, pager).findViewById(R.id.cover).performClick();
    }

    /** Taps the grid cell of a book on the home list and builds the player it starts. */
    private static PlaybackActivity openFromGrid(TabActivity tab, int bookId) throws Exception {
        ListView list = homeList(tab);
        // Selects each type-2 row holding the book; the search does not stop, so the last match
        // wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof HomeVO && ((HomeVO) row).getItemType() == 2) {
                for (BaseVO vo : ((HomeVO) row).getItemList()) {
                    if (((BookInfo) vo).getBookId() == bookId) {
                        list.setSelection(i);
                    }
                }
            }
        }
        // Idling lets the list lay out the selected row, so the cell exists before it is searched
        // for.
        idle();
        View cell = bookCell(tab, bookId);
        MainFragment.lastClickTime = 0;
        cell.performClick();
        Intent intent = nextStarted(tab, 5000);
        assertEquals(PlaybackActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the player and the service it started.
        return openPlayer(intent);
    }

    /** Builds the player from the intent it was started with, and the PlaybackService it starts. */
    private static PlaybackActivity openPlayer(Intent intent) {
        // Building the player makes it start its service; the start is only queued, not run.
        PlaybackActivity player = Robolectric.buildActivity(PlaybackActivity.class, intent).setup().get();
        Intent service;
        // Drains every queued service start from the application; starts for other services are
        // taken off the queue and dropped.
        while ((service = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (PlaybackService.class.getName().equals(service.getComponent().getClassName())) {
                // Only `PlaybackService` is created and given a start command (flags 0, start id
                // 1), and its controller is kept for `stopServices`.
                SERVICES.add(Robolectric.buildService(PlaybackService.class, service).create().startCommand(0, 1));
            }
        }
        return player;
    }

    /** Reads the book shown by the player to the given page for a while with narration off, and leaves. */
    private static void read(PlaybackActivity player, int page) throws Exception {
        FlipView flip = (FlipView) player.findViewById(R.id.flip_view);
        // A count above `page` ensures the page exists before flipping to it.
        assertTrue(AppRun.advanceUntil(() -> flip.getAdapter() != null && flip.getAdapter().getCount() > page, 10000));
        player.findViewById(R.id.play_control).performClick();
        flip.flipTo(page);
        idle();
        // 1100 ms of real time is just over the one second a session needs to be kept.
        Thread.sleep(1100);
        player.findViewById(R.id.back).performClick();
        // Idling after leaving lets the back press take effect before the next step.
        idle();
    }

    private static View visibleHistoryTitle(TabActivity tab) {
        // The first history title view that is actually shown; null until then, so callers poll
        // for it.
        for (View v : all(homeList(tab))) {
            if (v.getId() == R.id.layout_title && v.isShown()) {
                return v;
            }
        }
        return null;
    }

    private static ListView storyList(TabActivity tab) {
        for (Object f : tab.getSupportFragmentManager().getFragments()) {
            // Null until the story fragment has a view, so callers poll for it.
            if (f instanceof ListenFragment2 && ((ListenFragment2) f).getView() != null) {
                return ((PullToRefreshListView) ((ListenFragment2) f).getView().findViewById(R.id.listview)).getRefreshableView();
            }
        }
        return null;
    }

    /** The category button, then the category's tile in the popup: the list screen it starts. */
    private static CateBookListActivity openCategory(TabActivity tab, int categoryId) throws Exception {
        // Clicks the first shown, clickable view with id `container`, taken to be the category
        // button.
        for (View v : all(mainFragment(tab).getView())) {
            if (v.getId() == R.id.container && v.hasOnClickListeners() && v.isShown()) {
                v.performClick();
                break;
            }
        }
        // The popup is looked up as the application's latest popup window, and must be showing
        // with the tile present.
        assertTrue("the popup shows the category", AppRun.advanceUntil(() -> {
            PopupWindow popup = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup != null && popup.isShowing() && categoryTile(popup.getContentView(), categoryId) != null;
        }, 10000));
        categoryTile(shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), categoryId).performClick();
        Intent intent = nextStarted(tab, 5000);
        // `getIntExtra` defaults to 0, so a start without the extra fails here.
        assertEquals(categoryId, intent.getIntExtra("categoryId", 0));
        return Robolectric.buildActivity(CateBookListActivity.class, intent).setup().get();
    }

    private static View categoryTile(View root, int categoryId) {
        for (View v : all(root)) {
            // A category tile carries its `Category` as a tag under this key.
            Object tag = v.getTag(R.id.listen_list_book_info);
            if (tag instanceof Category && ((Category) tag).getCategoryId() == categoryId) {
                return v;
            }
        }
        return null;
    }

    private static View bookCell(Activity activity, int bookId) {
        for (View v : all(activity.getWindow().getDecorView())) {
            // A grid cell carries its `BookInfo` as a tag under this key; the first matching view
            // in breadth-first order is returned.
            Object tag = v.getTag(R.id.home_list_book_info);
            if (tag instanceof BookInfo && ((BookInfo) tag).getBookId() == bookId) {
                return v;
            }
        }
        // The failure message lists the visible texts, showing what was on screen instead.
        throw new AssertionError("book " + bookId + " not on screen: " + texts(activity));
    }

    private static int countOf(String json) {
        // Splitting on `"book":{` or `"collection":{` gives one more piece than there are matches,
        // so n matches give n + 1 pieces and a count of n.
        return json.split("\"(book|collection)\":\\{").length - 1;
    }

    private static int pageBitmapWidth(PlaybackActivity player) {
        // Width of the first shown page image's bitmap; -1 while no bitmap has loaded yet.
        for (View v : all(player.getWindow().getDecorView())) {
            if (v instanceof DecryptUrlImageView && v.isShown()) {
                Drawable d = ((DecryptUrlImageView) v).getDrawable();
                if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
                    return ((BitmapDrawable) d).getBitmap().getWidth();
                }
            }
        }
        return -1;
    }

    private static ReadingHistory history(int bookId) {
        // The history row for the book, or null when there is none, which the tests poll on.
        return DatabaseManager.getInstance().historyDB().queryOne(bookId);
    }

    private static List<String> texts(Activity activity) {
        return AppRun.visibleTexts(activity.getWindow().getDecorView());
    }

    /** The next activity started from the activity or the application, waited for. */
    private static Intent nextStarted(Activity activity, long ms) throws Exception {
        // Checks the activity's queue first, then the application's; taking an intent off a queue
        // removes it, so each call returns a new start.
        final Intent[] found = new Intent[1];
        AppRun.advanceUntil(() -> {
            found[0] = shadowOf(activity).getNextStartedActivity();
            if (found[0] == null) {
                found[0] = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            return found[0] != null;
        }, ms);
        // The wait's result is ignored; this assertion reports a timeout instead.
        assertNotNull("an activity was started", found[0]);
        return found[0];
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> cls) {
        for (View v : all(root)) {
            if (cls.isInstance(v)) {
                return (T) v;
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    private static List<View> all(View root) {
        // Breadth-first without recursion: the list grows while it is walked by index, starting
        // from the root itself.
        List<View> out = new ArrayList<>();
        out.add(root);
        for (int i = 0; i < out.size(); i++) {
            if (out.get(i) instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) out.get(i);
                for (int j = 0; j < g.getChildCount(); j++) {
                    out.add(g.getChildAt(j));
                }
            }
        }
        return out;
    }

    private static void idle() {
        // Runs main-looper tasks due within 50 ms of looper time; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** A GET to the backend replacement with the app's session cookie. */
    private static String serverGet(String path) throws Exception {
        // The URL is `UrlAPI.BASE_URL` plus the path; `String.valueOf` turns a missing cookie into
        // the text "null".
        HttpURLConnection c = (HttpURLConnection) new URL(UrlAPI.BASE_URL + path).openConnection();
        c.setRequestProperty("Cookie", String.valueOf(AuthService.getInstance().getCookieFromResponse()));
        // An error status makes `getInputStream` throw; the body is read whole as UTF-8.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
