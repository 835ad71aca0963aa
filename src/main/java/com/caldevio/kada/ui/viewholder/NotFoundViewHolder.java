/*
 * Shows a fixed "nothing found" message for search results.
 */
package com.caldevio.kada.ui.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.caldevio.core.model.BaseVO;
import com.caldevio.kada.R;

public class NotFoundViewHolder extends BaseViewHolder {

	private TextView notFoundText;
    public NotFoundViewHolder(Context context) {
        super(context);

    }

    @Override
    public View initView() {
    	View view = View.inflate(mContext, R.layout.search_not_found_layout, null);
    	notFoundText = (TextView)view.findViewById(R.id.text_not_found);
    	// The text is set once here; the view does not depend on any data.
    	notFoundText.setText("未搜索到相关年龄段的内容");
        return view;
    }
    
    /**
     * The content is fixed, so the data argument is ignored.
     */
    @Override
    public void loadData(BaseVO data) {

    }
}
