package com.caldevio.kada.ui.viewholder;

import android.content.Context;
import android.view.View;

import com.caldevio.core.model.BaseVO;
import com.caldevio.kada.R;

/**
 * Spacer between the sections of the download queue list. It binds no data.
 */
public class SepViewHolder extends BaseViewHolder {

    public SepViewHolder(Context context) {
        super(context);
    }

    @Override
    public View initView() {
        return View.inflate(mContext, R.layout.seperator_layout, null);
    }

    @Override
    public void loadData(BaseVO vo) {
    }
}
