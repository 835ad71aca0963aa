package com.caldevio.kada.ui.tabfragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caldevio.kada.R;
import com.caldevio.kada.ui.activity.BabyInfoSettingActivity;
import com.caldevio.kada.ui.activity.TabActivity;
import com.caldevio.kada.ui.fragment.BaseFragment;
import com.caldevio.kada.ui.fragment.MathLockFragment;
import com.caldevio.kada.ui.fragment.ParentSettingFragment;
import com.caldevio.kada.ui.fragment.SettingsFragmentListener;

/**
 * Parent settings: the math lock first, then, once it is solved, the parent settings (edit the
 * child's profile, log out). Leaving goes back to the main tab in TabActivity and closes any other
 * host; the lock shows again next time.
 */
public class SettingActivityFragment extends BaseFragment implements SettingsFragmentListener {

    public static SettingActivityFragment newInstance(Bundle bundle) {
        SettingActivityFragment fragment = new SettingActivityFragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        // Child fragments restored after a configuration change are already back; they only need
        // their listener again.
        Fragment child = getChildFragmentManager().findFragmentById(R.id.frame_container);
        if (child instanceof MathLockFragment) {
            ((MathLockFragment) child).setListener(this);
        } else if (child instanceof ParentSettingFragment) {
            ((ParentSettingFragment) child).setListener(this);
        } else {
            showMathLock();
        }
        return rootView;
    }

    void showMathLock() {
        MathLockFragment fragment = MathLockFragment.newInstance(null);
        fragment.setListener(this);
        getChildFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commitAllowingStateLoss();
    }

    void showParentSetting() {
        ParentSettingFragment fragment = ParentSettingFragment.newInstance(null);
        fragment.setListener(this);
        getChildFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commitAllowingStateLoss();
    }

    /**
     * Back from the parent settings, and the end of a logout.
     */
    @Override
    public void handleBackButtonClicked(Fragment fragment) {
        hideKeyBoard();
        showMathLock();
        if (mActivity instanceof TabActivity) {
            ((TabActivity) mActivity).switchContent();
        } else if (mActivity != null) {
            mActivity.finish();
        }
    }

    /**
     * The lock was solved, or "modify profile" was tapped in the parent settings.
     */
    @Override
    public void handleConfirmButtonClicked(Fragment fragment) {
        if (fragment instanceof MathLockFragment) {
            showParentSetting();
        } else if (fragment instanceof ParentSettingFragment) {
            BabyInfoSettingActivity.startActivity(mActivity);
        }
    }
}
