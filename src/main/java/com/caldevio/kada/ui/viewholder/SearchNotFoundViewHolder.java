/*
 * Shows a fixed not-found message and an image loaded once in initView; loadData binds nothing, so
 * the content never changes after creation.
 */
package com.caldevio.kada.ui.viewholder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.caldevio.core.model.BaseVO;
import com.caldevio.kada.R;

public class SearchNotFoundViewHolder extends BaseViewHolder {
    private TextView notFoundText;
    private ImageView notFoundGif;
    public SearchNotFoundViewHolder(Context context){
        super(context);
    }

    Drawable kadaApng = null;
    @Override
    public View initView() {
        View view = View.inflate(mContext, R.layout.search_not_found_layout, null);
        notFoundText = (TextView) view.findViewById(R.id.text_not_found);
        notFoundGif = (ImageView)view.findViewById(R.id.error_icon);

        notFoundGif.setVisibility(View.VISIBLE);
        // Glide loads the raw resource into the image view, and plays it when the resource is an
        // animated image.
        Glide.with(mContext).load(R.raw.searchcrab).into(notFoundGif);
        notFoundText.setText("未搜索到相关的内容\n看看大家都在搜什么吧");
        return view;
    }

    @Override
    public void loadData(BaseVO sourceData){
    }
}
