package com.caldevio.kada.ui.viewholder;

import android.content.Context;
import android.view.View;

import com.caldevio.core.model.BaseVO;
import com.caldevio.kada.R;

/**
 * Spacer between the book rows of a list. It binds no data.
 */
public class SeqInBooKViewHolder extends BaseViewHolder {

    public SeqInBooKViewHolder(Context context) {
        super(context);
    }

    @Override
    public View initView() {
        return View.inflate(mContext, R.layout.seqerator4_layout, null);
    }

    @Override
    public void loadData(BaseVO vo) {
    }
}
