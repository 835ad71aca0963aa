package com.caldevio.kada.start;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.caldevio.core.service.DailyUpdateService;
import com.caldevio.kada.AppRun;
import com.caldevio.kada.R;
import com.caldevio.kada.ui.activity.TabActivity;
import com.caldevio.kada.ui.activity.WelcomeActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The daily remote config, the launch advert it names and the launch screen that shows it. */
@RunWith(RobolectricTestRunner.class)
public class DailyUpdateTest {

    private static byte[] sAd;

    @BeforeClass
    public static void server() throws Exception {
        String base = AppRun.startServer();
        try (InputStream in = new URL(base + "media/ad/launch.png").openStream()) {
            sAd = in.readAllBytes();
        }
    }

    private static boolean adSaved() throws Exception {
        File ad = new File(DailyUpdateService.getAdFilePath());
        return ad.isFile() && Arrays.equals(sAd, Files.readAllBytes(ad.toPath()));
    }

    /** Launches the launch screen and lets it pass to the main screen; returns what it showed. */
    private static Drawable launch() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Drawable shown = ((ImageView) welcome.findViewById(R.id.image)).getDrawable();
        assertTrue(AppRun.advanceUntil(welcome::isFinishing, 10000));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(TabActivity.class, next).setup();
        return shown;
    }

    /**
     * The first start shows the welcome picture, then the main screen, which keeps the config in daily.dat
     * and downloads the advert to daily/ad.jpg; the next start shows that advert.
     */
    @Test
    public void launchScreenShowsTheAdvertOnceDownloaded() throws Exception {
        new File(DailyUpdateService.getAdFilePath()).delete();
        assertEquals(R.drawable.welcome, shadowOf(launch()).getCreatedFromResId());
        assertTrue("ad.jpg holds the server's advert", AppRun.idleUntil(DailyUpdateTest::adSaved, 10000));
        File daily = new File(DailyUpdateService.dailyFilePath());
        assertTrue(AppRun.idleUntil(daily::isFile, 5000));
        String config = new String(Files.readAllBytes(daily.toPath()), StandardCharsets.UTF_8);
        assertTrue(config, config.contains("20240601") && config.contains("updateLaunchADForAndroid"));

        Bitmap shown = ((BitmapDrawable) launch()).getBitmap();
        Bitmap ad = BitmapFactory.decodeByteArray(sAd, 0, sAd.length);
        assertEquals(ad.getWidth() + "x" + ad.getHeight(), shown.getWidth() + "x" + shown.getHeight());
    }

    /** Rule: an unchanged config with its advert file gone downloads the advert again. */
    @Test
    public void unchangedConfigWithoutTheAdvertDownloadsItAgain() throws Exception {
        launch();
        assertTrue(AppRun.idleUntil(DailyUpdateTest::adSaved, 10000));
        assertTrue(AppRun.idleUntil(() -> new File(DailyUpdateService.dailyFilePath()).isFile(), 5000));
        assertTrue(new File(DailyUpdateService.getAdFilePath()).delete());
        AppRun.settle(200);
        DailyUpdateService.getInstance().initialize();
        assertTrue("downloaded again", AppRun.idleUntil(DailyUpdateTest::adSaved, 10000));
    }
}
