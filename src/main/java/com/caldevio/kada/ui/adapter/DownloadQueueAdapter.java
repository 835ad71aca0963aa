/*
 * Shows a list of SearchVO rows that mixes title bars, book and story rows, separators and a
 * no-data row. Each row's view type comes from the item's getItemType. The static getViewHolder
 * factory turns that type into a holder, which is kept on the row view's tag and reused when the
 * row is recycled. On every bind both title holders receive the completion flag. The search list
 * holders receive the whole SearchVO, and any other holder receives only the item's wrapped
 * payload.
 */
package com.caldevio.kada.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.caldevio.core.model.SearchVO;
import com.caldevio.kada.R;
import com.caldevio.kada.ui.viewholder.BaseViewHolder;
import com.caldevio.kada.ui.viewholder.DownloadQueueListenTitleViewHolder;
import com.caldevio.kada.ui.viewholder.DownloadQueueTitleViewHolder;
import com.caldevio.kada.ui.viewholder.OfflineNoDataViewHolder2;
import com.caldevio.kada.ui.viewholder.SearchBookListViewHolder;
import com.caldevio.kada.ui.viewholder.SearchStoryListViewHolder;
import com.caldevio.kada.ui.viewholder.SepViewHolder;
import com.caldevio.kada.ui.viewholder.Seq2ViewHolder;
import com.caldevio.kada.ui.viewholder.UnkownViewHolder;

public class DownloadQueueAdapter extends MyBaseAdapter<SearchVO> {

    /**
     * These values must match what SearchVO.getItemType returns and stay below getViewTypeCount.
     * Values 1 to 7 map to specific holders, and any other value gets UnkownViewHolder.
     */
    public static final int ITEM_VIEW_TYPE_BOOK_TILE_BAR = 1;
    public static final int ITEM_VIEW_TYPE_LISTEN_TILE_BAR = 2;
    public static final int ITEM_VIEW_TYPE_BOOK_LIST = 3;
    public static final int ITEM_VIEW_TYPE_SEP = 4;
    public static final int ITEM_VIEW_TYPE_SEP2 = 5;
    public static final int ITEM_VIEW_TYPE_STORY_LIST = 6;
    public static final int ITEM_VIEW_TYPE_NO_DATA = 7;
    public static final int ITEM_VIEW_TYPE_UNKNOWN = 8;

    public static int UPWARD = 1;
    public static int DOWNWARD = 2;
    int mDirection;
    /**
     * Pushed into the title holders on every bind. Changing it affects rows bound after the
     * change.
     */
    private boolean mIsComplete;

    public DownloadQueueAdapter(Context context) {
        super(context);
    }

    public void setmIsComplete(boolean mIsComplete) {
        this.mIsComplete = mIsComplete;
    }

    @Override
    public int getCount() {
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns a boxed 0 rather than null when there is no list.
        return mItems != null ? mItems.get(position) : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        int type = getItemViewType(position);
        BaseViewHolder viewHolder = null;
        if (convertView == null) {
            // A holder is created only when a new row view is inflated. It is stored under
            // R.id.home_list_view_holder so a recycled view gives back the same holder. ListView
            // returns a convertView of the same view type, so the cast below matches the holder
            // this type created.
            viewHolder = getViewHolder(mContext, type);
            convertView = viewHolder.initView();
            convertView.setTag(R.id.home_list_view_holder, viewHolder);

        } else {
            viewHolder = (BaseViewHolder) convertView.getTag(R.id.home_list_view_holder);
        }
        // The flag is set again on each bind because a reused holder may have been bound while the
        // flag had a different value.
        if (viewHolder instanceof DownloadQueueListenTitleViewHolder) {
            ((DownloadQueueListenTitleViewHolder) viewHolder).setisComplete(mIsComplete);
        }
        if (viewHolder instanceof DownloadQueueTitleViewHolder) {
            ((DownloadQueueTitleViewHolder) viewHolder).setisComplete(mIsComplete);
        }
        // Search holders load the whole SearchVO and then get type 1. For other holders, a null
        // getItem() skips loadData, and a recycled view then keeps its previous content.
        if (viewHolder instanceof SearchStoryListViewHolder) {
            ((SearchStoryListViewHolder) viewHolder).loadData(getItemAt(position));
            ((SearchStoryListViewHolder) viewHolder).setType(1);
        } else if (viewHolder instanceof SearchBookListViewHolder) {
            ((SearchBookListViewHolder) viewHolder).loadData(getItemAt(position));
            ((SearchBookListViewHolder) viewHolder).setType(1);
        } else if (getItemAt(position).getItem() != null) {
            viewHolder.loadData(getItemAt(position).getItem());
        }
        return convertView;
    }

    public void setDirection(int direction) {
        this.mDirection = direction;
    }

    @Override
    public int getItemViewType(int position) {
        return getItemAt(position).getItemType();
    }

    @Override
    public int getViewTypeCount() {
        // 9 view types, covering values 0 to 8. Value 0 is counted although no constant uses it.
        return ITEM_VIEW_TYPE_UNKNOWN + 1;
    }

    /**
     * Static, so holders can be built for a type without an adapter instance.
     */
    public static BaseViewHolder getViewHolder(Context context, int type) {
        BaseViewHolder viewHolder;

        switch (type) {

            case ITEM_VIEW_TYPE_BOOK_TILE_BAR:
                viewHolder = new DownloadQueueTitleViewHolder(context);
                break;

            case ITEM_VIEW_TYPE_LISTEN_TILE_BAR:
                viewHolder = new DownloadQueueListenTitleViewHolder(context);
                break;

            case ITEM_VIEW_TYPE_BOOK_LIST:
                viewHolder = new SearchBookListViewHolder(context);
                break;

            case ITEM_VIEW_TYPE_SEP:
                viewHolder = new SepViewHolder(context);
                break;

            case ITEM_VIEW_TYPE_SEP2:
                viewHolder = new Seq2ViewHolder(context);
                break;

            case ITEM_VIEW_TYPE_STORY_LIST:
                viewHolder = new SearchStoryListViewHolder(context);
                break;
            case ITEM_VIEW_TYPE_NO_DATA:
                viewHolder = new OfflineNoDataViewHolder2(context);
                break;
            default:
                viewHolder = new UnkownViewHolder(context);
                break;

        }

        return viewHolder;
    }

}
