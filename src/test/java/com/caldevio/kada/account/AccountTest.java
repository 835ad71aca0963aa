/*
 * Drives the app's account and profile screens inside Robolectric against a local server that
 * AppRun.startServer starts once for the class. Each test calls startTab to build TabActivity,
 * wait for authorisation and switch to the personal-centre tab, then clicks views and builds
 * whichever activity each click started, recording every controller so tearDown can take it down.
 * Results are checked three ways: views and toasts on screen, UserService, AuthService and
 * DatabaseManager state, and the server's own record read back by serverGet with the app's cookie.
 * EventBus events reach the onEvent lists only in tests that register the instance.
 */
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
import com.caldevio.core.db.generator.Medal;
import com.caldevio.core.model.BookInfo;
import com.caldevio.core.service.AuthService;
import com.caldevio.core.service.MomService;
import com.caldevio.core.service.UserService;
import com.caldevio.kada.AppRun;
import com.caldevio.kada.R;
import com.caldevio.kada.download.DownloadManager;
import com.caldevio.kada.ui.activity.BabyInfoSettingActivity;
import com.caldevio.kada.ui.activity.EditProfileActivity;
import com.caldevio.kada.ui.activity.LoginOrRegisterActivity;
import com.caldevio.kada.ui.activity.RedirectActivity;
import com.caldevio.kada.ui.activity.TabActivity;
import com.caldevio.kada.ui.tabfragment.UserHomeFragment;
import com.caldevio.utils.AESCoder;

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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Account and profile jobs as the program joins them, against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The account the server already knows: it logs in with PASSWORD, and registering PHONE is
     * refused as already taken.
     */
    static final String PHONE = "13800000000";
    static final String PASSWORD = "123456";

    /**
     * Set once by the BeforeClass hook; serverGet joins relative paths straight onto it, as in
     * sUrl + "user/getUserInfo.json".
     */
    private static String sUrl;
    /**
     * Every controller a test builds, in build order, so tearDown can destroy the newest activity
     * first.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Filled by the onEvent handlers only while this instance is registered on the default
     * EventBus.
     */
    private final List<Object> loginEvents = new ArrayList<>();
    private final List<Object> avatarEvents = new ArrayList<>();

    /**
     * Static and run once because all tests share one server and its account state.
     */
    @BeforeClass
    public static void server() throws Exception {
        sUrl = AppRun.startServer();
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that never registered.
        EventBus.getDefault().unregister(this);
        // TabActivity is left alive: its onDestroy ends the process.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            if (controllers.get(i).get() instanceof TabActivity) {
                continue;
            }
            try {
                // Mirrors setup's create, start and resume in reverse; an activity that already
                // finished itself can make this chain throw, which the catch absorbs.
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished or destroyed
            }
        }
    }

    /**
     * EventBus finds handlers by the onEvent name and the parameter type, so the two overloads
     * split login and avatar events into separate lists.
     */
    public void onEvent(UserService.LoginEvent e) {
        loginEvents.add(e);
    }

    public void onEvent(UserService.AvatarChangedEvent e) {
        avatarEvents.add(e);
    }

    // ------------------------------------------------------------------ jobs

    /** The personal-centre login button opens the login screen; phone + password log in. */
    @Test
    public void loginSwitchesToTheUsersDatabaseAndPostsLoginEvent() throws Exception {
        // Registered before the login starts, so the single LoginEvent it posts is caught; the
        // next assertions expect exactly one.
        EventBus.getDefault().register(this);
        TabActivity tab = startTab();
        LoginOrRegisterActivity login = openLogin(tab);
        typeAndLogin(login, PHONE, PASSWORD);
        // Waits for both the login state and the login screen finishing, so the later checks see
        // the completed switch.
        assertTrue("logged in", AppRun.idleUntil(() -> UserService.getInstance().isLogining() && login.isFinishing(), 10000));
        assertEquals(1, loginEvents.size());
        assertEquals(PHONE, ((UserService.LoginEvent) loginEvents.get(0)).getUserId());
        assertEquals(PHONE, UserService.getInstance().getUserLoginName());
        // After login the DAO session's file name ends in "kada_" plus the phone, a per-user
        // database; the logout test expects the plain "kada" file back.
        assertTrue(DatabaseManager.getInstance().getDaoSession().getDatabase().getPath().endsWith("kada_" + PHONE));
        // serverGet sends the app's current cookie, so the server answers for the same session the
        // app holds.
        assertTrue(serverGet("user/getUserInfo.json").contains("\"userId\":\"" + PHONE + "\""));
        // The personal centre hides its login button once a user is logged in.
        assertEquals(View.GONE, userHome(tab).getView().findViewById(R.id.btn_login).getVisibility());
    }

    /** Login errors: an empty password is refused before any request; a wrong password or an unknown number is not logged in. */
    @Test
    public void loginIsRefusedForAnEmptyOrWrongPasswordAndAnUnknownNumber() throws Exception {
        TabActivity tab = startTab();
        LoginOrRegisterActivity login = openLogin(tab);
        // Recorded before any attempt so the last line can show no failed login switched
        // databases.
        String db = DatabaseManager.getInstance().getDaoSession().getDatabase().getPath();
        // The empty-password toast is read right after the short settle, with no waiting, because
        // it comes before any request.
        typeAndLogin(login, PHONE, "");
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        typeAndLogin(login, PHONE, "654321");
        assertTrue(AppRun.idleUntil(() -> "密码错误，请重新登录".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(UserService.getInstance().isLogining());
        // Both refusals show the same toast text, so clearing it stops the next wait from passing
        // on the previous toast.
        ShadowToast.reset();
        // An unknown number gets the same wrong-password toast as a wrong password.
        typeAndLogin(login, "13700000001", PASSWORD);
        assertTrue(AppRun.idleUntil(() -> "密码错误，请重新登录".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(UserService.getInstance().isLogining());
        assertFalse(login.isFinishing());
        assertEquals(db, DatabaseManager.getInstance().getDaoSession().getDatabase().getPath());
    }

    /** After login the personal centre shows the server's nickname, the age from the birthday, the gender and the medals. */
    @Test
    public void personalCentreShowsNicknameAgeGenderAndMedals() throws Exception {
        TabActivity tab = startTab();
        typeAndLogin(openLogin(tab), PHONE, PASSWORD);
        final View home = userHome(tab).getView();
        final TextView nick = (TextView) home.findViewById(R.id.nickname);
        // contentEquals compares against the CharSequence from getText without converting it to a
        // String first.
        assertTrue("nickname " + nick.getText(), AppRun.idleUntil(() -> "豆豆".contentEquals(nick.getText()), 10000));
        // The server holds this account's birthday; Period.between counts whole years only, so the
        // expected age goes up on the birthday itself, not at the turn of the year.
        int age = Period.between(LocalDate.of(2012, 6, 1), LocalDate.now()).getYears();
        assertEquals(age + "岁", ((TextView) home.findViewById(R.id.age)).getText().toString());
        View gender = home.findViewById(R.id.gender);
        assertEquals(View.VISIBLE, gender.getVisibility());
        // getCreatedFromResId tells which drawable resource the image view was given, here the boy
        // icon.
        assertEquals(R.drawable.boy, shadowOf(((android.widget.ImageView) gender).getDrawable()).getCreatedFromResId());
        final android.widget.GridView medals = (android.widget.GridView) home.findViewById(R.id.honor_listview);
        // HonorService tells the listeners 3 s after the merge: the looper's clock is moved on.
        assertTrue("medals", AppRun.idleUntil(() -> {
            // Each poll moves the main looper's clock 500 ms, so the 3 s delay is crossed after
            // about six polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return medals.getAdapter().getCount() > 0;
        }, 10000));
    }

    /** Parent tab, gate, the page's settings link, math lock, 退出登录: cookie and login file go, the local DB is back. */
    @Test
    public void logoutFromParentSettingsRevertsToTheLocalDatabase() throws Exception {
        TabActivity tab = startTab();
        typeAndLogin(openLogin(tab), PHONE, PASSWORD);
        assertTrue(AppRun.idleUntil(() -> UserService.getInstance().isLogining(), 10000));
        // Kept so the server can later be asked what the pre-logout session looks like.
        final String userCookie = AuthService.getInstance().getCookieFromResponse();
        tab.findViewById(R.id.SettingBtn).performClick();
        final android.webkit.WebView page = (android.webkit.WebView) tab.findViewById(R.id.webview);
        // The parent gate is passed only after the settings page has started loading a URL.
        assertTrue(AppRun.advanceUntil(() -> shadowOf(page).getLastLoadedUrl() != null, 5000));
        AppRun.passParentGate(tab);
        assertEquals(View.GONE, tab.findViewById(R.id.gesture_container).getVisibility());
        // The shadow WebView runs no HTML, so the settings link is found in the cached page file
        // and handed to the WebViewClient directly.
        Matcher link = Pattern.compile("href=\"(kada://opensetting)\"").matcher(
                new String(java.nio.file.Files.readAllBytes(new File(MomService.cacheMediaListPath()).toPath()), StandardCharsets.UTF_8));
        assertTrue(link.find());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1));
        // The URL override starts RedirectActivity on the tab; the activity is built from that
        // recorded intent.
        ActivityController<RedirectActivity> rc = Robolectric.buildActivity(RedirectActivity.class, shadowOf(tab).getNextStartedActivity());
        controllers.add(rc);
        RedirectActivity settings = rc.setup().get();
        AppRun.settle(200);
        TextView question = (TextView) settings.findViewById(R.id.math_subject);
        // The lock asks one single-digit sum such as "7 - 2" or "3 X 4"; groups 1 and 3 are the
        // operands and group 2 the operator.
        Matcher m = Pattern.compile("(\\d)\\s+([-+X])\\s+(\\d)").matcher(question.getText());
        assertTrue(m.find());
        int a = Integer.parseInt(m.group(1)), b = Integer.parseInt(m.group(3));
        // X stands for multiplication; "7 - 2" gives a = 7, b = 2 and answer 5.
        int answer = "+".equals(m.group(2)) ? a + b : "-".equals(m.group(2)) ? a - b : a * b;
        ((EditText) settings.findViewById(R.id.result)).setText(String.valueOf(answer));
        settings.findViewById(R.id.confirm).performClick();
        AppRun.settle(200);
        settings.findViewById(R.id.btn_logout).performClick();
        // The logout button raises a confirmation AlertDialog, the most recent dialog shown.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确认退出当前账号？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button starts the logout; the wait lasts until UserService reports no
        // login.
        assertTrue(AppRun.idleUntil(() -> !UserService.getInstance().isLogining(), 10000));
        assertTrue(settings.isFinishing());
        assertEquals(null, UserService.getInstance().getUserLoginName());
        // Logout leaves the app with a different cookie from the logged-in one.
        assertFalse(userCookie.equals(AuthService.getInstance().getCookieFromResponse()));
        assertTrue(DatabaseManager.getInstance().getDaoSession().getDatabase().getPath().endsWith("kada"));
        // Asked with the old cookie, the server now reports userId "user_" plus the phone rather
        // than the phone itself.
        assertTrue(serverGet("user/getUserInfo.json", userCookie).contains("\"userId\":\"user_" + PHONE + "\""));
        assertEquals(View.VISIBLE, userHome(tab).getView().findViewById(R.id.btn_login).getVisibility());
    }

    /** Log in, log out and log in again, twice in one run, a write under way at each login: the app goes on and the db thread still writes. */
    @Test
    public void loggingInAgainAfterLogoutKeepsTheDatabaseThread() throws Exception {
        TabActivity tab = startTab();
        typeAndLogin(openLogin(tab), PHONE, PASSWORD);
        assertTrue(AppRun.idleUntil(() -> UserService.getInstance().isLogining(), 10000));
        // Two logout and login rounds, each with a blocked write under way.
        for (int i = 0; i < 2; i++) {
            logOut(tab);
            // Medals being marked as sent on the db thread (as after a medal sync): the write holds
            // the local database's session and goes on only once the login has switched databases.
            final CountDownLatch switched = new CountDownLatch(1);
            // The id 9000 + i is new each round; the overridden setter blocks the db thread on the
            // latch, so the write stays in progress across the login.
            DatabaseManager.getInstance().medalDB().saveMedalsHasSubmit(Collections.singletonList((Medal) new Medal(9000 + i) {
                @Override
                public void setHasSubmit(Boolean hasSubmit) {
                    try {
                        // The 5 s limit releases the db thread even if the login never completes,
                        // so a failure cannot hang the run.
                        switched.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that await cleared when it threw.
                        Thread.currentThread().interrupt();
                    }
                    super.setHasSubmit(hasSubmit);
                }
            }), true);
            typeAndLogin(openLogin(tab), PHONE, PASSWORD);
            assertTrue(AppRun.idleUntil(() -> UserService.getInstance().isLogining(), 10000));
            // Released only after the login is confirmed, so the blocked write finishes on the far
            // side of the database switch.
            switched.countDown();
        }
        // TabActivity finishing would mean the app ended after the switch.
        assertFalse(tab.isFinishing());
        // A fresh write queued after both rounds; seeing medal 9999 come back shows the db thread
        // is still processing.
        DatabaseManager.getInstance().medalDB().refresh(new Medal(9999));
        assertTrue("the db thread still writes", AppRun.idleUntil(() -> DatabaseManager.getInstance().medalDB().queryOne(9999) != null, 5000));
        // Leaves the account logged out at the end.
        logOut(tab);
    }

    /** A logout confirmed without network only says so: the login and an unfinished download stay. */
    @Test
    public void logoutWithoutNetworkKeepsTheLoginAndTheDownloads() throws Exception {
        TabActivity tab = startTab();
        typeAndLogin(openLogin(tab), PHONE, PASSWORD);
        assertTrue(AppRun.idleUntil(() -> UserService.getInstance().isLogining(), 10000));
        // The BookInfo is built from JSON with Gson, with only the fields the download needs.
        DownloadManager.getInstance().download(new com.google.gson.Gson().fromJson(
                "{\"id\":106,\"bookId\":106,\"infoType\":1,\"name\":\"三字经故事\"}", BookInfo.class));
        // The queued download counts as the one unfinished item before the network is taken away.
        assertTrue(AppRun.advanceUntil(() -> DownloadManager.getInstance().unCompeteItemsCount() == 1, 3000));
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) tab.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network is how the app sees being offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        confirmLogout(tab);
        AppRun.settle(200);
        // The only visible result of the offline confirm is the network-error toast.
        assertEquals("网络异常，请检查网络", ShadowToast.getTextOfLatestToast());
        assertTrue(UserService.getInstance().isLogining());
        assertEquals(1, DownloadManager.getInstance().unCompeteItemsCount());
        // Puts the network back and drops the queued download so it does not carry into later
        // tests.
        shadowOf(cm).setActiveNetworkInfo(online);
        DownloadManager.getInstance().removeAllPendingTasks();
    }

    /** The parent settings' logout, as the user reaches it: kada://opensetting, the math lock, logout, confirm. */
    private void logOut(TabActivity tab) throws Exception {
        // Waits until UserService reports no login, unlike confirmLogout, which only confirms.
        confirmLogout(tab);
        assertTrue(AppRun.idleUntil(() -> !UserService.getInstance().isLogining(), 10000));
    }

    private void confirmLogout(TabActivity tab) throws Exception {
        ActivityController<RedirectActivity> rc = Robolectric.buildActivity(RedirectActivity.class,
                new Intent(tab, RedirectActivity.class).setData(Uri.parse("kada://opensetting")));
        controllers.add(rc);
        RedirectActivity settings = rc.setup().get();
        AppRun.settle(200);
        // Same single-digit question as above; the answer typed below uses the same plus, minus or
        // X rule.
        Matcher m = Pattern.compile("(\\d)\\s+([-+X])\\s+(\\d)").matcher(text(settings, R.id.math_subject));
        assertTrue(m.find());
        int a = Integer.parseInt(m.group(1)), b = Integer.parseInt(m.group(3));
        ((EditText) settings.findViewById(R.id.result)).setText(String.valueOf("+".equals(m.group(2)) ? a + b : "-".equals(m.group(2)) ? a - b : a * b));
        // The settle lets the unlocked settings view appear before the logout button is used.
        settings.findViewById(R.id.confirm).performClick();
        AppRun.settle(200);
        settings.findViewById(R.id.btn_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }


    /** Register with the SMS code the server printed; a known number or a wrong code is refused; the password is kept. */
    @Test
    public void registerWithSmsCodeCreatesTheAccountAndLogsIn() throws Exception {
        // Starts on the login form; the register button switches it to the registration form.
        LoginOrRegisterActivity login = openLogin(startTab());
        ((EditText) login.findViewById(R.id.phone_number)).setText(PHONE);
        login.findViewById(R.id.btn_register).performClick();
        AppRun.settle(100);
        // Switching forms keeps the typed phone number.
        assertEquals(PHONE, text(login, R.id.phone_number));
        login.findViewById(R.id.get_verification_code).performClick();
        // Asking for a code for PHONE is refused because that number is already registered.
        assertTrue(AppRun.idleUntil(() -> "该手机号已注册，请直接登录".equals(ShadowToast.getTextOfLatestToast()), 10000));

        // "137" plus the last eight decimal digits of nanoTime, zero-padded: a reading ending in
        // 12345 gives "13700012345", so each run most likely uses a number the server has not
        // seen.
        final String phone = "137" + String.format("%08d", System.nanoTime() % 100000000L);
        ((EditText) login.findViewById(R.id.phone_number)).setText(phone);
        // smsCode reads the four-digit code the server prints for this phone.
        String code = smsCode(login, phone);
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        ((EditText) login.findViewById(R.id.verification_code)).setText(String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        login.findViewById(R.id.btn_register).performClick();
        assertTrue(AppRun.idleUntil(() -> "验证码错误，请重新输入".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // A wrong code creates no login.
        assertFalse(UserService.getInstance().isLogining());

        ((EditText) login.findViewById(R.id.verification_code)).setText(code);
        login.findViewById(R.id.btn_register).performClick();
        assertTrue(AppRun.idleUntil(() -> UserService.getInstance().isLogining() && login.isFinishing(), 10000));
        assertEquals(phone, UserService.getInstance().getUserLoginName());
        assertTrue(DatabaseManager.getInstance().getDaoSession().getDatabase().getPath().endsWith("kada_" + phone));
        // The server now lists the number as taken and sees the app's session as that user.
        assertTrue(serverGet("register/loginNameExists.json?loginName=" + phone).contains("\"data\":true"));
        assertTrue(serverGet("user/getUserInfo.json").contains("\"userId\":\"" + phone + "\""));
        // The stored password is "secret": its AES form logs in, while "secret2" gets the
        // wrong-password answer.
        assertTrue(serverGet("user/login.json?loginName=" + phone + "&password=" + AESCoder.encrypt("secret")).contains("\"code\":200"));
        assertTrue(serverGet("user/login.json?loginName=" + phone + "&password=" + AESCoder.encrypt("secret2")).contains("密码错误"));
    }

    /** Forgot password: phone + SMS code, then the new password; the old one is refused, the new one logs in. No reset before a checked code. */
    @Test
    public void resetPasswordWithSmsCodeReplacesThePassword() throws Exception {
        // A number the other tests do not log in with, so the reset touches no other test's
        // account.
        final String phone = "13900000000";
        // Before any code is checked, the server refuses a reset and asks for the phone to be
        // verified first.
        assertTrue(serverGet("user/resetPassword.json?loginName=" + phone + "&password=" + AESCoder.encrypt("x")).contains("请先验证手机号"));
        LoginOrRegisterActivity login = openLogin(startTab());
        ((EditText) login.findViewById(R.id.phone_number)).setText(phone);
        ((EditText) login.findViewById(R.id.password)).setText("forgotten");
        // Forgot password keeps the typed phone, as the next assertion checks.
        login.findViewById(R.id.find_password).performClick();
        AppRun.settle(100);
        assertEquals(phone, text(login, R.id.phone_number));
        ((EditText) login.findViewById(R.id.verification_code)).setText(smsCode(login, phone));
        login.findViewById(R.id.next).performClick();
        // The confirm button exists only once the code is accepted and the new-password step has
        // been shown.
        assertTrue(AppRun.idleUntil(() -> login.findViewById(R.id.confirm) != null, 10000));
        ((EditText) login.findViewById(R.id.password)).setText("newsecret");
        login.findViewById(R.id.confirm).performClick();
        assertTrue(AppRun.idleUntil(() -> "密码修改成功，请重新登录".equals(ShadowToast.getTextOfLatestToast()), 10000));
        AppRun.settle(100);
        // After success the back stack is empty and the login form, with its login button, is
        // shown again.
        assertEquals(0, login.getSupportFragmentManager().getBackStackEntryCount());
        assertNotNull(login.findViewById(R.id.btn_login));
        // The password typed before the reset is cleared from the login form.
        assertEquals("", text(login, R.id.password));
        // The old-password check uses "654321"; only "newsecret" logs in.
        typeAndLogin(login, phone, "654321");
        assertTrue(AppRun.idleUntil(() -> "密码错误，请重新登录".equals(ShadowToast.getTextOfLatestToast()), 10000));
        typeAndLogin(login, phone, "newsecret");
        assertTrue(AppRun.idleUntil(() -> UserService.getInstance().isLogining() && login.isFinishing(), 10000));
    }

    /** Camera (after the permission is granted) -> crop -> 400x400 -> upload -> AvatarChangedEvent and the new avatar shows. */
    @Test
    public void changeAvatarWithTheCameraUploadsTheCroppedPicture() throws Exception {
        TabActivity tab = startTab();
        UserHomeFragment home = userHome(tab);
        home.getView().findViewById(R.id.avatar_container).performClick();
        // Moves the clock 300 ms so the photo-source chooser dialog is up before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(R.id.camera).performClick();
        // Tapping the camera only asks for the permission; no camera intent is started until the
        // result arrives.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(tab).getLastRequestedPermission();
        assertNotNull("camera permission asked", asked);
        shadowOf(tab.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // Robolectric does not call back with the permission result, so the grant is recorded and
        // onRequestPermissionsResult is called by hand.
        tab.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});

        org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(tab).getNextStartedActivityForResult();
        assertNotNull("the camera opens once the permission is granted", camera);
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The app names the output file in EXTRA_OUTPUT; a 900x600 JPEG is written there as the
        // camera's photo.
        Uri photo = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        writePicture(new File(photo.getPath()), 900, 600);
        // The result carries no data intent, as with a camera that writes to EXTRA_OUTPUT.
        shadowOf(tab).receiveResult(camera.intent, android.app.Activity.RESULT_OK, null);

        org.robolectric.shadows.ShadowActivity.IntentForResult crop = shadowOf(tab).getNextStartedActivityForResult();
        // The camera result leads to the crop screen, started for a result.
        assertEquals(com.android.camera.CropImage.class.getName(), crop.intent.getComponent().getClassName());
        ActivityController<com.android.camera.CropImage> cc = Robolectric.buildActivity(com.android.camera.CropImage.class, crop.intent);
        controllers.add(cc);
        com.android.camera.CropImage cropper = cc.setup().get();
        // Save returns RESULT_OK with the cropped picture in the result intent, which is passed
        // back to the tab.
        cropper.findViewById(R.id.save).performClick();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // Registered only now so the list holds just the event from this upload.
        EventBus.getDefault().register(this);
        shadowOf(tab).receiveResult(crop.intent, android.app.Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        assertTrue("AvatarChangedEvent", AppRun.idleUntil(() -> !avatarEvents.isEmpty(), 10000));
        String avatar = UserService.getInstance().getAvatarFile();
        assertTrue(new File(avatar).exists());
        // After the upload the new-avatar file is gone and the avatar file holds the picture.
        assertFalse(new File(UserService.getInstance().getAvatarFileNew()).exists());
        android.graphics.Bitmap shown = android.graphics.BitmapFactory.decodeFile(avatar);
        // The picture shown fits in 400x400, smaller than the 900x600 photo.
        assertTrue(shown.getWidth() <= 400 && shown.getHeight() <= 400);
        String info = serverGet("user/getUserInfo.json");
        // The server's profile now points at an uploaded avatar instead of the default picture.
        assertTrue(info, info.contains("media/avatar/") && !info.contains("default.png"));
        assertNotNull(((android.widget.ImageView) home.getView().findViewById(R.id.avatar)).getDrawable());
    }

    /** The nickname area opens the child's profile; nickname, birthday and gender go to the server and show. */
    @Test
    public void editNicknameBirthdayAndGenderFromTheProfilePage() throws Exception {
        TabActivity tab = startTab();
        View home = userHome(tab).getView();
        home.findViewById(R.id.nickname_container).performClick();
        // The nickname area starts BabyInfoSettingActivity as a plain start, not for a result.
        Intent intent = shadowOf(tab).getNextStartedActivity();
        assertEquals(BabyInfoSettingActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<BabyInfoSettingActivity> bc = Robolectric.buildActivity(BabyInfoSettingActivity.class, intent);
        controllers.add(bc);
        final BabyInfoSettingActivity profile = bc.setup().get();

        profile.findViewById(R.id.nickname).performClick();
        // The nickname row starts the editor for a result.
        org.robolectric.shadows.ShadowActivity.IntentForResult edit = shadowOf(profile).getNextStartedActivityForResult();
        ActivityController<EditProfileActivity.EditNickNameActivity> ec = Robolectric.buildActivity(EditProfileActivity.EditNickNameActivity.class, edit.intent);
        controllers.add(ec);
        EditProfileActivity.EditNickNameActivity editor = ec.setup().get();
        ((EditText) editor.findViewById(R.id.edit)).setText("小米粒");
        editor.findViewById(R.id.confirm).performClick();
        // Confirm finishes the editor; its result code and intent are handed back to the profile
        // screen below.
        assertTrue(editor.isFinishing());
        shadowOf(profile).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        // No birthday yet: the gender screen asks for it first.
        profile.findViewById(R.id.gender).performClick();
        // With no birthday saved, the gender tap shows the birthday fields first.
        AppRun.settle(100);
        ((EditText) profile.findViewById(R.id.year)).setText("15");
        ((EditText) profile.findViewById(R.id.month)).setText("3");
        ((EditText) profile.findViewById(R.id.day)).setText("7");
        profile.findViewById(R.id.confirm).performClick();
        AppRun.settle(100);
        // After the birthday is confirmed, the gender choice follows on the same screen.
        profile.findViewById(R.id.girl).performClick();
        profile.findViewById(R.id.confirm).performClick();
        // Polls the server until all three edits have arrived.
        assertTrue(AppRun.idleUntil(() -> {
            String info = serverGet("user/getUserInfo.json");
            return info.contains("\"nick\":\"小米粒\"") && info.contains("\"gender\":\"f\"") && info.contains("\"birthday\":\"2015-03-07\"");
        }, 10000));
        // The gender cache file disappears once the edit has reached the server.
        assertTrue(AppRun.idleUntil(() -> !new File(UserService.getInstance().getUserGenderCacheFile()).exists(), 10000));
        // The profile returns to its main view showing all three values.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.main_container).getVisibility());
        assertEquals("昵称：小米粒", text(profile, R.id.nickname));
        assertEquals("性别：女孩", text(profile, R.id.gender));
        assertEquals("生日：2015-03-07", text(profile, R.id.birthday));
        // The personal centre updates its nickname and gender icon too.
        assertEquals("小米粒", ((TextView) home.findViewById(R.id.nickname)).getText().toString());
        assertEquals(R.drawable.girl, shadowOf(((android.widget.ImageView) home.findViewById(R.id.gender)).getDrawable()).getCreatedFromResId());
    }

    // ------------------------------------------------------------------ rules

    /** An edit made offline stays as a pending file, shows at once, and is sent when authorisation succeeds again. */
    @Test
    public void pendingProfileEditIsResentOnAuthorisation() throws Exception {
        TabActivity tab = startTab();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) tab.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // Offline from the app's point of view before the nickname is changed.
        shadowOf(cm).setActiveNetworkInfo(null);
        UserService.getInstance().updateNickName("离线宝宝");
        AppRun.settle(300);
        File pending = new File(UserService.getInstance().getUserNicknameCacheFile());
        // The unsent edit is kept in the nickname cache file.
        assertTrue(pending.exists());
        assertEquals("离线宝宝", UserService.getInstance().currentUserNickName());
        assertEquals("离线宝宝", ((TextView) userHome(tab).getView().findViewById(R.id.nickname)).getText().toString());
        // The nickname shows locally but has not reached the server.
        assertFalse(serverGet("user/getUserInfo.json").contains("离线宝宝"));

        shadowOf(cm).setActiveNetworkInfo(online);
        // Posting AuthorizedSuccessEvent by hand is what makes the app resend the pending edit.
        EventBus.getDefault().post(new AuthService.AuthorizedSuccessEvent());
        // Done once the server has the nickname and the pending file has been removed.
        assertTrue(AppRun.idleUntil(() -> serverGet("user/getUserInfo.json").contains("\"nick\":\"离线宝宝\"") && !pending.exists(), 10000));
        assertEquals("离线宝宝", UserService.getInstance().currentUserNickName());
    }

    /** The age shown counts a year up only once this year's birthday has come; a future birthday is 0, a bad one hides the age. */
    @Test
    public void ageCountsUpOnTheBirthday() throws Exception {
        TabActivity tab = startTab();
        TextView age = (TextView) userHome(tab).getView().findViewById(R.id.age);
        LocalDate sixYearsAgo = LocalDate.now().minusYears(6);
        // updateBirthday refreshes the age view at once; each check below reads it with no
        // waiting.
        UserService.getInstance().updateBirthday(sixYearsAgo.toString());
        // A birthday exactly six years ago is 6; one day later the birthday has not come this
        // year, so 5.
        assertEquals("6岁", age.getText().toString());
        UserService.getInstance().updateBirthday(sixYearsAgo.plusDays(1).toString());
        assertEquals("5岁", age.getText().toString());
        UserService.getInstance().updateBirthday(LocalDate.now().plusYears(1).toString());
        // A birthday in the future shows 0, not a negative age.
        assertEquals("0岁", age.getText().toString());
        // A slash-separated date hides the age view altogether.
        UserService.getInstance().updateBirthday("2015/06/01");
        assertEquals(View.GONE, age.getVisibility());
    }

    // ------------------------------------------------------------------ support

    private TabActivity startTab() throws Exception {
        ActivityController<TabActivity> c = Robolectric.buildActivity(TabActivity.class);
        controllers.add(c);
        final TabActivity tab = c.setup().get();
        // Waits up to 15 s for the app to authorise before any step that needs the server.
        assertTrue("authorised", AppRun.idleUntil(() -> AuthService.getInstance().isAuthorized(), 15000));
        // Switches to the personal-centre tab, where the login button and profile views live.
        tab.findViewById(R.id.UserHomeBtn).performClick();
        AppRun.settle(100);
        return tab;
    }

    /**
     * Takes the first UserHomeFragment among the tab's fragments; an AssertionError if none has
     * been added yet.
     */
    private static UserHomeFragment userHome(TabActivity tab) {
        for (Fragment f : tab.getSupportFragmentManager().getFragments()) {
            if (f instanceof UserHomeFragment) {
                return (UserHomeFragment) f;
            }
        }
        throw new AssertionError("no UserHomeFragment");
    }

    private LoginOrRegisterActivity openLogin(TabActivity tab) throws Exception {
        // The login button starts LoginOrRegisterActivity, which is built from the recorded intent
        // and tracked for tearDown.
        userHome(tab).getView().findViewById(R.id.btn_login).performClick();
        Intent intent = shadowOf(tab).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(LoginOrRegisterActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<LoginOrRegisterActivity> c = Robolectric.buildActivity(LoginOrRegisterActivity.class, intent);
        controllers.add(c);
        return c.setup().get();
    }

    /**
     * Settles only 100 ms after the tap; callers wait for their own result.
     */
    private static void typeAndLogin(LoginOrRegisterActivity login, String phone, String password) throws Exception {
        ((EditText) login.findViewById(R.id.phone_number)).setText(phone);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        AppRun.settle(100);
    }

    /** Taps 获取验证码 and reads the code from the server's console, as stubs/server/README.md tells a user. */
    private static String smsCode(android.app.Activity screen, String phone) throws Exception {
        // System.out is swapped for a buffer while the code is requested; capturing the code this
        // way only works because the server prints in this JVM.
        java.io.PrintStream console = System.out;
        java.io.ByteArrayOutputStream seen = new java.io.ByteArrayOutputStream();
        // Matches this phone's line only; the bracketed word is any word characters, and group 1
        // is the four-digit code.
        Pattern line = Pattern.compile("短信验证码 " + phone + " \\(\\w+\\): (\\d{4})");
        System.setOut(new java.io.PrintStream(seen, true, "UTF-8"));
        try {
            screen.findViewById(R.id.get_verification_code).performClick();
            // Waiting for the sent toast means the server has printed the code before the output
            // is restored.
            assertTrue(AppRun.idleUntil(() -> "验证码已发送，请注意查收短信".equals(ShadowToast.getTextOfLatestToast()), 10000));
        } finally {
            // Restored in finally so a failed wait does not leave the console captured.
            System.setOut(console);
        }
        Matcher m = line.matcher(seen.toString("UTF-8"));
        assertTrue(m.find());
        return m.group(1);
    }

    /** The parent tab's gate, passed as ParentTabTest passes it: the star dragged the way the prompt says. */
    private static String text(android.app.Activity activity, int id) {
        // Returns a view's text as a String; throws ClassCastException if the id is not a
        // TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** What the camera app would write: a plain picture. */
    private static void writePicture(File file, int w, int h) throws Exception {
        // Creates the folder the app named, since the camera app would write into it.
        file.getParentFile().mkdirs();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
        // One solid colour, saved as a JPEG at quality 90.
        bitmap.eraseColor(0xff3366cc);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    static String serverGet(String path) throws Exception {
        // Sends the app's current cookie, so the server answers for the app's session.
        return serverGet(path, AuthService.getInstance().getCookieFromResponse());
    }

    /** Reads the server's state back with the app's cookie. */
    static String serverGet(String path, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(sUrl + path).openConnection();
        // A null cookie is sent as an empty header.
        c.setRequestProperty("Cookie", cookie == null ? "" : cookie);
        // getInputStream throws IOException on an HTTP error status, so a failed request fails the
        // test.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
