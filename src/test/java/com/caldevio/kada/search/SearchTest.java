/*
 * Robolectric tests that drive the search tab of TabActivity against a local server started
 * through AppRun, in a landscape 1024x768 configuration. Before each test a new activity is built,
 * the search tab button is clicked and the resulting SearchFragment is kept. Tests then type into
 * the fragment's views, press its buttons and advance time with AppRun.advanceUntil until the UI
 * settles. rows() and names() read the result list back from the adapter, served() asks the server
 * the same question directly so both can be compared, and recordRequests() swaps in a Volley queue
 * that captures request URLs.
 */
package com.caldevio.kada.search;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.volley.ApplicationController;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.caldevio.KaDaApplication;
import com.caldevio.core.model.BaseVO;
import com.caldevio.core.model.BookInfo;
import com.caldevio.core.model.PopularBookVO;
import com.caldevio.core.model.SearchVO;
import com.caldevio.core.model.StoryInfo;
import com.caldevio.core.service.UserService;
import com.caldevio.kada.AppRun;
import com.caldevio.kada.R;
import com.caldevio.kada.playback.PlaybackActivity;
import com.caldevio.kada.ui.activity.LoginOrRegisterActivity;
import com.caldevio.kada.ui.activity.TabActivity;
import com.caldevio.kada.ui.tabfragment.SearchFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Hot books on the search landing and search over books and stories (age filter,
 * not-found row, the download button's login gate), through the search tab of the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land")
public class SearchTest {

    @BeforeClass
    public static void server() throws Exception {
        // Started once for the class here and again before every test.
        AppRun.startServer();
    }

    TabActivity activity;
    SearchFragment fragment;

    @Before
    public void openSearchTab() throws Exception {
        AppRun.startServer(); // also the media info, which each test resets
        // Puts this UserService flag back to false for each test, because the activity is rebuilt
        // every time but the service instance is shared.
        UserService.getInstance().setIsLogining(false);
        activity = Robolectric.buildActivity(TabActivity.class).setup().get();
        activity.findViewById(R.id.SearchBtn).performClick();
        // If several SearchFragment instances are attached, the last one in the manager's list
        // wins. The assertion below fails the setup if the tab button attached none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SearchFragment) {
                fragment = (SearchFragment) f;
            }
        }
        assertNotNull(fragment);
    }

    @Test
    public void hotBooksShowEightBubblesAndATapOpensTheReader() throws Exception {
        final FrameLayout bubbles = (FrameLayout) view(R.id.item_container);
        // Bubbles are filled asynchronously from the server, so the test waits up to 15 seconds
        // for exactly 8 children.
        assertTrue("8 hot-book bubbles", AppRun.advanceUntil(() -> bubbles.getChildCount() == 8, 15000));
        bubbles.getChildAt(2).performClick();
        // A one-element array lets the lambda below store the started intent, since a lambda can
        // only capture an effectively final local.
        final Intent[] started = new Intent[1];
        assertTrue(AppRun.advanceUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, 3000));
        assertEquals(PlaybackActivity.class.getName(), started[0].getComponent().getClassName());
        // The server's popular list, in its order: bubble i shows book i.
        assertEquals(102, started[0].getIntExtra(PlaybackActivity.EXTRA_BOOK_ID, 0));
    }

    @Test
    public void searchListsBooksThenStoriesAndTheAgeFilterKeepsOneRange() throws Exception {
        // Three searches in a row, typed and sent with the search button: each shows the
        // server's books, then its stories, once each.
        List<String> sent = recordRequests();
        // The words are searched in this order on the same fragment, so the request log and the
        // last result list both carry over between iterations.
        for (String word : new String[]{"小熊", "月亮船", "兔"}) {
            List<String> books = served("book", word);
            List<String> stories = served("story", word);
            ((EditText) view(R.id.search_text)).setText(word);
            view(R.id.search_btn).performClick();
            // The result is not asserted here; the asserts below repeat the check with the word as
            // the message. The pause after it lets late responses land and be caught as
            // duplicates.
            AppRun.advanceUntil(() -> names(rows(), 2).equals(books) && names(rows(), 3).equals(stories), 15000);
            AppRun.advanceUntil(() -> false, 1000);
            assertEquals(word, books, names(rows(), 2));
            assertEquals(word, stories, names(rows(), 3));
            // one book search and one story search sent for the word
            String query = "/search.json?keyWords=" + URLEncoder.encode(word, "UTF-8") + "&";
            // The trailing "&" keeps the match to this exact keyword, so a URL for a longer
            // keyword starting with the same characters is not counted. Two hits means one request
            // each for the book and story endpoints.
            assertEquals(sent.toString(), 2, sent.stream().filter(url -> url.contains(query)).count());
        }
        // Kept from the last search, "兔", for the row-count comparison after the age filter is
        // cleared.
        List<SearchVO> rows = rows();
        List<Integer> types = new ArrayList<>();
        for (SearchVO row : rows) {
            types.add(row.getItemType());
        }
        // separator, books title, books..., separator, separator, stories title, stories..., separator
        assertEquals(Arrays.asList(6, 1), types.subList(0, 2));
        // Every type-2 book row must come before the first type-3 story row.
        assertTrue(types.lastIndexOf(2) < types.indexOf(3));
        assertTrue(AppRun.visibleTexts(fragment.getView()).toString().contains("text_book_name: " + names(rows, 2).get(0)));

        // The index picks from the ids array in pickAge, so 3 clicks R.id.option4.
        pickAge(3); // 7-9
        assertEquals("7-9岁", ((android.widget.TextView) view(R.id.age_option)).getText().toString());
        for (SearchVO row : rows()) {
            BaseVO item = row.getItem();
            if (item instanceof BookInfo) {
                assertEquals(7, ((BookInfo) item).getMinAge());
                assertEquals(9, ((BookInfo) item).getMaxAge());
            } else if (item instanceof StoryInfo) {
                assertEquals(7, ((StoryInfo) item).getMinAge());
                assertEquals(9, ((StoryInfo) item).getMaxAge());
            }
        }
        // Under the 7-9 filter, one story matching "兔" must stay and another must be dropped.
        assertTrue(names(rows(), 3).contains("守株待兔"));
        assertFalse(names(rows(), 3).contains("龟兔赛跑"));
        pickAge(0); // 所有年龄
        // Choosing option 0 must restore exactly as many rows as the unfiltered search had.
        assertEquals(rows.size(), rows().size());
    }

    @Test
    public void aSearchWithoutResultsShowsTheNotFoundRowAndTheHotBooks() throws Exception {
        search("不存在的书名");
        List<SearchVO> rows = rows();
        // With no match, the list starts with a type-5 row, then a type-6 row, then a type-4 row
        // carrying a PopularBookVO.
        assertEquals(5, rows.get(0).getItemType());
        assertEquals(6, rows.get(1).getItemType());
        assertEquals(4, rows.get(2).getItemType());
        assertEquals(101, ((PopularBookVO) rows.get(2).getItem()).getBookId());
        assertTrue(AppRun.visibleTexts(fragment.getView()).toString().contains("text_not_found"));
    }

    @Test
    public void downloadWithoutLoginAsksToLogInAndOpensTheLoginScreen() throws Exception {
        search("月亮船");
        // findViewWithTag only finds rows the ListView has inflated, so this row must be among
        // those laid out.
        final View row = listView().findViewWithTag("102_3");
        assertNotNull(row);
        row.findViewById(R.id.download).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("登录以后才能下载"));
        // The negative button is the one that leads to the login screen in this dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the click handlers posted to the main looper before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginOrRegisterActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void blankInputIsIgnoredAndWithoutNetworkTheErrorPanelShows() throws Exception {
        ((EditText) view(R.id.search_text)).setText("   ");
        view(R.id.search_btn).performClick();
        // Here the condition is never true, so the call just advances time for the whole 500 ms.
        AppRun.advanceUntil(() -> false, 500);
        assertEquals(View.VISIBLE, view(R.id.hot_search_container).getVisibility());
        assertEquals(View.GONE, view(R.id.listview).getVisibility());

        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connectivity for the second search.
        shadowOf(cm).setActiveNetworkInfo(null);
        ((EditText) view(R.id.search_text)).setText("月亮船");
        view(R.id.search_btn).performClick();
        AppRun.advanceUntil(() -> false, 1000);
        assertEquals(View.VISIBLE, view(R.id.error_container).getVisibility());
        assertEquals(View.GONE, view(R.id.hot_search_container).getVisibility());
        // Without a network, no rows reach the adapter.
        assertTrue(rows().isEmpty());
    }

    // ---- helpers ----

    View view(int id) {
        return fragment.getView().findViewById(id);
    }

    ListView listView() {
        // The pull-to-refresh widget wraps the real ListView; the adapter and row views live on
        // the wrapped one.
        return ((PullToRefreshListView) view(R.id.listview)).getRefreshableView();
    }

    /** Types the keyword and presses the search button, then waits for the rows. */
    void search(String keyword) throws Exception {
        ((EditText) view(R.id.search_text)).setText(keyword);
        view(R.id.search_btn).performClick();
        // Waits until the list is shown and holds at least one SearchVO, then pauses briefly so
        // later responses are also applied.
        assertTrue("results for " + keyword, AppRun.advanceUntil(() -> view(R.id.listview).getVisibility() == View.VISIBLE && !rows().isEmpty(), 15000));
        AppRun.advanceUntil(() -> false, 300);
    }

    /** The names in the server's answer to the app's search (first 30): books and collections, or stories. */
    static List<String> served(String kind, String keyword) throws Exception {
        // AppRun.startServer() supplies the base URL; kind is "book" or "story", giving the same
        // path the app requests. start=0&rows=30 asks for the first page.
        URL url = new URL(AppRun.startServer() + kind + "/search.json?keyWords=" + URLEncoder.encode(keyword, "UTF-8") + "&start=0&rows=30");
        List<String> out = new ArrayList<>();
        try (InputStream in = url.openStream()) {
            JsonObject data = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("data");
            // Every object-valued field of an item contributes its "name", in field order, so an
            // item can add more than one name.
            for (JsonElement item : data.getAsJsonArray("items")) {
                for (Map.Entry<String, JsonElement> e : item.getAsJsonObject().entrySet()) {
                    if (e.getValue().isJsonObject()) {
                        out.add(e.getValue().getAsJsonObject().get("name").getAsString());
                    }
                }
            }
        }
        return out;
    }

    /** Puts a queue in front of the app's network that notes the URL of each request the app adds. */
    static List<String> recordRequests() throws Exception {
        // Synchronized so the test can read the list while the app adds to it.
        List<String> urls = Collections.synchronizedList(new ArrayList<>());
        RequestQueue queue = new RequestQueue(null, new BasicNetwork(new HurlStack())) {
            @Override
            public <T> Request<T> add(Request<T> request) {
                urls.add(request.getUrl());
                return super.add(request);
            }
        };
        // The queue must be started, or requests added to it would never be sent.
        queue.start();
        Field field = ApplicationController.class.getDeclaredField("mRequestQueue");
        field.setAccessible(true);
        // Replaces the private queue on the application instance, so every later request the app
        // makes goes through the overriding add above.
        field.set(KaDaApplication.getInstance(), queue);
        return urls;
    }

    void pickAge(int option) throws Exception {
        view(R.id.age_option).performClick();
        // The age options are in a dialog, so the test waits until the latest dialog is showing
        // before clicking inside it.
        assertTrue(AppRun.advanceUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 3000));
        int[] ids = {R.id.option1, R.id.option2, R.id.option3, R.id.option4};
        ShadowDialog.getLatestDialog().findViewById(ids[option]).performClick();
        AppRun.advanceUntil(() -> false, 200);
    }

    List<SearchVO> rows() {
        List<SearchVO> out = new ArrayList<>();
        ListAdapter adapter = listView().getAdapter();
        // Before any search the adapter can be null; the loop then ends at once and the list is
        // empty. Adapter items that are not SearchVO are skipped.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof SearchVO) {
                out.add((SearchVO) adapter.getItem(i));
            }
        }
        return out;
    }

    static List<String> names(List<SearchVO> rows, int type) {
        List<String> out = new ArrayList<>();
        for (SearchVO row : rows) {
            // A row counts only when its type matches and its item is a BookInfo or StoryInfo, so
            // title and separator rows of the same type add nothing.
            if (row.getItemType() == type && row.getItem() instanceof BookInfo) {
                out.add(((BookInfo) row.getItem()).getName());
            } else if (row.getItemType() == type && row.getItem() instanceof StoryInfo) {
                out.add(((StoryInfo) row.getItem()).getName());
            }
        }
        return out;
    }
}

