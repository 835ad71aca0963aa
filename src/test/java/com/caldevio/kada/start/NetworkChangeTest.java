/*
 * Checks that the system connectivity broadcast is re-sent as the local network_changed broadcast,
 * with the connection state as an extra. It also checks that a token which expires while offline
 * is renewed once the network comes back. The test clears NetworkReceiver's static receiver and
 * launches TabActivity until the device is authorised. It then listens locally, switches the
 * shadow ConnectivityManager to no network, and posts AuthTokenExpiredEvent. Finally it restores a
 * connected Wi-Fi network and waits for a new cookie.
 */
package com.caldevio.kada.start;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.caldevio.core.service.AuthService;
import com.caldevio.kada.AppRun;
import com.caldevio.kada.receiver.NetworkReceiver;
import com.caldevio.kada.ui.activity.TabActivity;
import com.caldevio.utils.PrefsManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Connectivity changes reach the app's parts as the local broadcast network_changed. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeTest {

    @BeforeClass
    public static void server() throws Exception {
        AppRun.startServer();
    }

    @Test
    public void networkBackReauthorisesATokenThatExpiredOffline() throws Exception {
        // One receiver per process: drop the one an earlier test's application registered.
        Field field = NetworkReceiver.class.getDeclaredField("sReceiver");
        field.setAccessible(true);
        field.set(null, null);
        final AuthService auth = AuthService.getInstance();
        Robolectric.buildActivity(TabActivity.class).setup();
        // The test waits for authorisation first so that the later expiry has a session and cookie
        // to clear.
        assertTrue(AppRun.idleUntil(auth::isAuthorized, 10000));

        final List<Boolean> seen = new ArrayList<>();
        Context app = RuntimeEnvironment.getApplication();
        // Each local broadcast appends its state extra in arrival order. The default true counts a
        // broadcast with no extra as connected.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getBooleanExtra(NetworkReceiver.EXTRA_NETWORK_STATE, true));
            }
        }, new IntentFilter("com.caldevio.kada.network_changed"));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network means offline. The main looper is idled so the receiver handles
        // this before the token expires.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // the token expires while there is no network: nothing can be fetched
        EventBus.getDefault().post(new AuthService.AuthTokenExpiredEvent());
        AppRun.settle(300);
        // With no network, the expiry leaves the device unauthorised and the stored cookie empty
        // rather than fetching a new one.
        assertFalse(auth.isAuthorized());
        assertEquals("", PrefsManager.getInstance().getString(AuthService.PREFERENCE_AUTH_COOKIE));

        // A connected Wi-Fi network (subtype 0, available) is what the receiver should report as
        // back online.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue("authorised again once the network is back", AppRun.idleUntil(() -> auth.isAuthorized()
                && PrefsManager.getInstance().getString(AuthService.PREFERENCE_AUTH_COOKIE).length() > 0, 10000));
        // Exactly two broadcasts, offline then online; a repeated or missing one fails this.
        assertEquals(Arrays.asList(false, true), seen);
    }
}
