/*
 * Shows up to three story or collection covers in one row and marks the one that is currently
 * playing. The constructor works out one cell width from the screen width and registers with
 * EventBus, and recycle unregisters it. initView sizes the cells of the inflated layout and
 * attaches click handlers. loadData then fills the cells and tags each cover with its StoryInfo.
 * The playback events read those tags and the storyInfos list to decide which cell gets a
 * VisualizerView overlay, through setMode.
 */
package com.caldevio.kada.ui.viewholder;

import android.content.Context;
import android.graphics.Color;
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

public class ListenListViewHolder2 extends BaseViewHolder {
    View view;
    int itemSpacing;
    ViewGroup container;
    int screenWidth;
    /**
     * Side length of each square cell, computed once in the constructor and reused by initView and
     * setMode.
     */
    int mItemWidth;
    /**
     * StoryInfo items in the order loadData accepted them; the StartReadingEvent handler passes
     * positions in this list to setMode as cell indices.
     */
    List<StoryInfo> storyInfos;
    /**
     * Visualizer most recently handled by setMode; every cell keeps its own instance in a view
     * tag.
     */
    VisualizerView mVisualView;

    public ListenListViewHolder2(Context context) {
        super(context);
        int left = (int)mContext.getResources().getDimension(R.dimen.listen_grid_view_item_margin_left);
        int right = (int)mContext.getResources().getDimension(R.dimen.listen_grid_view_item_margin_right);
        int width = (int)mContext.getResources().getDimension(R.dimen.listen_grid_view_item_padding_right);
        int height = (int)mContext.getResources().getDimension(R.dimen.listen_grid_view_item_padding_left);
        itemSpacing = (int)mContext.getResources().getDimension(R.dimen.listen_grid_view_spacing);
        screenWidth = ScreenUtil.getScreenSize(mContext).x;
        // Three cells share the width left after the outer insets and two gaps. For example, a
        // 1080 px screen, insets that sum to 120 and a spacing of 30 give (1080 - 120 - 60) / 3 =
        // 300, so each cell is 300 px square.
        mItemWidth = (int)( (screenWidth - left - right - width - height - itemSpacing * 2) / 3f);
        storyInfos = new ArrayList<>();
        // Registered here and unregistered only in recycle, so a holder that is never recycled
        // keeps receiving playback events.
        EventBus.getDefault().register(this);
    }

    @Override
    public void recycle() {
        super.recycle();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View initView() {
        view = View.inflate(mContext, R.layout.listen_book_layout, null);
        container = (ViewGroup) getChildView(view, R.id.container);
        // Each cell is a FrameLayout whose child 0 is the cover, child 1 the border overlay and
        // child 2 the "new" badge; setMode can later add a visualizer as a further child.
        for (int i = 0; i < container.getChildCount(); i++) {
            final FrameLayout frameLayout = (FrameLayout) container.getChildAt(i);
            final RoundedImageView cover = (RoundedImageView) frameLayout.getChildAt(0);
            ImageView imageView = (ImageView)frameLayout.getChildAt(1);
            FrameLayout.LayoutParams layoutParamsContent = (FrameLayout.LayoutParams)frameLayout.getLayoutParams();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)cover.getLayoutParams();
            FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams)imageView.getLayoutParams();
            layoutParamsContent.width = mItemWidth;
            layoutParamsContent.height = mItemWidth;
            // Cover and border are story_margin smaller than the cell, which leaves room for the
            // margins loadData applies.
            layoutParams.width = mItemWidth - (int)mContext.getResources().getDimension(R.dimen.story_margin);
            layoutParams.height = mItemWidth - (int)mContext.getResources().getDimension(R.dimen.story_margin);
            layoutParams2.width = mItemWidth - (int)mContext.getResources().getDimension(R.dimen.story_margin);
            layoutParams2.height = mItemWidth - (int)mContext.getResources().getDimension(R.dimen.story_margin);
            // Cell positions 0, 1 and 2 give (i + 1) % 3 values of 1, 2 and 0, so the first cell
            // hugs the left edge, the middle one is centred and the last hugs the right edge.
            if ((i + 1) % 3 == 0) {
                layoutParamsContent.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            } else if ((i + 1) % 3 == 1) {
                layoutParamsContent.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            } else {
                layoutParamsContent.gravity = Gravity.CENTER;
            }
            cover.setLayoutParams(layoutParams);
            frameLayout.setLayoutParams(layoutParamsContent);
            cover.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View view) {
                    Object objInfo = cover.getTag(R.id.listen_list_book_info);
                    // Hidden cells have their tag cleared by loadData, so a tap on one of them
                    // does nothing.
                    if (objInfo == null || !(objInfo instanceof StoryInfo)) {
                        return;
                    }
                    // Child 2 is the "new" badge; a tap hides it straight away.
                    View view2 = frameLayout.getChildAt(2);
                    view2.setVisibility(View.GONE);
                    StoryInfo info = (StoryInfo)objInfo;
                    // Type 1 opens a single story in the player. Type 2 opens a collection.
                    if (info.getType() == 1) {
                        UserHabitService.getInstance().track(UserHabitService.newUserHabit("" + info.getId(), "clickstorylistopen", TimeUtil.currentTime()));//用户行为
                        ListenActivity.startActivity(mContext, (int)info.getId());
                    } else if (info.getType() == 2) {
                        //收藏的history记录
                        if (info.getCollectType()==2) {
                            // Only a collection with collect type 2 gets a history row written
                            // before it opens.
                            DatabaseManager.getInstance().listenhistoryDB().refresh(StoryInfo.createHistoryByInfo(info, 0l));
                        }
                        // Tells listeners that listening history may have changed.
                        EventBus.getDefault().post(new StoryService.ListenHistoryUpdatedEvent());
                        // info.isNew() is read here before the flag is cleared below, so the
                        // collection screen still receives the original value.
                        StoryCollectionActivity.startActivity(mContext, (int) info.getId(), info.isNew());
                    }
                    // Clears the flag both on the StoryInfo and on the wrapped story or
                    // collection, so both sources agree the item has been seen.
                    if (info.isNew()) {
                        info.setIsNew(false);
                        if (info.getObject() instanceof StoryVO.Story) {
                            ((StoryVO.Story)info.getObject()).setExtFlag(0);
                        } else if (info.getObject() instanceof StoryVO.Collection) {
                            ((StoryVO.Collection)info.getObject()).setExtFlag(0);
                        }
                    }
                }
            });
        }
        return view;
    }

    @Override
    public void loadData(BaseVO data) {

    }

    @Override
    public void loadData(List<BaseVO> data) {
        // Cleared first, so null or empty input leaves the list empty while the cells keep what
        // they last showed.
        storyInfos.clear();

        if (data == null || data.size() <= 0) {
            return;
        }
        int size = 0;
        // Only the first three items are shown. Five items fill cells 0 to 2; two items fill cells
        // 0 and 1 and hide cell 2 in the loop below.
        if (data.size() > 3) {
            size = 3;
        } else {
            size = data.size();
        }
        for (int i = 0; i < size; i++) {
            Object object = data.get(i);
            // An entry that is not a StoryInfo is skipped, and its cell keeps its previous
            // contents.
            if (object instanceof StoryInfo) {
                StoryInfo info = (StoryInfo)object;
                storyInfos.add(info);
                FrameLayout frameLayout = (FrameLayout) container.getChildAt(i);
                frameLayout.setVisibility(View.VISIBLE);
                RoundedImageView cover = (RoundedImageView) frameLayout.getChildAt(0);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)cover.getLayoutParams(); 
                layoutParams.setMargins(0, mContext.getResources().getDimensionPixelSize(R.dimen.story_margin), mContext.getResources().getDimensionPixelSize(R.dimen.story_margin), 0);
                ImageView imageView = (ImageView)frameLayout.getChildAt(1);
                // Collections get a different top margin and a collection border; everything else
                // gets the single-story border.
                if (info.getType() == 2){
                    layoutParams.setMargins(0, (int)mContext.getResources().getDimension(R.dimen.story_margin_top), (int)mContext.getResources().getDimension(R.dimen.story_margin), 0);
                    imageView.setImageResource(R.drawable.listen_collection_border);
                } else {
                    layoutParams.setMargins(0, (int)mContext.getResources().getDimension(R.dimen.story_margin), (int)mContext.getResources().getDimension(R.dimen.story_margin), 0);
                    imageView.setImageResource(R.drawable.listen_single_border1);
                }
                ImageView newImage = (ImageView)frameLayout.getChildAt(2);
                // A new collection whose history row (id, 2) already exists counts as seen: its
                // flag is cleared and the badge is hidden. Other new items always show the badge.
                if (info.isNew()) {
                    if (info.getType() == 2) {
                        CollectionHistory history = DatabaseManager.getInstance().collectionhistoryDB().queryOne((int)info.getId(), 2);
                        if (history != null) {
                            info.setIsNew(false);
                            newImage.setVisibility(View.GONE);
                        } else {
                            newImage.setVisibility(View.VISIBLE);
                        }
                    } else {
                        newImage.setVisibility(View.VISIBLE);
                    }
                } else {
                    newImage.setVisibility(View.GONE);
                }
                cover.setImageUrl(info.getCoverUrl(), (int)mContext.getResources().getDimensionPixelSize(R.dimen.story_list_item_size), (int)mContext.getResources().getDimensionPixelSize(R.dimen.story_list_item_size));
                cover.setVisibility(View.VISIBLE);
                cover.setLayoutParams(layoutParams);
                // This tag is what the click handler and setMode read to find the StoryInfo behind
                // a cell.
                cover.setTag(R.id.listen_list_book_info, info);
            }
        }
        // Cells past the loaded count are emptied, hidden and untagged. This assumes the container
        // holds at least three cells.
        for (int i = size; i < 3; i++) {
            FrameLayout frameLayout = (FrameLayout) container.getChildAt(i);
            RoundedImageView cover = (RoundedImageView) frameLayout.getChildAt(0);
            cover.setImageBitmap(null);
            cover.setVisibility(View.GONE);
            frameLayout.setVisibility(View.GONE);
            cover.setTag(R.id.listen_list_book_info, null);
        }
    }

    /**
     * container exists only after initView, so calls made earlier are ignored.
     */
    public void setBackground(int color) {
        if (container != null) {
            container.setBackgroundColor(color);
        }
    }

    /**
     * When the started story is one of the shown items, its own cell plays. Otherwise the first
     * shown collection whose id equals the story's collection id plays. If neither matches, every
     * overlay stops. For example, with items [story 5, collection 9] and a started story whose
     * collection id is 9, cell 1 switches to play mode.
     */
    public void onEvent(StoryService.StartReadingEvent event) {
        if (storyInfos != null) {
            if (!storyInfos.contains(event.getStoryInfo())) {
                boolean inCollection = false;
                for (int i = 0 ; i < storyInfos.size(); i++) {
                    StoryInfo storyInfo = storyInfos.get(i);
                    if (storyInfo.getType() == 2 && storyInfo.getId() == event.getStoryInfo().getCollectionId()) {
                        inCollection = true;
                        setMode(PLAY_MODE,i);
                        break;
                    }
                }
               if (!inCollection) {
                    setMode(STOP_MODE,-1);
               }
            } else {
                // indexOf relies on StoryInfo.equals to find the same item again.
                int index = storyInfos.indexOf(event.getStoryInfo());
                setMode(PLAY_MODE,index);
            }
        }else{
            setMode(STOP_MODE,-1);
        }

    }

    /**
     * Pause and stop both hide every overlay here; PAUSE_MODE is not sent from this class.
     */
    public void onEvent(StoryService.PauseReadingEvent event) {
        setMode(STOP_MODE,-1);
    }
    public void onEvent(StoryService.StopReadingEvent event) {
        setMode(STOP_MODE,-1);
    }

    /**
     * Applies mode to the cell at index and hides the overlays of all other cells; an index of -1
     * matches no cell, so it just stops everything.
     */
    public void setMode(int mode,int index){
        for (int i = 0;i<container.getChildCount();i++) {
            FrameLayout frameLayout = (FrameLayout) container.getChildAt(i);
            Object visualizerTag = frameLayout.getTag(R.id.listen_visualview);
            Object storyTag = frameLayout.getChildAt(0).getTag(R.id.listen_list_book_info);
            if (i == index) {
                // Reuses the visualizer stored on the cell, so each cell gets at most one.
                if (visualizerTag != null && visualizerTag instanceof VisualizerView) {
                    mVisualView = (VisualizerView)visualizerTag;
                } else {
                    mVisualView = new VisualizerView(mContext);
                    // The overlay is given the cover's size and margins only when the cell is
                    // tagged with a StoryInfo; otherwise it keeps the view's default layout
                    // params.
                    if (storyTag != null && storyTag instanceof StoryInfo) {
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        params.width = mItemWidth - (int) mContext.getResources().getDimension(R.dimen.story_margin);
                        params.height = mItemWidth - (int) mContext.getResources().getDimension(R.dimen.story_margin);
                        StoryInfo info = (StoryInfo)storyTag;
                        if (info.getType() == 2) {
                            params.setMargins(0, mContext.getResources().getDimensionPixelSize(R.dimen.story_margin_top), mContext.getResources().getDimensionPixelSize(R.dimen.story_margin), 0);
                        } else {
                            params.setMargins(0, mContext.getResources().getDimensionPixelSize(R.dimen.story_margin), mContext.getResources().getDimensionPixelSize(R.dimen.story_margin), 0);
                        }
                        mVisualView.setLayoutParams(params);
                    }
                    // Translucent black background that dims the cover beneath it. The new view is
                    // stored in the cell's tag so later calls find it.
                    mVisualView.setBackgroundColor(Color.parseColor("#88000000"));
                    frameLayout.addView(mVisualView);
                    frameLayout.setTag(R.id.listen_visualview, mVisualView);
                }
                // Play shows the overlay and animates it, pause only stops the animation, and any
                // other value stops and hides it.
                if (mode == PLAY_MODE) {
                    mVisualView.setVisibility(View.VISIBLE);
                    mVisualView.setDrawing(true);
                } else if (mode == PAUSE_MODE) {
                    mVisualView.setDrawing(false);
                } else {
                    mVisualView.setDrawing(false);
                    mVisualView.setVisibility(View.GONE);
                }
            } else if (visualizerTag != null && visualizerTag instanceof VisualizerView) {
                mVisualView = (VisualizerView)visualizerTag;
                mVisualView.setDrawing(false);
                mVisualView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Drops clicks that come within 100 ms of the last accepted one. For example, a click at 1000
     * ms is handled, one at 1050 ms is dropped and one at 1101 ms is handled. lastClickTime starts
     * at 0, so the first click always goes through.
     */
    public abstract class NoDoubleClickListener extends KaDaApplication.OnClickWithSound {

        public static final int MIN_CLICK_DELAY_TIME = 100;
        private long lastClickTime = 0;

        public abstract void onNoDoubleClick(View v);

        @Override
        public void onClickWithSound(View v) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            if (currentTime - lastClickTime > NoDoubleClickListener.MIN_CLICK_DELAY_TIME) {
                lastClickTime = currentTime;
                onNoDoubleClick(v);
            }
        }
    }

    /**
     * Mode values passed to setMode.
     */
    public static final int PLAY_MODE = 1;
    public static final int PAUSE_MODE = 2;
    public static final int STOP_MODE = 3;

}
