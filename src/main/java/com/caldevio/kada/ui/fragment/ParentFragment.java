/*
 * Shows a media-list web page behind a gesture gate: a particle view covers the page until the
 * user drags a star from the screen centre toward one randomly chosen edge. Page loading first
 * tries a cached local file, then unzips a bundled archive into the cache and tries that file
 * again, and finally falls back to a remote list URL. The reload button and the unzip-done event
 * repeat a shorter form of that choice. The touch listener shares isSelected, isUnlock,
 * lastX/lastY and mDirectionPostion with the lifecycle methods, which re-arm the gate with a fresh
 * direction when it is hidden. onResume re-arms only while not unlocked, resumeFragment re-arms
 * regardless, and pauseFragment clears the unlock.
 */
package com.caldevio.kada.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caldevio.KaDaApplication;
import com.caldevio.core.service.MomService;
import com.caldevio.core.service.UrlAPI;
import com.caldevio.core.service.UserHabitService;
import com.caldevio.kada.ParticleAnim.ParticleView;
import com.caldevio.kada.R;
import com.caldevio.kada.animator.AlphaInAnimator;
import com.caldevio.kada.animator.AlphaOutAnimator;
import com.caldevio.kada.jsbridge.JsBridgeController;
import com.caldevio.kada.jsbridge.JsBridgeWebView;
import com.caldevio.kada.ui.activity.RedirectActivity;
import com.caldevio.utils.FileUtils;
import com.caldevio.utils.TimeUtil;

import de.greenrobot.event.EventBus;

import java.util.Random;

public class ParentFragment extends BaseFragment {
    JsBridgeWebView mWebView;
    SettingsFragmentListener listener;
    private FrameLayout mContainer;
    private TextView mGesture, mReloadBtn;
    /**
     * Prompt labels indexed by mDirectionPostion; the same index picks the distance test in
     * ACTION_UP, where 0 needs a leftward drag, 1 a rightward one and 2 an upward one.
     */
    private String[] Direction = {"左", "右", "上"};
    /**
     * Set only by setRandomDireciton, always in the range 0 to 2.
     */
    private int mDirectionPostion;
    private ParticleView particleView;
    private int screenWidth;
    private int screenHeight;
    private View mShadow;
    /**
     * True only between an ACTION_DOWN inside the centred star rectangle and the next ACTION_UP;
     * move and up events are ignored while false.
     */
    boolean isSelected;
    /**
     * Set by a successful drag and cleared only by pauseFragment; while it is true, onResume
     * leaves the gate hidden.
     */
    boolean isUnlock;
    /**
     * Raw screen point where the last particle burst ended; it moves only when the finger has
     * travelled more than starMove on some axis.
     */
    int lastX;
    int lastY;
    int starWidth;
    int starHeight;
    int starMove;
    /**
     * Kept so that a running fade can be cancelled by the opposite fade or ended on release.
     */
    AlphaOutAnimator alphaOutAnimator;
    AlphaInAnimator alphaInAnimator;
    private View errorContainer;
    private JsBridgeController mController;
    /** top边 */
    int mFirstTop;
    /** right边 */
    int mFirstRight;
    /** left边 */
    int mFirstLeft;
    /** bottom边 */
    int mFirstBottom;
    /**
     * Reset in onPageStarted and set in onReceivedError; onPageFinished reads it to decide whether
     * the error container stays visible.
     */
    boolean loadError;

    public static ParentFragment newInstance(Bundle args) {
        ParentFragment fragment = new ParentFragment();
        if (args != null) fragment.setArguments(args);
        return fragment;
    }

    public ParentFragment() {
    }

    public void setListener(SettingsFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets EventBus deliver MomUpZipDoneEvent to onEvent; onDestroy undoes it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the field makes the posted loaders, onEvent and the resume runnable skip their
        // work through their null checks after the view is gone.
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_parent_home, container, false);
        // The empty listener makes the root clickable, so taps on bare areas are consumed here and
        // do not reach views beneath this fragment.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        particleView = (ParticleView) rootView.findViewById(R.id.particle_view);
        // The particle surface is drawn above the window with a transparent format, so the page
        // and gesture prompt stay visible around the particles.
        particleView.setZOrderOnTop(true);
        particleView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        mWebView = (JsBridgeWebView) rootView.findViewById(R.id.webview);
        mWebView.setBackgroundColor(getResources().getColor(R.color.main_background)); //设置背景色
        mWebView.setWebViewClient(mWebClient);
        mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        errorContainer = rootView.findViewById(R.id.error_container);
        mReloadBtn = (TextView) rootView.findViewById(R.id.reload);
        mController = new JsBridgeController(mActivity, mWebView);
        mWebView.setEnableJsBridge(true);
        mWebView.setJs2JavaObjName("WebViewJavascriptBridge");
        mWebView.setDefaultController(mController);
        // Posted so the load runs after the view is built; the mWebView check covers a view
        // destroyed before the runnable runs. A failed unzip is only printed, and the second
        // existence check then sends the page to the remote URL.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    if (FileUtils.fileExist(MomService.cacheMediaListPath())) {
                        mWebView.loadUrl("file:///" + MomService.cacheMediaListPath());
                    } else {
                        try {
                            FileUtils.UnZipFolder(getResources().openRawResource(R.raw.mom), MomService.cacheDirPath());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (FileUtils.fileExist(MomService.cacheMediaListPath())) {
                            mWebView.loadUrl("file:///" + MomService.cacheMediaListPath());
                        } else {
                            mWebView.loadUrl(UrlAPI.MAIN_LIST);
                        }
                    }
                }
            }
        });
        // Screen size and star size in pixels; the star's hit box is starWidth by starHeight,
        // centred on the screen.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        starWidth = getResources().getDimensionPixelOffset(R.dimen.star_width);
        starHeight = getResources().getDimensionPixelOffset(R.dimen.star_height);
        starMove = getResources().getDimensionPixelOffset(R.dimen.star_move_limit);
        mGesture = (TextView) rootView.findViewById(R.id.gesture_text);
        mShadow = rootView.findViewById(R.id.shadow);
        mContainer = (FrameLayout) rootView.findViewById(R.id.gesture_container);
        // Needs mContainer and mGesture, so it must stay after their lookups; a null mContainer
        // would throw.
        setRandomDireciton();
        particleView.setOnTouchListener(new View.OnTouchListener() {
            // These fields live in the listener object, so they carry values from one event to the
            // next within a gesture.
            float firstlocation_x;
            float firstlocation_y;
            float distance_horizon;
            float distance_vertical;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The origin is the star's top-left corner at rest, not the touch point;
                        // for example, width 1080 and starWidth 120 give firstlocation_x = 540 -
                        // 60 = 480.
                        firstlocation_x = screenWidth / 2f - starWidth / 2f;
                        firstlocation_y = screenHeight / 2f - starHeight / 2f;
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        // The down point must lie strictly inside the centred star; in that
                        // example, raw x between 480 and 600, exclusive.
                        if (lastX > screenWidth / 2f - starWidth / 2f && lastX < screenWidth / 2f + starWidth / 2f && lastY > screenHeight / 2f - starHeight / 2f && lastY < screenHeight / 2f + starHeight / 2f) {
                            isSelected = true;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (isSelected) {
                            distance_horizon = (int) event.getRawX() - firstlocation_x;
                            distance_vertical = (int) event.getRawY() - firstlocation_y;
                            particleView.setIsMove(true);
                            particleView.setLocation((int) event.getRawX(), (int) event.getRawY());
                            // A burst runs from the anchor to the finger only when either axis
                            // moved more than starMove, then the anchor advances; smaller moves
                            // only reposition the star.
                            if (Math.abs(event.getRawX() - lastX) > starMove || Math.abs(event.getRawY() - lastY) > starMove) {
                                particleView.start(lastX, lastY, (int) event.getRawX(), (int) event.getRawY());
                                lastX = (int) event.getRawX();
                                lastY = (int) event.getRawY();
                            }
                            // Crossing any edge threshold fades the shadow out, whichever
                            // direction is required. With width 1080 and star 120, left needs a
                            // finger x below 60 (distance beyond -420) and right needs x above
                            // 1020 (distance beyond 540). The opposite fade is cancelled first so
                            // two animators never drive the alpha at once.
                            if ((distance_horizon < 0 && (Math.abs(distance_horizon)) > screenWidth * 0.5f - (starWidth) || (distance_horizon > 0 && (Math.abs(distance_horizon)) > screenWidth * 0.5f) || (distance_vertical < 0 && (Math.abs(distance_vertical)) > screenHeight * 0.5f - (starHeight)))) {
                                if (alphaInAnimator != null && alphaInAnimator.isRunning()) {
                                    alphaInAnimator.cancel();
                                }
                                // Each new animator starts from the current alpha, so a reversed
                                // fade continues from where the cancelled one stopped; nothing
                                // runs when the alpha is already at its target.
                                if (mShadow.getAlpha() != 0) {
                                    alphaOutAnimator = new AlphaOutAnimator(mShadow.getAlpha());
                                    alphaOutAnimator.setDuration(200).setTarget(mShadow).start();
                                }
                            } else {
                                if (alphaOutAnimator != null && alphaOutAnimator.isRunning()) {
                                    alphaOutAnimator.cancel();
                                }
                                if (mShadow.getAlpha() != 1) {
                                    alphaInAnimator = new AlphaInAnimator(mShadow.getAlpha());
                                    alphaInAnimator.setDuration(200).setTarget(mShadow).start();
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (isSelected) {
                            isSelected = false;
                            particleView.setIsMove(false);
                            // Only the required direction's test can unlock; crossing another edge
                            // fades the shadow but leaves the gate locked.
                            switch (mDirectionPostion) {
                                case 0:
                                    if (distance_horizon < 0 && (Math.abs(distance_horizon)) > screenWidth * 0.5f - starWidth) {
                                        isUnlock = true;
                                    }
                                    break;
                                case 1:
                                    if (distance_horizon > 0 && (Math.abs(distance_horizon)) > screenWidth * 0.5f) {
                                        isUnlock = true;
                                    }
                                    break;
                                case 2:
                                    if (distance_vertical < 0 && (Math.abs(distance_vertical)) > screenHeight * 0.5f - starHeight) {
                                        isUnlock = true;
                                    }
                                    break;
                            }
                            // Ending rather than cancelling jumps any running fade to its final
                            // alpha before the outcome is applied.
                            if (alphaOutAnimator != null && alphaOutAnimator.isRunning()) {
                                alphaOutAnimator.end();
                            }
                            if (alphaInAnimator != null && alphaInAnimator.isRunning()) {
                                alphaInAnimator.end();
                            }
                            // On unlock the event is tracked and both the prompt container and
                            // particles are hidden; they stay hidden until a pause and resume
                            // re-arm them.
                            if (isUnlock) {
                                UserHabitService.getInstance().track(UserHabitService.newUserHabit("", "unlockmomchannel", TimeUtil.currentTime()));
                                mContainer.setVisibility(View.GONE);
                                particleView.setVisibility(View.GONE);
                            } else {
                                // After a failed drag the shadow fades back in after 100 ms,
                                // starting from whatever alpha it reached.
                                getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        alphaInAnimator = new AlphaInAnimator(mShadow.getAlpha());
                                        alphaInAnimator.setTarget(mShadow).setDuration(200).start();
                                    }
                                }, 100);
                            }
                            // Cleared so the next gesture does not inherit this one's distances.
                            distance_vertical = distance_horizon = 0;
                        }
                        break;
                }
                // Returning false leaves the event unconsumed by this listener, so the view's own
                // touch handling still runs.
                return false;
            }
        });
        // The shadow consumes every touch that lands on it, so those touches go no further.
        mShadow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        // Reload retries the cached file or the remote URL but, unlike the first load, does not
        // unzip the bundled archive.
        mReloadBtn.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                if (FileUtils.fileExist(MomService.cacheMediaListPath())) {
                    mWebView.loadUrl("file:///" + MomService.cacheMediaListPath());
                } else {
                    mWebView.loadUrl(UrlAPI.MAIN_LIST);
                }
            }
        });
        return rootView;
    }

    public void setRandomDireciton() {
        // A uniform pick among the three directions; the container is shown again and the prompt
        // text is rebuilt around the chosen label.
        mDirectionPostion = new Random().nextInt(3);
        if (mContainer.getVisibility() == View.GONE) {
            mContainer.setVisibility(View.VISIBLE);
        }
        if (mGesture != null) {
            mGesture.setText("为了确保您是家长，请拖拽星星到" + Direction[mDirectionPostion] + "边");
        }
    }

    /**
     * Re-arms the gate whenever the particles are hidden, ignoring isUnlock, then reloads the page
     * through the handler.
     */
    public void resumeFragment() {
        if (particleView != null && particleView.getVisibility() == View.GONE) {
            setRandomDireciton();
            mShadow.setAlpha(1);
            particleView.setVisibility(View.VISIBLE);
            particleView.onResume();
        }
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    if (FileUtils.fileExist(MomService.cacheMediaListPath())) {
                        mWebView.loadUrl("file:///" + MomService.cacheMediaListPath());
                    } else {
                        mWebView.loadUrl(UrlAPI.MAIN_LIST);
                    }
                }
            }
        });
    }

    public void pauseFragment() {
        // Clearing the unlock makes the next onResume lock the page again.
        isUnlock = false;
        if (particleView != null && particleView.getVisibility() == View.VISIBLE) {
            particleView.setVisibility(View.GONE);
            particleView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The isUnlock check keeps an unlocked page open across an ordinary pause and resume.
        if (!isUnlock && particleView != null && particleView.getVisibility() == View.GONE) {
            setRandomDireciton();
            mShadow.setAlpha(1);
            particleView.setVisibility(View.VISIBLE);
            particleView.onResume();
        }
    }

    /**
     * Hides and pauses the particles but keeps isUnlock, so the gate state survives the pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (particleView != null && particleView.getVisibility() == View.VISIBLE) {
            particleView.setVisibility(View.GONE);
            particleView.onPause();
        }
    }

    /**
     * Delivered by EventBus through this onEvent method; it loads the cache only if the unzipped
     * list file now exists.
     */
    public void onEvent(final MomService.MomUpZipDoneEvent event) {
        if (mWebView != null && FileUtils.fileExist(MomService.cacheMediaListPath())) {
            mWebView.loadUrl("file:///" + MomService.cacheMediaListPath());
        }
    }

    private WebViewClient mWebClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Cleared for each new load, so an error from an earlier page does not leak into this
            // one.
            loadError = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // An error keeps the error view visible; a clean load hides it after a 50 ms delay.
            if (loadError) {
                errorContainer.setVisibility(View.VISIBLE);
                return;
            }
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    errorContainer.setVisibility(View.GONE);
                }
            }, 50);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation the page starts is handed to RedirectActivity with code 3;
            // returning true keeps the web view from loading it itself.
            RedirectActivity.startActivity(mActivity, url, 3);
            return true;
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The network toast appears only when the app reports no reachability, but the error
            // view is shown in either case.
            if (!KaDaApplication.isReachable()) {
                Toast.makeText(getActivity(), "请检查网络连接", Toast.LENGTH_SHORT).show();
            }
            loadError = true;
            errorContainer.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void onDestroy() {
        // Releases the bridge controller, pauses the particles and drops the EventBus registration
        // made in onCreate.
        super.onDestroy();
        if (mController != null) {
            mController.destroy();
        }
        if (particleView != null) {
            particleView.onPause();
        }
        EventBus.getDefault().unregister(this);
    }
}
