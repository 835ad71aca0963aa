package com.caldevio.kada;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldevio.core.model.BookInfo;
import com.caldevio.core.model.StoryInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * How the start and the tests run the app: the backend replacement on loopback, the setting that
 * points the app at it, and helpers that let the main looper run while background work goes on.
 */
public final class AppRun {

    private static String sUrl;

    private AppRun() {
    }

    /** Starts the backend replacement once per JVM and points the app at it. */
    public static synchronized String startServer() throws Exception {
        if (sUrl == null) {
            sUrl = new BackendServer(0).start();
            System.setProperty("backend.url", sUrl);
        }
        // Robolectric's MediaPlayer needs media info for each data source: the host's part.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
        return sUrl;
    }

    /** The device on Wi-Fi (medal pictures and sounds are fetched only there). */
    public static void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until the condition holds or the time is up; returns the last answer. */
    public static boolean idleUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
    }

    /** Like idleUntil, but the main looper's clock moves on too (50 ms a step), so delays and animations run. */
    public static boolean advanceUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        return idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        }, timeoutMs);
    }

    /** Lets the main looper and background work run for a while. */
    public static void settle(long ms) throws Exception {
        idleUntil(() -> false, ms);
    }

    /** A finger drawn across the screen (a tap when both points are the same): the events go to the window at screen coordinates. */
    public static void drag(Activity activity, float x0, float y0, float x1, float y1) {
        View window = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            float f = Math.min(i, 2) / 2f;
            MotionEvent e = MotionEvent.obtain(t, t + 50 * i, actions[i], x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, 0);
            window.dispatchTouchEvent(e);
            e.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The parent gate's star drawn, from the middle of the screen, the way its prompt asks (左边, 右边 or 上边). */
    public static void passParentGate(Activity activity) {
        String prompt = ((TextView) activity.findViewById(R.id.gesture_text)).getText().toString();
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        float toX = w / 2f, toY = h / 2f;
        if (prompt.endsWith("左边")) {
            toX = 0;
        } else if (prompt.endsWith("右边")) {
            toX = w;
        } else {
            assertTrue(prompt, prompt.endsWith("上边"));
            toY = 0;
        }
        drag(activity, w / 2f, h / 2f, toX, toY);
    }

    /** The texts on screen under a view, each as "id: text", and the books and stories its cells show. */
    public static List<String> visibleTexts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : idName(view);
        Object book = view.getTag(R.id.home_list_book_info);
        if (book instanceof BookInfo) {
            out.add(id + " book: " + ((BookInfo) book).getName());
        }
        Object story = view.getTag(R.id.listen_list_book_info);
        if (story instanceof StoryInfo) {
            out.add(id + " story: " + ((StoryInfo) story).getName());
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(id + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "#" + Integer.toHexString(view.getId());
        }
    }

    /** Draws the view into a PNG file. */
    public static File screenshot(View view, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
