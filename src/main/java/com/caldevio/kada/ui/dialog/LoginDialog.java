/*
 * Asks the user whether to log in. "Yes" dismisses the dialog, records a user-habit event and
 * opens the login/register screen. "No" only dismisses. Both buttons use the application's
 * click-with-sound listener, and start(Effectstype) adds no entry effect.
 */
package com.caldevio.kada.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.caldevio.KaDaApplication;
import com.caldevio.core.service.UserHabitService;
import com.caldevio.kada.R;
import com.caldevio.kada.ui.activity.LoginOrRegisterActivity;
import com.caldevio.utils.TimeUtil;

public class LoginDialog extends BaseDialog{


    public LoginDialog(Context context) {
        super(context, R.style.popup_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dia_login);
        initViews();
    }

    /**
     * Runs from onCreate after setContentView, because findViewById needs the inflated layout.
     */
    @Override
    void initViews() {
        View yes = findViewById(R.id.btn_yes);
        yes.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                LoginDialog.this.dismiss();
                // The habit event has an empty first field, the tag "clickloginfromchild" and the
                // current time from TimeUtil.
                UserHabitService.getInstance()
                        .track(UserHabitService.newUserHabit("", "clickloginfromchild", TimeUtil.currentTime()));
                LoginOrRegisterActivity.startActivity(mContext);
            }
        });
        View no = findViewById(R.id.btn_no);
        no.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                LoginDialog.this.dismiss();
            }
        });
    }

    @Override
    public void start(Effectstype type) {

    }
}
