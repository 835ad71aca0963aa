/*
 * Fills a popup ListView with category lists and separators. Each HomeVO item gives its view type,
 * and the static factory builds a matching holder kept in the view's tag. The integer type passed
 * to the constructor is handed to every category-list holder before its items load.
 */
package com.caldevio.kada.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.caldevio.core.model.HomeVO;
import com.caldevio.kada.R;
import com.caldevio.kada.ui.viewholder.BaseViewHolder;
import com.caldevio.kada.ui.viewholder.PopCategorylistViewHolder;
import com.caldevio.kada.ui.viewholder.SeqInBooKViewHolder;
import com.caldevio.kada.ui.viewholder.UnkownViewHolder;

public class PopWindowListAdapater extends MyBaseAdapter<HomeVO> {


    public static final int ITEM_VIEW_TYPE_CATEGORY_LIST = 1;
    public static final int ITEM_VIEW_TYPE_SEP2 = 2;
    public static final int ITEM_VIEW_TYPE_UNKNOWN = 4;


    int type;

    /**
     * type is stored once and applied again on each bind, so reused category holders always carry
     * it.
     */
    public PopWindowListAdapater(Context context, int type) {
        super(context);
        this.type = type;
    }

    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        int itemViewType = getItemViewType(position);
        BaseViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = getViewHolder(mContext, itemViewType);
            convertView = viewHolder.initView();
            // The tag under popup_list_view_holder lets a reused view of the same type skip
            // building a new holder.
            convertView.setTag(R.id.popup_list_view_holder, viewHolder);
        } else {
            viewHolder = (BaseViewHolder) convertView.getTag(R.id.popup_list_view_holder);
        }
        if (viewHolder != null && viewHolder instanceof PopCategorylistViewHolder) {
            ((PopCategorylistViewHolder) viewHolder).setType(type);
        }
        if (getItemAt(position) != null) {
            viewHolder.loadData(getItemAt(position).getItemList());
        }

        return convertView;
    }


    @Override
    public int getItemViewType(int position) {
        // The types used are 1, 2 and 4; ListView requires each to be below getViewTypeCount().
        return getItemAt(position).getItemType();
    }

    @Override
    public int getViewTypeCount() {
        // Five slots cover every type from 0 to 4.
        return 5;
    }

    /**
     * Type 4, and any value with no case, becomes UnkownViewHolder.
     */
    static public BaseViewHolder getViewHolder(Context context, int viewType) {
        BaseViewHolder baseViewHolder = null;
        switch (viewType) {
            case ITEM_VIEW_TYPE_CATEGORY_LIST:
                baseViewHolder = new PopCategorylistViewHolder(context);
                break;
            case ITEM_VIEW_TYPE_SEP2:
                baseViewHolder = new SeqInBooKViewHolder(context);
                break;
            default:
                baseViewHolder = new UnkownViewHolder(context);
                break;
        }
        return baseViewHolder;
    }
}
