/*
 * Shows a single cover in the next-play list and reacts to playback events. When the item is
 * playing, or is a collection that contains the playing story, the cover is scaled up. The item's
 * own playback state drives a VisualizerView overlay. loadData stores the StoryInfo, and the
 * EventBus handlers compare incoming events against it. initView must run before any event
 * arrives, because setMode and setBig use the container it finds.
 */
package com.caldevio.kada.ui.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.caldevio.KaDaApplication;
import com.caldevio.core.model.BaseVO;
import com.caldevio.core.model.StoryInfo;
import com.caldevio.core.service.StoryService;
import com.caldevio.kada.R;
import com.caldevio.kada.view.RoundedImageView;
import com.caldevio.kada.view.VisualizerView;

import de.greenrobot.event.EventBus;

import java.util.Calendar;

public class NextplayListViewHolder extends BaseViewHolder {
	View view;
    RoundedImageView cover;
    FrameLayout container;
    /**
     * Set only by loadData; until then every start event goes to the stop branch.
     */
    StoryInfo storyInfo;
    int mItemWidth;
    VisualizerView mVisualView;
    public NextplayListViewHolder(Context context) {
        super(context);        
        // Paired with the unregister in recycle; the onEvent methods receive events only while
        // registered.
        EventBus.getDefault().register(this);
    }

    @Override
    public void recycle() {    	
        super.recycle();
        EventBus.getDefault().unregister(this);
    }
    @Override
    public View initView() {
        view = LayoutInflater.from(mContext).inflate(R.layout.next_play_layout2, null);
        cover = (RoundedImageView)getChildView(view, R.id.cover);
        container = (FrameLayout)getChildView(view, R.id.layout);
        return view;
    }
    /**
     * Creates the full-size overlay the first time and stores it in the container's tag, so later
     * calls reuse the same view.
     */
    public void setMode(int mode){
    	Object object = container.getTag(R.id.listen_visualview);
        if (object != null && object instanceof VisualizerView) {
            mVisualView = (VisualizerView)object;
        } else {
            mVisualView = new VisualizerView(mContext);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            mVisualView.setLayoutParams(params);
            mVisualView.setBackgroundColor(mContext.getResources().getColor(R.color.alphablack));
            container.addView(mVisualView);
            container.setTag(R.id.listen_visualview, mVisualView);
        }
        // Pause keeps the overlay visible but frozen. Stop makes it INVISIBLE, which keeps its
        // space in the layout.
        if (mode == PLAY_MODE) {
            mVisualView.setVisibility(View.VISIBLE);
            mVisualView.setDrawing(true);
        } else if (mode == PAUSE_MODE) {
            mVisualView.setDrawing(false);
            mVisualView.setVisibility(View.VISIBLE);
        } else {
            mVisualView.setDrawing(false);
            mVisualView.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Enlarging to 1.1 is skipped when the container is already at that scale; shrinking always
     * resets both axes to 1.0.
     */
    public void setBig(boolean isBig){
    	if (isBig) {
    		if (container.getScaleX() != 1.1f || container.getScaleY() != 1.1f) {
    			container.setScaleX(1.1F);
                container.setScaleY(1.1F);
    		}
    	}else{
    		  container.setScaleX(1.0F);
              container.setScaleY(1.0F);
    	}
    }
    /**
     * The exact item plays. A collection containing the started story is only enlarged, and its
     * overlay stays as it was. Any other item shrinks and stops.
     */
    public void onEvent(StoryService.StartReadingEvent event) {
        if ((storyInfo != null && storyInfo.equals(event.getStoryInfo()))) {
        	setBig(true);
        	 setMode(PLAY_MODE);
		}else if (storyInfo != null && storyInfo.getType() == 2 && storyInfo.getId()==event.getStoryInfo().getCollectionId()) {
			setBig(true);
		}else{
			setBig(false);
			  setMode(STOP_MODE);
		}        
    }

    /**
     * Only the paused item keeps a visible frozen overlay; every other item stops.
     */
    public void onEvent(StoryService.PauseReadingEvent event) {
        if (storyInfo != null && storyInfo.equals(event.getStoryInfo())) {
        	 setMode(PAUSE_MODE);
        } else {
             setMode(STOP_MODE);
        }
    }
    public void onEvent(StoryService.StopReadingEvent event) {
        setMode(STOP_MODE);
    }

    @Override
    public void loadData(BaseVO data) {
        // Input that is not a StoryInfo, or a call made before initView, is ignored.
        if (cover != null && data instanceof StoryInfo) {
        	StoryInfo info = (StoryInfo)data;
        	// The border and padding depend on the type. Collections get a collection border and a
        	// larger top inset. Types other than 1 and 2 keep whatever background and padding the
        	// cover already had.
        	if (info.getType() == 2) {
        		cover.setBackgroundResource(R.drawable.listen_collection_border);
        		cover.setPadding(mContext.getResources().getDimensionPixelOffset(R.dimen.story_play_margin_left), mContext.getResources().getDimensionPixelOffset(R.dimen.story_play_margin_top), mContext.getResources().getDimensionPixelOffset(R.dimen.story_history_margin), mContext.getResources().getDimensionPixelOffset(R.dimen.story_history_margin));
        	}else if (info.getType() == 1) {
        		cover.setBackgroundResource(R.drawable.listen_single_border1);
        		cover.setPadding(mContext.getResources().getDimensionPixelOffset(R.dimen.story_play_margin_left), mContext.getResources().getDimensionPixelOffset(R.dimen.story_history_margin), mContext.getResources().getDimensionPixelOffset(R.dimen.story_history_margin), mContext.getResources().getDimensionPixelOffset(R.dimen.story_history_margin));
			}
        	// A default image resource is set before the cover URL is requested.
        	cover.setDefaultImageResId(R.drawable.books_two);
			cover.setImageUrl(((StoryInfo)data).getCoverUrl(), (int)mContext.getResources().getDimensionPixelSize(R.dimen.story_list_item_size), (int)mContext.getResources().getDimensionPixelSize(R.dimen.story_list_item_size));
			storyInfo = info;
        }
    }

    /**
     * Same 100 ms click filter as in the list holder: a click counts only if more than 100 ms have
     * passed since the last accepted one.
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
