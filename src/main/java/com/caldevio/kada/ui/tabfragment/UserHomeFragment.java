/*
 * Builds the profile tab. It inflates the layout and wires each control to tracking calls,
 * animations, dialogs or other screens. It fills the avatar, nickname, gender badge, age and a
 * three-column medal grid from UserService and HonorService. After onCreateView registers the
 * fragment on the default EventBus, the onEvent handlers refresh single fields, the medal grid and
 * the login button as those services post changes, until onDestroyView unregisters it. Most taps
 * go through the inner no-double-click listeners, which share one timestamp across the whole
 * fragment. An avatar capture first passes a runtime camera permission check, then showCamera
 * writes to a fresh JPEG path under mImageDir.
 */
package com.caldevio.kada.ui.tabfragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.caldevio.KaDaApplication;
import com.caldevio.KaDaApplication.OnClickWithSound;
import com.caldevio.KaDaApplication.OnItemClickWithSound;
import com.caldevio.core.db.generator.Medal;
import com.caldevio.core.service.HonorService;
import com.caldevio.core.service.UserHabitService;
import com.caldevio.core.service.UserService;
import com.caldevio.kada.R;
import com.caldevio.kada.animator.ScaleAnimator;
import com.caldevio.kada.fontinator.FontTextView;
import com.caldevio.kada.settings.Settings;
import com.caldevio.kada.ui.activity.BabyInfoSettingActivity;
import com.caldevio.kada.ui.activity.FeedbackActivity;
import com.caldevio.kada.ui.activity.HonorListActivity;
import com.caldevio.kada.ui.activity.LoginOrRegisterActivity;
import com.caldevio.kada.ui.activity.TabActivity;
import com.caldevio.kada.ui.adapter.MyBaseAdapter;
import com.caldevio.kada.ui.dialog.LoginDialog;
import com.caldevio.kada.ui.dialog.MedalDialog;
import com.caldevio.kada.ui.dialog.TakePhotoSelectDialog;
import com.caldevio.kada.ui.fragment.BaseFragment;
import com.caldevio.kada.ui.viewholder.BaseViewHolder;
import com.caldevio.kada.view.HonorImageView;
import com.caldevio.kada.view.MyGridView;
import com.caldevio.kada.view.RoundedDrawable;
import com.caldevio.kada.view.RoundedImageView;
import com.caldevio.utils.CameraUtils;
import com.caldevio.utils.FileUtils;
import com.caldevio.utils.ScreenUtil;
import com.caldevio.utils.TimeUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * 个人中心
 */
public class UserHomeFragment extends BaseFragment {
    RoundedImageView avatarView;
    FontTextView nickName;
    ImageView mGender;
    FontTextView mAge;
    ScrollView scroll;
    MyGridView mMedalListView;
    MedalsAdapter mMedalsAdapter;
    View top_container;
    /**
     * Set by the medal, login and logout events; resumeFragment checks it to run one more delayed
     * reload, then clears it.
     */
    boolean reloadMedal = false;
    private TakePhotoSelectDialog mSelectorDialog;
    /**
     * True while a medal's press animation runs, so a second medal tap is ignored until
     * onAnimationEnd resets it.
     */
    private boolean medalIsClick;
    private View mLoginBtn;
    /**
     * Set in onCreateView to a headImage folder under the app's temp cache path; showCamera
     * creates and empties it before each capture.
     */
    protected String mImageDir;
    /**
     * Full path of the latest capture target, a random UUID name with .jpg, rebuilt on every
     * showCamera call.
     */
    protected String mImageFile;

    /**
     * Null args leave the fragment with no arguments rather than an empty Bundle.
     */
    public static UserHomeFragment newInstance(Bundle args) {
        UserHomeFragment fragment = new UserHomeFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_user_home, container, false);
        getHandler();
        initViews(rootView);
        // The medals load synchronously from HonorService before the view is returned; initViews
        // must run first because reloadMedalData uses the grid and its adapter.
        reloadMedalData();
        mImageDir = KaDaApplication.getTmpCachePath() + File.separator + "headImage";
        // Registering here pairs with the unregister in onDestroyView, so events reach the
        // fragment only while its views exist.
        EventBus.getDefault().register(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Login state can change while another screen is on top, so the button visibility is read
        // again from UserService on every resume, not only on Login and Logout events.
        if(!UserService.getInstance().isLogining()){
            mLoginBtn.setVisibility(View.VISIBLE);
        }else{
            mLoginBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Not a lifecycle callback; it runs only when called from outside. It shows the first-run or
     * new-version login prompt and does any reload that events have flagged.
     */
    public void resumeFragment() {
        //第一次安装进入应用或者应用有更新时，如果未登陆弹出登陆框提示登陆
        if (!UserService.getInstance().isLogining() &&
                (Settings.getInstance().getRunTimes() == 0 || (!Settings.getInstance().getVerName().equals(KaDaApplication.getInstance().getVersion()) && mActivity!=null))) {
            // The mActivity null check binds only to the version-change branch, so with zero run
            // times the dialog is built without it. Storing the current version name and
            // refreshing the cache means an unchanged version will not prompt again.
            LoginDialog loginDialog = new LoginDialog(mActivity);
            loginDialog.show();
            Settings.getInstance().setVerName(KaDaApplication.getInstance().getVersion());
            Settings.getInstance().refreshToCache();
        }
        if (reloadMedal) {
            reloadMedal = false;
            // The flag is cleared before posting, so repeated resumes reload only once per
            // flagging event; the reload runs 100 ms later through the handler instead of inline.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    reloadMedalData();
                }
            }, 100);
        }
    }

    @Override
    public void onDestroy(){
        // mHandler is released before super.onDestroy, and the selector dialog, if it was ever
        // created, is dismissed so it does not outlive the fragment.
        if(mHandler != null){
            mHandler.destroy();
            mHandler = null;
        }
        super.onDestroy();
        if(mSelectorDialog != null){
            mSelectorDialog.dismiss();
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Drops item clicks that arrive within MIN_CLICK_DELAY_TIME of the last accepted one. The
     * timestamp changes only when a click passes, so fast repeated taps still get through at one
     * per 1.2 s.
     */
    public abstract class NoDoubleItemClickListener extends OnItemClickWithSound{
        public abstract void onNoDoubleClick(AdapterView<?> parent, View view, int position, long id);


        @Override
        public void OnItemClickWithSound(AdapterView<?> parent, View view, int position, long id) {
            // Wall-clock time from Calendar. For example, with a click accepted at t, a tap at
            // t+1000 ms is dropped (1000 is not > 1200) and one at t+1300 ms runs.
            long currentTimes = Calendar.getInstance().getTimeInMillis();
            if((currentTimes - lastClickTime) > MIN_CLICK_DELAY_TIME) {
                lastClickTime = currentTimes;
                onNoDoubleClick(parent, view, position, id);
            }
        }
    }
    /**
     * The same guard for plain views. Both listener types read and write the fragment's single
     * lastClickTime, so a tap on the avatar also blocks the nickname, feedback, more-honors and
     * medal controls for 1.2 s.
     */
    public abstract class NoDoubleClickListener extends OnClickWithSound{
        public abstract void onNoDoubleClick(View v);
        @Override
        public void onClickWithSound(View v) {
            long currentTimes = Calendar.getInstance().getTimeInMillis();
            if((currentTimes - lastClickTime) > MIN_CLICK_DELAY_TIME) {
                lastClickTime = currentTimes;
                onNoDoubleClick(v);
            }
        }
    }
    /**
     * Zero makes the first guarded click always pass, since the current time minus zero exceeds
     * the delay.
     */
    private long lastClickTime = 0;
    /**
     * In milliseconds. The comparison is strict, so a click exactly 1200 ms later is still
     * dropped.
     */
    public static final int MIN_CLICK_DELAY_TIME = 1200;
    protected void initViews(View rootView) {
        scroll = (ScrollView) rootView.findViewById(R.id.scroll);
        top_container = rootView.findViewById(R.id.top_container);
        mLoginBtn = rootView.findViewById(R.id.btn_login);
        // The login and back buttons use plain sound listeners, so lastClickTime does not throttle
        // them.
        mLoginBtn.setOnClickListener(new OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                UserHabitService.getInstance().track(UserHabitService.newUserHabit("", "clickloginfromchild", TimeUtil.currentTime()));
                LoginOrRegisterActivity.startActivity(mActivity);
            }
        });
        final View back = rootView.findViewById(R.id.back);
        back.setOnClickListener(new OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                // The button stays selected for the 100 ms scale-up. Switching content waits for
                // the animation end, so the effect is seen first.
                back.setSelected(true);
                ScaleAnimator scaleAnimator = new ScaleAnimator(1.1f);
                scaleAnimator.setTarget(back)
                        .setDuration(100)
                        .animate();
                scaleAnimator.addAnimatorListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        back.setSelected(false);
                        UserHabitService.getInstance().track(UserHabitService.newUserHabit("", "clickheadviewhomebutton", TimeUtil.currentTime()));
                        // getActivity can be null if the fragment detached during the animation,
                        // and only a TabActivity host can switch content.
                        if (getActivity() != null && getActivity() instanceof TabActivity) {
                            ((TabActivity) getActivity()).switchContent();
                        }
                    }
                });
            }
        });
        avatarView = (RoundedImageView) rootView.findViewById(R.id.avatar);
        View avatarContainer = rootView.findViewById(R.id.avatar_container);
        avatarContainer.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                UserHabitService.getInstance().track(UserHabitService.newUserHabit("", "clickmainheadbutton", TimeUtil.currentTime()));
                ScaleAnimator scaleAnimator = new ScaleAnimator(0.9f);
                scaleAnimator.setTarget(avatarView)
                        .setDuration(100)
                        .animate();
                scaleAnimator.addAnimatorListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The dialog is created once and reused for every later avatar tap.
                        if (mSelectorDialog == null) {
                            mSelectorDialog = new TakePhotoSelectDialog(getActivity());
                        }
                        mSelectorDialog.show(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Choice 0 is the camera and any other choice opens the photo
                                // library. On the camera path, permission is requested when not
                                // yet granted, and onRequestPermissionsResult continues with the
                                // same request code.
                                if(which == 0){
                                    UserHabitService.getInstance().track(UserHabitService.newUserHabit("", "clickheadcarmera", TimeUtil.currentTime()));
                                    if(ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                                        requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
                                    }else{
                                        showCamera();
                                    }

                                }else{
                                    CameraUtils.openPhotoLibrary(getActivity());
                                }
                            }
                        });
                    }
                });
            }
        });
        mAge = (FontTextView) rootView.findViewById(R.id.age);
        mGender = (ImageView) rootView.findViewById(R.id.gender);
        nickName = (FontTextView) rootView.findViewById(R.id.nickname);
        rootView.findViewById(R.id.nickname_container).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                UserHabitService.getInstance().track(UserHabitService.newUserHabit("", "clickeditchildprofile", TimeUtil.currentTime()));
                BabyInfoSettingActivity.startActivity(getActivity());
            }
        });
        mMedalListView = (MyGridView) rootView.findViewById(R.id.honor_listview);
        // The three columns must match the /3 width split and the position % 3 gravity rule in
        // MedalsAdapter.
        mMedalListView.setNumColumns(3);
        mMedalsAdapter = new MedalsAdapter(getActivity());
        mMedalListView.setAdapter(mMedalsAdapter);
        mMedalListView.setFocusable(false);
        mMedalListView.setOnItemClickListener(new NoDoubleItemClickListener() {
            @Override
            public void onNoDoubleClick(AdapterView<?> parent, final View view, final int position, long id) {
                if (!medalIsClick) {
                    medalIsClick = true;
                    ScaleAnimator scaleAnimator = new ScaleAnimator(0.8f);
                    scaleAnimator.setTarget(mMedalListView.getChildAt(position))
                            .setDuration(100)
                            .animate();
                    scaleAnimator.addAnimatorListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (mMedalsAdapter != null) {
                                // The medal is looked up again after the animation. A null adapter
                                // or entry skips the dialog but still clears medalIsClick.
                                Medal medalInfo = mMedalsAdapter.getItemAt(position);
                                if (medalInfo != null) {
                                    List<Bitmap> headerImages = new ArrayList<Bitmap>();
                                    FrameLayout holer = (FrameLayout) view;
                                    HonorImageView imageView = (HonorImageView) holer.findViewById(R.id.cover);
                                    if (imageView != null && imageView.getDrawable() != null && ((RoundedDrawable) imageView.getDrawable()).getSourceBitmap() != null)
                                        headerImages.add(((RoundedDrawable) imageView.getDrawable()).getSourceBitmap());
                                    MedalDialog medalDialog = new MedalDialog(getActivity(), (int) medalInfo.getMedalId(), medalInfo.getMedalUrl(), medalInfo.getName(), medalInfo.getReceive(), medalInfo.getDescription());
                                    medalDialog.show();
                                }
                            }
                            // Reset outside the null checks, so one failed lookup never locks
                            // medal taps.
                            medalIsClick = false;
                        }
                    });
                }
            }
        });

        rootView.findViewById(R.id.honor_more).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                HonorListActivity.startActivity(mActivity);
            }
        });
        CompoundButton noWifi = (CompoundButton) rootView.findViewById(R.id.download_when_no_wifi);
        // The switch starts from the stored setting. The listener is attached after setChecked, so
        // this initial state is not written back.
        noWifi.setChecked(Settings.getInstance().isDisplayDownloadOnlyWhenNoWifi());
        // Saving the choice posts DisplayDownloadOnlyWhenNoWifiEvent: the book and story tabs reload.
        noWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings.getInstance().setDisplayDownloadOnlyWhenNoWifi(isChecked);
            }
        });
        rootView.findViewById(R.id.feedback_layout).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                FeedbackActivity.startActivity(mActivity);
            }
        });

        // The first values are read straight from UserService; after that, the onEvent handlers
        // below refresh each field.
        avatarView.setImageBitmap(UserService.getInstance().currentUserAvatar());
        updateNickName();
        updateGender();
        updateBirthday();

        // Asks the scroll view to bring top_container into view, so the page opens at the profile
        // header. The grid is kept non-focusable so it cannot claim focus instead.
        scroll.requestChildFocus(top_container, null);
    }
    /**
     * Must match the code checked in onRequestPermissionsResult.
     */
    static final int CAMERA_REQUEST_CODE = 201;
    /**
     * Static, so the URI of the last capture target is shared by every instance of this class and
     * outlives the fragment.
     */
    public static Uri mPictureUri;
    void showCamera(){
        // mkdir creates only the last folder, so the temp cache path itself must already exist.
        File dir = new File(mImageDir);
        if (!dir.exists()) {
            dir.mkdir();
        }
        // The folder is cleared before a new file is named, and the UUID name keeps each capture
        // path distinct.
        FileUtils.deleteFolderFile(mImageDir, false);
        mImageFile = mImageDir + File.separator + UUID.randomUUID().toString() + ".jpg";
        File imageFile = new File(mImageFile);
        mPictureUri = Uri.fromFile(imageFile);
        CameraUtils.openCapture(getActivity(), mPictureUri);
    }

    @Override
    @SuppressLint("Override")
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if(requestCode == CAMERA_REQUEST_CODE){
            // A denied or cancelled request (empty grantResults) does nothing, and the user must
            // tap the avatar again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showCamera();
            }
        }
    }

    /**
     * A null, blank or whitespace-only name shows empty text with a placeholder hint; a real name
     * clears the hint.
     */
    void updateNickName() {
        String nickname = UserService.getInstance().currentUserNickName();
        if (nickname != null && nickname.trim().length() > 0) {
            nickName.setText(nickname);
            nickName.setHint("");
        } else {
            nickName.setText("");
            nickName.setHint("我还没有名字");
        }
        nickName.postInvalidate();
    }

    void updateGender() {
        String gender = UserService.getInstance().currentUserGender();
        if (gender != null && gender.trim().length() > 0) {
            mGender.setVisibility(View.VISIBLE);
            // Only "f" or "m", in any case, show a badge. Any other non-blank value hides it, as
            // do null and blank values.
            if (gender.equalsIgnoreCase("f")) {
                mGender.setImageResource(R.drawable.girl);
            } else if (gender.equalsIgnoreCase("m")) {
                mGender.setImageResource(R.drawable.boy);
            } else {
                mGender.setVisibility(View.GONE);
            }
        } else {
            mGender.setVisibility(View.GONE);
        }
        mGender.postInvalidate();
    }

    void updateBirthday() {
        String birthday = UserService.getInstance().currentUserBirthday();
        // Expects year, month and day separated by hyphens, and anything that does not split into
        // exactly three parts hides the age. Parts that are not numbers make parseInt throw.
        if (birthday == null || birthday.length() <= 0 || birthday.split("-").length != 3 ) {
            mAge.setVisibility(View.GONE);
        } else {
            mAge.setVisibility(View.VISIBLE);
            String[] arg = birthday.split("-");
            Calendar c = Calendar.getInstance();
            int birthdayYear = Integer.parseInt(arg[0]);
            int birthdayMonth = Integer.parseInt(arg[1]);
            int birthdayDay = Integer.parseInt(arg[2]);
            int nowYear = c.get(Calendar.YEAR);
            // Calendar months are zero-based, so adding 1 lines them up with the one-based month
            // in the stored string.
            int nowMonth = c.get(Calendar.MONTH) + 1;
            int nowDay = c.get(Calendar.DAY_OF_MONTH);
            // Starts one year short and adds the year back once this year's birthday has passed or
            // is today. Example: born in month 6 on day 10, five years before now. On month 6 day
            // 9 the age is 5-1 = 4 with no increment; on day 10 it becomes 5.
            int age = nowYear - birthdayYear - 1;
            if(birthdayMonth < nowMonth){
                age++;
            }else if(birthdayMonth == nowMonth){
                if(birthdayDay <= nowDay){
                    age++;
                }
            }
            // A birthday later than today would give a negative age, which is shown as 0.
            if(age < 0)
                age = 0;
            mAge.setText(age + "岁");
        }
        mAge.postInvalidate();
    }

    protected void reloadMedalData() {
        // The old child views are dropped before the items change, and a null list from
        // HonorService leaves the grid empty.
        mMedalListView.removeAllViewsInLayout();
        mMedalListView.setFocusable(false);
        List<Medal> list = HonorService.getInstance().loadMedalList();
        mMedalsAdapter.clear();
        if (list != null) {
            mMedalsAdapter.addAll(list);
        }
        mMedalsAdapter.notifyDataSetChanged();
    }

    ////////////// Event Handle /////////////////

    public void onEvent(UserService.AvatarFetchedEvent e) {
        // EventBus calls these onEvent methods by parameter type while the fragment is registered.
        // Both avatar events just read the current avatar again from UserService.
        if (avatarView != null) {
            avatarView.setImageBitmap(UserService.getInstance().currentUserAvatar());
        }
    }

    public void onEvent(UserService.AvatarChangedEvent e) {
        if (avatarView != null) {
            avatarView.setImageBitmap(UserService.getInstance().currentUserAvatar());
        }
    }

    public void onEvent(UserService.ReadInfoChangedEvent e) {
    }

    public void onEvent(UserService.NickNameChangedEvent e) {
        updateNickName();
    }

    public void onEvent(UserService.GenderChangedEvent e) {
        updateGender();
    }

    public void onEvent(UserService.BirthdayChangedEvent e) {
        updateBirthday();
    }

    public void onEvent(HonorService.MedalListFetchedEvent e) {
        // Reloads now and also flags one more delayed reload for the next resumeFragment call.
        reloadMedal = true;
        reloadMedalData();
    }

    public void onEvent(HonorService.MedalGrantedEvent e) {
        reloadMedal = true;
        reloadMedalData();
    }

    public void onEvent(UserService.LogoutEvent e) {
        // Besides reloading medals, the login state events toggle the login button the same way
        // onResume does.
        reloadMedal = true;
        reloadMedalData();
        if(mLoginBtn != null){
            mLoginBtn.setVisibility(View.VISIBLE);
        }

    }

    public void onEvent(UserService.LoginEvent e) {
        reloadMedal = true;
        reloadMedalData();
        if(mLoginBtn != null){
            mLoginBtn.setVisibility(View.GONE);
        }

    }

    /**
     * Lays medals out in equal square cells sized from the screen width and two dimension margins,
     * not from the grid's measured width.
     */
    public static class MedalsAdapter extends MyBaseAdapter<Medal> {
        private int mItemWidth ;
        public MedalsAdapter(Context context) {
            super(context);
            int spacing = (int) mContext.getResources().getDimension(R.dimen.grid_view_spacing);
            int screenWidth = ScreenUtil.getScreenSize(mContext).x - (int) mContext.getResources()
                    .getDimension(R.dimen.user_home_grid_view_margin_left) - (int) mContext.getResources()
                    .getDimension(R.dimen.user_home_grid_view_margin_right);
            // Three columns with two gaps. For example, a 1080 px screen minus 60 px of margins
            // leaves 1020; with 30 px spacing, (1020 - 60) / 3 = 320 px per side, and integer
            // division drops any remainder.
            mItemWidth = (screenWidth - spacing * 2) / 3;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.honor_grid_item_layout, null);
            }
            HonorImageView honorImageView = (HonorImageView) BaseViewHolder.getChildView(convertView, R.id.cover);
            if (honorImageView != null) {
                Medal medalInfo = mItems.get(position);
                // Views are recycled, so reset clears the previous medal's state before the
                // received flag and image URL are applied.
                honorImageView.reset();
                honorImageView.setSelected(medalInfo.getReceive());
                honorImageView.setImageUrl(medalInfo.getMedalUrl());
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) honorImageView.getLayoutParams();
                params.width = mItemWidth;
                params.height = mItemWidth;
                // Column 0 aligns right, column 1 center and column 2 left, which pulls the outer
                // icons toward the middle column when a cell is wider than its icon.
                if (position % 3 == 0){
                    params.gravity = Gravity.RIGHT;
                }else if (position % 3 == 1){
                    params.gravity = Gravity.CENTER;
                }else {
                    params.gravity = Gravity.LEFT;
                }
                honorImageView.setLayoutParams(params);
            }
            return convertView;
        }
    }
}
