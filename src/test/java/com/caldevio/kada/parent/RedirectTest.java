/*
 * Drives RedirectActivity under Robolectric. Each test builds the router from an intent that
 * carries a URI, then reads the next activity the shadow recorded as started to see where the link
 * led. The helpers open, target and extras reduce a link to the started screen's simple class name
 * plus its extra count, or to null when nothing started, and target also requires the router to
 * finish in every case. Other tests walk the math lock, the feedback screen reached from
 * TabActivity, and push messages delivered into UmengPushService and the push agent's click
 * handler, using a faked task list in ActivityManager.
 */
package com.caldevio.kada.parent;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.caldevio.KaDaApplication;
import com.caldevio.core.service.AuthService;
import com.caldevio.core.service.UmengPushService;
import com.caldevio.core.service.UrlAPI;
import com.caldevio.kada.AppRun;
import com.caldevio.kada.R;
import com.caldevio.kada.ui.activity.FeedbackActivity;
import com.caldevio.kada.ui.activity.RedirectActivity;
import com.caldevio.kada.ui.activity.TabActivity;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengBaseIntentService;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The redirect router for each kada:// format and for web links, the parent settings behind the
 * math lock, feedback from the personal centre, and remote push messages that end in the router.
 */
@RunWith(RobolectricTestRunner.class)
public class RedirectTest {

    /**
     * A push payload in the shape both delivery paths read: body supplies the notification title
     * and text, and extra.redirect_uri is the link that both the notification and the click
     * handler pass to the router, which the tests expect to reach PlaybackActivity.
     */
    private static final String PUSH_MESSAGE = "{\"body\":{\"title\":\"新绘本\",\"text\":\"小熊过河上线啦\"},\"extra\":{\"redirect_uri\":\"kada://openbook?bookId=101\"}}";

    @Before
    public void server() throws Exception {
        // Runs before each test, so the local server is up for the web-page, feedback and push
        // checks; DownloadTest calls the same method before each of its tests too.
        AppRun.startServer();
    }

    /**
     * The link is set as the intent's data and the activity is driven through setup (create,
     * start, resume), so whatever the router does in those callbacks has already happened when the
     * controller returns.
     */
    private static ActivityController<RedirectActivity> open(String uri) {
        Intent intent = new Intent(KaDaApplication.getInstance(), RedirectActivity.class).setData(Uri.parse(uri));
        return Robolectric.buildActivity(RedirectActivity.class, intent).setup();
    }

    /** The screen the router starts for the link, or null. */
    private static String target(String uri) {
        RedirectActivity activity = open(uri).get();
        // getNextStartedActivity pops the oldest recorded start, so on a fresh router it gives the
        // first screen the link opened, or null when none was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Even a rejected link must close the router, so a null result still fails the test if the
        // activity stays open.
        assertTrue(uri + " closes the router", activity.isFinishing());
        // The greedy pattern strips everything up to the last dot, so
        // ".ui.activity.RedirectActivity$WebViewActivity" becomes
        // "RedirectActivity$WebViewActivity". An intent with two extras would give "...Activity
        // 2", and callers compare only prefixes.
        return next == null ? null : next.getComponent().getShortClassName().replaceAll(".*\\.", "") + extras(next);
    }

    private static String extras(Intent intent) {
        // Appends a space and the number of extra keys, or nothing when the intent has no extras
        // bundle at all.
        return intent.getExtras() == null ? "" : " " + intent.getExtras().keySet().size();
    }

    // Every format of URLScheme and a web link open their screen.
    @Test
    public void eachLinkFormatOpensItsScreen() {
        // Both the play and openbook formats with a bookId lead to the player, while a
        // collectionId sends the same openbook format to the collection screen instead.
        assertTrue(target("kada://play/?bookId=101").startsWith("PlaybackActivity"));
        assertTrue(target("kada://openbook?bookId=101").startsWith("PlaybackActivity"));
        assertTrue(target("kada://openbook?collectionId=7").startsWith("BookCollectionActivity"));
        assertTrue(target("kada://openstory?storyId=301").startsWith("ListenActivity"));
        assertTrue(target("kada://openstory?collectionId=8").startsWith("StoryCollectionActivity"));
        assertTrue(target("kada://opencategory?categoryId=2&categoryName=童话").startsWith("CateBookListActivity"));
        // Adding kind=1 switches the category link from the book list to the story list.
        assertTrue(target("kada://opencategory?categoryId=2&categoryName=童话&kind=1").startsWith("CateStoryListActivity"));
        assertTrue(target("kada://openofflinedownload").startsWith("DownloadQueueActivity"));
        assertTrue(target("kada://openofflinedownloadselectitem").startsWith("OfflineDownloadActivity"));
        assertTrue(target("kada://openlogin?").startsWith("LoginOrRegisterActivity"));
        // The openurl format carries a percent-encoded address; both it and a plain http link end
        // in the router's nested WebViewActivity.
        assertTrue(target("kada://openurl?url=http%3A%2F%2F127.0.0.1%2Fa.htm").startsWith("RedirectActivity$WebViewActivity"));
        assertTrue(target("http://127.0.0.1/media/mediaList.htm").startsWith("RedirectActivity$WebViewActivity"));
    }

    // URL parsing: ids that are missing or not numbers open nothing; unknown formats and schemes are
    // dropped; the login link carries the page's title.
    @Test
    public void badOrUnknownLinksOpenNothing() {
        // A non-numeric id, a missing query and a negative id are each rejected, so the router
        // closes without starting anything.
        assertNull(target("kada://openbook?bookId=abc"));
        assertNull(target("kada://openbook"));
        assertNull(target("kada://openstory?storyId=-3"));
        // An empty url parameter and an unknown kada host are dropped, just like a foreign scheme
        // such as market.
        assertNull(target("kada://openurl?url="));
        assertNull(target("kada://flytothemoon?bookId=101"));
        assertNull(target("market://details?id=1"));
        // The login link's json parameter must reach the login screen's extras. The check searches
        // the bundle's string form, so it passes whichever key the title is stored under.
        RedirectActivity activity = open("kada://openlogin?json={\"title\":\"登录后评论\"}").get();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertTrue(login.getExtras().toString(), login.getExtras().toString().contains("登录后评论"));
    }

    // A web page gets the native bridge only from the app's own server, not from another site.
    @Test
    public void onlyTheAppsOwnPagesGetTheBridge() {
        // A page under UrlAPI.BASE_URL, opened directly as a web link, must have
        // WebViewJavascriptBridge registered on its WebView.
        assertNotNull(bridgeOf(UrlAPI.BASE_URL + "media/activity.htm"));
        // The same flow for a foreign host, reached through openurl, must leave that name
        // unregistered.
        assertNull(bridgeOf("kada://openurl?url=http%3A%2F%2Fpages.elsewhere.example%2Fa.htm"));
    }

    private static Object bridgeOf(String uri) {
        // The web screen is built from the exact intent the router started, so it sees the data
        // and extras the router produced.
        Intent page = shadowOf(open(uri).get()).getNextStartedActivity();
        RedirectActivity.WebViewActivity web = Robolectric.buildActivity(RedirectActivity.WebViewActivity.class, page).setup().get();
        // Robolectric's WebView shadow records objects added as JavaScript interfaces by name;
        // null means nothing was added under that name.
        return shadowOf((WebView) web.findViewById(R.id.webview)).getJavascriptInterface("WebViewJavascriptBridge");
    }

    // Opening kada://opensetting shows the math lock; only the right answer opens the parent settings.
    @Test
    public void mathLockGuardsTheParentSettings() {
        RedirectActivity activity = open("kada://opensetting").get();
        // Unlike the other links, opensetting keeps the router open to show the lock.
        assertFalse(activity.isFinishing());
        String question = ((TextView) activity.findViewById(R.id.math_subject)).getText().toString();
        // The question is read back from the screen as a digit, an operator (+, - or X), a digit,
        // then "=". For "7 - 3 =" the groups give 7, -, 3, and the computed answer is 4.
        Matcher m = Pattern.compile("(\\d)\\s+([-+X])\\s+(\\d)\\s+=").matcher(question);
        assertTrue(question, m.find());
        int a = Integer.parseInt(m.group(1)), b = Integer.parseInt(m.group(3));
        int answer = m.group(2).equals("+") ? a + b : m.group(2).equals("-") ? a - b : a * b;
        // The lock must never ask a question whose answer is negative; the message carries the
        // question that did.
        assertTrue("no negative answers: " + question, answer >= 0);

        EditText result = (EditText) activity.findViewById(R.id.result);
        // An empty submission, then a wrong answer (one more than the right one), must both be
        // refused.
        activity.findViewById(R.id.confirm).performClick();           // empty
        result.setText(String.valueOf(answer + 1));
        activity.findViewById(R.id.confirm).performClick();           // wrong
        // Idling the main looper runs any posted work, so a delayed clear or screen switch has
        // happened before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // After a wrong answer the field is cleared and the settings view info_modify is still
        // absent.
        assertEquals("", result.getText().toString());
        assertNull(activity.findViewById(R.id.info_modify));

        result.setText(String.valueOf(answer));
        activity.findViewById(R.id.confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the right answer the settings content replaces the lock in the same activity, so
        // info_modify appears and math_subject is gone.
        assertNotNull("the parent settings show", activity.findViewById(R.id.info_modify));
        assertNull(activity.findViewById(R.id.math_subject));
    }

    // The personal centre's feedback row opens the feedback screen; an empty text is refused,
    // a typed one is sent and the screen closes.
    @Test
    public void feedbackFromThePersonalCentreIsSentAndTheScreenCloses() throws Exception {
        ActivityController<TabActivity> tab = Robolectric.buildActivity(TabActivity.class).setup();
        // Waits up to 15 seconds for AuthService to report the device authorised before opening
        // the personal centre.
        assertTrue(AppRun.advanceUntil(() -> AuthService.getInstance().isAuthorized(), 15000));
        // UserHomeBtn switches to the personal centre, whose feedback row starts FeedbackActivity;
        // that start is read back from the shadow and the screen is built from it.
        tab.get().findViewById(R.id.UserHomeBtn).performClick();
        tab.get().findViewById(R.id.feedback_layout).performClick();
        Intent opened = shadowOf(tab.get()).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), opened.getComponent().getClassName());
        final FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, opened).setup().get();
        activity.findViewById(R.id.send).performClick();
        // An empty text is refused with this toast, and the screen stays open.
        assertEquals("反馈意见为空,请认真填写。", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        ((EditText) activity.findViewById(R.id.feedback_result)).setText("希望多一些恐龙的绘本");
        activity.findViewById(R.id.send).performClick();
        // The send is awaited by idling for up to 10 seconds until the screen finishes, then the
        // thank-you toast is checked.
        assertTrue(AppRun.idleUntil(activity::isFinishing, 10000));
        assertEquals("感谢您的支持与反馈", ShadowToast.getTextOfLatestToast());
        // The tab is paused and stopped but not destroyed, so the EventBus registration has to be
        // removed by hand.
        tab.pause().stop();
        EventBus.getDefault().unregister(tab.get()); // its onDestroy would end the process
    }

    // A push message becomes a notification that opens the router with its redirect_uri; the
    // click handler the app registers does the same for a tapped vendor notification.
    @Test
    public void remotePushOpensTheRouterWithItsLink() throws Exception {
        Context app = KaDaApplication.getInstance();
        // Gives the shadow ActivityManager one task with TabActivity at both its top and base; in
        // this state the click handler below marks isAppRunning true.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, "com.caldevio.kada.ui.activity.TabActivity");
        task.baseActivity = task.topActivity;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        // deliver starts UmengPushService with an intent. Robolectric only records that start, so
        // the test pops it and runs the service's onStartCommand itself.
        UmengBaseIntentService.deliver(app, UmengPushService.class, PUSH_MESSAGE);
        Intent started = shadowOf(KaDaApplication.getInstance()).getNextStartedService();
        Robolectric.buildService(UmengPushService.class, started).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under id 1.
        Notification n = shadowOf(nm).getNotification(1);
        assertNotNull("a notification is shown", n);
        assertEquals("新绘本", shadowOf(n).getContentTitle().toString());
        // The intent saved inside the notification's PendingIntent must target the router, carry
        // redirect_uri as its data, and carry an int extra flag of 2.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(RedirectActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("kada://openbook?bookId=101", tap.getDataString());
        assertEquals(2, tap.getIntExtra("flag", 0));

        // deliverClick runs the click handler the app registered with the push agent for the same
        // payload; it must report the message handled and start the router with the same link.
        assertTrue(PushAgent.getInstance(app).deliverClick(app, PUSH_MESSAGE));
        Intent click = shadowOf(KaDaApplication.getInstance()).getNextStartedActivity();
        assertEquals(RedirectActivity.class.getName(), click.getComponent().getClassName());
        assertEquals("kada://openbook?bookId=101", click.getDataString());
        // With the faked task present, the click intent must say the app was running.
        assertTrue(click.getBooleanExtra("isAppRunning", false));
        // Building the router from that intent completes the chain from push message to player.
        RedirectActivity router = Robolectric.buildActivity(RedirectActivity.class, click).setup().get();
        Intent book = shadowOf(router).getNextStartedActivity();
        assertTrue(book.getComponent().getClassName().endsWith("PlaybackActivity"));
    }

    // A tapped notification while the app has no running task still opens the router.
    @Test
    public void pushClickWithNoRunningTaskOpensTheRouter() throws Exception {
        Context app = KaDaApplication.getInstance();
        // An empty task list is the opposite case. The click still carries the link, and the
        // lookup default of true makes a missing isAppRunning extra fail.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());

        assertTrue(PushAgent.getInstance(app).deliverClick(app, PUSH_MESSAGE));
        Intent click = shadowOf(KaDaApplication.getInstance()).getNextStartedActivity();
        assertEquals("kada://openbook?bookId=101", click.getDataString());
        assertFalse(click.getBooleanExtra("isAppRunning", true));
    }

    // A push that arrives while the app has no task of its own still becomes a notification.
    @Test
    public void pushWithNoRunningTaskStillShowsItsNotification() throws Exception {
        Context app = KaDaApplication.getInstance();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());

        // Even with no task, the service must post notification 1, and tapping it must open the
        // same link.
        UmengBaseIntentService.deliver(app, UmengPushService.class, PUSH_MESSAGE);
        Intent started = shadowOf(KaDaApplication.getInstance()).getNextStartedService();
        Robolectric.buildService(UmengPushService.class, started).create().startCommand(0, 1);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertNotNull("a notification is shown", n);
        assertEquals("kada://openbook?bookId=101", shadowOf(n.contentIntent).getSavedIntent().getDataString());
    }
}
