/*
 * Shows the parent settings screen, where the edit-profile and back buttons hand control to a
 * listener and the logout button runs a confirmation flow. Logout is offered only while the user
 * service reports an active login. Confirming with a network connection drops pending downloads
 * and requests, shows a loading view and queues a logout request. Its success callback clears the
 * cookie and local login state, posts a LogoutEvent, closes the dialog and navigates back, while
 * its error callback only closes the loading view.
 */
package com.caldevio.kada.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.volley.Listener;
import com.android.volley.error.VolleyError;
import com.caldevio.KaDaApplication;
import com.caldevio.core.db.DatabaseManager;
import com.caldevio.core.request.UserLogoutRequest;
import com.caldevio.core.service.AuthService;
import com.caldevio.core.service.UserHabitService;
import com.caldevio.core.service.UserService;
import com.caldevio.kada.R;
import com.caldevio.kada.download.DownloadManager;
import com.caldevio.kada.view.CatLoadingView;
import com.caldevio.utils.ScreenUtil;
import com.caldevio.utils.TimeUtil;

import de.greenrobot.event.EventBus;

public class ParentSettingFragment extends BaseFragment {

    /**
     * Null arguments leave the fragment's arguments unset.
     */
    public static ParentSettingFragment newInstance(Bundle args) {
        ParentSettingFragment fragment = new ParentSettingFragment();
        if (args != null) fragment.setArguments(args);
        return fragment;
    }

    View btnModify;
    View btn_account;
    View btn_back;
    /**
     * May be null; every use below is guarded, so the buttons then only play their click sound and
     * track.
     */
    SettingsFragmentListener listener;
    /**
     * Created on the first confirmed logout and reused; both response callbacks dismiss it.
     */
    CatLoadingView catLoadingView;


    public ParentSettingFragment() {
    }

    public void setListener(SettingsFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Built on the first logout click and reused; the message about downloads is set again on each
     * click.
     */
    AlertDialog alertDialog = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_parent_setting, container, false);
        btnModify = rootView.findViewById(R.id.info_modify);
        btn_account = rootView.findViewById(R.id.btn_logout);
        btn_back = rootView.findViewById(R.id.back);
        btnModify.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View view) {
                // The click is tracked before delegation, so it is recorded even with no listener
                // set.
                UserHabitService.getInstance().track(UserHabitService.newUserHabit("", "clickmodifymomprofile", TimeUtil.currentTime()));
                if (listener != null)
                    listener.handleConfirmButtonClicked(ParentSettingFragment.this);
            }
        });
        btn_back.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View view) {
                if (listener != null)
                    listener.handleBackButtonClicked(ParentSettingFragment.this);
            }
        });
        btn_account.setOnClickListener(new KaDaApplication.OnClickWithSound() {

            @Override
            public void onClickWithSound(View view) {
                UserHabitService.getInstance().track(UserHabitService.newUserHabit("", "clicklogoutbutton", TimeUtil.currentTime()));
                // With no active login the click is tracked and nothing else happens.
                if (UserService.getInstance().isLogining()) {
                    // Checked on every click, so the message always reflects the downloads running
                    // at that moment.
                    boolean exist = DownloadManager.getInstance().hasDownloadingItems();
                    if (alertDialog == null)
                        alertDialog = new AlertDialog.Builder(mActivity).
                                setMessage(exist ? "下载任务将被取消,确认退出当前账号？" : "确认退出当前账号？")
                                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        //退出账户
                                        if (KaDaApplication.isReachable()) {
                                            // Downloads and pending requests are dropped before
                                            // the logout request is queued, so the new request is
                                            // not swept away with them.
                                            DownloadManager.getInstance().removeAllPendingTasks();
                                            KaDaApplication.getInstance().cancelPendingRequests(0);
                                            // getActivity can be null once the fragment is
                                            // detached, in which case no loading view is shown.
                                            if (getActivity() != null) {
                                                if (catLoadingView == null)
                                                    catLoadingView = new CatLoadingView();
                                                catLoadingView.show(getActivity().getSupportFragmentManager(), "");
                                            }
                                            String userLoginName = UserService.getInstance().getUserLoginName();
                                            // With no login name no request is sent.
                                            if(userLoginName != null) {
                                                UserLogoutRequest request = new UserLogoutRequest(new Listener<Void>() {
                                                    @Override
                                                    public void onResponse(Void response) {
                                                        super.onResponse(response);
                                                        // The cookie and login flags are cleared before
                                                        // LogoutEvent is posted, so subscribers see a
                                                        // logged-out state.
                                                        AuthService.getInstance().setCookieFromResponse("");
                                                        KaDaApplication.showToast(KaDaApplication.getInstance(), "退出成功", 0);
                                                        UserService.getInstance().setIsLogining(false);
                                                        UserService.getInstance().logout();
                                                        DatabaseManager.getInstance().localDatabase();
                                                        EventBus.getDefault().post(new UserService.LogoutEvent());
                                                        alertDialog.dismiss();
                                                        if (listener != null)
                                                            listener.handleBackButtonClicked(ParentSettingFragment.this);
                                                        if (catLoadingView != null)
                                                            catLoadingView.dismiss();
                                                    }

                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        super.onErrorResponse(error);
                                                        if (catLoadingView != null)
                                                            catLoadingView.dismiss();
                                                    }
                                                }, userLoginName);
                                                // Queued on the app-wide request queue; the
                                                // callbacks above run only when the request
                                                // completes.
                                                KaDaApplication.getInstance().getRequestQueue().add(request);
                                            }
                                        } else {
                                            KaDaApplication.showToast(KaDaApplication.getInstance(), "网络异常，请检查网络", 0);
                                        }
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        alertDialog.dismiss();
                                    }
                                }).create();
                    // Reset on every click because the dialog is built only once with the message
                    // of its first click.
                    alertDialog.setMessage(exist ? "下载任务将被取消,确认退出当前账号？" : "确认退出当前账号？");
                    alertDialog.show();
                }
            }
        });
        // The params object is changed in place before the first layout pass, so the full screen
        // height applies without a setLayoutParams call.
        View mainContainer = rootView.findViewById(R.id.main_container);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainContainer.getLayoutParams();
        params.height = ScreenUtil.getScreenHeight(mActivity);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
