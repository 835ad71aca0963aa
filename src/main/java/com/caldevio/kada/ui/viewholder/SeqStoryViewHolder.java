package com.caldevio.kada.ui.viewholder;

import android.content.Context;
import android.view.View;

import com.caldevio.core.model.BaseVO;
import com.caldevio.kada.R;

/**
 * Spacer after the history rows of the home, listen and offline lists. It binds no data.
 */
public class SeqStoryViewHolder extends BaseViewHolder {

    public SeqStoryViewHolder(Context context) {
        super(context);
    }

    @Override
    public View initView() {
        return View.inflate(mContext, R.layout.seqerator3_layout, null);
    }

    @Override
    public void loadData(BaseVO vo) {
    }
}
