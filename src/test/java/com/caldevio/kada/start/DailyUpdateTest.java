package com.caldevio.kada.start;

import com.caldevio.core.service.DailyUpdateService;
import com.caldevio.kada.AppRun;
import com.caldevio.kada.ui.activity.TabActivity;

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

import static org.junit.Assert.assertTrue;

/** J05: the daily remote config and the launch advert it names. */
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

    /** J05: the start fetches the config, keeps it in daily.dat and downloads the advert to daily/ad.jpg. */
    @Test
    public void startFetchesConfigAndDownloadsTheAdvert() throws Exception {
        Robolectric.buildActivity(TabActivity.class).setup();
        assertTrue("ad.jpg holds the server's advert", AppRun.idleUntil(DailyUpdateTest::adSaved, 10000));
        File daily = new File(DailyUpdateService.dailyFilePath());
        assertTrue(AppRun.idleUntil(daily::isFile, 5000));
        String config = new String(Files.readAllBytes(daily.toPath()), StandardCharsets.UTF_8);
        assertTrue(config, config.contains("20240601") && config.contains("updateLaunchADForAndroid"));
        assertTrue(DailyUpdateService.getInstance().currentADFile() != null);
    }

    /** J05 rule: an unchanged config with its advert file gone downloads the advert again. */
    @Test
    public void unchangedConfigWithoutTheAdvertDownloadsItAgain() throws Exception {
        DailyUpdateService service = DailyUpdateService.getInstance();
        service.initialize();
        assertTrue(AppRun.idleUntil(DailyUpdateTest::adSaved, 10000));
        assertTrue(AppRun.idleUntil(() -> new File(DailyUpdateService.dailyFilePath()).isFile(), 5000));
        assertTrue(new File(DailyUpdateService.getAdFilePath()).delete());
        AppRun.settle(200);
        service.initialize();
        assertTrue("downloaded again", AppRun.idleUntil(DailyUpdateTest::adSaved, 10000));
    }
}
