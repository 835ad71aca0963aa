/*
 * Edits a nickname in a small screen started for a result. A caller uses
 * EditNickNameActivity.startActivityForResult with the current name, and the activity returns
 * RESULT_OK with the edited text under the same extra key and request code 20000. Close ends with
 * no result data, and the keyboard is hidden as the screen finishes.
 */
package com.caldevio.kada.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.caldevio.KaDaApplication;
import com.caldevio.kada.R;
import com.caldevio.kada.fontinator.FontEditText;

public class EditProfileActivity {

    public static final int REQUEST_EDIT_PROFILE_NICKNAME = 20000;

    public static final String REQUEST_EDIT_PROFILE_INTENT_PARAM_NICKNAME = "nickName";

    public static class EditNickNameActivity extends BaseActivity {

        /**
         * context must be an Activity, since it is cast to one to start for a result; a null
         * nickName leaves the extra out and the field starts empty.
         */
        public static final void startActivityForResult(Context context, String nickName) {
            Intent intent = new Intent(context, EditNickNameActivity.class);
            if (nickName != null) {
                intent.putExtra(REQUEST_EDIT_PROFILE_INTENT_PARAM_NICKNAME, nickName);
            }
            Activity activity = (Activity) context;
            activity.startActivityForResult(intent, REQUEST_EDIT_PROFILE_NICKNAME);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_edit_nickname);
            // The keyboard starts hidden and the window resizes when it opens.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            String nickName = getIntent().getStringExtra(REQUEST_EDIT_PROFILE_INTENT_PARAM_NICKNAME);
            final FontEditText editText = (FontEditText) findViewById(R.id.edit);
            editText.setText(nickName);
            editText.requestFocus();
            // Puts the cursor after the last character of the prefilled name.
            editText.setSelection(editText.getText().length());
            final ImageView close = (ImageView) findViewById(R.id.close);
            final ImageView confirm = (ImageView) findViewById(R.id.confirm);
            close.setOnClickListener(new KaDaApplication.OnClickWithSound() {
                @Override
                public void onClickWithSound(View v) {
                    finish();
                }
            });
            confirm.setOnClickListener(new KaDaApplication.OnClickWithSound() {
                @Override
                public void onClickWithSound(View v) {
                    // An empty field makes confirm do nothing, so no empty name is ever returned;
                    // text with only spaces still passes.
                    if(!editText.getText().toString().equals("")){
                        Intent it = new Intent();
                        it.putExtra(REQUEST_EDIT_PROFILE_INTENT_PARAM_NICKNAME, editText.getText().toString());
                        setResult(RESULT_OK, it);
                        finish();
                    }
                }
            });
            ScrollView layout = (ScrollView)findViewById(R.id.layout_nickname);
            layout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Returning true consumes touches that reach the scroll view itself, so its
                    // own touch handling never runs.
                    return true;
                }
            });

        }

        @Override
        public void finish() {
            super.finish();
            // Passing 0 twice turns off the exit animation for this screen.
            overridePendingTransition(0, 0);
            hideSoftKeyboard(getCurrentFocus());
        }

        void hideSoftKeyboard(View view) {
            InputMethodManager im = (InputMethodManager) KaDaApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Skips hiding when there is no focused view or it has no window token.
            if (view != null && view.getWindowToken() != null)
                im.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        protected void showSoftKeyboard() {
            InputMethodManager im = (InputMethodManager) KaDaApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
            im.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
