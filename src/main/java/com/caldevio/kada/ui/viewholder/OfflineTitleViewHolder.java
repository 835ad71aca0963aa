package com.caldevio.kada.ui.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.caldevio.core.model.BaseVO;
import com.caldevio.kada.R;

/**
 * Header row of the offline lists (only downloaded books or stories are shown). It binds no data.
 */
public class OfflineTitleViewHolder extends BaseViewHolder {

    TextView textView;

    public OfflineTitleViewHolder(Context context) {
        super(context);
    }

    @Override
    public View initView() {
        View view = View.inflate(mContext, R.layout.cate_offline_title_bar_layout, null);
        textView = (TextView) getChildView(view, R.id.title);
        textView.setText("已下载的内容");
        return view;
    }

    @Override
    public void loadData(BaseVO vo) {
    }
}
