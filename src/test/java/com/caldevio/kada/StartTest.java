package com.caldevio.kada;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.caldevio.kada.ui.activity.TabActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the backend replacement on loopback, the app pointed at it, the launcher activity
 * launched and passing to the main screen; prints what the screen shows and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @BeforeClass
    public static void server() throws Exception {
        AppRun.startServer();
    }

    @Test
    public void startShowsThePictureBookTabWithTheServersBooks() throws Exception {
        // the launcher activity the manifest names shows the launch screen, then passes to the main screen
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final Activity welcome = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        System.out.println("== Launcher: " + launch.getComponent().getClassName());
        assertTrue("the launch screen passes on", AppRun.advanceUntil(welcome::isFinishing, 10000));
        final TabActivity activity = Robolectric.buildActivity(TabActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
        boolean loaded = AppRun.idleUntil(() -> AppRun.visibleTexts(activity.getWindow().getDecorView()).toString().contains("book: 小熊过河"), 30000);
        AppRun.settle(1500);
        List<String> texts = AppRun.visibleTexts(activity.getWindow().getDecorView());
        System.out.println("== The screen shows:");
        for (String text : texts) {
            System.out.println("   " + text);
        }
        System.out.println("== Screenshot: " + AppRun.screenshot(activity.getWindow().getDecorView(), "target/start.png"));
        assertTrue("the picture-book tab shows the server's books: " + texts, loaded);
    }
}
