/*
 * Shows offline downloads as a ListView of HomeVO sections, each naming its own view type. getView
 * builds a holder through the static factory, keeps it in the view's tag, loads the section's
 * items, and gives history title bars their background. When setIsScoller has turned scrolling on,
 * content rows slide into place from an offset whose sign follows setDirection.
 */
package com.caldevio.kada.ui.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.caldevio.core.model.HomeVO;
import com.caldevio.kada.R;
import com.caldevio.kada.ui.viewholder.BaseViewHolder;
import com.caldevio.kada.ui.viewholder.HistoryTitleViewHolder;
import com.caldevio.kada.ui.viewholder.Seq2ViewHolder;
import com.caldevio.kada.ui.viewholder.SeqInBooKViewHolder;
import com.caldevio.kada.ui.viewholder.SeqStoryViewHolder;
import com.caldevio.kada.ui.viewholder.UnkownViewHolder;

public class OfflineDownloadListAdapter extends MyBaseAdapter<HomeVO> {

    public static final int ITEM_VIEW_TYPE_HISTORY_TILE_BAR = 3;
    public static final int ITEM_VIEW_TYPE_SEP = 5;
    public static final int ITEM_VIEW_TYPE_SEP2 = 6;
    public static final int ITEM_VIEW_TYPE_SEP3 = 7;
    public static final int ITEM_VIEW_TYPE_UNKNOWN = 8;


    private boolean isScoller = false;
    public static int UPWARD = 1;
    public static int DOWNWARD = 2;
    private int mDirection = UPWARD;
    /**
     * Offset in pixels, used for the slide animation and exposed to callers through getDistance.
     */
    private float distance = mContext.getResources().getDimension(R.dimen.book_distance);

    public OfflineDownloadListAdapter(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        // A null item list counts as empty, so the list shows no rows.
        if (mItems != null) {
            return mItems.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (mItems != null) {
            return mItems.get(position);
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are simply positions, so a row's id changes when items are inserted before it or
        // removed.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup viewGroup) {
        int viewType = getItemViewType(position);
        BaseViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = getViewHolder(mContext, viewType);
            convertView = viewHolder.initView();
            // The tag lets a reused view of the same type find its holder instead of building a
            // new one.
            convertView.setTag(R.id.home_list_view_holder, viewHolder);
        } else {
            viewHolder = (BaseViewHolder) convertView.getTag(R.id.home_list_view_holder);
        }

        HomeVO home = getItemAt(position);
        viewHolder.loadData(home.getItemList());
        if (viewType == ITEM_VIEW_TYPE_HISTORY_TILE_BAR) {
            ((HistoryTitleViewHolder) viewHolder).setBackground(mContext.getResources().getColor(R.color.history_background));
        }

        float curtDistance = mDirection == UPWARD ? distance : -distance;
        // History title bars and SEP separators never animate; every other type does while
        // scrolling is flagged. For example, a SEP2 row bound with UPWARD starts distance pixels
        // low and rises into place over one second.
        if (isScoller && viewType != ITEM_VIEW_TYPE_HISTORY_TILE_BAR && viewType != ITEM_VIEW_TYPE_SEP) {
            ObjectAnimator animate = ObjectAnimator.ofFloat(convertView, "translationY", new float[]{curtDistance, 0});
            animate.setDuration(1000);
            animate.start();
        }
        return convertView;
    }

    public void setDirection(int direction) {
        this.mDirection = direction;
    }

    @Override
    public int getItemViewType(int position) {
        // Returned types must stay below getViewTypeCount(), which is 9, as ListView requires.
        return getItemAt(position).getItemType();
    }

    @Override
    public int getViewTypeCount() {
        // Types 3, 5, 6, 7 and 8 are used, and 9 slots cover every value up to 8.
        return 9;
    }

    public void setIsScoller(boolean isScoller) {

        this.isScoller = isScoller;
    }

    /**
     * Type 8, and any value with no case, gets UnkownViewHolder.
     */
    static public BaseViewHolder getViewHolder(Context context, int viewType) {
        BaseViewHolder baseViewHolder = null;
        switch (viewType) {
            case ITEM_VIEW_TYPE_HISTORY_TILE_BAR:
                baseViewHolder = new HistoryTitleViewHolder(context);
                break;
            case ITEM_VIEW_TYPE_SEP:
                baseViewHolder = new SeqStoryViewHolder(context);
                break;
            case ITEM_VIEW_TYPE_SEP2:
                baseViewHolder = new SeqInBooKViewHolder(context);
                break;
            case ITEM_VIEW_TYPE_SEP3:
                baseViewHolder = new Seq2ViewHolder(context);
                break;
            default:
                baseViewHolder = new UnkownViewHolder(context);
                break;
        }
        return baseViewHolder;
    }

    public float getDistance() {
        return distance;
    }
}
