package com.caldevio.kada.ui.fragment;

import android.support.v4.app.Fragment;

/**
 * Receives actions from the settings screens (birthday, gender, math lock, parent settings, parent
 * channel). Each call passes the fragment that raised it.
 */
public interface SettingsFragmentListener {
    public void handleBackButtonClicked(Fragment fragment);

    public void handleConfirmButtonClicked(Fragment fragment);
}
