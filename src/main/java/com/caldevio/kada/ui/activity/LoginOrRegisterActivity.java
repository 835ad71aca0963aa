/*
 * Drives the sign-in screen and two SMS-verified flows, register and password reset, inside one
 * activity whose container holds one step at a time. LoginFragment is added on a fresh start and
 * reports back through the listener methods. The register and reset steps are nested fragment
 * classes that reach the activity through getActivity() and call its package-private helpers. Each
 * server call goes onto the application's Volley request queue. Its listener hides the shared
 * loading dialog on failure and, on success, calls back into the activity. Cookies from the
 * SMS-code and check responses are stored in AuthService through keepSession.
 */
package com.caldevio.kada.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Listener;
import com.android.volley.error.VolleyError;
import com.caldevio.KaDaApplication;
import com.caldevio.core.db.DatabaseManager;
import com.caldevio.core.request.CheckSmsCodeRequest;
import com.caldevio.core.request.GetLoginNameExistsRequest;
import com.caldevio.core.request.GetSmsCodeRequest;
import com.caldevio.core.request.RegisterUserRequest;
import com.caldevio.core.request.ResetPasswordRequest;
import com.caldevio.core.service.AuthService;
import com.caldevio.core.service.UserHabitService;
import com.caldevio.core.service.UserService;
import com.caldevio.kada.R;
import com.caldevio.kada.ui.dialog.LoadingDialog;
import com.caldevio.kada.ui.fragment.BaseFragment;
import com.caldevio.kada.ui.fragment.LoginFragment;
import com.caldevio.kada.ui.fragment.LoginFragmentListener;
import com.caldevio.kada.view.TimeButton;
import com.caldevio.utils.AESCoder;
import com.caldevio.utils.TimeUtil;

import de.greenrobot.event.EventBus;

/**
 * Login, SMS-code register and password reset. The login screen comes first; register and
 * "forgot password" replace it on the back stack, so back returns to it. After a login or a
 * register the redirect URI the caller gave, if any, goes to RedirectActivity.
 */
public class LoginOrRegisterActivity extends BaseFragmentActivity implements LoginFragmentListener {

    /** Shown as the login screen's title (LoginFragment reads it from its "title" argument). */
    public static final String EXTRA_TITLE = "title";
    /** A kada:// URI opened after a successful login or register. */
    public static final String EXTRA_REDIRECT_URI = "redirectUri";

    /** The "intent" the SMS-code requests carry for each flow. */
    static final String SMS_INTENT_REGISTER = "register";
    static final String SMS_INTENT_RESET_PASSWORD = "resetPassword";

    /**
     * Opens the activity with no title and no redirect, so the login screen gets a null title
     * argument.
     */
    public static final void startActivity(Context context) {
        startActivity(context, null, null);
    }

    /**
     * A null title or redirectUri leaves that extra out, so onCreate reads null for it.
     * FLAG_ACTIVITY_NEW_TASK is added when the context is not an Activity, such as the application
     * or a service, because Android rejects such a launch without a task.
     */
    public static final void startActivity(Context context, String title, String redirectUri) {
        Intent intent = new Intent(context, LoginOrRegisterActivity.class);
        if (title != null) {
            intent.putExtra(EXTRA_TITLE, title);
        }
        if (redirectUri != null) {
            intent.putExtra(EXTRA_REDIRECT_URI, redirectUri);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Created lazily by showLoading and then reused. Every step shows and hides this one dialog
     * through host().
     */
    private LoadingDialog mLoadingDialog;
    /**
     * Read in onCreate from the starting intent. A null or empty value means no redirect after
     * login or register.
     */
    private String mRedirectUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_register);
        mRedirectUri = getIntent().getStringExtra(EXTRA_REDIRECT_URI);
        // This runs only on a fresh start. After recreation the fragment manager restores the
        // existing steps and back stack, and adding here again would put a second LoginFragment
        // into the container.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // The key must match what LoginFragment reads. EXTRA_TITLE holds the same value, but
            // the literal is used here.
            args.putString("title", getIntent().getStringExtra(EXTRA_TITLE));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, LoginFragment.newInstance(args)).commit();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Also reached for fragments restored after a configuration change.
        if (fragment instanceof LoginFragment) {
            ((LoginFragment) fragment).setListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super so its window does not outlive the activity.
        hideLoading();
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is set right after finish() so it applies to this closing transition.
        overridePendingTransition(0, R.anim.login_activity_exit);
    }

    /**
     * Replaces the current step and records the replace on the back stack, so popBackStack brings
     * the previous step back. commitAllowingStateLoss lets this run from a network callback that
     * arrives after onSaveInstanceState. In that case the step change may not survive a restore.
     */
    void showStep(Fragment fragment) {
        hideKeyBoard();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Back from a register or reset step returns to the step before; back from the login screen
     * closes the activity.
     */
    @Override
    public void handleBackButtonClicked(Fragment fragment) {
        hideKeyBoard();
        // Each showStep adds one entry, so a count above zero means a register or reset step is on
        // screen. With SetPassword over FindPassword the count is 2, and one pop returns to
        // FindPassword.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void handleRegisterButtonClicked(Fragment fragment, String phoneNumber) {
        showStep(RegisterFragment.newInstance(phoneNumber));
    }

    /**
     * Both register callbacks open the same step, prefilled with the number typed on the login
     * screen.
     */
    @Override
    public void handleRegisterButtonClicked2(Fragment fragment, String phoneNumber) {
        showStep(RegisterFragment.newInstance(phoneNumber));
    }

    @Override
    public void handleForgetButtonClicked(Fragment fragment, String phoneNumber) {
        // The number typed on the login screen prefills the reset step.
        showStep(FindPasswordFragment.newInstance(phoneNumber));
    }

    /**
     * LoginFragment has already stored the session and posted LoginEvent.
     */
    @Override
    public void handleLoginButtonClicked(Fragment fragment, String phoneNumber) {
        // An empty string counts like null, so only a non-empty URI opens RedirectActivity. finish
        // runs either way.
        if (mRedirectUri != null && mRedirectUri.length() > 0) {
            RedirectActivity.startActivity(this, mRedirectUri);
        }
        finish();
    }

    @Override
    public void showLoading() {
        // Once the activity is finishing, no dialog is created or shown, because its window may
        // already be going away.
        if (isFinishing()) {
            return;
        }
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(this);
            // Not cancelable, so the back key cannot dismiss it while a request is pending. Only
            // hideLoading does.
            mLoadingDialog.setCancelable(false);
        }
        // Repeated calls do not stack a second dialog.
        if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    @Override
    public void hideLoading() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * The same steps as LoginFragment.loginSuccess, for an account that was just registered: the
     * logging-in flag and the user's database come before UserService.login and LoginEvent.
     */
    void registerSuccess(String phoneNumber) {
        // Called from the register request's cookie callback, after AuthService has stored the
        // cookie of that response.
        UserHabitService.getInstance().track(UserHabitService.newUserHabit("", "registersuccess", TimeUtil.currentTime()));
        hideKeyBoard();
        KaDaApplication.showToast(this, "注册成功", 0);
        UserService.getInstance().setIsLogining(true);
        // The user database is keyed by the same phone number that goes to login and into the
        // event.
        DatabaseManager.getInstance().loadUserDatabase(phoneNumber);
        UserService.getInstance().login(phoneNumber, false);
        EventBus.getDefault().post(new UserService.LoginEvent(phoneNumber));
        hideLoading();
        // Passing null and an empty number reuses the login exit: redirect if one was given, then
        // finish.
        handleLoginButtonClicked(null, "");
    }

    /**
     * A new password is set; the steps of the reset flow leave and the login screen shows again.
     */
    void resetPasswordSuccess() {
        hideLoading();
        hideKeyBoard();
        KaDaApplication.showToast(this, "密码修改成功，请重新登录", 0);
        // Popping up to and including the first entry removes every register or reset step at
        // once. For example, SetPassword over FindPassword goes straight back to LoginFragment.
        // LoginFragment stays because it was added without a back stack entry.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * 11 digits starting with 1, as LoginFragment.isMobileNO.
     */
    static boolean isMobileNO(String mobiles) {
        // "13800138000" matches, being 1 followed by ten digits. "23800138000" fails on its first
        // digit, and a 12-digit number fails the anchored end. Null returns false instead of
        // throwing.
        return mobiles != null && mobiles.matches("^(1)\\d{10}$");
    }

    static String text(EditText editText) {
        // Trims whitespace, so a field holding only spaces counts as empty. Null text yields "",
        // never null.
        return editText.getText() == null ? "" : editText.getText().toString().trim();
    }

    static String errorText(VolleyError error, String fallback) {
        // Falls back when the error or its message is null or empty. For example, errorText(null,
        // f) and an error whose message is "" both return f.
        String message = error != null ? error.getMessage() : null;
        return message != null && message.length() > 0 ? message : fallback;
    }

    /**
     * Stores the number under "phoneNumber", the key read by initSmsViews and SetPasswordFragment.
     * setArguments must run before the fragment is added, as each newInstance does here.
     */
    static <T extends Fragment> T withPhoneNumber(T fragment, String phoneNumber) {
        Bundle args = new Bundle();
        args.putString("phoneNumber", phoneNumber);
        fragment.setArguments(args);
        return fragment;
    }

    static void keepSession(String rawCookies) {
        // A null or empty cookie header is not passed on, so this response leaves AuthService
        // unchanged.
        if (rawCookies != null && rawCookies.length() > 0) {
            AuthService.getInstance().setCookieFromResponse(rawCookies);
        }
    }

    /**
     * The encrypted password, as LoginFragment sends it; null if encryption fails.
     */
    static String encryptPassword(String password) {
        try {
            // An empty result is mapped to null as well. Callers stop silently on null: no toast
            // is shown and no request is sent.
            String encrypted = AESCoder.encrypt(password);
            return encrypted != null && encrypted.length() > 0 ? encrypted : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A step with a phone number and an SMS code. The TimeButton asks for the code and counts 60
     * seconds down; whether the number must already have an account depends on the flow.
     */
    public static abstract class SmsCodeFragment extends BaseFragment {
        /**
         * These three views are bound in initSmsViews and stay null until onCreateView has run.
         */
        EditText phoneNumber;
        EditText verificationCode;
        TimeButton timeButton;

        /**
         * Selects the flow. The value is sent with the SMS-code and check requests, and it is
         * compared with SMS_INTENT_REGISTER to decide whether the number must be new.
         */
        abstract String smsIntent();

        /**
         * Null once the fragment is detached. Network callbacks check for null before use, because
         * they can arrive after the user has left the step.
         */
        LoginOrRegisterActivity host() {
            return (LoginOrRegisterActivity) getActivity();
        }

        void initSmsViews(View rootView) {
            phoneNumber = (EditText) rootView.findViewById(R.id.phone_number);
            verificationCode = (EditText) rootView.findViewById(R.id.verification_code);
            timeButton = (TimeButton) rootView.findViewById(R.id.get_verification_code);
            // Prefills the number given to newInstance. A missing argument leaves the field as the
            // layout defines it.
            if (getArguments() != null && getArguments().getString("phoneNumber") != null) {
                phoneNumber.setText(getArguments().getString("phoneNumber"));
            }
            rootView.findViewById(R.id.back).setOnClickListener(new KaDaApplication.OnClickWithSound() {
                @Override
                public void onClickWithSound(View v) {
                    if (host() != null) {
                        host().handleBackButtonClicked(SmsCodeFragment.this);
                    }
                }
            });
            // Runs before the button's own countdown, which starts only for a valid number.
            timeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String phone = text(phoneNumber);
                    // Both checks return before any request is made. In each case the button is
                    // marked not effective and a toast explains why.
                    if (!isMobileNO(phone)) {
                        timeButton.setIsEffective(false);
                        KaDaApplication.showToast(mActivity, "请输入正确的手机号码", 0);
                        return;
                    }
                    if (!KaDaApplication.isReachable()) {
                        timeButton.setIsEffective(false);
                        KaDaApplication.showToast(mActivity, "网络异常，请检查网络连接", 0);
                        return;
                    }
                    // Only a valid number with a network connection gets here. The existence check
                    // then either sends the code or calls stopCountdown.
                    timeButton.setIsEffective(true);
                    checkLoginNameAndSendCode(phone);
                }
            });
        }

        /**
         * Registering needs a new number, resetting a known one. A number that does not fit stops
         * the countdown, and no code is sent.
         */
        void checkLoginNameAndSendCode(final String phone) {
            // Any flow other than register, here reset, requires the number to exist. Example: in
            // register, a number the server reports as existing gives registered=true and
            // mustExist=false. The two differ, so no code is sent. In reset, the same number gives
            // true == true, and sendCode runs.
            final boolean mustExist = !SMS_INTENT_REGISTER.equals(smsIntent());
            GetLoginNameExistsRequest request = new GetLoginNameExistsRequest(new Listener<Boolean>() {
                @Override
                public void onResponse(Boolean exists) {
                    super.onResponse(exists);
                    // A null answer counts as not registered.
                    boolean registered = exists != null && exists;
                    if (registered != mustExist) {
                        stopCountdown();
                        KaDaApplication.showToast(KaDaApplication.getInstance(),
                                registered ? "该手机号已注册，请直接登录" : "该手机号还没有注册", 0);
                        return;
                    }
                    sendCode(phone);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    // A failed existence check also resets the button, so the user can ask again
                    // at once.
                    stopCountdown();
                    KaDaApplication.showToast(KaDaApplication.getInstance(), errorText(error, "获取验证码失败，请重试"), 0);
                }
            }, phone);
            KaDaApplication.getInstance().getRequestQueue().add(request);
        }

        /**
         * Second request of the chain. It runs only after the existence check has passed.
         */
        void sendCode(String phone) {
            GetSmsCodeRequest request = new GetSmsCodeRequest(new Listener<String>() {
                @Override
                public void onResponseCookie(String rawCookies, String response) {
                    super.onResponseCookie(rawCookies, response);
                    // The code is checked within this session.
                    keepSession(rawCookies);
                }

                @Override
                public void onResponse(String response) {
                    super.onResponse(response);
                    KaDaApplication.showToast(KaDaApplication.getInstance(), "验证码已发送，请注意查收短信", 0);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    // A send failure frees the button as well; otherwise the user would wait out a
                    // countdown for a code that never comes.
                    stopCountdown();
                    KaDaApplication.showToast(KaDaApplication.getInstance(), errorText(error, "获取验证码失败，请重试"), 0);
                }
            }, phone, smsIntent());
            KaDaApplication.getInstance().getRequestQueue().add(request);
        }

        void stopCountdown() {
            // Cancels the running countdown through onDestroy, then re-enables the button and sets
            // its idle label. Does nothing when the views were never bound.
            if (timeButton != null) {
                timeButton.onDestroy();
                timeButton.setEnabled(true);
                timeButton.setTextBefore("点击获取验证码");
            }
        }

        /**
         * Checks the typed code; onChecked runs when the server accepts it.
         */
        void checkCode(final String phone, String code, final Runnable onChecked) {
            // On success the loading dialog stays up. onChecked must hide it itself, as
            // FindPasswordFragment does, or hand it to a later request whose callbacks hide it, as
            // register does.
            host().showLoading();
            CheckSmsCodeRequest request = new CheckSmsCodeRequest(new Listener<Boolean>() {
                @Override
                public void onResponseCookie(String rawCookies, String response) {
                    super.onResponseCookie(rawCookies, response);
                    // Stores the cookie of the check response, as sendCode does for its own
                    // response.
                    keepSession(rawCookies);
                }

                @Override
                public void onResponse(Boolean ok) {
                    super.onResponse(ok);
                    // Null or false means a wrong code. The dialog is hidden and the step stays
                    // for another try.
                    if (ok != null && ok) {
                        onChecked.run();
                    } else {
                        if (host() != null) {
                            host().hideLoading();
                        }
                        KaDaApplication.showToast(KaDaApplication.getInstance(), "验证码错误，请重新输入", 0);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    if (host() != null) {
                        host().hideLoading();
                    }
                    KaDaApplication.showToast(KaDaApplication.getInstance(), errorText(error, "验证失败，请重试"), 0);
                }
            }, phone, smsIntent(), code);
            KaDaApplication.getInstance().getRequestQueue().add(request);
        }

        /**
         * The phone and code fields are filled and the network is up; a toast tells what is not.
         */
        boolean checkPhoneAndCode() {
            // Checks run in order: number, then code, then network. Only the first failure shows
            // its toast.
            if (!isMobileNO(text(phoneNumber))) {
                KaDaApplication.showToast(mActivity, "请输入正确的手机号码", 0);
                return false;
            }
            if (text(verificationCode).length() == 0) {
                KaDaApplication.showToast(mActivity, "验证码不能为空", 0);
                return false;
            }
            if (!KaDaApplication.isReachable()) {
                KaDaApplication.showToast(mActivity, "网络异常，请检查网络连接", 0);
                return false;
            }
            return true;
        }

        @Override
        public void onDestroyView() {
            // The countdown ends along with the view, for example when showStep replaces this
            // step.
            if (timeButton != null) {
                timeButton.onDestroy();
            }
            super.onDestroyView();
        }
    }

    /**
     * Register: phone number, SMS code and password. The new account is logged in at once.
     */
    public static class RegisterFragment extends SmsCodeFragment {
        /**
         * Bound in onCreateView. It is only read on the register tap.
         */
        EditText password;

        public static RegisterFragment newInstance(String phoneNumber) {
            return withPhoneNumber(new RegisterFragment(), phoneNumber);
        }

        @Override
        String smsIntent() {
            return SMS_INTENT_REGISTER;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_register, container, false);
            initSmsViews(rootView);
            password = (EditText) rootView.findViewById(R.id.password);
            rootView.findViewById(R.id.btn_register).setOnClickListener(new KaDaApplication.OnClickWithSound() {
                @Override
                public void onClickWithSound(View v) {
                    // Tracked on every tap, before validation, so failed attempts are counted too.
                    UserHabitService.getInstance().track(UserHabitService.newUserHabit("", "clickregistersubmit", TimeUtil.currentTime()));
                    // Validation order: phone, code and network, then password, then encryption.
                    // Only then does the code check start.
                    if (!checkPhoneAndCode()) {
                        return;
                    }
                    if (text(password).length() == 0) {
                        KaDaApplication.showToast(mActivity, "密码不能为空", 0);
                        return;
                    }
                    // The empty check uses trimmed text, but the raw text is what gets encrypted,
                    // including any surrounding spaces.
                    final String encrypted = encryptPassword(password.getText().toString());
                    if (encrypted == null) {
                        return;
                    }
                    final String phone = text(phoneNumber);
                    // Registration runs only after the server accepts the code. The dialog shown
                    // by checkCode stays up until registerSuccess or the register error hides it.
                    checkCode(phone, text(verificationCode), new Runnable() {
                        @Override
                        public void run() {
                            register(phone, encrypted);
                        }
                    });
                }
            });
            return rootView;
        }

        /**
         * The anonymous user sequence goes along, so the new account keeps this device's data.
         */
        void register(final String phone, String encryptedPassword) {
            // Success is handled in onResponseCookie rather than onResponse, so the cookie is
            // stored before registerSuccess logs the user in.
            RegisterUserRequest request = new RegisterUserRequest(new Listener<String>() {
                @Override
                public void onResponseCookie(String rawCookies, String response) {
                    super.onResponseCookie(rawCookies, response);
                    // Unlike keepSession, a missing cookie header is passed on as an empty string
                    // rather than skipped.
                    AuthService.getInstance().setCookieFromResponse(rawCookies != null ? rawCookies : "");
                    if (host() != null) {
                        host().registerSuccess(phone);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    // A failed register hides the dialog and leaves the form as typed, so the user
                    // can retry. A retry asks the server to check the code again.
                    if (host() != null) {
                        host().hideLoading();
                    }
                    KaDaApplication.showToast(KaDaApplication.getInstance(), errorText(error, "注册失败，请重试"), 0);
                }
            }, phone, encryptedPassword, AuthService.getInstance().getIdentifier());
            KaDaApplication.getInstance().getRequestQueue().add(request);
        }
    }

    /**
     * Forgot password, first step: phone number and SMS code. A right code leads to
     * SetPasswordFragment.
     */
    public static class FindPasswordFragment extends SmsCodeFragment {

        public static FindPasswordFragment newInstance(String phoneNumber) {
            return withPhoneNumber(new FindPasswordFragment(), phoneNumber);
        }

        @Override
        String smsIntent() {
            return SMS_INTENT_RESET_PASSWORD;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_find_password, container, false);
            initSmsViews(rootView);
            // The next button shares the register validation and code check, but it sends no
            // password.
            rootView.findViewById(R.id.next).setOnClickListener(new KaDaApplication.OnClickWithSound() {
                @Override
                public void onClickWithSound(View v) {
                    if (!checkPhoneAndCode()) {
                        return;
                    }
                    final String phone = text(phoneNumber);
                    checkCode(phone, text(verificationCode), new Runnable() {
                        @Override
                        public void run() {
                            if (host() != null) {
                                // Loading is hidden here because no further request follows. The
                                // verified number moves to the next step as its argument.
                                host().hideLoading();
                                host().showStep(SetPasswordFragment.newInstance(phone));
                            }
                        }
                    });
                }
            });
            return rootView;
        }
    }

    /**
     * Forgot password, second step: the new password for the checked phone number.
     */
    public static class SetPasswordFragment extends BaseFragment {
        EditText password;

        public static SetPasswordFragment newInstance(String phoneNumber) {
            return withPhoneNumber(new SetPasswordFragment(), phoneNumber);
        }

        LoginOrRegisterActivity host() {
            return (LoginOrRegisterActivity) getActivity();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_set_password, container, false);
            // getArguments() must be non-null here. newInstance always sets it, and the fragment
            // manager keeps it across recreation.
            final String phone = getArguments().getString("phoneNumber");
            password = (EditText) rootView.findViewById(R.id.password);
            rootView.findViewById(R.id.back).setOnClickListener(new KaDaApplication.OnClickWithSound() {
                @Override
                public void onClickWithSound(View v) {
                    if (host() != null) {
                        host().handleBackButtonClicked(SetPasswordFragment.this);
                    }
                }
            });
            rootView.findViewById(R.id.confirm).setOnClickListener(new KaDaApplication.OnClickWithSound() {
                @Override
                public void onClickWithSound(View v) {
                    // Only the password and network are checked, because the number was verified
                    // in the previous step.
                    if (text(password).length() == 0) {
                        KaDaApplication.showToast(mActivity, "密码不能为空", 0);
                        return;
                    }
                    if (!KaDaApplication.isReachable()) {
                        KaDaApplication.showToast(mActivity, "网络异常，请检查网络连接", 0);
                        return;
                    }
                    String encrypted = encryptPassword(password.getText().toString());
                    if (encrypted == null) {
                        return;
                    }
                    // The dialog is hidden by resetPasswordSuccess on success or by the error path
                    // below.
                    host().showLoading();
                    ResetPasswordRequest request = new ResetPasswordRequest(new Listener<Void>() {
                        @Override
                        public void onResponse(Void response) {
                            super.onResponse(response);
                            if (host() != null) {
                                // resetPasswordSuccess pops both reset steps, back to the login
                                // screen.
                                host().resetPasswordSuccess();
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            super.onErrorResponse(error);
                            if (host() != null) {
                                // On failure this step stays with the typed password, so the user
                                // can confirm again.
                                host().hideLoading();
                            }
                            KaDaApplication.showToast(KaDaApplication.getInstance(), errorText(error, "修改密码失败，请重试"), 0);
                        }
                    }, phone, encrypted);
                    KaDaApplication.getInstance().getRequestQueue().add(request);
                }
            });
            return rootView;
        }
    }
}
