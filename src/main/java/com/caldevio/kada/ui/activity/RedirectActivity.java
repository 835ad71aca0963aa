package com.caldevio.kada.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.caldevio.KaDaApplication;
import com.caldevio.URLScheme;
import com.caldevio.core.model.Category;
import com.caldevio.kada.R;
import com.caldevio.kada.jsbridge.JsBridgeController;
import com.caldevio.kada.jsbridge.JsBridgeWebView;
import com.caldevio.kada.playback.PlaybackActivity;
import com.caldevio.kada.ui.tabfragment.SettingActivityFragment;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

/**
 * Router for redirect URIs (push messages, banners, the parent page, the JS bridge, logins).
 * kada:// URIs (formats in com.caldevio.URLScheme) open the screen they name, web links open in
 * the web-page screen. For "opensetting" this activity stays and shows the parent settings behind
 * the math lock; for every other format it finishes once the screen is started.
 *
 * Query parameters: openbook and play/ take bookId or collectionId; openstory storyId or
 * collectionId; opencategory categoryId, categoryName and kind (1 for stories, as the banners'
 * kind); openurl url; openlogin json (from the JS bridge, may carry a "title").
 */
public class RedirectActivity extends BaseFragmentActivity {

    /** Where the link came from: 1 banner, 2 push notification, 3 the parent page. */
    public static final String EXTRA_FLAG = "flag";
    public static final int FLAG_PUSH = 2;
    /** Push only: class name of the activity on top when the message came. */
    public static final String EXTRA_RUNNING_ACTIVITY = "runningActivity";
    /** Push only: whether a task of the app was running when the message was clicked. */
    public static final String EXTRA_IS_APP_RUNNING = "isAppRunning";

    public static final void startActivity(Context context, String url, int flag) {
        Intent intent = buildIntent(context, url);
        intent.putExtra(EXTRA_FLAG, flag);
        context.startActivity(intent);
    }

    /**
     * From the JS bridge: uri is "kada://openlogin?json=...", url the page that asked. The
     * bridge answers that page itself once LoginEvent is posted, so the login opens with no
     * redirect.
     */
    public static final void startActivity(Context context, String uri, String url) {
        context.startActivity(buildIntent(context, uri));
    }

    public static final void startActivity(Context context, String uri) {
        context.startActivity(buildIntent(context, uri));
    }

    static Intent buildIntent(Context context, String uri) {
        Intent intent = new Intent(context, RedirectActivity.class);
        if (uri != null) {
            intent.setData(Uri.parse(uri.trim()));
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (savedInstanceState != null) {
            // Only the settings screen stays; it comes back with its fragments.
            setContentView(R.layout.activity_settings);
            return;
        }
        if (intent.getIntExtra(EXTRA_FLAG, 0) == FLAG_PUSH) {
            String runningActivity = intent.getStringExtra(EXTRA_RUNNING_ACTIVITY);
            boolean isAppRunning = intent.getBooleanExtra(EXTRA_IS_APP_RUNNING,
                    runningActivity != null && runningActivity.startsWith(getPackageName()));
            // The shell goes underneath and the link is opened again above it, so back from the
            // target screen lands in the app.
            if (!isAppRunning) {
                TabActivity.startActivity(this);
                if (intent.getData() != null) {
                    RedirectActivity.startActivity(this, intent.getData().toString());
                }
                finish();
                return;
            }
        }
        if (!route(intent.getData())) {
            finish();
        }
    }

    /**
     * Starts the screen the URI names. Returns true only when this activity stays (settings).
     */
    boolean route(Uri uri) {
        if (uri == null || uri.getScheme() == null) {
            return false;
        }
        String scheme = uri.getScheme().toLowerCase();
        if (scheme.equals("http") || scheme.equals("https") || scheme.equals("file")) {
            WebViewActivity.startActivity(this, uri.toString());
            return false;
        }
        if (!scheme.equals(URLScheme.SCHEMA)) {
            return false;
        }
        String format = uri.getHost() == null ? "" : uri.getHost();
        if (format.equals("play")) {
            openBook(intParam(uri, "bookId"), intParam(uri, "collectionId"));
        } else if (format.equals(URLScheme.REDIRECT_URI_FORMAT_OPENBOOK)) {
            openBook(intParam(uri, "bookId"), intParam(uri, "collectionId"));
        } else if (format.equals(URLScheme.REDIRECT_URI_FORMAT_OPENSTORY)) {
            int collectionId = intParam(uri, "collectionId");
            int storyId = intParam(uri, "storyId");
            if (storyId > 0) {
                ListenActivity.startActivity(this, storyId, true);
            } else if (collectionId > 0) {
                StoryCollectionActivity.startActivity(this, collectionId);
            }
        } else if (format.equals(URLScheme.REDIRECT_URI_FORMAT_OPENCATEGORY)) {
            int categoryId = intParam(uri, "categoryId");
            String name = uri.getQueryParameter("categoryName");
            Category category = new Category(categoryId, name != null ? name : "");
            if (intParam(uri, "kind") == 1) {
                CateStoryListActivity.startActivity(this, category);
            } else {
                CateBookListActivity.startActivity(this, category);
            }
        } else if (format.equals(URLScheme.REDIRECT_URI_FORMAT_OPENOFFLINEDOWNLOAD)) {
            DownloadQueueActivity.startActivity(this);
        } else if (format.equals(URLScheme.REDIRECT_URI_FORMAT_OPENOFFLINEDOWNLOAD_SELECT_ITEM)) {
            OfflineDownloadActivity.startActivity(this);
        } else if (format.equals(URLScheme.REDIRECT_URI_FORMAT_OPENURL)) {
            String url = uri.getQueryParameter("url");
            if (!TextUtils.isEmpty(url)) {
                WebViewActivity.startActivity(this, url);
            }
        } else if (format.equals(URLScheme.REDIRECT_URI_FORMAT_OPENLOGIN)) {
            LoginOrRegisterActivity.startActivity(this, loginTitle(uri), null);
            overridePendingTransition(R.anim.login_activity_enter, R.anim.login_activity_exit);
        } else if (format.equals(URLScheme.REDIRECT_URI_FORMAT_OPENSETTING)) {
            setContentView(R.layout.activity_settings);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, SettingActivityFragment.newInstance(null)).commit();
            return true;
        }
        return false;
    }

    void openBook(int bookId, int collectionId) {
        if (bookId > 0) {
            PlaybackActivity.startActivity(this, bookId, "", 0, null);
        } else if (collectionId > 0) {
            BookCollectionActivity.startActivity(this, collectionId);
        }
    }

    static int intParam(Uri uri, String name) {
        try {
            String value = uri.getQueryParameter(name);
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The JS bridge puts the page's argument after "json=" unencoded, so it is cut from the raw
     * text. Any "title" in it heads the login screen.
     */
    static String loginTitle(Uri uri) {
        String raw = uri.toString();
        int index = raw.indexOf("json=");
        if (index < 0) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(Uri.decode(raw.substring(index + 5)));
            String title = json.optString("title", "");
            return title.length() > 0 ? title : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Shows a web page, with the JS bridge of the parent page. kada:// links in it go back to the
     * router; other links open in place, and back steps through the page history first.
     */
    public static class WebViewActivity extends BaseActivity {

        public static final String EXTRA_URL = "url";

        public static final void startActivity(Context context, String url) {
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra(EXTRA_URL, url);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }

        private JsBridgeWebView mWebView;
        private JsBridgeController mController;
        private TextView mTitle;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_webview);
            mTitle = (TextView) findViewById(R.id.title);
            findViewById(R.id.back).setOnClickListener(new KaDaApplication.OnClickWithSound() {
                @Override
                public void onClickWithSound(View v) {
                    finish();
                }
            });
            mWebView = (JsBridgeWebView) findViewById(R.id.webview);
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url != null && url.toLowerCase().startsWith(URLScheme.SCHEMA + ":")) {
                        RedirectActivity.startActivity(WebViewActivity.this, url);
                        return true;
                    }
                    return false;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // The bridge keeps the page that asks for a login.
                    EventBus.getDefault().post(new JsBridgeController.WebviewLoadUrlEvent(url));
                }
            });
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    if (title != null) {
                        mTitle.setText(title);
                    }
                }
            });
            mController = new JsBridgeController(this, mWebView);
            mWebView.setEnableJsBridge(true);
            mWebView.setJs2JavaObjName("WebViewJavascriptBridge");
            mWebView.setDefaultController(mController);
            String url = getIntent().getStringExtra(EXTRA_URL);
            if (url != null) {
                mWebView.loadUrl(url);
            }
        }

        @Override
        public void onBackPressed() {
            if (mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                super.onBackPressed();
            }
        }

        @Override
        protected void onDestroy() {
            if (mController != null) {
                mController.destroy();
            }
            if (mWebView != null) {
                mWebView.destroy();
                mWebView = null;
            }
            super.onDestroy();
        }
    }
}
