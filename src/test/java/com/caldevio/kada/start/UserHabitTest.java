/*
 * Tests that tracked user habits are uploaded in batches of 20, and that rows not sent stay
 * stored. The recordUploads helper replaces the app's Volley queue with one whose network decodes
 * every UserHabitRequest's habits field into mBatches. That network can also answer one chosen
 * upload with an error envelope, and passes everything else to a real HurlStack network. fillTo
 * seeds the tracking table through TrackingHelper.save. JUnit creates a new test instance per test
 * method, so mBatches starts empty in each test.
 */
package com.caldevio.kada.start;

import com.android.volley.ApplicationController;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.caldevio.KaDaApplication;
import com.caldevio.core.db.DatabaseManager;
import com.caldevio.core.request.UserHabitRequest;
import com.caldevio.core.service.AuthService;
import com.caldevio.core.service.UserHabitService;
import com.caldevio.core.tracking.TrackingHelper;
import com.caldevio.kada.AppRun;
import com.caldevio.kada.R;
import com.caldevio.kada.ui.activity.TabActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Tracked behaviour is uploaded in batches of 20; what was not sent is kept. */
@RunWith(RobolectricTestRunner.class)
public class UserHabitTest {

    /** The habits of each upload the app sent, in order. */
    private final List<JsonArray> mBatches = Collections.synchronizedList(new ArrayList<JsonArray>());

    /**
     * The server receives the uploads that pass through the recording queue.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppRun.startServer();
    }

    /** With 44 stored, the next tracked tab switch uploads them to the server in batches of 20. */
    @Test
    public void trackedTabSwitchUploadsInBatchesOfTwenty() throws Exception {
        DatabaseManager.getInstance().recycle();
        TabActivity activity = Robolectric.buildActivity(TabActivity.class).setup().get();
        // Recording starts only after authorisation and a 300 ms settle, so batches sent by
        // start-up itself are less likely to land in mBatches.
        assertTrue(AppRun.idleUntil(() -> AuthService.getInstance().isAuthorized(), 10000));
        AppRun.settle(300);
        // failAt 0 never equals a batch count, since the count is at least 1 when compared, so
        // every upload goes through.
        recordUploads(0);
        fillTo(44);

        // Switching to the search tab is tracked, and that tracking starts the upload of the
        // stored rows.
        activity.findViewById(R.id.SearchBtn).performClick();
        assertTrue(AppRun.idleUntil(() -> UserHabitService.getInstance().isSyncedWithServerDone(), 10000));
        AppRun.settle(300);
        // the tab switch's own row is written on the db thread and may be left for the next upload
        List<Integer> sizes = sizes();
        int sent = 0;
        for (int size : sizes) {
            sent += size;
        }
        // 44 rows split into 20, 20 and a third batch of the rest: 4 rows, or 5 if the tab
        // switch's row made it in.
        assertEquals(Arrays.asList(20, 20), sizes.subList(0, 2));
        assertEquals(3, sizes.size());
        // 45 is the 44 seeded rows plus the tab switch's own row; every one must have been either
        // sent or still counted in the table.
        assertEquals("every row sent or still stored", 45, sent + DatabaseManager.getInstance().trackingDB().count(4));
        // Either exactly the 44 seeded rows went out, or the tab switch's row was among those
        // sent.
        assertTrue(mBatches.toString(), sent == 44 || mBatches.toString().contains("\"name\":\"clickmainsearch\""));
    }

    /** Rule: when a batch fails, the upload stops and that batch and the ones after it are stored again. */
    @Test
    public void failedBatchAndTheRestAreStoredAgain() throws Exception {
        DatabaseManager.getInstance().recycle();
        AuthService.getInstance().initialize();
        assertTrue(AppRun.idleUntil(() -> AuthService.getInstance().isAuthorized(), 10000));
        AppRun.settle(300);
        // The second upload gets the error envelope.
        recordUploads(2);
        fillTo(44);

        // Trace with 45 rows: batch one of 20 succeeds, batch two of 20 fails, and the last 5 are
        // never sent. That leaves 20 + 5 = 25 stored.
        UserHabitService.getInstance().track(UserHabitService.newUserHabit("", "lasthabit", "2024-06-01 10:00:00"));
        assertTrue(sizes() + " stored: " + DatabaseManager.getInstance().trackingDB().count(4),
                AppRun.idleUntil(() -> DatabaseManager.getInstance().trackingDB().count(4) == 25, 10000));
        assertEquals("no upload after the failed one", Arrays.asList(20, 20), sizes());
        // The rows read back must be exactly the 25 the failure left.
        List<TrackingHelper.UserHabitInfo> kept = TrackingHelper.loadUserHabitInfo(-1);
        assertEquals(25, kept.size());
        Set<String> keptNames = new HashSet<>();
        for (TrackingHelper.UserHabitInfo habit : kept) {
            keptNames.add(habit.getName());
        }
        // Names from the first batch that start with "habit" must be gone, and every name from the
        // failed second batch must be kept.
        for (int i = 0; i < 20; i++) {
            String sent = name(mBatches.get(0), i);
            assertFalse("sent, not kept", sent.startsWith("habit") && keptNames.contains(sent));
            assertTrue("failed, kept", keptNames.contains(name(mBatches.get(1), i)));
        }
    }

    private static String name(JsonArray batch, int i) {
        return batch.get(i).getAsJsonObject().get("name").getAsString();
    }

    private List<Integer> sizes() {
        List<Integer> out = new ArrayList<>();
        for (JsonArray batch : mBatches) {
            out.add(batch.size());
        }
        return out;
    }

    /** Stores habits until the table holds n. */
    private static void fillTo(final int n) throws Exception {
        // Only missing rows are added, named from the current count. For example, with 3 stored
        // and n = 44, habit3 through habit43 are saved.
        long have = DatabaseManager.getInstance().trackingDB().count(4);
        assertTrue("at most " + n + " stored before: " + have, have <= n);
        for (long i = have; i < n; i++) {
            TrackingHelper.save(UserHabitService.newUserHabit("", "habit" + i, "2024-06-01 09:00:00"));
        }
        // Saves land asynchronously, so the count is polled until it reaches n.
        assertTrue(AppRun.idleUntil(() -> DatabaseManager.getInstance().trackingDB().count(4) == n, 5000));
    }

    /**
     * Puts a queue that records each habit upload in front of the app's network; upload number
     * failAt (1-based, 0 = none) gets the server's error envelope instead of going out.
     */
    private void recordUploads(final int failAt) throws Exception {
        // Requests that are not habit uploads, and uploads that are not failed, go to the server
        // through this network.
        final Network real = new BasicNetwork(new HurlStack());
        RequestQueue queue = new RequestQueue(null, request -> {
            if (request instanceof UserHabitRequest) {
                String body = new String(request.getBody(), StandardCharsets.UTF_8);
                // Everything after the first "habits=" up to the end of the body is URL-decoded as
                // a JSON array, so the habits field is expected to come last.
                String habits = URLDecoder.decode(body.substring(body.indexOf("habits=") + 7), StandardCharsets.UTF_8);
                mBatches.add(JsonParser.parseString(habits).getAsJsonArray());
                // The batch is added before this check, so failAt counts uploads from 1.
                if (mBatches.size() == failAt) {
                    // The HTTP status is 200, so the failure comes from the envelope's code 500 as
                    // BaseRequest reads it.
                    return new NetworkResponse(200, "{\"code\":500,\"msg\":\"服务器忙\",\"data\":null}".getBytes(StandardCharsets.UTF_8),
                            Collections.singletonMap("Content-Type", "application/json; charset=UTF-8"), null);
                }
            }
            return real.performRequest(request);
        });
        queue.start();
        // The application's private queue field is swapped by reflection. The old queue is stopped
        // first so its dispatchers stop taking requests.
        Field field = ApplicationController.class.getDeclaredField("mRequestQueue");
        field.setAccessible(true);
        RequestQueue old = (RequestQueue) field.get(KaDaApplication.getInstance());
        if (old != null) {
            old.stop();
        }
        field.set(KaDaApplication.getInstance(), queue);
    }
}
