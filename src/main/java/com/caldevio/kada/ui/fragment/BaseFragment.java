package com.caldevio.kada.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caldevio.kada.R;
import com.caldevio.kada.settings.Settings;
import com.caldevio.kada.ui.activity.TabActivity;
import com.caldevio.utils.SafeHandler;

import de.greenrobot.event.EventBus;

/**
 * Base of the app's fragments: the host activity in mActivity, a main-looper handler whose
 * messages come back to handleMessage, keyboard hiding, and the usage-time-limit hooks. Message
 * 200 shows the first-run dialog that sets the usage time limit.
 */
public class BaseFragment extends Fragment implements Handler.Callback {

    /** Shows the usage-time setting dialog (sent while Settings.getIsShowSetting() is true). */
    protected static final int MSG_SHOW_SETTING_DIALOG = 200;

    protected Activity mActivity;
    protected SafeHandler mHandler;
    /**
     * True from the time the setting dialog is asked for until it is confirmed. Subclasses hold
     * back actions (such as opening a book) meanwhile.
     */
    protected boolean isSettingDialogNeedDisplay = false;
    private Dialog mSettingDialog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    public SafeHandler getHandler() {
        if (mHandler == null) {
            mHandler = new SafeHandler(Looper.getMainLooper(), this);
        }
        return mHandler;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_SHOW_SETTING_DIALOG) {
            showSettingDialog();
            return true;
        }
        return false;
    }

    /**
     * Hides the soft keyboard of the focused view, or of this fragment's view.
     */
    public void hideKeyBoard() {
        View view = mActivity != null ? mActivity.getCurrentFocus() : null;
        if (view == null) {
            view = getView();
        }
        hideSoftKeyboard(view);
    }

    public void hideSoftKeyboard(View view) {
        if (view == null || mActivity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Asks the host activity to (re)start its usage-time check from the limit now in Settings. The
     * activity owns the timer, so it keeps running while the user moves between tabs.
     */
    public void checkAndStartLimitUsingTimer() {
        EventBus.getDefault().post(new TabActivity.StartCheckTimeLimitEvent());
    }

    /**
     * The usage-time dialog: a checkbox turns the limit on, the bar picks one of the R.array.time
     * values (minutes). Confirming stores the choice, marks the dialog as shown and starts the
     * check.
     */
    void showSettingDialog() {
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        isSettingDialogNeedDisplay = true;
        if (mSettingDialog == null) {
            final int[] times = getResources().getIntArray(R.array.time);
            mSettingDialog = new Dialog(mActivity, R.style.popup_dialog);
            mSettingDialog.setContentView(R.layout.dialog_setting2);
            mSettingDialog.setCancelable(false);
            final SeekBar bar = (SeekBar) mSettingDialog.findViewById(R.id.rangebar);
            final TextView slide = (TextView) mSettingDialog.findViewById(R.id.tv_slide);
            final CheckBox enable = (CheckBox) mSettingDialog.findViewById(R.id.cb_settime);
            bar.setMax(times.length - 1);
            bar.setProgress(0);
            slide.setText("每次可以使用" + times[0] + "分钟");
            bar.setEnabled(enable.isChecked());
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    slide.setText("每次可以使用" + times[progress] + "分钟");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    bar.setEnabled(isChecked);
                }
            });
            mSettingDialog.findViewById(R.id.time_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Settings settings = Settings.getInstance();
                    settings.setLimitTime(enable.isChecked() ? times[bar.getProgress()] : 0);
                    settings.setIsShowSetting(false);
                    settings.refreshToCache();
                    isSettingDialogNeedDisplay = false;
                    mSettingDialog.dismiss();
                    checkAndStartLimitUsingTimer();
                }
            });
        }
        if (!mSettingDialog.isShowing()) {
            mSettingDialog.show();
        }
    }

    @Override
    public void onDestroy() {
        if (mSettingDialog != null && mSettingDialog.isShowing()) {
            mSettingDialog.dismiss();
        }
        mSettingDialog = null;
        if (mHandler != null) {
            mHandler.destroy();
            mHandler = null;
        }
        super.onDestroy();
    }
}
