/*
 * Builds the home screen list from HomeVO rows. Each row's type selects a view holder through the
 * static getViewHolder factory, and the holder is kept on the row view's tag for reuse. Every
 * banner holder created is also kept in bannerViewHolders, so onPause and onResume can reach them.
 * History title and list rows get the history background colour. While the scrolling flag is set,
 * other rows except separator SEP and the banner slide in by the book_distance dimension, in the
 * direction set with setDirection.
 */
package com.caldevio.kada.ui.adapter;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.caldevio.core.model.HomeVO;
import com.caldevio.kada.R;
import com.caldevio.kada.ui.viewholder.BannerViewHolder;
import com.caldevio.kada.ui.viewholder.BaseViewHolder;
import com.caldevio.kada.ui.viewholder.CateBookListViewHolder;
import com.caldevio.kada.ui.viewholder.CategoryBookListViewHolder;
import com.caldevio.kada.ui.viewholder.CategoryTitleViewHolder;
import com.caldevio.kada.ui.viewholder.HistoryBookListViewHolder;
import com.caldevio.kada.ui.viewholder.HistoryTitleViewHolder;
import com.caldevio.kada.ui.viewholder.NotFoundViewHolder;
import com.caldevio.kada.ui.viewholder.OfflineNoDataViewHolder;
import com.caldevio.kada.ui.viewholder.OfflineTitleViewHolder;
import com.caldevio.kada.ui.viewholder.SeqInBooKViewHolder;
import com.caldevio.kada.ui.viewholder.SeqInBookBigViewHolder;
import com.caldevio.kada.ui.viewholder.SeqStoryViewHolder;
import com.caldevio.kada.ui.viewholder.UnkownViewHolder;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter extends MyBaseAdapter<HomeVO> {

    public static final int ITEM_VIEW_TYPE_BANNER = 0;
    public static final int ITEM_VIEW_TYPE_CATEGORY_TILE_BAR = 1;
    public static final int ITEM_VIEW_TYPE_BOOK_LIST = 2;
    public static final int ITEM_VIEW_TYPE_HISTORY_TILE_BAR = 3;
    public static final int ITEM_VIEW_TYPE_HISTORY_LIST = 4;
    public static final int ITEM_VIEW_TYPE_CATEGORY_BOOK_LIST = 5;
    public static final int ITEM_VIEW_TYPE_NOT_FOUND = 6;
    public static final int ITEM_VIEW_TYPE_OFFLINE_TILE_BAR = 7;
    public static final int ITEM_VIEW_TYPE_OFFLINE_NO_DATA = 8;
    public static final int ITEM_VIEW_TYPE_SEP = 9;
    public static final int ITEM_VIEW_TYPE_SEP2 = 10;
    public static final int ITEM_VIEW_TYPE_SEP3 = 11;
    public static final int ITEM_VIEW_TYPE_UNKNOWN = 12;
    /**
     * No row animates until setIsScoller(true) is called.
     */
    private boolean isScoller = false ;

    public static int UPWARD = 1;
    public static int DOWNWARD = 2;
    private int mDirection = UPWARD;
    /**
     * Filled only when a new banner view is inflated, so each holder appears once. Nothing in this
     * class removes entries.
     */
    List<BannerViewHolder> bannerViewHolders = new ArrayList<>();
    private float distance ;
    public HomeListAdapter(Context context) {
        super(context);
        // The dimension is read in pixels once and is used for both directions, with the sign
        // flipped for DOWNWARD.
        distance = mContext.getResources().getDimension(R.dimen.book_distance);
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
    public View getView(final int position, View convertView, final ViewGroup viewGroup) {

        int type = getItemViewType(position);
        BaseViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = getViewHolder(mContext, type);
            convertView = viewHolder.initView();
            convertView.setTag(R.id.home_list_view_holder, viewHolder);

            // Adding only at creation keeps recycled banner views from being registered twice.
            if (viewHolder instanceof BannerViewHolder)
                bannerViewHolders.add((BannerViewHolder) viewHolder);

        } else {
            viewHolder = (BaseViewHolder) convertView.getTag(R.id.home_list_view_holder);
        }

        // The holder receives the item's getItemList() result, not the HomeVO itself. A null item
        // skips loading.
        if (getItemAt(position) != null)
            viewHolder.loadData(getItemAt(position).getItemList());

        // These casts hold because a view of type 3 or 4 was always created with the matching
        // history holder by getViewHolder.
        if (type == ITEM_VIEW_TYPE_HISTORY_TILE_BAR) {
            ((HistoryTitleViewHolder) viewHolder).setBackground(mContext.getResources().getColor(R.color.history_background));
        }

        if (type == ITEM_VIEW_TYPE_HISTORY_LIST) {
            ((HistoryBookListViewHolder) viewHolder).setBackground(mContext.getResources().getColor(R.color.history_background));
        }
        float distance;
        if (mDirection == UPWARD) {
            distance = this.distance;
        } else {
            distance = -this.distance;
        }
        // History title, history list, SEP and banner rows never animate. SEP2 and SEP3 rows do.
        if (isScoller && (type != ITEM_VIEW_TYPE_HISTORY_TILE_BAR &&
                type != ITEM_VIEW_TYPE_HISTORY_LIST &&
                type != ITEM_VIEW_TYPE_SEP &&
                type != ITEM_VIEW_TYPE_BANNER) ) {
            // Runs on every bind while scrolling is flagged. A view shown again during a scroll
            // therefore slides again.
            ValueAnimator alpha = ObjectAnimator.ofFloat(convertView, "translationY", new float[]{distance, 0});
            alpha.setDuration(1000);
            alpha.start();
        }
        return convertView;
    }

    public void setDirection(int direction) {
        this.mDirection = direction;
    }

    public void setIsScoller(boolean isScoller) {
        this.isScoller = isScoller;
    }

    @Override
    public int getItemViewType(int position) {
        return getItemAt(position).getItemType();
    }

    @Override
    public int getViewTypeCount() {
        // 13 view types, covering constants 0 to 12.
        return ITEM_VIEW_TYPE_UNKNOWN + 1;
    }

    public static BaseViewHolder getViewHolder(Context context, int type) {
        BaseViewHolder viewHolder;

        switch (type) {
            case ITEM_VIEW_TYPE_BANNER:
                viewHolder = new BannerViewHolder(context);
                break;
            case ITEM_VIEW_TYPE_CATEGORY_TILE_BAR:
                viewHolder = new CategoryTitleViewHolder(context);
                break;
            case ITEM_VIEW_TYPE_BOOK_LIST:
                viewHolder = new CateBookListViewHolder(context);
                break;
            case ITEM_VIEW_TYPE_HISTORY_TILE_BAR:
                viewHolder = new HistoryTitleViewHolder(context);
                break;
            case ITEM_VIEW_TYPE_HISTORY_LIST:
                viewHolder = new HistoryBookListViewHolder(context);
                break;
            case ITEM_VIEW_TYPE_CATEGORY_BOOK_LIST:
                viewHolder = new CategoryBookListViewHolder(context);
                break;
            case ITEM_VIEW_TYPE_NOT_FOUND:
                viewHolder = new NotFoundViewHolder(context);
                break;
            case ITEM_VIEW_TYPE_OFFLINE_TILE_BAR:
                viewHolder = new OfflineTitleViewHolder(context);
                break;
            case ITEM_VIEW_TYPE_OFFLINE_NO_DATA:
                viewHolder = new OfflineNoDataViewHolder(context);
                break;
            case ITEM_VIEW_TYPE_SEP:
                viewHolder = new SeqStoryViewHolder(context);
                break;
            case ITEM_VIEW_TYPE_SEP2:
                viewHolder = new SeqInBooKViewHolder(context);
                break;
            case ITEM_VIEW_TYPE_SEP3:
                viewHolder = new SeqInBookBigViewHolder(context);
                break;
            default:
                viewHolder = new UnkownViewHolder(context);
                break;
        }

        return viewHolder;
    }

    /**
     * The pixel offset from book_distance, always non-negative in sign as stored. getView applies
     * the direction.
     */
    public float getDistance() {
        return distance;
    }

    public List<BannerViewHolder> getBannerViewHolders() {
        return bannerViewHolders;
    }

    /**
     * Forwards to every banner holder created by this adapter, including ones not currently on
     * screen.
     */
    public void onPause() {
        for (BannerViewHolder vh : bannerViewHolders) {
            vh.onPause();
        }
    }

    /**
     * Resumes the same set of holders that onPause reaches.
     */
    public void onResume() {
        for (BannerViewHolder vh : bannerViewHolders) {
            vh.onResume();
        }
    }
}
