/*
 * Collects free-text feedback and posts it to the server. The send button rejects empty text with
 * a toast. Otherwise it shows a progress dialog and queues a PostFeedBack request on the
 * application's request queue. On success the listener hides the dialog, thanks the user, hides
 * the keyboard and finishes; on error it hides the dialog and shows a failure toast, leaving the
 * screen open so the same text can be sent again. Tapping the surrounding layout focuses the input
 * and toggles the soft keyboard.
 */
package com.caldevio.kada.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Listener;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.caldevio.KaDaApplication;
import com.caldevio.core.request.BaseRequest;
import com.caldevio.core.service.UrlAPI;
import com.caldevio.kada.R;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends BaseActivity {

    private EditText mSuggest;
    private ImageView cancel;
    private LinearLayout layout;
    private TextView send;

    public static final void startActivity(Context context) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initView();
    }

    private void initView() {
        mSuggest = (EditText) findViewById(R.id.feedback_result);
        mSuggest.setSelection(0);
        cancel = (ImageView) findViewById(R.id.back);
        send = (TextView) findViewById(R.id.send);
        cancel.setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                hideKeyBoard();
                FeedbackActivity.this.finish();
            }
        });

        send.setOnClickListener(new KaDaApplication.OnClickWithSound() {


            @Override
            public void onClickWithSound(View v) {
                // Only text that is exactly empty is rejected; whitespace-only input such as "  "
                // passes this check and is sent.
                if ("".equals(mSuggest.getText().toString())) {
                    Toast.makeText(FeedbackActivity.this, "反馈意见为空,请认真填写。", Toast.LENGTH_LONG).show();
                } else {
                    // The dialog is shown before the request is queued, and both listener branches
                    // hide it, so it is dismissed whether the post succeeds or fails.
                    KaDaApplication.showProgressDialog(FeedbackActivity.this);
                    KaDaApplication.getInstance().addToRequestQueue(new PostFeedBack(new Listener<Void>() {
                        @Override
                        public void onResponse(Void response) {
                            KaDaApplication.hideProgressDialog();
                            Toast.makeText(FeedbackActivity.this, "感谢您的支持与反馈", Toast.LENGTH_LONG).show();
                            hideKeyBoard();
                            FeedbackActivity.this.finish();
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            KaDaApplication.hideProgressDialog();
                            Toast.makeText(FeedbackActivity.this, "反馈失败", Toast.LENGTH_LONG).show();
                        }
                    }, mSuggest.getText().toString()));
                }
            }

        });

        layout = (LinearLayout) findViewById(R.id.layout_feedback);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSuggest.requestFocus();
                showSoftKeyboard();
            }
        });
    }


    /**
     * toggleSoftInput switches the keyboard's current state rather than forcing it open, so a tap
     * on the layout while the keyboard is already showing can hide it.
     */
    protected void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) KaDaApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Volley request that POSTs the feedback to UrlAPI.FEEDBACK_COMMIT as a form-encoded body with
     * one field. It expects no response body: parseJson returns null, so the success listener
     * receives a null Void.
     */
    public static class PostFeedBack extends BaseRequest<Void> {

        String content;

        public PostFeedBack(Listener<Void> listener, String content) {
            super(Method.POST, UrlAPI.FEEDBACK_COMMIT, listener);
            this.content = content;
        }

        @Override
        protected Void parseJson(String data) {
            return null;
        }

        @Override
        public String getBodyContentType() {
            // This content type matches the map from getParams, which Volley encodes into the body
            // as content=<text>.
            return "application/x-www-form-urlencoded";
        }

        @Override
        protected Map<String, String> getParams() throws AuthFailureError {

            Map<String, String> params = new HashMap<String, String>();
            params.put("content", content);


            return params;
        }
    }

}
