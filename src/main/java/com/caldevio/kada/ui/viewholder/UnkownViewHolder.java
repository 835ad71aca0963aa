package com.caldevio.kada.ui.viewholder;

import android.content.Context;
import android.view.View;

import com.caldevio.core.model.BaseVO;

/**
 * Row for an item type no adapter knows: an empty view, so the list still shows the other rows.
 */
public class UnkownViewHolder extends BaseViewHolder {

    public UnkownViewHolder(Context context) {
        super(context);
    }

    @Override
    public View initView() {
        return new View(mContext);
    }

    @Override
    public void loadData(BaseVO vo) {
    }
}
