/*
 * Shows up to four listen-history items, single stories and story collections, as two rows of two
 * square covers. A tap opens the matching listen or collection screen, and an animated visualizer
 * marks the cell whose item is playing. The constructor sizes the cells and registers the holder
 * with EventBus, and recycle unregisters it. initView lays out the cells and attaches click
 * handlers; loadData binds StoryInfo entries, keeps them in storyInfos and syncs the visualizer
 * with ListenManager. The onEvent methods react to start, pause and stop events, and every
 * playback change ends in setMode, which finds the cell by its index in storyInfos.
 */
package com.caldevio.kada.ui.viewholder;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.caldevio.KaDaApplication;
import com.caldevio.core.db.DatabaseManager;
import com.caldevio.core.db.generator.CollectionHistory;
import com.caldevio.core.model.BaseVO;
import com.caldevio.core.model.StoryInfo;
import com.caldevio.core.model.StoryVO;
import com.caldevio.core.service.StoryService;
import com.caldevio.core.service.UserHabitService;
import com.caldevio.kada.R;
import com.caldevio.kada.playback.ListenManager;
import com.caldevio.kada.ui.activity.ListenActivity;
import com.caldevio.kada.ui.activity.StoryCollectionActivity;
import com.caldevio.kada.view.RoundedImageView;
import com.caldevio.kada.view.VisualizerView;
import com.caldevio.utils.ScreenUtil;
import com.caldevio.utils.TimeUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HistoryListenListViewHolder extends BaseViewHolder {

    ViewGroup container;
    View view;
    int itemSpacing;
    int screenWidth;
    int mItemWidth;
    /**
     * Holds the StoryInfo entries bound by the last loadData, in display order. Its indexes are
     * what setMode receives, and they match cell indexes as long as every shown entry is a
     * StoryInfo.
     */
    List<StoryInfo> storyInfos;

    public HistoryListenListViewHolder(Context context) {
        super(context);
        int leftMargin = (int) mContext.getResources().getDimension(R.dimen.listen_grid_view_item_margin_left);
        int rightMargin = (int) mContext.getResources().getDimension(R.dimen.listen_grid_view_item_margin_right);
        int lefPadding = (int) mContext.getResources().getDimension(R.dimen.listen_grid_view_item_padding_right);
        int rightPadding = (int) mContext.getResources().getDimension(R.dimen.listen_grid_view_item_padding_left);
        itemSpacing = (int) mContext.getResources().getDimension(R.dimen.grid_view_spacing2);

        // Uses the screen's x size rather than its shorter side, so the cell size follows the
        // current width.
        screenWidth = ScreenUtil.getScreenSize(mContext).x;
        // Four cells and three gaps share what remains after margins and paddings, computed in
        // float and then truncated; with those summing to 80 and spacing 10, a 1080 width gives
        // (1080 - 80 - 30) / 4 = 242.5, stored as 242.
        float width = (float)(screenWidth - leftMargin - rightMargin - lefPadding - rightPadding - itemSpacing * 3)/4;
        mItemWidth = (int) width;
        storyInfos =  new ArrayList<>();
        // Registered here so playback events reach the onEvent methods until recycle unregisters
        // the holder.
        EventBus.getDefault().register(this);
    }

    @Override
    public void recycle() {
        // Unregisters so the bus stops delivering events to a holder that is no longer in use.
        super.recycle();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View initView() {
        view = View.inflate(mContext, R.layout.listen_book_layout_four, null);
        container = (ViewGroup) getChildView(view,R.id.container);

        // Child 0 is the top row and every later index reads child 1, the bottom row.
        for(int i = 0; i < container.getChildCount(); i ++) {
            FrameLayout fl;
            if (i == 0){
                fl = (FrameLayout) container.getChildAt(0) ;
            } else {
                fl = (FrameLayout) container.getChildAt(1) ;
            }
            FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) fl.getLayoutParams();
            // A row is two cells plus one gap wide and one cell high.
            frameLayoutParams.width = mItemWidth * 2 + itemSpacing;
            frameLayoutParams.height = mItemWidth ;

            for(int j = 0; j < fl.getChildCount(); j++) {
                final FrameLayout fl2 = (FrameLayout) fl.getChildAt(j);
                final RoundedImageView cover = (RoundedImageView) fl2.getChildAt(0);
                FrameLayout.LayoutParams frameLayoutParams2 = (FrameLayout.LayoutParams) fl2.getLayoutParams();
                FrameLayout.LayoutParams coverLayoutParams = (FrameLayout.LayoutParams) cover.getLayoutParams();
                frameLayoutParams2.width = mItemWidth;
                frameLayoutParams2.height = mItemWidth ;
                coverLayoutParams.width = mItemWidth - (int) mContext.getResources().getDimension(R.dimen.story_margin);
                coverLayoutParams.height = mItemWidth - (int) mContext.getResources().getDimension(R.dimen.story_margin);

                // The first cell of each row is pinned left and the second right, leaving the
                // spare width between them.
                if((j + 1) % 2 == 0){
                    frameLayoutParams2.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                } else if ((j + 1) % 2 == 1) {
                    frameLayoutParams2.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                }

                fl2.setLayoutParams(frameLayoutParams2);
                cover.setLayoutParams(coverLayoutParams);

                // Each cover has its own listener with a 100 ms tap throttle; the tag it reads is
                // set by loadData and cleared for hidden cells.
                cover.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        Object object = cover.getTag(R.id.listen_list_book_info);
                        if(object != null && object instanceof StoryInfo) {
                            // Child 1 of the cell is the new-item badge, hidden as soon as the
                            // item is opened.
                            fl2.getChildAt(1).setVisibility(View.GONE);
                            StoryInfo info = (StoryInfo)object;
                            // Type 1 is a single story, opened in ListenActivity at its saved
                            // listen position; type 2 is a collection.
                            if (info.getType() == 1) {
                                UserHabitService.getInstance().track(UserHabitService.newUserHabit(
                                        info.getId() + "" ,
                                        "clikckmystoryopen", TimeUtil.currentTime()
                                ));

                                ListenActivity.startActivity(mContext, (int)info.getId(), info.getListenPosition().longValue(), true);
                            } else if (info.getType() == 2) {
                                // For a collection whose collect type is 2, its listen-history row
                                // is refreshed with a position of 0 before the collection history
                                // lookup.
                                if(info.getCollectType() == 2) {
                                    DatabaseManager.getInstance().listenhistoryDB().refresh(StoryInfo.createHistoryByInfo(info, 0L));
                                }

                                // If the collection has saved progress, listening resumes at the
                                // stored index; otherwise the history-updated event is posted and
                                // the collection screen opens, told whether the item is new.
                                CollectionHistory collectionHistory = DatabaseManager.getInstance().collectionhistoryDB().queryOne((int)info.getId(), 2);
                                if(collectionHistory != null) {
                                    ListenActivity.startActivity(mContext, (int)collectionHistory.getId(), collectionHistory.getIndexId().intValue(), true);
                                } else {
                                    EventBus.getDefault().post(new StoryService.ListenHistoryUpdatedEvent());
                                    StoryCollectionActivity.startActivity(mContext, (int)info.getId(), info.isNew());
                                }
                            }

                            // Clears the new flag on the StoryInfo and the ext flag on its
                            // underlying Story or Collection, so loadData hides the badge when
                            // this data is bound again.
                            if(info.isNew()) {
                                info.setIsNew(false);
                                if(info.getObject() instanceof StoryVO.Story) {
                                    ((StoryVO.Story) info.getObject()).setExtFlag(0);
                                } else if(info.getObject() instanceof StoryVO.Collection) {
                                    ((StoryVO.Collection) info.getObject()).setExtFlag(0);
                                }
                            }
                        }
                    }
                });
            }
        }
        return view;
    }

    @Override
    public void loadData(BaseVO data) {

    }

    @Override
    public void loadData(List<BaseVO> data) {
        // Cleared first so a null or empty list leaves no stale items for the playback check
        // below, and the unused cells are hidden.
        storyInfos.clear();
        // showNum stays 0 for null or empty data, so the loop below hides all four cells.
        int showNum = 0;
        if(data != null && data.size() > 0) {
            if(data.size() > 4) {
                showNum = 4 ;
            } else {
                showNum = data.size() ;
            }
            for(int i = 0; i < showNum; i ++) {
                // Entries that are not StoryInfo are skipped, left out of storyInfos, and their
                // cell keeps its previous state.
                if(data.get(i) instanceof StoryInfo) {
                    StoryInfo info = (StoryInfo) data.get(i);
                    storyInfos.add(info);

                    FrameLayout fl;
                    // Indexes 0 and 1 are the top row; 2 and 3 are the bottom row at i - 2.
                    if (i < 2){
                        ViewGroup v = (ViewGroup)container.getChildAt(0);
                        fl = (FrameLayout)v.getChildAt(i) ;
                    } else {
                        ViewGroup v = (ViewGroup)container.getChildAt(1);
                        fl = (FrameLayout)v.getChildAt(i - 2) ;
                    }
                    fl.setVisibility(View.VISIBLE);

                    RoundedImageView cover = (RoundedImageView) fl.getChildAt(0);
                    FrameLayout.LayoutParams coverLayoutParams = (FrameLayout.LayoutParams) cover.getLayoutParams();
                    cover.setImageUrl(info.getCoverUrl(), mContext.getResources().getDimensionPixelSize(R.dimen.story_list_item_size), mContext.getResources().getDimensionPixelSize(R.dimen.story_list_item_size));

                    cover.setVisibility(View.VISIBLE);
                    // Collections (type 2) get the collection border and their own top padding;
                    // anything else gets the single-story border with the same margin on top,
                    // right and bottom.
                    if(info.getType() == 2) {
                        cover.setBackgroundResource(R.drawable.listen_collection_border);
                        cover.setPadding((int) mContext.getResources().getDimension(R.dimen.story_history_margin_left), (int) mContext.getResources().getDimension(R.dimen.story_collection_history_margin_top),(int) mContext.getResources().getDimension(R.dimen.story_history_margin),(int) mContext.getResources().getDimension(R.dimen.story_history_margin));
                    } else {
                        cover.setBackgroundResource(R.drawable.listen_single_border1);
                        cover.setPadding((int) mContext.getResources().getDimension(R.dimen.story_history_margin_left),(int) mContext.getResources().getDimension(R.dimen.story_history_margin),(int) mContext.getResources().getDimension(R.dimen.story_history_margin),(int) mContext.getResources().getDimension(R.dimen.story_history_margin));
                    }

                    cover.setCornerRadius(1.0f);
                    // The gravity change takes effect through the setLayoutParams call further
                    // down.
                    coverLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

                    // Child 1 of the cell is the new badge, shown only while the item is flagged
                    // new.
                    ImageView newFlag = (ImageView) fl.getChildAt(1);
                    if(info.isNew()) {
                        newFlag.setVisibility(View.VISIBLE);
                    } else {
                        newFlag.setVisibility(View.GONE);
                    }

                    cover.setLayoutParams(coverLayoutParams);
                    // The click handler and setMode read this tag to find the cell's item.
                    cover.setTag(R.id.listen_list_book_info, info);
                }
            }
        }

        // Cells from showNum up to 3 are emptied, hidden and untagged.
        for(int i = showNum ; i< 4 ; i++) {
            FrameLayout fl;
            if (i < 2){
                ViewGroup v = (ViewGroup)container.getChildAt(0);
                fl = (FrameLayout)v.getChildAt(i) ;
            } else {
                ViewGroup v = (ViewGroup)container.getChildAt(1);
                fl = (FrameLayout)v.getChildAt(i - 2) ;
            }
            RoundedImageView cover = (RoundedImageView) fl.getChildAt(0);
            cover.setImageBitmap(null);
            cover.setVisibility(View.GONE);
            fl.setVisibility(View.GONE);
            cover.setTag(R.id.listen_list_book_info,null);
        }

        //当前正在朗读
        ListenManager listenManager = ListenManager.getInstance(mContext);
        // Matching uses equals on StoryInfo: if the current item is shown and not paused, its cell
        // animates, otherwise every visualizer is hidden; with no current item, the visualizers
        // are left as they were.
        StoryInfo nowStoryinfo = listenManager.getCurrentStoryInfo();
        if(nowStoryinfo != null && storyInfos != null) {
            if(storyInfos.contains(nowStoryinfo) && !listenManager.isPause()) {
                setMode(PLAY_MODE, storyInfos.indexOf(nowStoryinfo));
            } else {
                setMode(STOP_MODE, -1);
            }
        }
    }

    public void setBackground(int color) {
        if(container != null) container.setBackgroundColor(color);
    }

    /**
     * Drops clicks arriving within 100 ms of the last accepted one, timed per listener instance.
     */
    public abstract class NoDoubleClickListener extends KaDaApplication.OnClickWithSound {
        public static final int MIN_CLICK_DELAY_TIME = 100;
        private long lastClickTime = 0;

        @Override
        public void onClickWithSound(View v) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                lastClickTime = currentTime;
                onNoDoubleClick(v);
            }
        }

        public abstract void onNoDoubleClick(View v);
    }

    /**
     * EventBus calls this when a story starts. If the story itself is listed, its cell animates.
     * Otherwise the first collection entry whose id equals the story's collection id animates, and
     * with no match every visualizer stops; for example a story from collection 7 lights the cell
     * holding collection 7.
     */
    public void onEvent(StoryService.StartReadingEvent event) {
        if (storyInfos != null) {
            if (!storyInfos.contains(event.getStoryInfo())) {
                boolean isStartAnim = false;
                for (int i = 0; i < storyInfos.size(); i++) {
                    if (storyInfos.get(i).getType() == 2 && storyInfos.get(i).getId() == event.getStoryInfo().getCollectionId()) {
                        isStartAnim = true;
                        setMode(PLAY_MODE, i);
                        break;
                    }
                }
                if (!isStartAnim)setMode(STOP_MODE, -1);
                return;
            }
            int index = storyInfos.indexOf(event.getStoryInfo());
            setMode(PLAY_MODE, index);
        } else {
            setMode(STOP_MODE, -1);
        }
    }

    /**
     * Pause and stop both hide every visualizer, since index -1 matches no cell in setMode.
     */
    public void onEvent(StoryService.PauseReadingEvent event) {
        setMode(STOP_MODE, -1);
    }

    public void onEvent(StoryService.StopReadingEvent event) {
        setMode(STOP_MODE, -1);
    }

    /**
     * Walks all four cells and reads container without a null check, so initView must have run. i
     * takes 0 and 2, the first index of each row, and i + j gives cell indexes 0 to 3; for example
     * currentIndex 3 is reached at i = 2, j = 1, the bottom row's right cell.
     */
    public void setMode(int mode, int currentIndex) {
        for(int i = 0; i < 3; i+=2) {
            for(int j = 0; j < 2; j++) {
                FrameLayout fl;
                if (i == 0){
                    ViewGroup v = (ViewGroup) container.getChildAt(i);
                    fl = (FrameLayout)v.getChildAt(j) ;
                } else {
                    // i = 2 maps to container child 1, the bottom row.
                    ViewGroup v = (ViewGroup) container.getChildAt(i - 1);
                    fl = (FrameLayout)v.getChildAt(j) ;
                }
                // A visualizer created for a cell is cached in the cell's tag and reused on later
                // calls, so each cell gets at most one.
                Object visualizerTag = fl.getTag(R.id.listen_visualview);
                Object storyTag = (fl.getChildAt(0)).getTag(R.id.listen_list_book_info);

                if(i + j == currentIndex) {
                    if(visualizerTag != null && visualizerTag instanceof  VisualizerView) {
                        mVisualView = (VisualizerView) visualizerTag;
                    } else {
                        mVisualView = new VisualizerView(mContext);
                        // Only a cell bound to a StoryInfo gets an explicit size of the cell width
                        // minus twice story_history_margin.
                        if(storyTag != null && storyTag instanceof StoryInfo) {
                            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER);
                            frameLayoutParams.width = mItemWidth - (int) mContext.getResources().getDimension(R.dimen.story_history_margin)*2;
                            frameLayoutParams.height = mItemWidth - (int) mContext.getResources().getDimension(R.dimen.story_history_margin)*2;
                            mVisualView.setLayoutParams(frameLayoutParams);
                        }

                        mVisualView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_caption));
                        mVisualView.setScaleType(ImageView.ScaleType.FIT_XY);
                        fl.addView(mVisualView);
                        fl.setTag(R.id.listen_visualview, mVisualView);
                    }

                    // PLAY shows and animates the visualizer; PAUSE stops drawing but leaves
                    // visibility as it was; any other mode stops drawing and hides it.
                    if(mode == PLAY_MODE) {
                        mVisualView.setVisibility(View.VISIBLE);
                        mVisualView.setDrawing(true);
                    }else if(mode == PAUSE_MODE) {
                        mVisualView.setDrawing(false);
                    }else {
                        mVisualView.setDrawing(false);
                        mVisualView.setVisibility(View.GONE);
                    }

                } else {
                    // Every other cell's visualizer, if it has one, is stopped and hidden, so at
                    // most one cell animates.
                    if(visualizerTag != null && visualizerTag instanceof  VisualizerView) {
                        mVisualView = (VisualizerView) visualizerTag;
                        mVisualView.setDrawing(false);
                        mVisualView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Points at the last visualizer setMode touched; it is reassigned on each call and read only
     * there.
     */
    VisualizerView mVisualView;
    /**
     * Mode values passed to setMode; only PLAY_MODE and PAUSE_MODE are tested by value, and any
     * other value acts as stop.
     */
    public static final int PLAY_MODE = 0x01;
    public static final int PAUSE_MODE = 0x02;
    public static final int STOP_MODE = 0x03;
}
