/*
 * Shows a fixed section title in the search title bar layout. initView sets the completed-state
 * text, and setisComplete switches between the completed and in-progress texts.
 */
package com.caldevio.kada.ui.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.caldevio.core.model.BaseVO;
import com.caldevio.kada.R;

import java.util.List;

public class DownloadQueueListenTitleViewHolder extends BaseViewHolder {
    TextView textView;

    public DownloadQueueListenTitleViewHolder(Context _c) {
        super(_c);
    }

    @Override
    public View initView() {
        View view = View.inflate(mContext, R.layout.search_title_bar_layout, null);
        textView = (TextView) getChildView(view, R.id.title);
        textView.setText("已下载的听书");
        return view;
    }

    boolean isComplete;

    /**
     * Does nothing before initView, since textView is null until then. After that, true picks the
     * completed text and false the in-progress one.
     */
    public void setisComplete(boolean complete) {
        if (textView != null) {
            if (complete) {
                textView.setText("已下载的听书");
            } else {
                textView.setText("正在下载的听书");
            }
        }
    }

    @Override
    public void loadData(BaseVO vo) {

    }

    @Override
    public void loadData(List<BaseVO> voList) {

    }
}
