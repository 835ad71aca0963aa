/*
 * Builds the age picker on BaseDialog: onCreate inflates the layout, and initViews binds one
 * TextView per AGES entry, each with a click listener that records the index, closes the dialog
 * and reports the age string to the callback. mSelectIndex holds the selection, and
 * refreshSelection repaints every row from it, so setSelectIndex works before or after the views
 * exist.
 */
package com.caldevio.kada.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.caldevio.KaDaApplication;
import com.caldevio.kada.R;

/**
 * Age filter. Row 0 is "所有年龄", rows 1-3 the ranges "0-3", "4-6" and "7-9". A tap hands the
 * age name to the callback and closes the dialog; the row set with setSelectIndex is highlighted.
 */
public class AgeOptionDialog extends BaseDialog {

    /**
     * Its length sets the size of mOptions and must match the four view ids listed in initViews.
     */
    static final String[] AGES = {"所有年龄", "0-3", "4-6", "7-9"};
    private static final int COLOR_SELECTED = Color.parseColor("#FF8A00");
    private static final int COLOR_NORMAL = Color.parseColor("#555555");

    /**
     * Entries stay null until initViews runs; refreshSelection skips nulls, so a selection set
     * before onCreate is painted only when initViews calls it.
     */
    private final TextView[] mOptions = new TextView[AGES.length];
    private int mSelectIndex = 0;
    private DefaultCallback mCallback;

    /**
     * Receives the picked age; the default does nothing.
     */
    public static class DefaultCallback {
        public void onSelect(String age) {
        }
    }

    public AgeOptionDialog(Context context) {
        super(context, R.style.popup_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.age_option_layout);
        initViews();
    }

    @Override
    void initViews() {
        // Must have AGES.length entries: fewer leaves rows unbound, more overflows mOptions.
        int[] ids = {R.id.option1, R.id.option2, R.id.option3, R.id.option4};
        for (int i = 0; i < ids.length; i++) {
            final int index = i;
            mOptions[i] = (TextView) findViewById(ids[i]);
            // Only row 0 has no "岁" suffix; index 2 shows "4-6岁" while the callback still receives
            // "4-6".
            mOptions[i].setText(i == 0 ? AGES[i] : AGES[i] + "岁");
            mOptions[i].setOnClickListener(new KaDaApplication.OnClickWithSound() {
                @Override
                public void onClickWithSound(View v) {
                    // The selection is updated before dismiss, so showing the same instance again
                    // highlights the picked row.
                    setSelectIndex(index);
                    dismiss();
                    if (mCallback != null) {
                        mCallback.onSelect(AGES[index]);
                    }
                }
            });
        }
        refreshSelection();
    }

    public void setCallback(DefaultCallback callback) {
        mCallback = callback;
    }

    public void setSelectIndex(int index) {
        // An out-of-range index is ignored, but the rows are still repainted with the previous
        // selection.
        if (index >= 0 && index < AGES.length) {
            mSelectIndex = index;
        }
        refreshSelection();
    }

    private void refreshSelection() {
        for (int i = 0; i < mOptions.length; i++) {
            if (mOptions[i] != null) {
                mOptions[i].setSelected(i == mSelectIndex);
                mOptions[i].setTextColor(i == mSelectIndex ? COLOR_SELECTED : COLOR_NORMAL);
            }
        }
    }
}
