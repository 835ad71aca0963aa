/*
 * Presents a phone-number and password login screen and sends the credentials to the server
 * through the application's Volley request queue. The login button checks both fields and network
 * reachability, encrypts the password with AESCoder, calls listener.showLoading and queues a
 * UserLoginRequest. That request's cookie callback stores the session cookie and runs
 * loginSuccess, while its error callback shows a toast and hides loading. loginSuccess marks the
 * user as logging in, loads the per-phone database, logs in through UserService and posts a
 * LoginEvent on the default EventBus before handing control back to the listener. Each user action
 * along the way is also recorded with UserHabitService.
 */
package com.caldevio.kada.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Listener;
import com.android.volley.error.VolleyError;
import com.caldevio.KaDaApplication;
import com.caldevio.core.db.DatabaseManager;
import com.caldevio.core.request.UserLoginRequest;
import com.caldevio.core.service.AuthService;
import com.caldevio.core.service.UserHabitService;
import com.caldevio.core.service.UserService;
import com.caldevio.kada.R;
import com.caldevio.utils.AESCoder;
import com.caldevio.utils.TimeUtil;

import de.greenrobot.event.EventBus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginFragment extends BaseFragment {

    TextView mTitle;
    EditText phoneNumber;
    EditText password;

    /**
     * Host callbacks. Every use is null-checked, so the screen still works without a listener, and
     * the back button then finishes the activity instead.
     */
    LoginFragmentListener listener;
    /**
     * Optional heading read from the "title" argument. When it is null or empty, the layout's own
     * text is kept.
     */
    String title;

    /**
     * Arguments are attached only when a bundle is given, so without one getArguments stays null
     * and title stays null.
     */
    public static LoginFragment newInstance(Bundle bundle) {
        LoginFragment fragment = new LoginFragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    public void setListener(LoginFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.dig_login, container, false);

        title = getArguments() != null ? getArguments().getString("title") : null;

        // Records that the login window was opened each time the view is created, before any click
        // handler is wired.
        UserHabitService.getInstance().track(UserHabitService.newUserHabit("", "openloginwindows", TimeUtil.currentTime()));
        initView(rootView);
        return rootView;
    }

    /**
     * Binds the views and wires five click handlers. phoneNumber and password must be assigned
     * here before any handler or loginSuccess reads them.
     */
    void initView(View view) {
        mTitle = (TextView)view.findViewById(R.id.title);
        if (title != null && title.length() > 0) {
            mTitle.setText(title);
        }
        phoneNumber = (EditText) view.findViewById(R.id.phone_number);
        password = (EditText) view.findViewById(R.id.password);

        View btnLogin = view.findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                UserHabitService.getInstance().track(UserHabitService.newUserHabit("", "clickloginbutton", TimeUtil.currentTime()));
                // The checks run in the order empty phone, empty password, then network. Each
                // failure shows a toast and returns, so no request is sent.
                if (phoneNumber.getText() == null || phoneNumber.getText().toString().equals("")) {
                    KaDaApplication.showToast(mActivity, "手机号码不能为空", 0);
                    return;
                }
                if (password.getText() == null || password.getText().toString().equals("")) {
                    KaDaApplication.showToast(mActivity, "密码不能为空", 0);
                    return;
                }
                if (!KaDaApplication.isReachable()) {
                    KaDaApplication.showToast(mActivity, "网络异常，请检查网络连接", 0);
                    return;
                }
                // If encryption throws, the stack trace is printed and the null result makes the
                // handler return silently, with no toast and no loading shown.
                String passwordAESCoder = null;
                try {
                    passwordAESCoder = AESCoder.encrypt(password.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (passwordAESCoder == null || passwordAESCoder.equals("")) {
                    return;
                }
                // Loading is shown only after every check has passed, so each early return above
                // leaves the indicator hidden. The error callback below hides it again.
                if (listener != null) {
                    listener.showLoading();
                }
                UserLoginRequest loginRequest = new UserLoginRequest(
                        new com.android.volley.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                super.onResponse(response);
                            }

                            @Override
                            public void onResponseCookie(String rawCookies, String response) {
                                super.onResponseCookie(rawCookies, response);
                                String cookieFromResponse = rawCookies;
                                if(cookieFromResponse != null && cookieFromResponse.length()>0){
                                    AuthService.getInstance().setCookieFromResponse(cookieFromResponse);
                                }else{
                                    AuthService.getInstance().setCookieFromResponse("");
                                }
                                loginSuccess();
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                super.onErrorResponse(error);
                                // Every Volley error reaching this callback is reported with the
                                // same wrong-password toast.
                                KaDaApplication.showToast(mActivity, "密码错误，请重新登录", 0);
                                if (listener != null) {
                                    listener.hideLoading();
                                }
                            }
                        },
                        phoneNumber.getText().toString(), passwordAESCoder);
                // The request runs asynchronously on the application's shared queue, and the
                // callbacks above fire later.
                KaDaApplication.getInstance().getRequestQueue().add(loginRequest);
            }
        });

        View register = view.findViewById(R.id.btn_register);
        register.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                UserHabitService.getInstance().track(UserHabitService.newUserHabit("", "clickregisterbutton", TimeUtil.currentTime()));
                if (listener != null) {
                    // Passes the trimmed phone number to the listener, or an empty string when the
                    // field has no text.
                    String s = (phoneNumber.getText() == null ? "" : phoneNumber.getText().toString().trim());
                    listener.handleRegisterButtonClicked(LoginFragment.this,s);
                }
            }
        });

        View forgetPassword = view.findViewById(R.id.find_password);
        forgetPassword.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                // The password field is cleared before handing off, so coming back to this screen
                // shows an empty password.
                password.setText("");
                UserHabitService.getInstance().track(UserHabitService.newUserHabit("", "clickforgetpassword", TimeUtil.currentTime()));
                if (listener != null) {
                    String s = (phoneNumber.getText() == null ? "" : phoneNumber.getText().toString().trim());
                    listener.handleForgetButtonClicked(LoginFragment.this,s);
                }
            }
        });
        View mLayout = view.findViewById(R.id.main_layout);
        mLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the background hides the keyboard and drops focus from whichever view
                // holds it. Nothing happens when no view is focused.
                if(mActivity.getCurrentFocus()!=null){
                    hideSoftKeyboard(mActivity.getCurrentFocus());
                    mActivity.getCurrentFocus().clearFocus();
                }
            }
        });
        View back = view.findViewById(R.id.back);
        back.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                UserHabitService.getInstance().track(UserHabitService.newUserHabit("", "clickbackbuttonoflogin", TimeUtil.currentTime()));
                hideSoftKeyboard(mActivity.getCurrentFocus());
                if (listener != null) {
                    listener.handleBackButtonClicked(LoginFragment.this);
                } else {
                    // Without a listener, back closes the whole host activity.
                    mActivity.finish();
                }
            }
        });
    }

    /**
     * Runs from the cookie callback after the session cookie has been stored. It reads the phone
     * field again, so the database, the UserService login and the LoginEvent all use the field's
     * current text. Afterwards hideLoading and then handleLoginButtonClicked are called, the
     * latter with an empty phone number.
     */
    public void loginSuccess(){
        UserHabitService.getInstance().track(UserHabitService.newUserHabit("", "loginsuccess", TimeUtil.currentTime()));
        hideSoftKeyboard(mActivity.getCurrentFocus());
        KaDaApplication.showToast(mActivity, "登录成功", 0);
        // The order is flag, then per-user database, then login, then the event, so the LoginEvent
        // is posted only after the database and login calls have returned.
        UserService.getInstance().setIsLogining(true);
        DatabaseManager.getInstance().loadUserDatabase(phoneNumber.getText().toString());
        UserService.getInstance().login(phoneNumber.getText().toString(), false);
        de.greenrobot.event.EventBus.getDefault().post(new UserService.LoginEvent(phoneNumber.getText().toString()));
        if (listener != null) {
            listener.hideLoading();
        }

        if (listener != null) {
            listener.handleLoginButtonClicked(LoginFragment.this, "");
        }
    }

    /**
     * Accepts exactly eleven digits starting with 1, matched over the whole string. For example,
     * "12345678901" gives true and the ten-digit "1234567890" gives false. Any exception, such as
     * the one Pattern.matcher throws on null input, yields false.
     */
    public boolean isMobileNO(String mobiles) {
        boolean flag = false;
        try {
            Pattern p = Pattern
                    .compile("^(1)\\d{10}$");
            Matcher m = p.matcher(mobiles);
            flag = m.matches();

        } catch (Exception e) {
            flag = false;
        }

        return flag;
    }
}
