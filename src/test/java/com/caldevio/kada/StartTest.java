package com.caldevio.kada;

import com.caldevio.kada.ui.activity.TabActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * The start: the backend replacement on loopback, the app pointed at it, the launcher activity
 * launched; prints what the screen shows and saves target/start.png.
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
        ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class).setup();
        final TabActivity activity = controller.get();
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
