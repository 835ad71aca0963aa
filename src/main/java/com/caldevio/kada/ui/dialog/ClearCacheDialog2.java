package com.caldevio.kada.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.caldevio.KaDaApplication;
import com.caldevio.kada.R;


/**
 * Asks before clearing the offline content. "Yes" calls Callback.refresh(), where the screen
 * clears its lists and the cache; "No" only closes the dialog.
 */
public class ClearCacheDialog2 extends BaseDialog {

    public interface Callback {
        void refresh();
    }

    private final Callback mCallback;
    private String mText;
    private TextView mTextView;

    public ClearCacheDialog2(Context context, Callback callback) {
        super(context, R.style.popup_dialog);
        mCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dia_clear_cache2);
        initViews();
    }

    @Override
    void initViews() {
        mTextView = (TextView) findViewById(R.id.title);
        if (mText != null) {
            mTextView.setText(mText);
        }
        findViewById(R.id.btn_yes).setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                dismiss();
                if (mCallback != null) {
                    mCallback.refresh();
                }
            }
        });
        findViewById(R.id.btn_no).setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                dismiss();
            }
        });
    }

    /**
     * The message; it may be set before the dialog is first shown.
     */
    public void setText(String text) {
        mText = text;
        if (mTextView != null) {
            mTextView.setText(text);
        }
    }
}
