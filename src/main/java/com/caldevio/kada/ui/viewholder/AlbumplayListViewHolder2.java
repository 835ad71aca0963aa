/*
 * Shows a single story cover and lays a playback visualizer over it in response to reading events.
 * initView must run first to find the frame and the cover. loadData then sets the cover image,
 * border and padding, and it stores the StoryInfo that the EventBus handlers compare each event
 * against. The visualizer is created on first use and cached in the frame's tag. The holder
 * registers with EventBus on construction and unregisters in recycle.
 */
package com.caldevio.kada.ui.viewholder;

import android.content.Context;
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

public class AlbumplayListViewHolder2 extends BaseViewHolder {
	View view;
	FrameLayout container;
	RoundedImageView cover;
	StoryInfo storyInfo;
	VisualizerView mVisualView;
	public static final int PLAY_MODE = 1;
	public static final int PAUSE_MODE = 2;
	public static final int STOP_MODE = 3;
	int mItemWidth;

	public AlbumplayListViewHolder2(Context context) {
		super(context);
		EventBus.getDefault().register(this);
	}

	@Override
	public void recycle() {
		super.recycle();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public View initView() {
		view = View.inflate(mContext, R.layout.album_play_layout, null);
		container = (FrameLayout)getChildView(view, R.id.layout);
		cover = (RoundedImageView)getChildView(view, R.id.cover);
		return view;
	}

	/**
	 * Reuses the visualizer cached on the container, or creates a full-size one on the first call.
	 * PLAY shows and animates it, PAUSE freezes it but leaves it visible, and any other mode stops
	 * it and makes it INVISIBLE, so it still takes up its space.
	 */
	public void setMode(int mode) {
		Object obj = container.getTag(R.id.listen_visualview);
		if (obj != null && obj instanceof VisualizerView) {
			mVisualView = (VisualizerView) obj;
		}else{
			mVisualView = new VisualizerView(mContext);
			android.widget.FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
			mVisualView.setLayoutParams(layoutParams);
			mVisualView.setBackgroundColor(mContext.getResources().getColor(R.color.alphablack));

			container.addView(mVisualView);
			container.setTag(R.id.listen_visualview, mVisualView);
		}
		if(mode==PLAY_MODE){
			mVisualView.setVisibility(View.VISIBLE);
			mVisualView.setDrawing(true);
		}
		else if(mode==PAUSE_MODE){
			mVisualView.setDrawing(false);
		}else{
			mVisualView.setDrawing(false);
			mVisualView.setVisibility(View.INVISIBLE);
		}

	}

	public void onEvent(StoryService.StartReadingEvent event) {
		// storyInfo stays null until loadData receives a StoryInfo, so before that any start event
		// only hides the overlay.
		if (storyInfo != null && storyInfo.equals(event.getStoryInfo())) {
			setMode(PLAY_MODE);
		} else {
			setMode(STOP_MODE);
		}
	}

	public void onEvent(StoryService.PauseReadingEvent event) {
		// A pause of this story freezes its overlay in place; a pause of a different story hides
		// it.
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
	public void loadData(BaseVO vo) {
		// Values that are not StoryInfo, and calls made before initView, are ignored and leave
		// storyInfo unchanged.
		if (cover!= null && vo instanceof StoryInfo) {
			cover.setDefaultImageResId(R.drawable.books_two);
			cover.setImageUrl(	((StoryInfo) vo).getCoverUrl(),
					mContext.getResources().getDimensionPixelSize(R.dimen.story_list_item_size),
					mContext.getResources().getDimensionPixelSize(R.dimen.story_list_item_size));
			storyInfo = (StoryInfo)vo;
			cover.setBackgroundResource(R.drawable.listen_single_border1);
			cover.setPadding(mContext.getResources().getDimensionPixelOffset(R.dimen.story_album_margin_left),
					mContext.getResources().getDimensionPixelOffset(R.dimen.story_history_margin),
					mContext.getResources().getDimensionPixelOffset(R.dimen.story_history_margin),
					mContext.getResources().getDimensionPixelOffset(R.dimen.story_history_margin));
		}
	}

	public FrameLayout getlayout(){
		return container;
	}

	public RoundedImageView getImage(){
		return cover;
	}

	/**
	 * A click within 100 ms of the last accepted one on the same listener is dropped.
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

}
