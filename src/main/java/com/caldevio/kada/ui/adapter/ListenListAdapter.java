/*
 * Feeds a ListView of sections, where each HomeVO row names its own view type and carries a list
 * of items. getView gets a holder from the static getViewHolder factory, keeps it in the view's
 * tag for reuse, and loads the row's item list into it. Playback events from the EventBus set the
 * current story and a mode, which book-list rows read to highlight the playing story or its
 * collection. The adapter registers with the EventBus when it is built, so recycle must be called
 * to unregister it and release the tracked list holders; onPause and onResume reach every banner
 * holder created.
 */
package com.caldevio.kada.ui.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.caldevio.core.model.BaseVO;
import com.caldevio.core.model.HomeVO;
import com.caldevio.core.model.StoryInfo;
import com.caldevio.core.service.StoryService;
import com.caldevio.kada.R;
import com.caldevio.kada.ui.viewholder.BannerViewHolder;
import com.caldevio.kada.ui.viewholder.BaseViewHolder;
import com.caldevio.kada.ui.viewholder.HistoryListenListViewHolder;
import com.caldevio.kada.ui.viewholder.ListenBookTitleViewHolder;
import com.caldevio.kada.ui.viewholder.ListenHistoryTitleViewHolder;
import com.caldevio.kada.ui.viewholder.ListenListViewHolder2;
import com.caldevio.kada.ui.viewholder.NotFoundViewHolder;
import com.caldevio.kada.ui.viewholder.OfflineNoDataViewHolder;
import com.caldevio.kada.ui.viewholder.OfflineTitleViewHolder;
import com.caldevio.kada.ui.viewholder.SeqInBooKViewHolder;
import com.caldevio.kada.ui.viewholder.SeqInBookBigViewHolder;
import com.caldevio.kada.ui.viewholder.SeqStoryViewHolder;
import com.caldevio.kada.ui.viewholder.UnkownViewHolder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ListenListAdapter extends MyBaseAdapter<HomeVO> {

    public static final int ITEM_VIEW_TYPE_BANNER = 0;
    public static final int ITEM_VIEW_TYPE_CATEGORY_HISTORY_TILE_BAR = 1;
    public static final int ITEM_VIEW_TYPE_CATEGORY_BOOK_TILE_BAR = 2;
    public static final int ITEM_VIEW_TYPE_BOOK_LIST = 3;
    public static final int ITEM_VIEW_TYPE_HISTORY_LIST = 4;
    public static final int ITEM_VIEW_TYPE_NOT_FOUND = 5;
    public static final int ITEM_VIEW_TYPE_OFFLINE_TILE_BAR = 6;
    public static final int ITEM_VIEW_TYPE_OFFLINE_NO_DATA = 7;
    public static final int ITEM_VIEW_TYPE_SEP1 = 8;
    public static final int ITEM_VIEW_TYPE_SEP2 = 9;
    public static final int ITEM_VIEW_TYPE_SEP3 = 10;
    public static final int ITEM_VIEW_TYPE_UNKNOWN = 11;

    public static int UPWARD = 1;
    public static int DOWNWARD = 2;
    /**
     * Story from the last start or pause event, or null after a stop event; it is compared against
     * each book-list row.
     */
    StoryInfo storyInfo;
    /**
     * Highlight mode passed to book-list holders: 1 after a start event, 3 after a pause or stop
     * event.
     */
    int mode;
    private int mDirection = UPWARD;
    private float distance;
    private boolean isInHistoryActivity = false;
    /**
     * Every banner holder created by getView, kept so that onPause and onResume can reach them.
     */
    List<BannerViewHolder> bannerViewHolders = new ArrayList<>();

    /**
     * List holders tracked so that recycle can release each one.
     */
    List<ListenListViewHolder2> viewHolders = new ArrayList<>();

    public void setIsInHistoryActivity(boolean isInHistoryActivity) {
        this.isInHistoryActivity = isInHistoryActivity;
    }

    public ListenListAdapter(Context context) {
        super(context);
        // Registration lets the onEvent handlers below receive playback events until recycle
        // unregisters the adapter.
        EventBus.getDefault().register(this);
        distance = mContext.getResources().getDimension(R.dimen.book_distance);
    }

    public void recycle() {
        super.recycle();
        // Unregistering stops playback events from reaching this adapter once its holders have
        // been released.
        EventBus.getDefault().unregister(this);
        for (ListenListViewHolder2 h : viewHolders) {
            h.recycle();
        }
        viewHolders.clear();
    }

    public View getView(int position, View convertView, ViewGroup viewGroup) {
        int viewType = getItemViewType(position);
        BaseViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = getViewHolder(mContext, viewType);
            convertView = viewHolder.initView();
            // The tag stored under listen_list_view_holder is how a reused view finds its holder
            // again. This works because ListView only hands back a view of the same type.
            convertView.setTag(R.id.listen_list_view_holder, viewHolder);
            if (viewHolder instanceof BannerViewHolder) {
                bannerViewHolders.add((BannerViewHolder) viewHolder);
            } else if (viewHolder instanceof ListenListViewHolder2) {
                if (!viewHolders.contains(viewHolder)) {
                    viewHolders.add((ListenListViewHolder2) viewHolder);
                }
            }

        } else {
            viewHolder = (BaseViewHolder) convertView.getTag(R.id.listen_list_view_holder);
        }

        // Every holder gets the row's raw item list, whatever its type.
        viewHolder.loadData(getItemAt(position).getItemList());

        if (viewType == ITEM_VIEW_TYPE_CATEGORY_HISTORY_TILE_BAR) {
            ((ListenHistoryTitleViewHolder) viewHolder).setBackground(mContext.getResources().getColor(R.color.history_background));
        }

        // History list rows get the history background only outside the history screen.
        if (viewType == ITEM_VIEW_TYPE_HISTORY_LIST && !isInHistoryActivity) {
            ((HistoryListenListViewHolder) viewHolder).setBackground(mContext.getResources().getColor(R.color.history_background));
        }
        // Only book-list rows (type 3) create this holder. When the current story is in the row's
        // list, found by equals, the holder highlights that index in the current mode.
        if (viewHolder instanceof ListenListViewHolder2) {
            List<BaseVO> list = getItemAt(position).getItemList();
            if (storyInfo != null) {
                if (!list.contains(storyInfo)) {
                    boolean isFind = false;
                    // The playing story is not in this row itself. Look for a collection whose id
                    // equals the story's collection id, and highlight that entry instead.
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i) instanceof StoryInfo) {
                            if (((StoryInfo) list.get(i)).getType() == 2 && ((StoryInfo) list.get(i)).getId() == storyInfo.getCollectionId()) {
                                isFind = true;
                                ((ListenListViewHolder2) viewHolder).setMode(mode, i);
                                break;
                            }
                        }
                    }
                    // With no matching collection, the row is shown in mode 3 with index -1, the
                    // same as when nothing is playing.
                    if (!isFind) {
                        ((ListenListViewHolder2) viewHolder).setMode(3, -1);
                    }

                } else {
                    ((ListenListViewHolder2) viewHolder).setMode(mode, list.indexOf(storyInfo));
                }
            } else {
                ((ListenListViewHolder2) viewHolder).setMode(3, -1);
            }
        }

        // UPWARD starts the row below its place, because a positive translationY moves down, so
        // the row rises. Any other direction starts it above its place, so it drops.
        float curtDistance = mDirection == UPWARD ? distance : -distance;

        // Runs on every bind inside the history screen, recycled views included, and animates from
        // the offset back to zero over one second.
        if (isInHistoryActivity) {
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
        // ListView requires each returned type to lie between 0 and getViewTypeCount() - 1, so
        // item types must stay within 0 to 11.
        return getItemAt(position).getItemType();
    }

    @Override
    public int getViewTypeCount() {
        // One slot for each ITEM_VIEW_TYPE constant, 0 through 11.
        return 12;
    }

    /**
     * The handlers only store state; a row shows it the next time getView binds that row.
     */
    public void onEvent(StoryService.StartReadingEvent event) {
        storyInfo = event.getStoryInfo();
        mode = 1;
    }

    public void onEvent(StoryService.PauseReadingEvent event) {
        storyInfo = event.getStoryInfo();

        mode = 3;
    }

    public void onEvent(StoryService.StopReadingEvent event) {
        storyInfo = null;

        mode = 3;
    }

    public List<BannerViewHolder> getBannerViewHolders() {
        return bannerViewHolders;
    }

    /**
     * Static so that other code can build the same holders. Type 11, and any value with no case,
     * falls to UnkownViewHolder.
     */
    static public BaseViewHolder getViewHolder(Context context, int viewType) {
        BaseViewHolder baseViewHolder = null;
        switch (viewType) {
            case ITEM_VIEW_TYPE_BANNER:
                baseViewHolder = new BannerViewHolder(context);
                break;
            case ITEM_VIEW_TYPE_CATEGORY_HISTORY_TILE_BAR:
                baseViewHolder = new ListenHistoryTitleViewHolder(context);
                break;
            case ITEM_VIEW_TYPE_CATEGORY_BOOK_TILE_BAR:
                baseViewHolder = new ListenBookTitleViewHolder(context);
                break;
            case ITEM_VIEW_TYPE_BOOK_LIST:
                baseViewHolder = new ListenListViewHolder2(context);
                break;
            case ITEM_VIEW_TYPE_HISTORY_LIST:
                baseViewHolder = new HistoryListenListViewHolder(context);
                break;
            case ITEM_VIEW_TYPE_NOT_FOUND:
                baseViewHolder = new NotFoundViewHolder(context);
                break;
            case ITEM_VIEW_TYPE_OFFLINE_TILE_BAR:
                baseViewHolder = new OfflineTitleViewHolder(context);
                break;
            case ITEM_VIEW_TYPE_OFFLINE_NO_DATA:
                baseViewHolder = new OfflineNoDataViewHolder(context);
                break;
            case ITEM_VIEW_TYPE_SEP1:
                baseViewHolder = new SeqStoryViewHolder(context);
                break;
            case ITEM_VIEW_TYPE_SEP2:
                baseViewHolder = new SeqInBooKViewHolder(context);
                break;
            case ITEM_VIEW_TYPE_SEP3:
                baseViewHolder = new SeqInBookBigViewHolder(context);
                break;
            default:
                baseViewHolder = new UnkownViewHolder(context);
                break;
        }
        return baseViewHolder;
    }

    public void onPause() {
        // Passes the pause to each banner holder collected by getView.
        for (BannerViewHolder apViewHolder : bannerViewHolders) {
            apViewHolder.onPause();
        }
    }

    public void onResume() {
        for (BannerViewHolder apViewHolder : bannerViewHolders) {
            apViewHolder.onResume();
        }
    }
}
