package com.caldevio.kada.ui.viewholder;

import android.content.Context;
import android.view.View;

import com.caldevio.core.model.BaseVO;
import com.caldevio.kada.R;

/**
 * Tall spacer that opens and closes the book sections of the home and listen lists. It binds no data.
 */
public class SeqInBookBigViewHolder extends BaseViewHolder {

    public SeqInBookBigViewHolder(Context context) {
        super(context);
    }

    @Override
    public View initView() {
        return View.inflate(mContext, R.layout.seqerator_big_layout, null);
    }

    @Override
    public void loadData(BaseVO vo) {
    }
}
