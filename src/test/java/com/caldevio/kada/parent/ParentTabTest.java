package com.caldevio.kada.parent;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.caldevio.KaDaApplication;
import com.caldevio.core.db.DatabaseManager;
import com.caldevio.core.db.generator.Medal;
import com.caldevio.core.request.CommitGetuiTokenRequest;
import com.caldevio.core.service.AuthService;
import com.caldevio.core.service.HonorService;
import com.caldevio.core.service.MessageService;
import com.caldevio.core.service.MomService;
import com.caldevio.core.service.PushService;
import com.caldevio.core.service.UrlAPI;
import com.caldevio.kada.AppRun;
import com.caldevio.kada.R;
import com.caldevio.kada.jsbridge.JsBridge;
import com.caldevio.kada.playback.PlaybackActivity;
import com.caldevio.kada.settings.Settings;
import com.caldevio.kada.ui.activity.HonorListActivity;
import com.caldevio.kada.ui.activity.RedirectActivity;
import com.caldevio.kada.ui.activity.TabActivity;
import com.caldevio.kada.ui.dialog.MedalDialog;
import com.caldevio.utils.FileUtils;
import com.igexin.sdk.PushManager;

import android.content.Intent;

import de.greenrobot.event.EventBus;
import se.emilsjolander.flipview.FlipView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The parent-side jobs as the app joins them from its main screen: medals, the parent channel tab
 * with its gate and JS bridge, the unread-message dot, the usage time limit, the push badge and the
 * push registration.
 */
@RunWith(RobolectricTestRunner.class)
public class ParentTabTest {

    private ActivityController<TabActivity> controller;
    private TabActivity activity;

    @BeforeClass
    public static void server() throws Exception {
        AppRun.startServer();
    }

    @After
    public void leave() {
        // The app's own onPause stops the message polling, as when the user leaves the app.
        if (controller != null) {
            controller.pause().stop();
            // The app ends its process after the main screen closes; here the next test's main
            // screen takes over the events instead.
            EventBus.getDefault().unregister(activity);
        }
    }

    private TabActivity start() throws Exception {
        AppRun.startServer(); // also the media info, which Robolectric resets for each test
        controller = Robolectric.buildActivity(TabActivity.class).setup();
        activity = controller.get();
        assertTrue("the device is authorised", AppRun.advanceUntil(() -> AuthService.getInstance().isAuthorized(), 15000));
        return activity;
    }

    private void tab(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static boolean texts(View root, String text) {
        return AppRun.visibleTexts(root).toString().contains(text);
    }

    // The rule engine grants the "first start" medal, it is posted to the server and shown.
    @Test
    public void firstStartEarnsAMedalThatIsSyncedAndShown() throws Exception {
        AppRun.onWifi();
        start();
        ShadowMediaPlayer.addException(DataSource.toDataSource(HonorService.getSoundFilePath(1)), new IOException("unplayable"));
        final Dialog[] medalDialog = new Dialog[1];
        boolean shown = AppRun.advanceUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof MedalDialog) {
                    medalDialog[0] = d;
                }
            }
            return medalDialog[0] != null;
        }, 45000);
        assertTrue("a granted medal pops up", shown);
        assertEquals("初次见面", ((TextView) medalDialog[0].findViewById(R.id.tv_text)).getText().toString());
        assertTrue("the medal closes after its animation, though its sound can't play", AppRun.advanceUntil(() -> !medalDialog[0].isShowing(), 15000));
        assertTrue("the granted medal is posted to the server", AppRun.advanceUntil(() -> {
            Medal medal = DatabaseManager.getInstance().medalDB().queryOne(1);
            return medal != null && medal.getReceive() && medal.getHasSubmit();
        }, 15000));
    }

    // The personal centre's "more" entry opens the honours list with the medals synced from
    // the server and the number granted in its header.
    @Test
    public void personalCentreOpensTheHonoursList() throws Exception {
        start();
        assertTrue(AppRun.advanceUntil(() -> HonorService.getInstance().loadMedalList().size() == 10, 15000));
        tab(R.id.UserHomeBtn);
        activity.findViewById(R.id.honor_more).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(HonorListActivity.class.getName(), opened.getComponent().getClassName());
        HonorListActivity list = Robolectric.buildActivity(HonorListActivity.class, opened).setup().get();
        android.widget.GridView grid = (android.widget.GridView) list.findViewById(R.id.listview);
        assertEquals("a header row of 3 cells, then the 10 medals", 13, grid.getAdapter().getCount());
        assertTrue(texts(list.getWindow().getDecorView(), "honor_got: 已获得" + HonorService.getInstance().grantedModalNum() + "个勋章"));
    }

    // Reading a book to its end earns "读完一本书"; the server has it, at the latest after the
    // sync of the next start (the sync started at the grant may read the unsent medals before the
    // medal's own write lands on the db thread).
    @Test
    public void aMedalEarnedByReadingReachesTheServer() throws Exception {
        AppRun.onWifi();
        start();
        assertTrue("the medal list is in", AppRun.advanceUntil(() -> received(1), 25000));
        PlaybackActivity.startActivity(activity, 101, "小熊过河", null, 0, 1, 1, "");
        PlaybackActivity player = Robolectric.buildActivity(PlaybackActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        FlipView flip = (FlipView) player.findViewById(R.id.flip_view);
        assertTrue(AppRun.advanceUntil(() -> flip.getAdapter() != null && flip.getAdapter().getCount() > 1, 10000));
        Thread.sleep(1100); // a second of reading (the time on the last page does not count)
        flip.flipTo(flip.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        player.findViewById(R.id.back).performClick();
        assertTrue("读完一本书 is granted", AppRun.advanceUntil(() -> received(5), 25000));
        EventBus.getDefault().post(new AuthService.AuthorizedSuccessEvent()); // the next start's authorisation
        assertTrue("the server has the medal", AppRun.advanceUntil(() -> serverMedal(5), 15000));
    }

    /** Whether the database holds the medal as received (the query's condition runs on the rows, not on cached entities). */
    private static boolean received(long medalId) {
        for (Medal medal : DatabaseManager.getInstance().medalDB().grantedMedals()) {
            if (medal.getMedalId() == medalId) {
                return true;
            }
        }
        return false;
    }

    /** Whether the server's medal list, read with the app's cookie, has the medal as received. */
    private static boolean serverMedal(int medalId) throws Exception {
        java.net.URLConnection c = new java.net.URL(AppRun.startServer() + "honor/getMedalList.json").openConnection();
        c.setRequestProperty("Cookie", AuthService.getInstance().getCookieFromResponse());
        try (java.io.InputStream in = c.getInputStream()) {
            for (String medal : new String(in.readAllBytes(), "UTF-8").split("\\{\"medalId\":")) {
                if (medal.startsWith(medalId + ",")) {
                    return medal.contains("\"receive\":true");
                }
            }
        }
        return false;
    }

    // Tab 4 shows the star gate over the page unpacked from the zip; the drag the prompt asks
    // for lifts the gate, and a link on the page goes to the router.
    @Test
    public void parentTabOpensTheLocalPageBehindTheStarGate() throws Exception {
        start();
        tab(R.id.SettingBtn);
        final WebView webView = (WebView) activity.findViewById(R.id.webview);
        assertTrue(AppRun.advanceUntil(() -> lastUrl(webView) != null, 5000));
        assertEquals("file:///" + MomService.cacheMediaListPath(), lastUrl(webView));
        assertTrue(FileUtils.readStringFromFile(MomService.cacheMediaListPath()).contains("家长频道"));

        View gate = activity.findViewById(R.id.gesture_container);
        assertEquals(View.VISIBLE, gate.getVisibility());
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        // A finger's drag the other way leaves the gate up.
        AppRun.drag(activity, w / 2f, h / 2f, w / 2f, h);
        assertEquals(View.VISIBLE, gate.getVisibility());
        AppRun.passParentGate(activity);
        assertEquals(View.GONE, gate.getVisibility());

        // A tap on the page now reaches it; the web view's engine hands a tapped link on. (Robolectric's
        // web view has no engine to give it a size, so the tap lands on the frame it fills.)
        final List<Integer> touches = new CopyOnWriteArrayList<>();
        ((View) webView.getParent()).setOnTouchListener((v, e) -> {
            touches.add(e.getActionMasked());
            return false;
        });
        AppRun.drag(activity, w / 2f, h / 3f, w / 2f, h / 3f);
        assertTrue(touches.toString(), touches.contains(MotionEvent.ACTION_DOWN) && touches.contains(MotionEvent.ACTION_UP));
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "kada://play/?bookId=101");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RedirectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("kada://play/?bookId=101", next.getDataString());
        assertEquals(3, next.getIntExtra("flag", 0));
    }

    // The page's calls through WebViewJavascriptBridge reach the actions, and the answers come
    // back to the page as calls of its callback.
    @Test
    public void parentPageCallsTheBridgeActions() throws Exception {
        start();
        tab(R.id.SettingBtn);
        final WebView webView = (WebView) activity.findViewById(R.id.webview);
        assertTrue(AppRun.advanceUntil(() -> lastUrl(webView) != null, 5000));
        JsBridge bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("WebViewJavascriptBridge");
        assertNotNull("the page has the bridge", bridge);

        bridge.callHandler("getVersionCode", "cb1");
        assertTrue(AppRun.advanceUntil(() -> lastUrl(webView).contains("window['cb1']") && lastUrl(webView).contains("f('2')"), 3000));
        bridge.callHandler("isLoggedIn", "cb2");
        assertTrue(AppRun.advanceUntil(() -> lastUrl(webView).contains("window['cb2']") && lastUrl(webView).contains("f('0')"), 3000));
        bridge.callHandler("getCurrentUserInfo", "cb3");
        assertTrue(AppRun.advanceUntil(() -> lastUrl(webView).contains("window['cb3']") && lastUrl(webView).contains("f('{}')"), 3000));

        FileUtils.saveStringToFile("{\"commentCount\":2,\"messageCount\":3}", MessageService.getInstance().cacheFilePath());
        bridge.callHandler("getUserMsgCount", "cb4");
        assertTrue(AppRun.advanceUntil(() -> lastUrl(webView).contains("window['cb4']") && lastUrl(webView).contains("commentCount\\':2,\\'messageCount\\':3"), 3000));

        bridge.callHandler("navigateToLoginController", "{\"title\":\"登录后评论\"}", "cb5");
        Intent login = shadowOf(KaDaApplication.getInstance()).getNextStartedActivity();
        assertEquals(RedirectActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getDataString(), login.getDataString().startsWith("kada://openlogin?json="));
    }

    // The message poll finds comments, the parent tab gets its red dot; opening the tab clears it.
    @Test
    public void unreadCommentsPutARedDotOnTheParentTab() throws Exception {
        FileUtils.removeFile(MessageService.getInstance().cacheFilePath());
        start();
        final View dot = activity.findViewById(R.id.red_dot);
        assertTrue("the dot shows after the poll", AppRun.advanceUntil(() -> dot.getVisibility() == View.VISIBLE, 15000));
        assertTrue(MessageService.getInstance().isShowRedDot());
        tab(R.id.SettingBtn);
        assertEquals(View.GONE, dot.getVisibility());
        assertFalse(MessageService.getInstance().isShowRedDot());
    }

    // Rule: against a cached reply, the dot shows only when the comment count grew.
    @Test
    public void aCachedReplyShowsTheDotOnlyForNewComments() throws Exception {
        final String cache = MessageService.getInstance().cacheFilePath();
        // The server answers 2 comments and 3 messages: the same comments, more messages.
        FileUtils.saveStringToFile("{\"commentCount\":2,\"messageCount\":0}", cache);
        MessageService.getInstance().setShowRedDot(false); // no dot left from an earlier poll
        start();
        final View dot = activity.findViewById(R.id.red_dot);
        assertTrue("the poll ran", AppRun.advanceUntil(() -> FileUtils.readStringFromFile(cache).contains("\"messageCount\":3"), 15000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, dot.getVisibility());

        FileUtils.saveStringToFile("{\"commentCount\":1,\"messageCount\":3}", cache);
        controller.pause().resume(); // the app polls again when it comes back
        assertTrue("one new comment shows the dot", AppRun.advanceUntil(() -> dot.getVisibility() == View.VISIBLE, 15000));
    }

    // The first-run dialog sets a usage limit; when it runs out the rest screen covers the app.
    @Test
    public void usageLimitSetInTheFirstRunDialogEndsInTheRestScreen() throws Exception {
        Settings.getInstance().setIsShowSetting(true);
        start();
        Dialog dialog = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.dialog_setting2) != null) {
                dialog = d;
            }
        }
        assertNotNull("the usage-time dialog shows at start", dialog);
        ((CheckBox) dialog.findViewById(R.id.cb_settime)).setChecked(true);
        ((SeekBar) dialog.findViewById(R.id.rangebar)).setProgress(1);
        dialog.findViewById(R.id.time_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(30, Settings.getInstance().getLimitTime());
        assertFalse(Settings.getInstance().getIsShowSetting());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        assertFalse(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "今天的使用时间到了"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Dialog rest = ShadowDialog.getLatestDialog();
        assertTrue(rest.isShowing());
        assertTrue(texts(rest.getWindow().getDecorView(), "今天的使用时间到了"));
        Settings.getInstance().setLimitTime(0);
    }

    // A limit that runs out while the app is behind another screen, where a new limit is then
    // set, no longer counts when the app comes back.
    @Test
    public void aNewLimitSetAfterTheLastRanOutLeavesTheAppOpen() throws Exception {
        start();
        Settings.getInstance().setLimitTime(30);
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        Settings.getInstance().setLimitTime(60);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog latest = ShadowDialog.getLatestDialog();
        assertFalse(latest != null && latest.isShowing() && texts(latest.getWindow().getDecorView(), "今天的使用时间到了"));
        Settings.getInstance().setLimitTime(0);
    }

    // A GeTui payload (the address of a push detail) reaches the app's receiver; the detail
    // loaded from the server puts the animated badge on the tab it names.
    @Test
    public void pushPayloadPutsABadgeOnTheNamedTab() throws Exception {
        start();
        final View badge = activity.findViewById(R.id.home_push);
        assertEquals(View.GONE, badge.getVisibility());
        PushManager.getInstance().deliver(activity, UrlAPI.BASE_URL + "push/detail.json?pushId=1");
        assertTrue("flash_index 2 is the picture-book tab", AppRun.advanceUntil(() -> badge.getVisibility() == View.VISIBLE, 10000));
        assertFalse("the stored push is used once", FileUtils.fileExist(PushService.catePushFilePath()));
        tab(R.id.HomeBtn);
        assertEquals(View.GONE, badge.getVisibility());
    }

    // After the device is authorised, the push client id is sent to the server.
    @Test
    public void pushClientIdIsSentAfterAuthorisation() throws Exception {
        final List<Request<?>> sent = new CopyOnWriteArrayList<>();
        RequestQueue spy = new RequestQueue(null, new BasicNetwork(new HurlStack())) {
            @Override
            public <T> Request<T> add(Request<T> request) {
                sent.add(request);
                return super.add(request);
            }
        };
        spy.start();
        Field queue = com.android.volley.ApplicationController.class.getDeclaredField("mRequestQueue");
        queue.setAccessible(true);
        queue.set(KaDaApplication.getInstance(), spy);
        start();
        assertTrue(AppRun.advanceUntil(() -> {
            for (Request<?> r : sent) {
                if (r instanceof CommitGetuiTokenRequest) {
                    return true;
                }
            }
            return false;
        }, 10000));
        for (Request<?> r : sent) {
            if (r instanceof CommitGetuiTokenRequest) {
                String body = new String(r.getBody(), "UTF-8");
                assertTrue(r.getUrl(), r.getUrl().endsWith("device/addDeviceInfo.json"));
                assertTrue(body, body.contains(PushManager.getInstance().getClientid(activity)));
            }
        }
    }
}
