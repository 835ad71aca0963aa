/*
 * Tests device authorisation against a local server, and how BaseRequest reads a reply's envelope
 * and its cookies. Two tests run real flows in AuthService. The first launches TabActivity and
 * waits for an AuthorizedSuccessEvent and a stored cookie. The second feeds a 401 envelope and
 * waits for a fresh cookie. The other two tests push prepared bodies through the request's own
 * parse step, using the parse and envelope helpers, so no network is involved. The flow tests
 * reset the login flag, identifier and cookie they depend on before starting, since those live in
 * shared singletons.
 */
package com.caldevio.kada.start;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.caldevio.KaDaApplication;
import com.caldevio.core.request.BaseRequest;
import com.caldevio.core.request.GetUserSequenceRequest;
import com.caldevio.core.request.UserHabitRequest;
import com.caldevio.core.service.AuthService;
import com.caldevio.core.service.UserService;
import com.caldevio.kada.AppRun;
import com.caldevio.kada.ui.activity.TabActivity;
import com.caldevio.utils.PrefsManager;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Device authorisation and the session cookie; BaseRequest's envelope codes and cookie parsing. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    /**
     * Runs once before any test so that the launched activity and the reauthorisation have a
     * server to reach; the returned base URL is not needed here.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppRun.startServer();
    }

    /** Counts AuthorizedSuccessEvent posts. */
    public static class AuthEvents {
        /**
         * volatile because the polling condition in idleUntil reads it while onEvent may be called
         * from whichever thread posts the event.
         */
        public volatile int success;

        /**
         * greenrobot EventBus finds handlers by the method name onEvent and its parameter type, so
         * renaming this method or changing its parameter stops the counting.
         */
        public void onEvent(AuthService.AuthorizedSuccessEvent event) {
            success++;
        }
    }

    /** A device not signed in gets a sequence from the server; its identifier and cookie are stored and sent. */
    @Test
    public void startAuthorisesTheDeviceAndStoresTheCookie() throws Exception {
        // The login flag, the in-memory identifier and cookie, and the stored identifier are all
        // emptied so that startup sees an unauthorised device and has to ask the server.
        final AuthService auth = AuthService.getInstance();
        UserService.getInstance().setIsLogining(false);
        auth.setIdentifier("");
        auth.setCookieFromResponse("");
        PrefsManager.getInstance().putString(AuthService.PREFERENCE_AUTH_IDENTIFIER, "");
        final AuthEvents events = new AuthEvents();
        // Registered before the activity is built, so an event posted during setup is not missed.
        EventBus.getDefault().register(events);
        try {
            Robolectric.buildActivity(TabActivity.class).setup();
            // Both conditions are polled together for up to 10000 ms, because the event and the
            // stored cookie need not appear at the same moment.
            assertTrue("authorised", AppRun.idleUntil(() -> events.success > 0
                    && PrefsManager.getInstance().getString(AuthService.PREFERENCE_AUTH_COOKIE).length() > 0, 10000));
        } finally {
            // Unregistering in finally keeps this subscriber from counting events in later tests,
            // even when the wait fails.
            EventBus.getDefault().unregister(events);
        }
        // the server names the device after its id and opens a session for it
        String identifier = "A" + Integer.toHexString(KaDaApplication.getIMEI().hashCode());
        assertTrue(auth.isAuthorized());
        // The expected identifier is "A" followed by the hex of the IMEI string's hashCode; for
        // example, a hashCode of 255 gives "Aff".
        assertEquals(identifier, PrefsManager.getInstance().getString(AuthService.PREFERENCE_AUTH_IDENTIFIER));
        String cookie = PrefsManager.getInstance().getString(AuthService.PREFERENCE_AUTH_COOKIE);
        // Trimmed because a joined cookie can begin with a space, as the cookie-parsing test below
        // shows for " sid=abc; uid=7".
        assertEquals("sid=anon_" + identifier, cookie.trim());
        // every later request carries it
        Map<String, String> headers = new UserHabitRequest(null, null).getHeaders();
        // Compared without trimming: the Cookie header must carry the stored value exactly.
        assertEquals(cookie, headers.get("Cookie"));
        assertTrue(headers.get("RDI").contains("AV=" + KaDaApplication.APP_VERSION));
    }

    /** A 401 reply posts AuthTokenExpiredEvent; the service drops the stale cookie and authorises again. */
    @Test
    public void replyCode401ReauthorisesWithAFreshCookie() throws Exception {
        final AuthService auth = AuthService.getInstance();
        UserService.getInstance().setIsLogining(false);
        // A stale value is planted first so the wait below can tell a renewed cookie apart from
        // it.
        auth.setCookieFromResponse("sid=stale");
        Response<?> reply = parse(new GetUserSequenceRequest("", null), envelope(401, "\"未授权\"", "null"), null);
        assertFalse(reply.isSuccess());
        assertEquals("需要重新授权，请重试", reply.error.getMessage());
        // Reauthorisation happens asynchronously. "sid=stale" never starts with "sid=anon_", so
        // this passes only once the server's new cookie has replaced it.
        assertTrue("a fresh cookie", AppRun.idleUntil(() -> {
            String c = PrefsManager.getInstance().getString(AuthService.PREFERENCE_AUTH_COOKIE);
            return c != null && c.trim().startsWith("sid=anon_") && auth.isAuthorized();
        }, 10000));
        assertEquals(PrefsManager.getInstance().getString(AuthService.PREFERENCE_AUTH_COOKIE), auth.getCookieFromResponse());
    }

    /** BaseRequest: 200 hands data to parseJson; other codes fail with data's text, else msg, and the code; no body fails. */
    @Test
    public void envelopeCodesGiveDataOrErrors() throws Exception {
        // Code 200 returns the data text as the result and ignores msg.
        Response<?> ok = parse(new GetUserSequenceRequest("", null), envelope(200, "\"\"", "\"A12\""), null);
        assertTrue(ok.isSuccess());
        assertEquals("A12", ok.result);

        // For a code other than 200, a non-null data text becomes the error message ahead of msg,
        // and the envelope code is kept on the error.
        Response<?> withData = parse(new GetUserSequenceRequest("", null), envelope(406, "\"该手机号已注册\"", "\"请直接登录\""), null);
        assertFalse(withData.isSuccess());
        assertEquals("请直接登录", withData.error.getMessage());
        assertEquals(406, withData.error.getCode());

        // With data null, msg becomes the error message.
        Response<?> msgOnly = parse(new GetUserSequenceRequest("", null), envelope(400, "\"请求参数错误\"", "null"), null);
        assertEquals("请求参数错误", msgOnly.error.getMessage());
        assertEquals(400, msgOnly.error.getCode());

        // An empty body produces a fixed error message; no code is checked in this case.
        Response<?> empty = parse(new GetUserSequenceRequest("", null), new byte[0], null);
        assertFalse(empty.isSuccess());
        assertEquals("服务器异常", empty.error.getMessage());
    }

    /**
     * BaseRequest cookies: the auth requests join every "Set-Cookie" value up to its ';'; a value with no ';' is
     * skipped; without header lines the header map is read; other requests record no cookie.
     */
    @Test
    public void setCookieLinesAreParsedOnlyForAuthRequests() throws Exception {
        // A success envelope, so parsing itself succeeds and only the cookie handling differs
        // between the three requests.
        byte[] body = envelope(200, "\"\"", "\"A1\"");
        // Of the three Set-Cookie lines, the middle one has no ';' and is expected to be dropped.
        Header[] lines = {
                new BasicHeader("Content-Type", "application/json; charset=UTF-8"),
                new BasicHeader("Set-Cookie", "sid=abc; Path=/"),
                new BasicHeader("Set-Cookie", "nosemicolon=1"),
                new BasicHeader("Set-Cookie", "uid=7; Path=/; HttpOnly")};
        GetUserSequenceRequest auth = new GetUserSequenceRequest("", null);
        parse(auth, body, lines);
        // Trace: "sid=abc; Path=/" is cut to "sid=abc" and "uid=7; Path=/; HttpOnly" to "uid=7".
        // The joined result starts with a space, with "; " between the parts.
        assertEquals(" sid=abc; uid=7", auth.getResponseCookie());

        GetUserSequenceRequest fromMap = new GetUserSequenceRequest("", null);
        // With null header lines, the only cookie left is the header map's single "sid=abc;
        // Path=/", which gives "sid=abc" with no leading space.
        parse(fromMap, body, null);
        assertEquals("sid=abc", fromMap.getResponseCookie());

        // The same lines given to a UserHabitRequest leave its response cookie empty.
        UserHabitRequest other = new UserHabitRequest(null, null);
        parse(other, body, lines);
        assertEquals("", other.getResponseCookie());
    }

    /**
     * msg and data are spliced in as raw JSON, so callers pass quoted strings or null.
     */
    private static byte[] envelope(int code, String msg, String data) {
        return ("{\"code\":" + code + ",\"msg\":" + msg + ",\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8);
    }

    /** Runs the request's own parse step on a reply (the header map holds one Set-Cookie). */
    private static Response<?> parse(BaseRequest<?> request, byte[] body, Header[] lines) throws Exception {
        // The map always holds one Set-Cookie value, so the map fallback has something to read
        // when lines is null.
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=UTF-8");
        headers.put("Set-Cookie", "sid=abc; Path=/");
        // parseNetworkResponse is looked up on Volley's Request, where it is declared as
        // non-public. Method.invoke still dispatches to the subclass's override.
        Method m = Request.class.getDeclaredMethod("parseNetworkResponse", NetworkResponse.class);
        m.setAccessible(true);
        // The HTTP status is always 200; the outcome depends only on the envelope code in the body
        // and on the headers.
        return (Response<?>) m.invoke(request, new NetworkResponse(200, body, headers, lines));
    }
}
