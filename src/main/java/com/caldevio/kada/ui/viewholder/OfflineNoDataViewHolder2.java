/*
 * Shows a fixed empty-state message for offline downloads, with an image that Glide loads from a
 * raw resource.
 */
package com.caldevio.kada.ui.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.caldevio.core.model.BaseVO;
import com.caldevio.kada.R;

public class OfflineNoDataViewHolder2 extends BaseViewHolder {

	private TextView notFoundText;
    public OfflineNoDataViewHolder2(Context context) {
        super(context);

    }

    @Override
    public View initView() {
    	View view = View.inflate(mContext, R.layout.offline_no_data_layout2, null);
    	notFoundText = (TextView)view.findViewById(R.id.text_not_found);
    	notFoundText.setText("您还未下载任何内容");
    	ImageView set = (ImageView)view.findViewById(R.id.btn_setting);
    	// Glide loads the raw resource into the image view, tied to mContext.
    	Glide.with(mContext).load(R.raw.searchcrab).into(set);
        return view;
    }
    
    /**
     * The content is fixed, so the data argument is ignored.
     */
    @Override
    public void loadData(BaseVO data) {

    }
}
