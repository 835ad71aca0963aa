/*
 * Shows the child's nickname, gender and birthday as three tappable labels and sends each edit
 * elsewhere: the nickname to a separate activity whose result returns in onActivityResult, and
 * gender and birthday to fragments pushed on the back stack into R.id.container. Those fragments
 * report through the SettingsFragmentListener callbacks, which pop the stack; confirming a
 * birthday can then open the gender screen, driven by mGenderAfterBirthday. The labels are redrawn
 * from UserService by refreshView on create, after each confirm and on each EventBus change event,
 * so the activity is registered on the bus from onCreate until onDestroy.
 */
package com.caldevio.kada.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.caldevio.KaDaApplication;
import com.caldevio.core.service.UserService;
import com.caldevio.kada.R;
import com.caldevio.kada.settings.Settings;
import com.caldevio.kada.ui.fragment.BirthdaySettingFragment;
import com.caldevio.kada.ui.fragment.GenderSettingFragment;
import com.caldevio.kada.ui.fragment.SettingsFragmentListener;
import com.caldevio.utils.NetworkUtils;

import de.greenrobot.event.EventBus;

/**
 * The child's profile: nickname, gender and birthday. The nickname is edited in
 * EditProfileActivity.EditNickNameActivity, gender and birthday in their fragments, shown over
 * this page. The gender screen shows the birthday, so without one the birthday is asked first.
 */
public class BabyInfoSettingActivity extends BaseFragmentActivity implements SettingsFragmentListener {

    /**
     * FLAG_ACTIVITY_NEW_TASK is added only for a non-Activity context, since starting an activity
     * from an application or service context without it throws.
     */
    public static final void startActivity(Context context) {
        Intent intent = new Intent(context, BabyInfoSettingActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private TextView mNickName;
    private TextView mGender;
    private TextView mBirthday;
    private View mMainContainer;
    /** The birthday screen was opened on the way to the gender screen. */
    private boolean mGenderAfterBirthday = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baby_info_setting);
        mMainContainer = findViewById(R.id.main_container);
        mNickName = (TextView) findViewById(R.id.nickname);
        mGender = (TextView) findViewById(R.id.gender);
        mBirthday = (TextView) findViewById(R.id.birthday);
        findViewById(R.id.back).setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                finish();
            }
        });
        mNickName.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                EditProfileActivity.EditNickNameActivity.startActivityForResult(BabyInfoSettingActivity.this,
                        UserService.getInstance().currentUserNickName());
            }
        });
        mGender.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                String birthday = Settings.getInstance().getBirthday();
                // A birthday shorter than 8 characters counts as missing, e.g. null, "" or a
                // partial value; the flag set here makes handleConfirmButtonClicked open the
                // gender screen once that birthday is confirmed.
                if (birthday == null || birthday.length() < 8) {
                    mGenderAfterBirthday = true;
                    showFragment(BirthdaySettingFragment.newInstance(null));
                } else {
                    showFragment(GenderSettingFragment.newInstance(null));
                }
            }
        });
        mBirthday.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                // Cleared so that confirming a birthday opened from its own label stays on this
                // page instead of going on to the gender screen.
                mGenderAfterBirthday = false;
                Bundle bundle = new Bundle();
                // Only this path passes "showBirthday"; the path from the gender label passes a
                // null bundle.
                bundle.putBoolean("showBirthday", true);
                showFragment(BirthdaySettingFragment.newInstance(bundle));
            }
        });
        // The page hides while a setting screen covers it, so taps cannot reach it.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                mMainContainer.setVisibility(getSupportFragmentManager().getBackStackEntryCount() > 0
                        ? View.INVISIBLE : View.VISIBLE);
            }
        });
        // The listener fires only on changes, so a back stack restored together with the activity
        // would otherwise leave this page visible under the restored fragment.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            mMainContainer.setVisibility(View.INVISIBLE);
        }
        // Registered before the first refreshView so change events reach the onEvent handlers;
        // onDestroy unregisters it so the bus stops calling this activity.
        EventBus.getDefault().register(this);
        refreshView();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Also reached for fragments restored after a configuration change.
        if (fragment instanceof BirthdaySettingFragment) {
            ((BirthdaySettingFragment) fragment).setListener(this);
        } else if (fragment instanceof GenderSettingFragment) {
            ((GenderSettingFragment) fragment).setListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Each call replaces the container and pushes one back-stack entry, so one popBackStack closes
     * one setting screen. commitAllowingStateLoss still commits after the state was saved, but
     * then the transaction is not part of that saved state.
     */
    void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    void refreshView() {
        String nickName = UserService.getInstance().currentUserNickName();
        // Each label is a fixed prefix plus the value, or a not-set placeholder when the value is
        // null or empty.
        mNickName.setText("昵称：" + (nickName != null && nickName.length() > 0 ? nickName : "未设置"));
        String gender = UserService.getInstance().currentUserGender();
        // Gender matches case-insensitively: "m" or "M" shows the boy text, "f" or "F" the girl
        // text, and anything else, null included, the placeholder.
        mGender.setText("性别：" + ("m".equalsIgnoreCase(gender) ? "男孩" : "f".equalsIgnoreCase(gender) ? "女孩" : "未设置"));
        String birthday = UserService.getInstance().currentUserBirthday();
        mBirthday.setText("生日：" + (birthday != null && birthday.length() > 0 ? birthday : "未设置"));
    }

    @Override
    public void handleBackButtonClicked(Fragment fragment) {
        hideKeyBoard();
        // Leaving the birthday screen by its back button ends the chain, so no gender screen
        // follows.
        mGenderAfterBirthday = false;
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void handleConfirmButtonClicked(Fragment fragment) {
        // popBackStack is queued, and the gender fragment's replace below is queued after it, so
        // the stack ends with a single entry: the gender screen.
        getSupportFragmentManager().popBackStack();
        if (fragment instanceof BirthdaySettingFragment && mGenderAfterBirthday) {
            mGenderAfterBirthday = false;
            showFragment(GenderSettingFragment.newInstance(null));
        }
        // The labels are redrawn right away as well as when the change events arrive.
        refreshView();
    }

    /**
     * The nickname comes back as TabActivity takes it: only a new, non-empty name is sent, and
     * only with a network.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request, a cancelled edit or missing result data ends here.
        if (requestCode != EditProfileActivity.REQUEST_EDIT_PROFILE_NICKNAME || resultCode != RESULT_OK || data == null) {
            return;
        }
        String newNickName = data.getStringExtra(EditProfileActivity.REQUEST_EDIT_PROFILE_INTENT_PARAM_NICKNAME);
        // Example: current name "A" and result "A" sends nothing; result "B", or any non-empty
        // result while there is no current name, is sent. The label is redrawn when a
        // NickNameChangedEvent reaches onEvent.
        if (newNickName != null && newNickName.length() > 0 && (UserService.getInstance().currentUserNickName() == null
                || newNickName.compareTo(UserService.getInstance().currentUserNickName()) != 0)) {
            if (NetworkUtils.isNetworkAvailable(this)) {
                UserService.getInstance().updateNickName(newNickName);
            } else {
                Toast.makeText(this, "网络无法连接，修改名字失败!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * EventBus finds these handlers by the name onEvent and their parameter type; each of the
     * three redraws all labels.
     */
    public void onEvent(UserService.NickNameChangedEvent event) {
        refreshView();
    }

    public void onEvent(UserService.GenderChangedEvent event) {
        refreshView();
    }

    public void onEvent(UserService.BirthdayChangedEvent event) {
        refreshView();
    }
}
