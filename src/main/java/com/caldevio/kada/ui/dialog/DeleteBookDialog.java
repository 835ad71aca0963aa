/*
 * A yes/no confirmation built on BaseDialog. onCreate inflates the layout, and initViews sets the
 * fixed question text and wires both buttons. Each button dismisses the dialog first.
 */
package com.caldevio.kada.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.caldevio.KaDaApplication;
import com.caldevio.kada.R;

/**
 * Asks whether to remove a book that can no longer be opened. "Yes" calls Callback.delete(),
 * which removes it; "no" only closes the dialog.
 */
public class DeleteBookDialog extends BaseDialog {

    public interface Callback {
        void delete();
    }

    /**
     * Set only in the constructor; there is no setter.
     */
    private final Callback mCallback;

    public DeleteBookDialog(Context context, Callback callback) {
        super(context, R.style.popup_dialog);
        mCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dia_delete_book);
        initViews();
    }

    @Override
    void initViews() {
        ((TextView) findViewById(R.id.title)).setText("这本绘本已经不能阅读了\n要把它删除吗？");
        findViewById(R.id.btn_yes).setOnClickListener(new KaDaApplication.OnClickWithSound() {
            @Override
            public void onClickWithSound(View v) {
                // The dialog closes before delete runs, so whatever the callback shows next does
                // not appear under this dialog.
                dismiss();
                // A null callback from the constructor makes "yes" act the same as "no".
                if (mCallback != null) {
                    mCallback.delete();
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
}
