/*
 * Controller for the app's own pages, with synchronous JS actions for version, device and login
 * state, sharing, login navigation, usage tracking and message counts. It registers with EventBus
 * on construction, and destroy must be called to unregister it. Sharing and login cannot answer at
 * once, so they set a token in AsyncBridgeManager and return null. The share listener or the
 * LoginEvent handler posts the reply later. Page URLs reported through WebviewLoadUrlEvent are
 * kept so that the login screen receives the page being shown.
 */
package com.caldevio.kada.jsbridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldevio.KaDaApplication;
import com.caldevio.core.model.MessageVO;
import com.caldevio.core.service.MessageService;
import com.caldevio.core.service.StoryService;
import com.caldevio.core.service.UserHabitService;
import com.caldevio.core.service.UserService;
import com.caldevio.kada.share.ShareProvider;
import com.caldevio.kada.ui.activity.RedirectActivity;
import com.caldevio.utils.FileUtils;
import com.caldevio.utils.TimeUtil;

import de.greenrobot.event.EventBus;

public class JsBridgeController extends BaseController{
    protected Activity mContext;
    protected WebView mWebView;
    /**
     * Bridge protocol version that getVersionCode hands to pages as the string "2".
     */
    public static final int VersionCode = 2;

    public JsBridgeController(Activity context, WebView webView) {
        super();
        this.mContext = context;
        this.mWebView = webView;
        setJavaScriptEnabled();
        EventBus.getDefault().register(this);
    }

    @Override
    public void destroy() {
        super.destroy(); 
        EventBus.getDefault().unregister(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setJavaScriptEnabled() {
        if (mWebView != null) {
            mWebView.getSettings().setJavaScriptEnabled(true);
        }
    }
    
    @ActionAnnotation(isAsyn = false)
    public ActionResult getVersionCode(String... args) {
        return new ActionResult(VersionCode+"");
    }

    @ActionAnnotation(isAsyn = false)
    public ActionResult getDeviceInfo(String... args) {
        return new ActionResult("{\"sys\": \"android\"}");
    }

    @ActionAnnotation(isAsyn = false)
    public ActionResult isLoggedIn(String... args) {
        return UserService.getInstance().isLogining() ? new ActionResult("1") : new ActionResult("0");
    }

    @ActionAnnotation(isAsyn = false)
    public ActionResult getCurrentUserInfo(String... args) {
        ActionResult result;
        if(UserService.getInstance().isLogining()) {
            String userInfo = UserService.getInstance().getCurrentUserInfo();
            result = new ActionResult(userInfo);
        }else {
            // Logged-out users get "{}" rather than an empty reply, which callHandler would treat
            // as deferred.
            result = new ActionResult("{}");
        }
        return result;
    }
    
    @ActionAnnotation(isAsyn = false)
    public ActionResult share(String... args) {
        // args[0] is a JSON share description; if it is missing, empty or unparseable, the action
        // answers "0" at once, because the exception is swallowed and control falls through.
        if(args != null && args.length > 0 && !TextUtils.isEmpty(args[0])) {
            String json = args[0];
            try {
                Gson gson = new Gson();
                ShareProvider.JsBridgeShareVO shareVO = gson.fromJson(json, new TypeToken<com.caldevio.kada.share.ShareProvider.JsBridgeShareVO>() {
                }.getType());
                if(shareVO != null) {
                    ShareProvider.share(mContext, shareVO, new ShareProvider.Listener() {
                        @Override
                        public void onComplete(boolean success) {
                            // The listener answers the pending JS callback through the
                            // "JsBridgeShare" token, with "1" on success and "0" otherwise.
                            AsyncBridgeManager.getInstance().post("JsBridgeShare",success ? new ActionResult("1") : new ActionResult("0"));
                        }
                    });
                    AsyncBridgeManager.getInstance().registToken("JsBridgeShare");
                    // onJsCall turns null into an empty reply, so callHandler registers the
                    // callback under the token set just above.
                    return null;
                }
            }catch (Exception e) {}
        }
        return new ActionResult("0");
    }
    
    private String url;
    
    /**
     * onEvent sets this after the first login event so that one navigation yields at most one
     * reply; navigateToLoginController resets it.
     */
    boolean isReloaded = false;
    
    @ActionAnnotation(isAsyn = false)
    public ActionResult navigateToLoginController(String... args) {
        isReloaded = false;
        if(args != null && args.length > 0 && !TextUtils.isEmpty(args[0])) {
            String arg = args[0];
            // The JSON in args[0] is appended to the openlogin URI, and the last page URL from
            // WebviewLoadUrlEvent is passed along; both branches register "JsBridgeLogin" and
            // return null to defer the reply.
            RedirectActivity.startActivity(KaDaApplication.getInstance(),"kada://openlogin?json="+arg,url);
            AsyncBridgeManager.getInstance().registToken("JsBridgeLogin");
        }else {
            RedirectActivity.startActivity(KaDaApplication.getInstance(),"kada://openlogin?");
            AsyncBridgeManager.getInstance().registToken("JsBridgeLogin");
        }
        return null;
    }

    @ActionAnnotation(isAsyn = false)
    public ActionResult getRDI(String... args) {
        // The reply has the form DT=<device model>;SV=<Android release>;AV=<app version>.
        return new ActionResult("DT=" + android.os.Build.MODEL + ";SV=" + android.os.Build.VERSION.RELEASE + ";AV=" + KaDaApplication.APP_VERSION);
    }

    @ActionAnnotation(isAsyn = false)
    public ActionResult stopStoryPlay(String... args) {
        StoryService.BookStartPlayEvent event = new StoryService.BookStartPlayEvent();
        // Posts StoryService.BookStartPlayEvent on EventBus, so the effect depends on its
        // subscribers; the reply is always empty.
        EventBus.getDefault().post(event);
        return new ActionResult("");
    }
    
    @ActionAnnotation(isAsyn = false)
    public ActionResult userBehavior(String... args) {
        if(args != null && args.length > 0 && !TextUtils.isEmpty(args[0])) {
            String json = args[0];
            try {
                Gson gson = new Gson();
                // args[0] is parsed as a UserBehavior and tracked with its info, its name and the
                // current time; parse failures are ignored, and the reply is empty either way.
                UserBehavior habit = gson.fromJson(json, new TypeToken<UserBehavior>() {}.getType());
                if(habit != null) {
                    UserHabitService.getInstance().track(UserHabitService.newUserHabit(habit.getInfo(), habit.getName(), TimeUtil.currentTime()));
                }
            }catch (Exception e) {
            }
            

        }
        return new ActionResult("");
    }
    
    @ActionAnnotation(isAsyn = false)
    public ActionResult getUserMsgCount(String... args) {
        Gson gson = new Gson();
        String data = FileUtils.readStringFromFile(MessageService.getInstance().cacheFilePath());
        if (data != null && data.length() > 0) {
            try {
                MessageVO messageVO = gson.fromJson(data, new TypeToken<MessageVO>() {}.getType());
                if (messageVO != null) {
                    // The reply is a bare fragment, not JSON: counts 3 and 5 give
                    // 'commentCount':3,'messageCount':5.
                    return new ActionResult("'commentCount':" + messageVO.getCommentCount() + ",'messageCount':" + messageVO.getMessageCount());
                }
            } catch (Exception e) {
                return new ActionResult("");
            }
        }
        return new ActionResult("");
    }
    
    /**
     * This method has no ActionAnnotation, so buildAction does not register it and JS cannot call
     * it.
     */
    public ActionResult h5AudioPlayStateAndInfo(String... args) {
        return new ActionResult("");
    }
    
    
    
    public void onEvent(UserService.LoginEvent event) {
        // Only the first LoginEvent after a navigation is handled, and a reply is posted only
        // while the current token is still "JsBridgeLogin".
        if(!isReloaded) {
            isReloaded = true;
            String currentToken = AsyncBridgeManager.getInstance().getCurrentToken();
            if(currentToken !=null && TextUtils.equals(currentToken, "JsBridgeLogin")) {
                AsyncBridgeManager.getInstance().post(currentToken, new ActionResult("1"));
            }
        }
    }
    
    public void onEvent(WebviewLoadUrlEvent event) {
        // Remembers the last loaded page URL for navigateToLoginController.
        url = event.getUrl();
    }
    
    public static class WebviewLoadUrlEvent{
        String url;
        public WebviewLoadUrlEvent(String url) {
            this.url = url;
        }
        public String getUrl() {
            return url;
        }
    }


    
}
