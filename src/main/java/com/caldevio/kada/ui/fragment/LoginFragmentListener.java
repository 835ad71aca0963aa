/*
 * Callbacks through which the login screen hands back, register, forgot-password and login
 * navigation, and the loading indicator, to its host, passing the fragment and a phone number.
 */
package com.caldevio.kada.ui.fragment;

import android.support.v4.app.Fragment;

public interface LoginFragmentListener {
    public void handleBackButtonClicked(Fragment fragment);

    public void handleRegisterButtonClicked(Fragment fragment, String phoneNumber);

    public void handleRegisterButtonClicked2(Fragment fragment, String phoneNumber);

    public void handleForgetButtonClicked(Fragment fragment, String phoneNumber);

    public void handleLoginButtonClicked(Fragment fragment, String phoneNumber);

    public void showLoading();

    public void hideLoading();

}
