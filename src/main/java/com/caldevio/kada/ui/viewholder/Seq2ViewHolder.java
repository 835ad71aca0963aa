package com.caldevio.kada.ui.viewholder;

import android.content.Context;
import android.view.View;

import com.caldevio.core.model.BaseVO;
import com.caldevio.kada.R;

/**
 * Spacer that closes a block of the download queue and offline lists. It binds no data.
 */
public class Seq2ViewHolder extends BaseViewHolder {

    public Seq2ViewHolder(Context context) {
        super(context);
    }

    @Override
    public View initView() {
        return View.inflate(mContext, R.layout.seqerator2_layout, null);
    }

    @Override
    public void loadData(BaseVO vo) {
    }
}
