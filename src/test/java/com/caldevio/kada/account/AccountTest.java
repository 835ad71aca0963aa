package com.caldevio.kada.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.caldevio.core.db.DatabaseManager;
import com.caldevio.core.service.AuthService;
import com.caldevio.core.service.UserService;
import com.caldevio.kada.AppRun;
import com.caldevio.kada.R;
import com.caldevio.kada.ui.activity.LoginOrRegisterActivity;
import com.caldevio.kada.ui.activity.RedirectActivity;
import com.caldevio.kada.ui.activity.TabActivity;
import com.caldevio.kada.ui.tabfragment.UserHomeFragment;
import com.caldevio.utils.FileUtils;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Account and profile jobs (J30-J36) as the program joins them, against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    static final String PHONE = "13800000000";

    private static String sUrl;
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private final List<Object> loginEvents = new ArrayList<>();

    @BeforeClass
    public static void server() throws Exception {
        sUrl = AppRun.startServer();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // TabActivity is left alive: its onDestroy ends the process (J48).
        for (int i = controllers.size() - 1; i >= 0; i--) {
            if (controllers.get(i).get() instanceof TabActivity) {
                continue;
            }
            try {
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished or destroyed
            }
        }
    }

    public void onEvent(UserService.LoginEvent e) {
        loginEvents.add(e);
    }

    // ------------------------------------------------------------------ jobs

    /** J30: the personal-centre login button opens the login screen; phone + password log in. */
    @Test
    public void loginSwitchesToTheUsersDatabaseAndPostsLoginEvent() throws Exception {
        EventBus.getDefault().register(this);
        TabActivity tab = startTab();
        LoginOrRegisterActivity login = openLogin(tab);
        typeAndLogin(login, PHONE, "secret");
        assertTrue("logged in", AppRun.idleUntil(() -> UserService.getInstance().isLogining() && login.isFinishing(), 10000));
        assertEquals(1, loginEvents.size());
        assertEquals(PHONE, ((UserService.LoginEvent) loginEvents.get(0)).getUserId());
        assertEquals(PHONE, UserService.getInstance().getUserLoginName());
        assertTrue(DatabaseManager.getInstance().getDaoSession().getDatabase().getPath().endsWith("kada_" + PHONE));
        assertTrue(serverGet("user/getUserInfo.json").contains("\"userId\":\"" + PHONE + "\""));
        assertEquals(View.GONE, userHome(tab).getView().findViewById(R.id.btn_login).getVisibility());
    }

    /** J30 errors: an empty password is refused before any request; a number the server refuses is not logged in. */
    @Test
    public void loginIsRefusedForAnEmptyPasswordAndAnUnknownNumber() throws Exception {
        TabActivity tab = startTab();
        LoginOrRegisterActivity login = openLogin(tab);
        typeAndLogin(login, PHONE, "");
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        typeAndLogin(login, "13700000001", "secret");
        assertTrue(AppRun.idleUntil(() -> "密码错误，请重新登录".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(UserService.getInstance().isLogining());
        assertFalse(login.isFinishing());
        assertTrue(DatabaseManager.getInstance().getDaoSession().getDatabase().getPath().endsWith("kada"));
    }

    /** J34: after login the personal centre shows the server's nickname, the age from the birthday, the gender and the medals. */
    @Test
    public void personalCentreShowsNicknameAgeGenderAndMedals() throws Exception {
        TabActivity tab = startTab();
        typeAndLogin(openLogin(tab), PHONE, "secret");
        final View home = userHome(tab).getView();
        final TextView nick = (TextView) home.findViewById(R.id.nickname);
        assertTrue("nickname " + nick.getText(), AppRun.idleUntil(() -> "豆豆".contentEquals(nick.getText()), 10000));
        int age = Period.between(LocalDate.of(2012, 6, 1), LocalDate.now()).getYears();
        assertEquals(age + "岁", ((TextView) home.findViewById(R.id.age)).getText().toString());
        View gender = home.findViewById(R.id.gender);
        assertEquals(View.VISIBLE, gender.getVisibility());
        assertEquals(R.drawable.boy, shadowOf(((android.widget.ImageView) gender).getDrawable()).getCreatedFromResId());
        final android.widget.GridView medals = (android.widget.GridView) home.findViewById(R.id.honor_listview);
        // HonorService tells the listeners 3 s after the merge: the looper's clock is moved on.
        assertTrue("medals", AppRun.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return medals.getAdapter().getCount() > 0;
        }, 10000));
    }

    /** J33: the parent settings (kada://opensetting, math lock) log out: cookie and login file go, the local DB is back. */
    @Test
    public void logoutFromParentSettingsRevertsToTheLocalDatabase() throws Exception {
        TabActivity tab = startTab();
        typeAndLogin(openLogin(tab), PHONE, "secret");
        assertTrue(AppRun.idleUntil(() -> UserService.getInstance().isLogining(), 10000));
        final String userCookie = AuthService.getInstance().getCookieFromResponse();
        ActivityController<RedirectActivity> rc = Robolectric.buildActivity(RedirectActivity.class,
                new Intent(tab, RedirectActivity.class).setData(Uri.parse("kada://opensetting")));
        controllers.add(rc);
        RedirectActivity settings = rc.setup().get();
        AppRun.settle(200);
        TextView question = (TextView) settings.findViewById(R.id.math_subject);
        Matcher m = Pattern.compile("(\\d)\\s+([-+X])\\s+(\\d)").matcher(question.getText());
        assertTrue(m.find());
        int a = Integer.parseInt(m.group(1)), b = Integer.parseInt(m.group(3));
        int answer = "+".equals(m.group(2)) ? a + b : "-".equals(m.group(2)) ? a - b : a * b;
        ((EditText) settings.findViewById(R.id.result)).setText(String.valueOf(answer));
        settings.findViewById(R.id.confirm).performClick();
        AppRun.settle(200);
        settings.findViewById(R.id.btn_logout).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确认退出当前账号？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.idleUntil(() -> !UserService.getInstance().isLogining(), 10000));
        assertTrue(settings.isFinishing());
        assertEquals(null, UserService.getInstance().getUserLoginName());
        assertFalse(userCookie.equals(AuthService.getInstance().getCookieFromResponse()));
        assertTrue(DatabaseManager.getInstance().getDaoSession().getDatabase().getPath().endsWith("kada"));
        assertTrue(serverGet("user/getUserInfo.json", userCookie).contains("\"userId\":\"user_" + PHONE + "\""));
        assertEquals(View.VISIBLE, userHome(tab).getView().findViewById(R.id.btn_login).getVisibility());
    }

    // ------------------------------------------------------------------ support

    private TabActivity startTab() throws Exception {
        ActivityController<TabActivity> c = Robolectric.buildActivity(TabActivity.class);
        controllers.add(c);
        final TabActivity tab = c.setup().get();
        assertTrue("authorised", AppRun.idleUntil(() -> AuthService.getInstance().isAuthorized(), 15000));
        tab.findViewById(R.id.UserHomeBtn).performClick();
        AppRun.settle(100);
        return tab;
    }

    private static UserHomeFragment userHome(TabActivity tab) {
        for (Fragment f : tab.getSupportFragmentManager().getFragments()) {
            if (f instanceof UserHomeFragment) {
                return (UserHomeFragment) f;
            }
        }
        throw new AssertionError("no UserHomeFragment");
    }

    private LoginOrRegisterActivity openLogin(TabActivity tab) throws Exception {
        userHome(tab).getView().findViewById(R.id.btn_login).performClick();
        Intent intent = shadowOf(tab).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(LoginOrRegisterActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<LoginOrRegisterActivity> c = Robolectric.buildActivity(LoginOrRegisterActivity.class, intent);
        controllers.add(c);
        return c.setup().get();
    }

    private static void typeAndLogin(LoginOrRegisterActivity login, String phone, String password) throws Exception {
        ((EditText) login.findViewById(R.id.phone_number)).setText(phone);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        AppRun.settle(100);
    }

    static String serverGet(String path) throws Exception {
        return serverGet(path, AuthService.getInstance().getCookieFromResponse());
    }

    /** Reads the server's state back with the app's cookie. */
    static String serverGet(String path, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(sUrl + path).openConnection();
        c.setRequestProperty("Cookie", cookie == null ? "" : cookie);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
