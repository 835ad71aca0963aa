/*
 * Runs the app's five-tab main screen. It holds a ViewPager of fragments driven by bottom tab
 * buttons, a draggable floating button that opens the listen screen, push badges that play a
 * sound, avatar updates and medal dialogs. onCreate initializes the service singletons, fills the
 * pager in tab order 0 to 4 and registers with EventBus, so the onEvent methods then react to
 * events posted elsewhere. switchPage changes tabs and keeps nowFragment and nowPosition in step
 * with the shown page; resetimage, getNowFragment and pauseFragment all read these. onDestroy
 * stops the same services, recycles the singletons and then ends the process.
 */
package com.caldevio.kada.ui.activity;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.caldevio.KaDaApplication;
import com.caldevio.core.db.DatabaseManager;
import com.caldevio.core.model.PushVO;
import com.caldevio.core.request.CommitGetuiTokenRequest;
import com.caldevio.core.service.AuthService;
import com.caldevio.core.service.BookService;
import com.caldevio.core.service.DailyUpdateService;
import com.caldevio.core.service.HonorService;
import com.caldevio.core.service.MessageService;
import com.caldevio.core.service.MomService;
import com.caldevio.core.service.PushService;
import com.caldevio.core.service.StoryService;
import com.caldevio.core.service.UserHabitService;
import com.caldevio.core.service.UserService;
import com.caldevio.kada.R;
import com.caldevio.kada.animator.ScaleAnimator;
import com.caldevio.kada.download.DownloadManager;
import com.caldevio.kada.download.DownloadService;
import com.caldevio.kada.mediaserver.MediaServer2;
import com.caldevio.kada.playback.FloatingWindowService;
import com.caldevio.kada.playback.ListenManager;
import com.caldevio.kada.playback.ListenService;
import com.caldevio.kada.playback.PlaybackServiceBase;
import com.caldevio.kada.playback.PlaybackServiceMediaPlayer;
import com.caldevio.kada.playback.SoundPlayback;
import com.caldevio.kada.settings.Settings;
import com.caldevio.kada.ui.dialog.MedalDialog;
import com.caldevio.kada.ui.fragment.ParentFragment;
import com.caldevio.kada.ui.tabfragment.ListenFragment2;
import com.caldevio.kada.ui.tabfragment.MainFragment;
import com.caldevio.kada.ui.tabfragment.SearchFragment;
import com.caldevio.kada.ui.tabfragment.SettingActivityFragment;
import com.caldevio.kada.ui.tabfragment.UserHomeFragment;
import com.caldevio.kada.view.RoundedImageView;
import com.caldevio.utils.BitmapUtils;
import com.caldevio.utils.CameraUtils;
import com.caldevio.utils.FileUtils;
import com.caldevio.utils.NetworkUtils;
import com.caldevio.utils.ScreenUtil;
import com.caldevio.utils.ThreadPoolFactory;
import com.caldevio.utils.TimeUtil;
import com.igexin.sdk.PushManager;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.ellerton.japng.android.api.PngAndroid;
import net.ellerton.japng.error.PngException;

/**
 * Tab indices are fixed by the order of the tabAdapter.add calls in onCreate: 0 user home, 1
 * listen, 2 main, 3 search, 4 parent. switchPage and the imageViewList badge order both rely on
 * this order.
 */
public class TabActivity extends BaseFragmentActivity {


    /**
     * Posted through EventBus to ask for the floating listen button; the handler decodes its
     * animated icon off the UI thread.
     */
    public static class OnShowFloatingWindowEvent {
    }

    /**
     * Posted through EventBus to hide the floating listen button and to cancel any show whose
     * decode is still running.
     */
    public static class OnHideFloatingWindowEvent {
    }

    /**
     * Starts the tab screen from any context with a plain explicit intent and no extra flags.
     */
    public static final void startActivity(Context context) {
        Intent intent = new Intent(context, TabActivity.class);
        context.startActivity(intent);
    }

    /**
     * Created lazily by initFloatView and kept for the activity's life, so later show and hide
     * events reuse the same view.
     */
    ImageView btn_floatView;
    /**
     * Scales a tab icon up from 1.0 to 1.2 around its bottom-centre when that tab is entered;
     * fillAfter keeps it enlarged until the matching shrink animation runs.
     */
    ScaleAnimation animation2;
    /**
     * Shrink animation from 1.2 back to 1.0, played on the listen icon when leaving that tab; when
     * it ends, the icon is deselected.
     */
    ScaleAnimation listenAnim;
    ScaleAnimation homeAnim;
    ScaleAnimation searchAnim;
    /**
     * Avatar shown on the user-home tab button; it is refreshed from UserService when avatar
     * events arrive.
     */
    RoundedImageView avatarView;   //标签栏上的头像
    /**
     * Pops the avatar when the user-home tab is chosen; animator1 does the same for the settings
     * icon.
     */
    ScaleAnimator animator;
    ScaleAnimator animator1;
    ViewPager mPager;
    /**
     * Push badge views in tab order, filled in initView; a push's flash index selects the badge
     * from this list.
     */
    List<ImageView> imageViewList=new ArrayList<ImageView>();
    /**
     * Decoded push badge animation shared by every badge. switchPage sets it to null when it
     * clears a visible badge, so the next push decodes it again in initPushAnim.
     */
    Drawable drawable=null;
    ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
    /**
     * lastX and lastY hold the previous raw touch point, used for per-move deltas. lastXDown and
     * lastYDown hold the press point, used on release to tell a tap from a drag.
     */
    int lastX, lastY, lastXDown, lastYDown;
    /**
     * Cached floating-button animation. It is reused on the next show only while it is an
     * AnimationDrawable, and it is cleared on hide.
     */
    Drawable btn_floatView_drawable=null;
    /**
     * Show generation counter. Each show and each hide increments it, and a finished decode is
     * applied only if the counter still equals the value taken when that decode started.
     */
    int floatViewShowSeq;
    private int screenWidth;
    private int screenHeight;
    /**
     * True after the last gesture moved 10 px or more on either axis; the click listener then
     * ignores the tap.
     */
    boolean isMove = false;

    /**
     * Builds the floating button only once. It is a square, one fifth of the screen width per
     * side, added to the root FrameLayout and hidden until a drawable is ready.
     */
    private void initFloatView() {
        if(btn_floatView == null){
            screenWidth = getResources().getDisplayMetrics().widthPixels;
            screenHeight = getResources().getDisplayMetrics().heightPixels;

            btn_floatView = new ImageView(getApplicationContext());
            // Example: on a 1080 px wide screen the button is 216 by 216 px.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ScreenUtil.getScreenWidth(this)/5, ScreenUtil.getScreenWidth(this)/5);
            ((FrameLayout)findViewById(R.id.main_layout)).addView(btn_floatView, lp);

            btn_floatView.setLayoutParams(lp);
            FrameLayout.LayoutParams prm = (FrameLayout.LayoutParams) btn_floatView
                    .getLayoutParams();
            // The start position comes from the top-left margins: 10 px from the left and 200 px
            // above the bottom edge. With a 1920 px tall screen and a 216 px button, the top
            // margin is 1920 - 216 - 200 = 1504.
            prm.setMargins(10, screenHeight - ScreenUtil.getScreenWidth(this)/5 - 200, 0, 0);


            btn_floatView.setVisibility(View.INVISIBLE);
            btn_floatView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // isMove is set by the touch listener on ACTION_UP. That listener runs before
                    // the view's own touch handling, which dispatches the click, so the flag
                    // already describes the gesture that just ended.
                    if(isMove == false) {
                        Intent intent = new Intent(TabActivity.this, ListenActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("startByIcon", true);
                        startActivity(intent);
                    }
                }
            });
            // Drags the button with the finger and stays within the screen, above the bottom tab
            // bar.
            btn_floatView.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    switch (action) {
                        // Records the press point twice: as the base for move deltas and as the
                        // fixed origin for the tap test on release.
                        case MotionEvent.ACTION_DOWN: {
                            lastX = (int) event.getRawX();
                            lastY = (int) event
                                    .getRawY();
                            lastXDown = lastX;
                            lastYDown = lastY;
                        }
                        break;
                        case MotionEvent.ACTION_MOVE:
                            // Deltas are measured from the previous event, not from the press, so
                            // each move shifts the view by the distance the finger went since the
                            // last event.
                            int dx = (int) event.getRawX() - lastX;
                            int dy = (int) event.getRawY() - lastY;

                            int left = v.getLeft() + dx;
                            int top = v.getTop() + dy;
                            int right = v.getRight() + dx;
                            int bottom = v.getBottom() + dy;
                            // Each clamp pins one edge and rebuilds the opposite edge from the
                            // view size, so the button keeps its size when it hits a border.
                            if (left < 0) {
                                left = 0;
                                right = left + v.getWidth();
                            }
                            if (right > screenWidth) {
                                right = screenWidth;
                                left = right - v.getWidth();
                            }
                            if (top < 0) {
                                top = 0;
                                bottom = top + v.getHeight();
                            }
                            // The lower limit is the screen height minus the tab bar height, so
                            // the button cannot be dragged over the tab buttons.
                            if (bottom > screenHeight - getResources().getDimension(R.dimen.tab_activity_bottom_height)) {
                                bottom = screenHeight - (int)getResources().getDimension(R.dimen.tab_activity_bottom_height);
                                top = bottom - v.getHeight();
                            }
                            // layout moves the view right away. The margins set below store the
                            // same position, so a later layout pass does not snap the button back
                            // to its old place.
                            v.layout(left, top, right, bottom);
                            FrameLayout.LayoutParams prm = (FrameLayout.LayoutParams) v
                                    .getLayoutParams();
                            prm.setMargins(left, top, 0, 0);
                            lastX = (int) event.getRawX();
                            lastY = (int) event.getRawY();
                            break;

                        case MotionEvent.ACTION_UP:
                            // Compares the release point with the press point, not with the last
                            // move. Example: a press at (100,500) and release at (105,503) gives 5
                            // and 3, both under 10, so the gesture counts as a tap and the click
                            // opens the listen screen.
                            double walkX = event.getRawX() - lastXDown;
                            double walkY = event.getRawY() - lastYDown;
                            if (Math.abs(walkX) < 10 && Math.abs(walkY) < 10)
                            {
                                isMove = false;
                            }
                            else
                            {
                                isMove = true;
                            }
                            break;

                        default:
                            break;
                    }
                    // Returning false lets the view go on with its own touch handling, which is
                    // what produces the click callback for taps.
                    return false;
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The reflective cache clearing runs on a pool thread so it does not delay the screen's
        // creation.
        ThreadPoolFactory.getMultiThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                releasePreloadedDrawable();
            }
        });
        // The login state is restored before the services initialize. All singletons are set up
        // before the layout and fragments that use them are created.
        UserService.getInstance().initLoginState();
        AuthService.getInstance().initialize();
        UserHabitService.getInstance().initialize();
        UserService.getInstance().initialize();
        BookService.getInstance().initialize();
        HonorService.getInstance().initialize();
        StoryService.getInstance().initialize();
        DailyUpdateService.getInstance().initialize();
        MomService.getInstance().initialize();
        MessageService.getInstance().initialize();
        DownloadManager.getInstance();
        ListenManager.getInstance(this);
        setContentView(R.layout.activity_tab_control);
        // Resets the app-start commit flag held by UserHabitService for this launch.
        UserHabitService.getInstance().setIsAppStartCommit(false);
        // The adapter is filled here, but it is attached to the pager only after the layout, the
        // views and the event registration are ready.
        TabFragmentAdapter tabAdapter = new TabFragmentAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.view_pager);
        mFragmentMan = getSupportFragmentManager();
        userHomeFragment = UserHomeFragment.newInstance(null);
        listenFragment = ListenFragment2.newInstance(null);  //听
        mainFragment = MainFragment.newInstance(null);
        searchFragment = SearchFragment.newInstance(null);
        parentFragment = ParentFragment.newInstance(null);
        // The add order fixes the tab indices that switchPage, pauseFragment and the badge list
        // use.
        tabAdapter.add(userHomeFragment);  //我的  头像
        tabAdapter.add(listenFragment);  //听
        tabAdapter.add(mainFragment);
        tabAdapter.add(searchFragment);
        tabAdapter.add(parentFragment);
        // Registration comes before the push-animation check below, because that path calls an
        // onEvent handler that may also be reached by posted events.
        EventBus.getDefault().register(this);
        initView();
        initPush();
        // Called with null before any playback is needed; what this does is decided inside
        // PlaybackServiceBase.
        PlaybackServiceBase.get(null);
        // If a push detail file exists from before, the badge animation is replayed now. Its
        // handler deletes the file, so the same push runs only once.
        if (FileUtils.fileExist(PushService.catePushFilePath())) {
            onEvent(new PushService.PushAnimationEvent());
        }
        // Asks FloatingWindowService to start; onDestroy stops it with a plain stop request.
        Intent intent = new Intent(TabActivity.this,FloatingWindowService.class);
        intent.putExtra("operation", FloatingWindowService.OPERATION_START);
        startService(intent);
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("com.caldevio.kada.network_changed");
        localIntentFilter.addAction("com.caldevio.kada.play");

        // Posted to the handler so the reminder dialog is built after onCreate returns and the
        // window is being set up.
        if(UserService.getInstance().isLogining()) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    checkAndRemindUnCompleteDownloads();
                }
            });
        }

        // A limit of 4 on each side covers all five pages, so no tab fragment is destroyed when
        // tabs switch.
        mPager.setOffscreenPageLimit(4);
        mPager.setAdapter(tabAdapter);
        mPager.addOnPageChangeListener(mOnPageChangeListener);
        // When the pager is a TabViewPager, swiping is turned off and pages change only through
        // the tab buttons.
        if (mPager instanceof TabViewPager) {
            ((TabViewPager) mPager).setCanScroll(false);
        }
        // Opens on the main tab. Because nowFragment is still null here, no habit is tracked, and
        // because nowPosition starts at 0, the main fragment is resumed.
        switchPage(2);

    }

    /**
     * Offers to resume downloads only when unfinished items exist and none are active. This avoids
     * prompting while a download is already running.
     */
    void checkAndRemindUnCompleteDownloads(){
        if(DownloadManager.getInstance().unCompeteItemsCount() > 0 && !DownloadManager.getInstance().hasDownloadingItems()){
            // The negative button resumes every unfinished task, but only with a network. The
            // positive button drops all pending tasks.
            AlertDialog dialog = new AlertDialog.Builder(this).setMessage("\n有未完成的下载任务,是否继续下载？")
                    .setNegativeButton("继续", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if(NetworkUtils.isNetworkAvailable(TabActivity.this)){
                                DownloadManager.getInstance().reAddAllUnCompleteTasks();
                                Toast.makeText(TabActivity.this, "下载任务已经启动，请在妈妈中心->离线下载中查看", Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(TabActivity.this, "请检查网路连接", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).setPositiveButton("清除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            DownloadManager.getInstance().removeAllPendingTasks();
                            dialog.dismiss();
                        }
                    }).create();
            // The dialog is shown only while the activity is not finishing, because the post can
            // run after a finish has been requested.
            if(!isFinishing()) {
                dialog.show();
            }
        }

    }

    /**
     * Pager adapter backed by a plain list. A page's position is its add order, so every fragment
     * must be added before setAdapter, and getCount is the list size.
     */
    public class TabFragmentAdapter extends FragmentPagerAdapter {
        List<Fragment> fragments = new ArrayList<Fragment>();

        public TabFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        public void add(Fragment fragment) {
            fragments.add(fragment);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

    }

    /**
     * Public so other classes can reach the listen tab fragment directly.
     */
    public ListenFragment2 listenFragment;


    /**
     * Fragment of the tab last chosen through switchPage; it is null until the first switch.
     */
    private Fragment nowFragment;
    /**
     * Index of the last tab whose fragment was resumed. It starts at 0, and switchPage compares it
     * with the new index to decide whether to pause and resume.
     */
    private int nowPosition;
    private FragmentManager mFragmentMan;
    private UserHomeFragment userHomeFragment;
    private MainFragment mainFragment;
    private SearchFragment searchFragment;
    private ParentFragment parentFragment;
    private SettingActivityFragment settingsFragment;
    private View mSettingBtn;
    private ImageView mSettingIcon;
    private View mHomeBtn;
    private View mSearchBtn;
    private View mListenBtn;
    private View mUserHomeBtn;
    private ImageView mUserIcon;
    private ImageView mListenIcon;
    private ImageView mHomeIcon;
    private ImageView mSearchIcon;
    private FrameLayout mTabcontrol;
    private TextView mUserText;
    private TextView mListenText;
    private TextView mHomeText;
    private TextView mSearchText;
    private TextView mSettingText;
    private View mRedDot;
    private ImageView mUserPush;
    private ImageView mListenPush;
    private ImageView mHomePush;
    private ImageView mSearchPush;
    private ImageView mSettingPush;

    /**
     * Builds the tab animations, looks up the tab views, wires each tab button to its switchPage
     * index and shows the main tab as highlighted before the first switch.
     */
    void initView() {
        animation2 = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        // Each shrink animation has an end listener that deselects its icon, so the selected look
        // lasts until the icon has shrunk back.
        listenAnim = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        homeAnim = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        searchAnim = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 1.0f);

        listenAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mListenIcon.setSelected(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        homeAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mHomeIcon.setSelected(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        searchAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mSearchIcon.setSelected(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        animation2.setDuration(300);
        animation2.setFillAfter(true);
        searchAnim.setDuration(200);
        searchAnim.setFillAfter(true);
        homeAnim.setDuration(200);
        homeAnim.setFillAfter(true);
        listenAnim.setDuration(200);
        listenAnim.setFillAfter(true);
        // Both animators scale to 1.3 over 200 ms with a linear curve. One is used for the avatar
        // and one for the settings icon.
        this.animator = new ScaleAnimator(1.3f);
        this.animator.setDuration(200);
        this.animator.setInterpolator(new LinearInterpolator());
        this.animator1 = new ScaleAnimator(1.3f);
        this.animator1.setDuration(200);
        this.animator1.setInterpolator(new LinearInterpolator());
        mUserHomeBtn = findViewById(R.id.UserHomeBtn);
        mHomeBtn = findViewById(R.id.HomeBtn);
        mListenBtn = findViewById(R.id.ListenBtn);
        mSearchBtn = findViewById(R.id.SearchBtn);
        mSettingBtn = findViewById(R.id.SettingBtn);
        mTabcontrol = (FrameLayout) findViewById(R.id.tab_controller);
        mListenIcon = (ImageView) findViewById(R.id.listen_icon);
        mHomeIcon = (ImageView) findViewById(R.id.homepage_icon);
        mSearchIcon = (ImageView) findViewById(R.id.search_icon);
        avatarView = (RoundedImageView) findViewById(R.id.avatar);
        mSettingIcon = (ImageView) findViewById(R.id.setting_icon);
        mUserPush= (ImageView) findViewById(R.id.userhome_push);
        mListenPush= (ImageView) findViewById(R.id.listen_push);
        mHomePush= (ImageView) findViewById(R.id.home_push);
        mSearchPush= (ImageView) findViewById(R.id.search_push);
        mSettingPush= (ImageView) findViewById(R.id.setting_push);
        // The badges are added in tab order so that a push flash index from 0 to 4 maps straight
        // to a tab.
        imageViewList.add(mUserPush);
        imageViewList.add(mListenPush);
        imageViewList.add(mHomePush);
        imageViewList.add(mSearchPush);
        imageViewList.add(mSettingPush);
        mUserText = (TextView) findViewById(R.id.tv_my);
        mListenText = (TextView) findViewById(R.id.tv_listen);
        mHomeText = (TextView) findViewById(R.id.tv_book);
        mSearchText = (TextView) findViewById(R.id.tv_search);
        mSettingText = (TextView) findViewById(R.id.tv_setting);
        // The red dot on the settings tab follows MessageService; switchPage(4) hides it again and
        // clears the stored flag.
        mRedDot = findViewById(R.id.red_dot);
        if(MessageService.getInstance().isShowRedDot()){
            mRedDot.setVisibility(View.VISIBLE);
        }
        // Each tab uses its own click-with-sound subclass from KaDaApplication and maps to a fixed
        // page index.
        mUserHomeBtn.setOnClickListener(new KaDaApplication.OnClickWithSound1() {
            @Override
            public void onClickWithSound(View view) {
                switchPage(0);
            }
        });

        mListenBtn.setOnClickListener(new KaDaApplication.OnClickWithSound2() {
            @Override
            public void onClickWithSound(View v) {
                switchPage(1);
            }
        });

        mHomeBtn.setOnClickListener(new KaDaApplication.OnClickWithSound3() {
            @Override
            public void onClickWithSound(View v) {
                switchPage(2);
            }
        });

        mSearchBtn.setOnClickListener(new KaDaApplication.OnClickWithSound4() {
            @Override
            public void onClickWithSound(View v) {
                switchPage(3);
            }
        });

        mSettingBtn.setOnClickListener(new KaDaApplication.OnClickWithSound5() {
            @Override
            public void onClickWithSound(View v) {
                switchPage(4);
            }
        });

        // With no avatar loaded, the layout's default image stays until an avatar event arrives.
        if (UserService.getInstance().currentUserAvatar() != null) {
            avatarView.setImageBitmap(UserService.getInstance().currentUserAvatar());
        }
        // Starts with the main tab's label highlighted, to match the switchPage(2) call in
        // onCreate.
        this.resetTextViewColor();
        mHomeText.setTextColor(getResources().getColor(R.color.alphawhite2));

    }




    /**
     * After authorization succeeds, the push client id is sent to the server so the device can be
     * reached. Nothing is sent while the id is still null.
     */
    public void onEvent(final AuthService.AuthorizedSuccessEvent event){
        if(PushManager.getInstance().getClientid(this) != null) {
            final String clientId = PushManager.getInstance().getClientid(this);
            Log.d("clientId", clientId);
            // The request runs on a new thread because it blocks while waiting on the future.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    RequestFuture<Void> future = RequestFuture.newFuture();
                    CommitGetuiTokenRequest request = new CommitGetuiTokenRequest(future, clientId);
                    KaDaApplication.getInstance().addToRequestQueue(request);
                    try {
                        // Waits on the request through get2; any interruption, execution failure
                        // or Volley error is only printed.
                        future.get2();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (VolleyError e) {
                        e.printStackTrace();
                    }
                }
            }).start();


        }
    }

    /**
     * Switches the pager without smooth scrolling and hides the keyboard. Each case then restores
     * the old tab's icon, clears the new tab's push badge, highlights the new label, records a
     * habit event and resumes the new fragment when the index changed.
     */
    private void switchPage(int position) {
        mPager.setCurrentItem(position, false);
        hideKeyBoard();
        switch (position) {
            // The user-home tab has no icon scale animation; it pops the avatar and gives it a
            // yellow border instead.
            case 0: {
                resetimage(userHomeFragment);
                // Entering a tab removes its push badge, detaches the replay listener and drops
                // the shared badge drawable.
                if(mUserPush.getVisibility()==View.VISIBLE){
                    drawable=null;
                    mUserPush.setImageDrawable(null);
                    mUserPush.setOnClickListener(null);
                    mUserPush.setVisibility(View.GONE);
                }
                resetTextViewColor();
                mUserText.setTextColor(getResources().getColor(R.color.alphawhite2));
                animator.setTarget(avatarView).start();
                avatarView.setBorderColor(Color.rgb(255, 220, 54));
                // A habit is recorded only when the tab actually changes and a previous tab
                // exists; the previous tab's label goes with the click name. On the first switch,
                // getNowFragment returns an empty string, so nothing is recorded.
                if (userHomeFragment != nowFragment&&!"".equals(getNowFragment())) {
                    UserHabitService.getInstance().track(UserHabitService.newUserHabit(
                            getNowFragment(), "clickmainhead", TimeUtil.currentTime()));
                }
                nowFragment = userHomeFragment;
                // Pause and resume run only when the index changes. Tapping the current tab again
                // keeps the fragment running.
                if(nowPosition != position) {
                    nowPosition = position;
                    this.pauseFragment();
                    userHomeFragment.resumeFragment();
                }
            }
            break;
            case 1: {
                resetimage(listenFragment);
                if(mListenPush.getVisibility()==View.VISIBLE){
                    drawable=null;
                    mListenPush.setImageDrawable(null);
                    mListenPush.setOnClickListener(null);
                    mListenPush.setVisibility(View.GONE);
                }
                resetTextViewColor();
                mListenText.setTextColor(getResources().getColor(R.color.alphawhite2));

                // The icon is selected even when the tab was already current, but the enlarge
                // animation plays only when coming from another tab.
                mListenIcon.setSelected(true);
                if (nowFragment != listenFragment) {
                    mListenIcon.startAnimation(animation2);
                }

                if (listenFragment != nowFragment&&!"".equals(getNowFragment())) {
                    UserHabitService.getInstance().track(UserHabitService.newUserHabit(
                            getNowFragment(), "clickmainlisten", TimeUtil.currentTime()));
                }

                nowFragment = listenFragment;
                if(nowPosition != position) {
                    nowPosition = position;
                    this.pauseFragment();
                    listenFragment.resumeFragment();
                }
            }
            break;
            case 2: {
                resetimage(mainFragment);
                if(mHomePush.getVisibility()==View.VISIBLE){
                    drawable=null;
                    mHomePush.setImageDrawable(null);
                    mHomePush.setOnClickListener(null);
                    mHomePush.setVisibility(View.GONE);
                }
                resetTextViewColor();
                mHomeText.setTextColor(getResources().getColor(R.color.alphawhite2));

                mHomeIcon.setSelected(true);
                if (nowFragment != mainFragment) {
                    mHomeIcon.startAnimation(animation2);
                }

                if (mainFragment != nowFragment&&!"".equals(getNowFragment())) {
                    UserHabitService.getInstance().track(UserHabitService.newUserHabit(
                            getNowFragment(), "clickmainbook", TimeUtil.currentTime()));
                }

                nowFragment = mainFragment;
                if(nowPosition != position) {
                    nowPosition = position;
                    this.pauseFragment();
                    mainFragment.resumeFragment();
                }
            }
            break;
            case 3: {
                resetimage(searchFragment);
                if(mSearchPush.getVisibility()==View.VISIBLE){
                    drawable=null;
                    mSearchPush.setImageDrawable(null);
                    mSearchPush.setOnClickListener(null);
                    mSearchPush.setVisibility(View.GONE);

                }
                resetTextViewColor();
                mSearchText.setTextColor(getResources().getColor(R.color.alphawhite2));

                mSearchIcon.setSelected(true);
                if (nowFragment != searchFragment) {
                    mSearchIcon.startAnimation(animation2);
                }

                if (searchFragment != nowFragment&&!"".equals(getNowFragment())) {
                    UserHabitService.getInstance().track(UserHabitService.newUserHabit(
                            getNowFragment(), "clickmainsearch", TimeUtil.currentTime()));
                }

                nowFragment = searchFragment;
                if(nowPosition != position) {
                    nowPosition = position;
                    this.pauseFragment();
                    searchFragment.resumeFragment();
                }
            }
            break;
            case 4: {
                // Opening the parent tab counts as seeing the message red dot, so both the view
                // and the flag in MessageService are cleared.
                if(mRedDot != null && mRedDot.getVisibility() == View.VISIBLE) {
                    mRedDot.setVisibility(View.GONE);
                    MessageService.getInstance().setShowRedDot(false);
                }
                resetimage(parentFragment);
                if(mSettingPush.getVisibility()==View.VISIBLE){
                    drawable=null;
                    mSettingPush.setImageBitmap(null);
                    mSettingPush.setOnClickListener(null);
                    mSettingPush.setVisibility(View.GONE);

                }
                resetTextViewColor();
                mSettingText.setTextColor(getResources().getColor(R.color.alphawhite2));

                // The settings tab is marked selected through its button rather than its icon;
                // resetimage clears this when another tab is chosen.
                mSettingBtn.setSelected(true);
                animator1.setTarget(mSettingIcon).start();
                if (parentFragment != nowFragment&&!"".equals(getNowFragment())) {
                    UserHabitService.getInstance().track(UserHabitService.newUserHabit(
                            getNowFragment(), "clickmomchannel", TimeUtil.currentTime()));
                }

                nowFragment = parentFragment;
                if(nowPosition != position) {
                    nowPosition = position;
                    this.pauseFragment();
                    parentFragment.resumeFragment();
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Starts both push SDKs and logs the registration id. If the device has an IMEI, it also
     * registers that IMEI as a push alias on a background thread, because addAlias may block.
     */
    private void initPush() {
        PushManager.getInstance().initialize(getApplicationContext());
        mPushAgent = PushAgent.getInstance(this);
        mPushAgent.enable();
        String device_token = UmengRegistrar.getRegistrationId(this);

        Log.d("device_token", device_token);
        if(KaDaApplication.getIMEI() != null && KaDaApplication.getIMEI().length() > 0) {
            KaDaApplication.getIMEI();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mPushAgent.addAlias(KaDaApplication.getIMEI(), "kada");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

    }

    /**
     * Shows the floating listen button. The animated icon is decoded on a new thread and applied
     * on the UI thread, unless a later show or hide has happened in the meantime.
     */
    public void onEvent(OnShowFloatingWindowEvent event) {
        initFloatView();
        // The counter value is captured on the UI thread and compared again on the UI thread, so
        // the check needs no locking.
        final int showSeq = ++floatViewShowSeq;
        // The cached drawable is read here, on the UI thread, and passed into the worker, so the
        // worker never reads the field itself.
        final Drawable cached = btn_floatView_drawable;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Drawable decoded = cached;
                // The asset is decoded only when no animated drawable is cached; a non-animated
                // result is decoded again on the next show.
                if(decoded == null || !(decoded instanceof AnimationDrawable)) {
                    InputStream in = null;
                    try {
                        in = getAssets().open("apng/listen_icon.png");
                        decoded = (PngAndroid.readDrawable(TabActivity.this, in));
                    } catch (PngException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e){
                        e.printStackTrace();
                    } finally {
                        FileUtils.closeQuietly(in);
                    }
                }
                final Drawable result = decoded;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Example: show (counter 1), then hide (counter 2) before the decode ends.
                        // The captured 1 no longer matches, so the stale result is dropped and the
                        // button stays hidden.
                        if(showSeq != floatViewShowSeq) {
                            return;
                        }
                        btn_floatView_drawable = result;
                        // Both the view and the decoded drawable must be present. If the decode
                        // failed, the result is null and the button stays invisible.
                        if(btn_floatView != null && btn_floatView_drawable != null) {
                            btn_floatView.setImageDrawable(btn_floatView_drawable);
                            ((AnimationDrawable) btn_floatView_drawable).start();
                            btn_floatView.setVisibility(View.VISIBLE);
                        }
                    }
                });


            }
        }).start();



    }

    /**
     * Posted to start the time-limit check; the handler forwards to startCheck.
     */
    public static class StartCheckTimeLimitEvent {

    }

    /**
     * Hides the floating button right away. Incrementing the counter first stops any decode still
     * running from showing the button afterwards.
     */
    public void onEvent(OnHideFloatingWindowEvent event) {
        floatViewShowSeq++;
        // The animation is stopped and rewound to frame 0 before the cache is cleared, so the next
        // show decodes a fresh drawable.
        if(btn_floatView_drawable != null){
            ((AnimationDrawable) btn_floatView_drawable).stop();
            ((AnimationDrawable) btn_floatView_drawable).selectDrawable(0);
            btn_floatView_drawable = null;
        }
        if(btn_floatView != null) {
            btn_floatView.setVisibility(View.INVISIBLE);
            btn_floatView.setImageDrawable(null);
        }
    }

    public void onEvent(StartCheckTimeLimitEvent event) {
        startCheck();
    }

    /**
     * Path of the compressed avatar file made after cropping; it is passed to UserService to
     * upload.
     */
    protected String mPicturePath;
    private PushAgent mPushAgent;
    /**
     * Folder searched for a captured photo when the shared picture URI is lost between the camera
     * and crop steps.
     */
    private String mImageDir = KaDaApplication.getTmpCachePath() + File.separator + "headImage";

    /**
     * Public entry that returns to the main tab.
     */
    public void switchContent() {
        switchPage(2);
    }

    /**
     * Pauses the listen, main and parent fragments. switchPage then resumes the chosen fragment,
     * so a fragment paused here runs again if it is the target.
     */
    public void pauseFragment() {
            listenFragment.pauseFragment();
            mainFragment.pauseFragment();
            parentFragment.pauseFragment();
    }

    /**
     * Runs before nowFragment is changed, so nowFragment is still the tab being left. Nothing
     * happens when the target is already current.
     */
    public void resetimage(Fragment to) {
        if (nowFragment != to) {
            avatarView.setBorderColor(getResources().getColor(R.color.alphawhite));
            mSettingBtn.setSelected(false);
            // The icon of the tab being left shrinks back, and the animation's end listener
            // deselects it.
            if (nowFragment == listenFragment) {
                mListenIcon.startAnimation(listenAnim);
            } else if (nowFragment == mainFragment) {
                mHomeIcon.startAnimation(homeAnim);
            } else if (nowFragment == searchFragment) {
                mSearchIcon.startAnimation(searchAnim);
            } else {
                // When leaving the user-home or parent tab, or before any tab is set, the icons
                // are just deselected with no animation.
                mSearchBtn.setSelected(false);
                mHomeIcon.setSelected(false);
                mListenIcon.setSelected(false);
            }
        }
    }

    /**
     * Sets every tab label to the normal colour; the caller then highlights the chosen one.
     */
    public void resetTextViewColor() {
        mUserText.setTextColor(getResources().getColor(R.color.tab_text_color));
        mListenText.setTextColor(getResources().getColor(R.color.tab_text_color));
        mHomeText.setTextColor(getResources().getColor(R.color.tab_text_color));
        mSearchText.setTextColor(getResources().getColor(R.color.tab_text_color));
        mSettingText.setTextColor(getResources().getColor(R.color.tab_text_color));
    }

    /**
     * Counts back presses within the current 2-second window.
     */
    private int mBackCount = 0;
    @Override
    public void onBackPressed() {
        // Example: the first press sets the count to 1, shows the toast and schedules a reset in
        // 2000 ms. A second press before then finishes the activity. After the reset, a press
        // starts over at the toast.
        if (mBackCount >= 1) {
            finish();
            return;
        } else {
            mBackCount++;
            if(mBackCount == 1){
                Toast.makeText(this, "再按一次退出" + getString(R.string.app_name), Toast.LENGTH_SHORT).show();
            }
            // The pending reset is removed before a new one is posted, so only one reset is ever
            // scheduled.
            getHandler().removeCallbacks(mRunnable);
            getHandler().postDelayed(mRunnable, 2000);
        }
    }

    /**
     * Runs on the handler 2 seconds after a back press and clears the count, ending the
     * double-press window.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            mBackCount = 0;
        }
    };

    /**
     * Maps the current tab fragment to the label used in habit tracking. It returns an empty
     * string when no tab has been chosen yet, and callers treat that as "do not record".
     */
    String getNowFragment(){
        if(nowFragment!=null&&nowFragment instanceof UserHomeFragment){
            return "head";
        }else if(nowFragment!=null&&nowFragment instanceof ListenFragment2){
            return "listen";
        }else if(nowFragment!=null&&nowFragment instanceof MainFragment){
            return "book";
        }else if(nowFragment!=null&&nowFragment instanceof SearchFragment){
            return "search";
        }else if(nowFragment!=null&&nowFragment instanceof ParentFragment){
            return "parent";
        }else{
            return "";
        }
    }

    /**
     * Records the exit and saves settings before tearing down. Unregistering from EventBus first
     * stops further handlers from running while services stop and singletons are recycled.
     */
    @Override
    protected void onDestroy() {
        UserHabitService.getInstance().track(UserHabitService.newUserHabit(
                "app退出", "appexit", TimeUtil.currentTime()));
        Settings.getInstance().setVerName(KaDaApplication.getInstance().getVersion());
        Settings.getInstance().refreshToCache();
        EventBus.getDefault().unregister(this);
        // The media server, playback, listen and download services are stopped before the listen
        // manager and the floating window service.
        MediaServer2.getInstance().stop();
        PlaybackServiceMediaPlayer.stopService();
        ListenService.stopService();
        DownloadService.stopService();
        ListenManager.getInstance(this).onDestory();
        // stop floating window
        Intent intent = new Intent(TabActivity.this, FloatingWindowService.class);
        stopService(intent);
        // The singletons initialized in onCreate are recycled here, together with the database
        // manager.
        AuthService.getInstance().recycle();
        DatabaseManager.getInstance().recycle();
        HonorService.getInstance().recycle();
        BookService.getInstance().recycle();
        UserHabitService.getInstance().recycle();
        UserService.getInstance().recycle();
        StoryService.getInstance().recycle();
        DailyUpdateService.getInstance().recycle();
        MessageService.getInstance().recycle();
        MomService.getInstance().recycle();
        super.onDestroy();
        // After the normal destroy, the whole process is ended, so no static state survives into
        // the next launch.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Drives the avatar flow of capture or pick, then crop, then compress and upload, plus the
     * nickname edit result. Only RESULT_OK is handled.
     */
    @Override
    /**接收拍照等活动的返回结果*/
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            // The captured picture URI is shared through a static field on UserHomeFragment. If it
            // is null, the first file in the head image folder is used before starting the crop.
            case CameraUtils.REQUEST_CODE_CAPTURE:
                // 拍照返回后进入裁剪
                if (UserHomeFragment.mPictureUri != null) {
                    CameraUtils.startCropImageActivityForCamera(TabActivity.this, UserHomeFragment.mPictureUri);
                } else {
                    File file = new File(mImageDir);
                    File[] files = file.listFiles();
                    if (files != null && files.length > 0) {
                        UserHomeFragment.mPictureUri = Uri.fromFile(files[0]);
                    } else {
                        Toast.makeText(this, "拍摄失败", Toast.LENGTH_LONG).show();
                    }

                    if (UserHomeFragment.mPictureUri != null) {
                        CameraUtils.startCropImageActivityForCamera(TabActivity.this, UserHomeFragment.mPictureUri);
                    }
                }
                break;

            case CameraUtils.REQUEST_CODE_PHOTO_LIBRARY:
                // 选取本地图片后进入裁剪
                Uri uri = data.getData();
                // The crop call returns the URI of the crop output, which is stored so the crop
                // result branch can find the image.
                if (uri != null) {
                    UserHomeFragment.mPictureUri = CameraUtils.startCropImageActivityForPicture(TabActivity.this, uri);
                }
                break;
            // Compresses the cropped image to a 400 by 400 thumbnail, clears the shared URI and
            // uploads the file only if it exists, counting one more avatar change in Settings.
            case CameraUtils.REQUEST_CODE_CROP: {

                if (UserHomeFragment.mPictureUri != null) {
                    File file = BitmapUtils.compressAndRotateToBitmapThumbFile(this, UserHomeFragment.mPictureUri, 400, 400);

                    UserHomeFragment.mPictureUri = null;
                    if (file != null) {
                        mPicturePath = file.getAbsolutePath();
                        if (FileUtils.fileExist(mPicturePath)) {
                            Settings.addChangeAvatarTimes();
                            UserService.getInstance().updateAvatar(mPicturePath);
                        }
                    }
                } else {
                    // Same fallback as for capture: the first file in the head image folder is
                    // used when the shared URI is null.
                    File file = new File(mImageDir);
                    File[] files = file.listFiles();
                    if (files != null && files.length > 0) {
                        UserHomeFragment.mPictureUri = Uri.fromFile(files[0]);
                    } else {
                        Toast.makeText(this, "拍摄失败", Toast.LENGTH_LONG).show();
                    }
                    file = BitmapUtils.compressAndRotateToBitmapThumbFile(this, UserHomeFragment.mPictureUri, 400, 400);

                    UserHomeFragment.mPictureUri = null;
                    if (file != null) {
                        mPicturePath = file.getAbsolutePath();
                        if (FileUtils.fileExist(mPicturePath)) {
                            Settings.addChangeAvatarTimes();
                            UserService.getInstance().updateAvatar(mPicturePath);
                        }
                    }
                }
            }
            break;
            // Updates the nickname only when the returned name is non-empty and differs from the
            // current one, or when there is no current name. The update is skipped with a toast
            // when there is no network.
            case EditProfileActivity.REQUEST_EDIT_PROFILE_NICKNAME: {
                if(data != null){
                    String newNickName = data.getStringExtra(EditProfileActivity.REQUEST_EDIT_PROFILE_INTENT_PARAM_NICKNAME);
                    if(newNickName != null && newNickName.length() > 0 && ( UserService.getInstance().currentUserNickName() == null ||
                            newNickName.compareTo(UserService.getInstance().currentUserNickName()) != 0)){
                        if(NetworkUtils.isNetworkAvailable(this)) {
                            UserService.getInstance().updateNickName(newNickName);
                        }else{
                            Toast.makeText(this, "网络无法连接，修改名字失败!", Toast.LENGTH_LONG).show();
                        }
                    }
                }

            }
            break;
            default:
                break;
        }
    }

    /**
     * Shows the fetched avatar, or the default head image when UserService holds none.
     */
    public void onEvent(UserService.AvatarFetchedEvent event) {
        if(avatarView != null) {
            Bitmap lastBitmap = UserService.getInstance().currentUserAvatar();
            if (lastBitmap != null) {
                avatarView.setImageBitmap(lastBitmap);
            } else {
                avatarView.setImageBitmap(BitmapUtils.readBitMap(this, R.drawable.bg_head));
            }
        }
    }

    /**
     * Same refresh as a fetch, but a changed avatar also schedules a medal check, since an avatar
     * change can grant a medal.
     */
    public void onEvent(UserService.AvatarChangedEvent event) {
        if(avatarView != null) {
            Bitmap lastBitmap = UserService.getInstance().currentUserAvatar();
            if (lastBitmap != null) {
                avatarView.setImageBitmap(lastBitmap);
            } else {
                avatarView.setImageBitmap(BitmapUtils.readBitMap(this, R.drawable.bg_head));
            }
            doCheckIfNeedDisplayMedal();
        }
    }

    /**
     * Slides the tab bar up from 80 px below its place to its resting position over 500 ms.
     */
    public void onEvent(UserService.TabcontrolAnim event){
        if(mTabcontrol != null){
            ObjectAnimator animator =
                    ObjectAnimator.ofFloat(mTabcontrol, "translationY", 80f, 0f);
            animator.setDuration(500);
            animator.start();
        }
    }

    /**
     * Schedules a medal check, marks the activity visible and queues MSG_CHECK_GRANTED_MEDAL 15
     * seconds later. It also starts MessageService's schedule, which onPause stops.
     */
    @Override
    public void onResume() {
        doCheckIfNeedDisplayMedal();
        setIsVisible(true);
        super.onResume();
        Message m = getHandler().obtainMessage(MSG_CHECK_GRANTED_MEDAL);
        getHandler().sendMessageDelayed(m, 15*1000);
        MessageService.getInstance().startSchedule();
    }

    /**
     * Undoes onResume: marks the activity hidden, drops the queued medal message and stops the
     * message schedule.
     */
    @Override
    public void onPause() {
        super.onPause();
        setIsVisible(false);
        getHandler().removeMessages(MSG_CHECK_GRANTED_MEDAL);
        MessageService.getInstance().stopScheldule();
    }

    /**
     * What code 100 triggers is decided by the base class handler.
     */
    final int MSG_CHECK_GRANTED_MEDAL = 100;

    /**
     * Debounces medal checks for authorized users. Removing the pending runnable before posting it
     * again means several triggers within 2 seconds lead to a single check, 2 seconds after the
     * last one.
     */
    void doCheckIfNeedDisplayMedal() {
        if (AuthService.getInstance().isAuthorized()) {
            getHandler().removeCallbacks(mDisplayMedalRunnable);
            getHandler().postDelayed(mDisplayMedalRunnable, 2000);
        }
    }

    /**
     * Delegates to HonorService, which posts a display event when a medal should be shown.
     */
    private Runnable mDisplayMedalRunnable = new Runnable() {
        @Override
        public void run() {
            HonorService.getInstance().checkIfNeedDisplayMedal();
        }
    };


    /**
     * A new grant only schedules the debounced check; the dialog itself comes from the display
     * event.
     */
    public void onEvent(HonorService.MedalGrantedEvent event) {
        doCheckIfNeedDisplayMedal();
    }

    /**
     * The medal dialog is shown only while the activity is visible; a display event that arrives
     * while it is paused is dropped.
     */
    public void onEvent(HonorService.DisplayGrantedMedalEvent event) {
        if (isVisible()) {
            // Clears the shared bitmap list in KaDaApplication before the dialog is built.
            KaDaApplication.getInstance().setBitmapList(null);
            MedalDialog mMedalDialog = new MedalDialog(this, (int) event.getGrantedMedal().getMedalId(), event.getGrantedMedal().getMedalUrl(), event.getGrantedMedal().getName(), true,true);
            mMedalDialog.show();
        }
    }


    /**
     * Decodes the push badge animation once and keeps it in drawable. If decoding fails, drawable
     * stays null and the badge is shown without an image.
     */
    public void initPushAnim() {
        if (drawable == null) {
            InputStream in = null;
            try {
                in = getAssets().open("apng/push_anim.png");
                drawable = (PngAndroid.readDrawable(this, in));
            } catch (PngException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                FileUtils.closeQuietly(in);
            }
        }
    }

    /**
     * Reused for every push, so only one push sound is loaded at a time.
     */
    SoundPlayback mSoundPlayback;
    /**
     * Loads the saved push detail and deletes its file. Once the push sound is prepared, it shows
     * an animated, swinging badge on the tab given by the flash index and plays the sound.
     */
    public void onEvent(final PushService.PushAnimationEvent event) {
        final PushVO pushVO=PushService.loadPushDetail();
        if(pushVO!=null){
            // The file is deleted at once, so a restart before the sound is prepared does not
            // replay this push.
            FileUtils.removeFile(PushService.catePushFilePath());
            if (mSoundPlayback == null) {
                mSoundPlayback = new SoundPlayback();
            }
            // The listener is replaced on every push, so only the latest push shows a badge when
            // preparation ends.
            mSoundPlayback.setListener(new SoundPlayback.Listener() {
                @Override
                public void handlePrepared(final SoundPlayback playback) {
                    TabActivity.this.initPushAnim();
                    // The badge is shown only when the flash index falls within the five tab
                    // badges; otherwise the sound can still autoplay.
                    if (imageViewList != null && pushVO.getFlash_index() < imageViewList.size()) {
                        imageViewList.get(pushVO.getFlash_index()).setImageDrawable(drawable);
                        imageViewList.get(pushVO.getFlash_index()).setVisibility(View.VISIBLE);
                        // Tapping the badge replays the push sound from the start; entering the
                        // tab removes this listener.
                        imageViewList.get(pushVO.getFlash_index()).setOnClickListener(new KaDaApplication.OnClickWithSound() {
                            @Override
                            public void onClickWithSound(View v) {
                                playback.playFromBegin();
                            }
                        });
                        if (drawable != null && drawable instanceof AnimationDrawable) {//push anim
                            ((AnimationDrawable) drawable).start();
                        }
                        // The badge swings between -30 and 30 degrees around its bottom-centre,
                        // reversing every 1500 ms without end, until switchPage clears it.
                        RotateAnimation rotateAnimation = new RotateAnimation(-30, 30, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
                        rotateAnimation.setRepeatMode(Animation.REVERSE);
                        rotateAnimation.setDuration(1500);
                        rotateAnimation.setRepeatCount(Animation.INFINITE);
                        imageViewList.get(pushVO.getFlash_index()).startAnimation(rotateAnimation);
                        rotateAnimation.startNow();
                    }
                    // Autoplay happens only while the activity is visible and the listen service
                    // is absent or not playing, so the push sound never overlaps story playback.
                    if (TabActivity.this.isVisible()) {
                        if (ListenService.getsInstance() != null && !ListenService.getsInstance().isPlaying()) {
                            playback.playFromBegin();
                        } else if (ListenService.getsInstance() == null) {
                            playback.playFromBegin();
                        }
                    }

                }

                @Override
                public void handleCompletion(SoundPlayback playback) {
                }
            });
            // Without a sound URL nothing is prepared, so no badge appears for that push.
            if (pushVO.getSound_url() != null) {
                mSoundPlayback.prepare(this, pushVO.getSound_url(),pushVO.getPushId(),false);
            }
        }
    }

    /**
     * Shows the red dot on the settings tab when a new message arrives; opening that tab hides it.
     */
    public void onEvent(final MessageService.ShowRedDotEvent event){
        if(mRedDot != null){
            mRedDot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses reflection to clear the static preloaded-drawable caches held by Resources. Any failure
     * is swallowed, so the method never affects startup.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void releasePreloadedDrawable(){
        // Nothing is done below API 16.
        if(Build.VERSION.SDK_INT >= 16){
            try{
                Class resourcesClass = Resources.class;
                // The private static field is opened with setAccessible, and get is called with
                // the Class object because the field is static.
                Field sPreloadedDrawablesField = resourcesClass.getDeclaredField("sPreloadedDrawables");
                sPreloadedDrawablesField.setAccessible(true);
                // On API 18 and above, the field is checked for an array of the LongSparseArray
                // type imported here, and each non-null entry is cleared.
                if (Build.VERSION.SDK_INT >= 18 && sPreloadedDrawablesField.get(resourcesClass) instanceof LongSparseArray[]) {
                    LongSparseArray<Drawable.ConstantState>[] sPreloadedDrawables = (LongSparseArray<Drawable.ConstantState>[])sPreloadedDrawablesField.get(resourcesClass);
                    for (LongSparseArray<Drawable.ConstantState> sPreloadedDrawable : sPreloadedDrawables) {
                        if (sPreloadedDrawable != null) {
                            sPreloadedDrawable.clear();
                        }
                    }
                }else if(sPreloadedDrawablesField.get(resourcesClass) instanceof LongSparseArray) {
                    LongSparseArray<Drawable.ConstantState> sPreloadedDrawable =  (LongSparseArray<Drawable.ConstantState>) sPreloadedDrawablesField.get(resourcesClass);
                    if (sPreloadedDrawable != null) {
                        sPreloadedDrawable.clear();
                    }
                }
            }catch(Throwable t){
            }
        }
    }
}
