/*
 * Maintains device-level authorization: a server-issued identifier and a session cookie, both
 * cached in preferences, plus an authorized flag. initialize starts a background task that fetches
 * an identifier if none is stored, then requests an auth token unless a cookie is already held.
 * The task then posts a success or failure event through the main handler. Reconnect broadcasts
 * restart the task, and token-expiry and logout events restart it after clearing the credentials.
 */
package com.caldevio.core.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.android.volley.error.VolleyError;
import com.android.volley.misc.AsyncTask;
import com.android.volley.toolbox.RequestFuture;
import com.caldevio.KaDaApplication;
import com.caldevio.core.request.GetUserAuthTokenRequest;
import com.caldevio.core.request.GetUserSequenceRequest;
import com.caldevio.kada.settings.Settings;
import com.caldevio.utils.Md5Util;
import com.caldevio.utils.NetworkUtils;
import com.caldevio.utils.PrefsManager;
import com.caldevio.utils.TimeUtil;

import de.greenrobot.event.EventBus;

import java.util.concurrent.ExecutionException;

public class AuthService extends BaseService {

    /**
     * Preference keys under which the cookie and identifier persist; the constructor reloads both
     * from them.
     */
    public static final String PREFERENCE_AUTH_COOKIE = "com.caldevio.auth.cookie";
    public static final String PREFERENCE_AUTH_IDENTIFIER = "com.caldevio.auth.identifier";
    public static final String TAG = AuthService.class.getName();
    
    private static AuthService sInstance = null;
    /**
     * Synchronized so two first calls cannot construct two instances, each of which would register
     * its own receiver and EventBus subscription.
     */
    public synchronized static AuthService getInstance(){
        if (sInstance == null){
            sInstance = new AuthService();
            
        }
        return sInstance;
    }
    
    private String cookieFromResponse;
    private String identifier;
    private boolean isAuthorized = false;
    /**
     * Volatile because the background task clears it while other threads read it to avoid starting
     * a second sync.
     */
    private volatile boolean isSyncingWithServer = false;

    BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only a reconnect while unauthorized triggers a new attempt; a missing
            // network_state_key extra counts as connected.
            if (TextUtils.equals("com.caldevio.kada.network_changed", action)) {
                boolean connected = intent.getBooleanExtra("network_state_key", true);
                if (connected && !isAuthorized()){
                    AuthService.this.initialize();
                }
            }
        }
    };
    /**
     * Registers the network receiver and EventBus subscription, which recycle undoes, then
     * restores the cached credentials.
     */
    private AuthService() {
        KaDaApplication.registerLocalBroadcastReceiver(mNetworkReceiver, new IntentFilter("com.caldevio.kada.network_changed"));
        EventBus.getDefault().register(this);
        cookieFromResponse = PrefsManager.getInstance().getString(PREFERENCE_AUTH_COOKIE);
        identifier = PrefsManager.getInstance().getString(PREFERENCE_AUTH_IDENTIFIER);
    }
    
    @Override
    public void recycle() {
        super.recycle();
        KaDaApplication.unregisterLocalBroadcastReceiver(mNetworkReceiver);
        EventBus.getDefault().unregister(this);        
    }

    
    @Override
    public void initialize() {
        super.initialize();
        // Starts the background sync only when a network is available and no sync is flagged as
        // running; the task clears the flag when it ends.
        if (NetworkUtils.isNetworkAvailable(KaDaApplication.getInstance()) && isSyncingWithServer == false){
            isSyncingWithServer = true;
            new MyTask().execute();
        }
    }
    
    public class MyTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... params) {
            // Decision order: an ongoing user login counts as authorized. Otherwise, a missing
            // identifier fetches a new one, then a non-empty cookie counts as authorized and an
            // empty one requests a token. Example: identifier stored but cookie empty, so
            // authorize() runs.
            boolean isAuthroizedDone = false;
            if (UserService.getInstance().isLogining()){
                isAuthroizedDone = true;
            }else{
                if(getIdentifier() == null || getIdentifier().length() == 0){
                    // The old cookie is cleared so it is not paired with the new identifier;
                    // getUserSequence may supply a fresh cookie.
                    cookieFromResponse = "";
                    getUserSequence();
                }

                if (getCookieFromResponse() != null && getCookieFromResponse().length() != 0){
                    isAuthroizedDone = true;
                }else{
                    isAuthroizedDone = authorize();
                }
            }
           
            // Set before the event is posted so subscribers that call isAuthorized see the new
            // state.
            setAuthorized(isAuthroizedDone);
            postEvent(isAuthroizedDone ? new AuthorizedSuccessEvent():new AuthorizedFailedEvent());
            // Cleared last, so token-expiry events that arrive during the sync are ignored.
            isSyncingWithServer = false;
            return null;
        }
        
    }

    /**
     * Ignored while a sync runs. Otherwise, on the main thread, it drops the saved login, resets
     * identifier and cookie, and restarts authorization from scratch.
     */
    public void onEvent(AuthTokenExpiredEvent event) {
        if ( isSyncingWithServer == false ){
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    UserService.getInstance().deleteLoginFile();
                    UserService.getInstance().setIsLogining(false);
                    setAuthorized(false);
                    setIdentifier("");
                    setCookieFromResponse("");
                    AuthService.this.initialize();
                }
            });
        }
    }
    
    /**
     * A user login re-announces success without contacting the server.
     */
    public void onEvent(UserService.LoginEvent event) {
        postEvent(new AuthorizedSuccessEvent());
    }

    /**
     * Unlike token expiry, this clears state on the posting thread with no sync check; initialize
     * still refuses to start a second task.
     */
    public void onEvent(UserService.LogoutEvent event) {
        setAuthorized(false);
        setIdentifier("");
        setCookieFromResponse("");
        this.initialize();
    }
    
    public boolean isAuthorized() {
        synchronized (AuthService.this) {
            return isAuthorized;
        }
    }
    
    protected void setAuthorized(boolean flag) {
        synchronized (AuthService.this) {
            isAuthorized = flag;
        }
    }
    
    /**
     * Null or empty values change only the field, so an earlier stored identifier stays in
     * preferences after a reset to "".
     */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
        if (identifier != null && identifier.length()>0){
            PrefsManager.getInstance().putString(PREFERENCE_AUTH_IDENTIFIER, identifier);
        }
    }

    public String getIdentifier() {
        return this.identifier;
    }

    
    public void setCookieFromResponse(String cookieFromResponse) {
        this.cookieFromResponse = cookieFromResponse;
        // Unlike setIdentifier, an empty string is persisted, so clearing the cookie also clears
        // the stored one.
        if (cookieFromResponse != null){
            PrefsManager.getInstance().putString(PREFERENCE_AUTH_COOKIE, cookieFromResponse);
        }
    }
    
    public String getCookieFromResponse() {
        return this.cookieFromResponse;
    }
    
    /**
     * Blocks on a future, so it must run off the main thread, as MyTask runs it. It signs the
     * IMEI, writes the identifier and cookie to the fields at once for the task's next check, and
     * persists them via the main handler. Failures return "".
     */
    protected String getUserSequence() {
        String identifier = "";
        RequestFuture<String> future = RequestFuture.newFuture();
        GetUserSequenceRequest request = new GetUserSequenceRequest(buildClientSecretText(KaDaApplication.getIMEI()), future);
        KaDaApplication.getInstance().addToRequestQueue(request);
        try {
            identifier = future.get2();
            final String fidentifier = identifier;
            final String cookie = request.getResponseCookie();
            AuthService.this.identifier = identifier;
            AuthService.this.cookieFromResponse = cookie;
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (fidentifier != null && fidentifier.length() > 0){
                        AuthService.getInstance().setIdentifier(fidentifier);
                    }else{
                        AuthService.getInstance().setIdentifier("");
                    }
                    if (cookie != null && cookie.length() > 0){
                        AuthService.getInstance().setCookieFromResponse(cookie);
                    }else{
                        AuthService.getInstance().setCookieFromResponse("");
                    }
                }
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (VolleyError e) {
            e.printStackTrace();
        }
        return identifier;
    }
    
    /**
     * Also blocking: it exchanges the signed identifier for a token and treats any completed
     * future as success. It keeps the response cookie, and on any failure it prints the stack
     * trace and returns false.
     */
    protected boolean authorize() {
        boolean isAuthorized = false;
        RequestFuture<Void> future = RequestFuture.newFuture();
        GetUserAuthTokenRequest request = new GetUserAuthTokenRequest(buildClientSecretText(getIdentifier()), future);
        KaDaApplication.getInstance().addToRequestQueue(request);
        try {
            future.get2();
            isAuthorized = true;
            final String cookie = request.getResponseCookie();
            AuthService.this.cookieFromResponse = cookie;
            
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (cookie != null && cookie.length() > 0){
                        AuthService.getInstance().setCookieFromResponse(cookie);
                    }else{
                        AuthService.getInstance().setCookieFromResponse("");
                    }
                }
            });
            // Records an addnewuser habit when the recorded run count is below 1.
            if (Settings.getInstance().getRunTimes() < 1) {
                UserHabitService.getInstance().track(UserHabitService.newUserHabit("", "addnewuser", TimeUtil.currentTime()));
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (VolleyError e) {
            e.printStackTrace();
        }
        return isAuthorized;
    }

    /**
     * Returns "" for a null or empty identifier or a first hash of 16 characters or fewer.
     * Otherwise it returns MD5 of the last 16 characters of MD5(identifier), then ";", then the
     * identifier. For a 32-character first hash, characters 16 to 31 are hashed again.
     */
    public String buildClientSecretText(String identifier) {
        String clientSecretText = "";
        String signature = "";
        if (identifier != null && identifier.length() > 0) {
            signature = Md5Util.getStringMD5(identifier);
            if (signature != null && signature.length() > 16) {
                String signature2 = signature.substring(signature.length() - 16);
                signature = Md5Util.getStringMD5(signature2);
                clientSecretText = signature + ";" + identifier;
            }
        }
        return clientSecretText;
    }

    
    /**
     * Success and failure events are posted through the main handler, while token expiry is
     * received here to reset credentials.
     */
    public static class AuthorizedSuccessEvent{
    }
    
    public static class AuthorizedFailedEvent{
    }
    
    public static class AuthTokenExpiredEvent{
    }
    
}
