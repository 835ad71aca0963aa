package com.caldevio.kada.view;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;

import com.caldevio.kada.R;

/**
 * Loading dialog (layout catloading_main): a spinner over text that fades in letter by
 * letter. It cannot be cancelled by the user; the caller dismisses it when the work is done.
 */
public class CatLoadingView extends DialogFragment {
    private GraduallyTextView mGraduallyTextView;

    public CatLoadingView() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = View.inflate(getActivity(), R.layout.catloading_main, null);
        mGraduallyTextView = (GraduallyTextView) view.findViewById(R.id.graduallyTextView);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mGraduallyTextView != null) {
            mGraduallyTextView.startLoading();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mGraduallyTextView != null) {
            mGraduallyTextView.stopLoading();
        }
    }

    /** Safe to call when not shown, or after the activity saved its state. */
    @Override
    public void dismiss() {
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }
}
