/*
 * Tests process start-up and the main tab screen against the local server. One test checks what
 * the application set up before any activity runs. The others build TabActivity and drive it
 * through its buttons and back key. They check page switching, the services started at launch, the
 * click sound for each tab and the two-second double-back exit. The main looper is idled or
 * advanced explicitly wherever a result depends on posted work or on elapsed time.
 */
package com.caldevio.kada.start;

import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.caldevio.CrashHandler;
import com.caldevio.KaDaApplication;
import com.caldevio.core.service.AuthService;
import com.caldevio.kada.AppRun;
import com.caldevio.kada.R;
import com.caldevio.kada.playback.FloatingWindowService;
import com.caldevio.kada.ui.activity.TabActivity;
import com.caldevio.utils.FileUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Application start, the tab shell, back/exit. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @BeforeClass
    public static void server() throws Exception {
        // Started before any test so that the authorisation TabActivity triggers at launch can
        // reach a server.
        AppRun.startServer();
    }

    /** The manifest's Application sets up the crash handler, the image cache and the version. */
    @Test
    public void applicationStartSetsUpTheProcess() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof KaDaApplication);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertTrue(ImageLoader.getInstance().isInited());
        // The image cache directory must already exist under the app's cache path when the
        // application has started.
        File images = new File(FileUtils.getCachePath(KaDaApplication.getInstance()), KaDaApplication.CACHE_DIR_IMAGE);
        assertTrue(images.isDirectory());
        String versionName = KaDaApplication.getInstance().getPackageManager()
                .getPackageInfo(KaDaApplication.getInstance().getPackageName(), 0).versionName;
        // APP_VERSION must equal the versionName the package manager reports for this package.
        assertEquals(versionName, KaDaApplication.APP_VERSION);
    }

    /** The shell opens on the picture-book tab, boots the services, and each tab button shows its page. */
    @Test
    public void tabButtonsSwitchPagesAndServicesBoot() throws Exception {
        TabActivity activity = Robolectric.buildActivity(TabActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        // The shell opens on page index 2 of its 5 pages.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(5, pager.getAdapter().getCount());

        Intent floating;
        // Started services are drained in order until the floating window service appears. Other
        // services may come first, and an empty queue fails the assertion.
        do {
            floating = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("the floating window service is started", floating);
        } while (!FloatingWindowService.class.getName().equals(floating.getComponent().getClassName()));
        // The operation extra must be 100; the default of 0 means it was missing.
        assertEquals(100, floating.getIntExtra("operation", 0));
        assertTrue("the device is authorised at start",
                AppRun.idleUntil(() -> AuthService.getInstance().isAuthorized(), 10000));

        int[] buttons = {R.id.UserHomeBtn, R.id.ListenBtn, R.id.HomeBtn, R.id.SearchBtn, R.id.SettingBtn};
        // Page 2 is clicked last because it is the starting page; clicking it first would not show
        // a switch. Each click in this order changes the page.
        for (int page : new int[]{0, 1, 3, 4, 2}) {
            activity.findViewById(buttons[page]).performClick();
            // Idling lets posted page changes run before the pager is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, pager.getCurrentItem());
        }
    }

    /** Click sounds: each tab button plays its own sound, 1..5, when clicked. */
    @Test
    public void tabButtonsPlayTheirClickSounds() throws Exception {
        TabActivity activity = Robolectric.buildActivity(TabActivity.class).setup().get();
        // The static field is read reflectively and cast to SoundPool so its shadow can report
        // what was played.
        Field field = KaDaApplication.class.getDeclaredField("sp");
        field.setAccessible(true);
        SoundPool sp = (SoundPool) field.get(null);
        int[] buttons = {R.id.UserHomeBtn, R.id.ListenBtn, R.id.HomeBtn, R.id.SearchBtn, R.id.SettingBtn};
        int[] sounds = {R.raw.music1, R.raw.music2, R.raw.music3, R.raw.music4, R.raw.music5};
        for (int i = 0; i < buttons.length; i++) {
            // Clearing before each click means only that click's sound can satisfy the check.
            shadowOf(sp).clearPlayed();
            activity.findViewById(buttons[i]).performClick();
            assertTrue("tab " + i + " plays music" + (i + 1), shadowOf(sp).wasResourcePlayed(sounds[i]));
        }
    }

    /** One back shows the hint and stays; a second within 2 s exits; after 2 s the count starts again. */
    @Test
    public void doubleBackWithinTwoSecondsExits() throws Exception {
        TabActivity activity = Robolectric.buildActivity(TabActivity.class).setup().get();
        // The hint is a fixed prefix followed by the app name from resources.
        String hint = "再按一次退出" + activity.getString(R.string.app_name);

        activity.onBackPressed();
        assertEquals(hint, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Moving the clock 2100 ms puts it 100 ms past the two-second window, so the next back
        // press starts a new count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // Resetting toasts ensures the next assertion sees a newly shown hint, not the earlier
        // one.
        ShadowToast.reset();
        activity.onBackPressed();
        assertEquals("the window has passed: the hint again", hint, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // This press comes within the window opened by the previous one, so the activity finishes.
        activity.onBackPressed();
        assertTrue("a second back within the window exits", activity.isFinishing());
    }
}
