/*
 * Shows up to three stories of one collection as covers in a row of preset frames, and lays a
 * playback visualizer over the cover of the story being read. The constructor works out a column
 * width from the screen width. initView sizes every frame and wires the cover clicks, and loadData
 * fills the first frames and hides the rest. initView must run before loadData or setMode, since
 * both read container. storyInfos keeps the loaded stories in frame order, so the EventBus
 * handlers can map a started story to its frame index.
 */
package com.caldevio.kada.ui.viewholder;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldevio.KaDaApplication;
import com.caldevio.core.model.BaseVO;
import com.caldevio.core.model.StoryInfo;
import com.caldevio.core.model.StoryVO;
import com.caldevio.core.service.StoryService;
import com.caldevio.kada.R;
import com.caldevio.kada.ui.activity.ListenActivity;
import com.caldevio.kada.view.RoundedImageView;
import com.caldevio.kada.view.VisualizerView;
import com.caldevio.utils.ScreenUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlbumListenListViewHolder extends BaseViewHolder {
	View view;

	/**
	 * Holds the last visualizer setMode touched and is reassigned on each pass; the lasting
	 * per-frame copy lives in each frame's listen_visualview tag.
	 */
	VisualizerView mVisualView;
	public static final int PLAY_MODE = 1;
	public static final int PAUSE_MODE = 2;
	public static final int STOP_MODE = 3;
	ViewGroup container;
	int mItemWidth;
	int collectionId;
	/**
	 * Stories in the same order as the frames; a non-StoryInfo entry is held as null so that index
	 * i always matches frame i.
	 */
	List<StoryInfo> storyInfos;
	public AlbumListenListViewHolder(Context context,int _collectionId) {
		super(context);
		int marginLeft = (int) mContext.getResources().getDimension(R.dimen.listen_grid_view_item_margin_right);
		int marginRight = (int) mContext.getResources().getDimension(R.dimen.listen_grid_view_item_margin_right);
		int viewSpacing = (int) mContext.getResources().getDimension(R.dimen.listen_grid_view_spacing);
		// Example: a 1080 px screen with 30 px for each side margin and 15 px spacing gives
		// (1080-30-30-30)/3 = 330 px per item.
		int g=ScreenUtil.getScreenSize(mContext).x;
		// three columns with two spacings between them
		mItemWidth=(int)((g-marginLeft-marginRight-viewSpacing*2)/3.0f);
		this.collectionId=_collectionId;
		this.storyInfos=new ArrayList<>();
		// Pairs with the unregister in recycle; the onEvent methods below receive reading events
		// only while the holder is registered.
		EventBus.getDefault().register(this);
	}

	@Override
	public void recycle() {
		super.recycle();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void loadData(BaseVO vo) {
	}

	@Override
	public void loadData(List<BaseVO> list) {
		// With a null or empty list only storyInfos is cleared, and the frames keep whatever they
		// showed before.
		storyInfos.clear();
		if (list != null && list.size() > 0) {
			int j=0;
			// At most three items are shown: a list of 5 gives j = 3, a list of 2 gives j = 2.
			if(list.size()>3){
				j = 3;
			}else{
				j=list.size();
			}
			for (int i = 0; i < j; i++) {
				if (list.get(i) instanceof StoryInfo) {
					StoryInfo storyInfo=(StoryInfo)list.get(i);
					storyInfos.add(storyInfo);
					// Expects at least j FrameLayout children, each with the cover as child 0, the
					// title as child 2 and the new badge as child 3.
					FrameLayout frameLayout = (FrameLayout)(container.getChildAt(i));
					frameLayout.setVisibility(View.VISIBLE);
					RoundedImageView cover = (RoundedImageView)frameLayout.getChildAt(0);
					ImageView newIcon = (ImageView)frameLayout.getChildAt(3);
					boolean isNew=storyInfo.isNew();
					if(isNew){
						newIcon.setVisibility(View.VISIBLE);
					} else{
						newIcon.setVisibility(View.GONE);
					}
					TextView tv = (TextView)frameLayout.getChildAt(2);
					cover.setDefaultImageResId(R.drawable.books_two);
					cover.setImageUrl(	storyInfo.getCoverUrl(),
							mContext.getResources().getDimensionPixelSize(R.dimen.story_list_item_size),
							mContext.getResources().getDimensionPixelSize(R.dimen.story_list_item_size));

					cover.setVisibility(View.VISIBLE);
					// The click handler and setMode read this tag to find the story behind a
					// frame.
					cover.setTag(R.id.listen_list_book_info,storyInfo);
					tv.setText(storyInfo.getItemName());
				} else {
					// The placeholder keeps indexes aligned, but the frame itself is left
					// untouched.
					storyInfos.add(null);
				}
			}
			// Frames past the loaded count are emptied and hidden, and their tag is cleared, so
			// clicks on them do nothing.
			for(int i = j; i < container.getChildCount(); i++){
				FrameLayout frameLayout = (FrameLayout) container.getChildAt(i);
				RoundedImageView cover = (RoundedImageView)frameLayout.getChildAt(0);
				cover.setImageBitmap(null);
				cover.setVisibility(View.GONE);
				frameLayout.setVisibility(View.GONE);
				cover.setTag(R.id.listen_list_book_info,null);

			}
		}
	}

	@Override
	public View initView() {
		view = View.inflate(mContext, R.layout.album_listen_layout, null);
		container = (ViewGroup)getChildView(view, R.id.container);
		for (int i = 0; i < container.getChildCount(); i++) {
			final FrameLayout frameLayout = (FrameLayout)container.getChildAt(i);
			final RoundedImageView cover = (RoundedImageView)frameLayout.getChildAt(0);
			final ImageView imageView=(ImageView)frameLayout.getChildAt(1);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)frameLayout.getLayoutParams();
			FrameLayout.LayoutParams layoutParams=(FrameLayout.LayoutParams)cover.getLayoutParams();
			FrameLayout.LayoutParams imageViewlayoutParams=(FrameLayout.LayoutParams)imageView.getLayoutParams();
			// Each frame is one item wide and taller by the number-row height; the cover and the
			// image at child 1 are narrowed by story_margin and pushed down by the same amount.
			params.width = mItemWidth;
			params.height = mItemWidth + (int)mContext.getResources().getDimension(R.dimen.listen_albumplaylistview_number_height);
			layoutParams.width=mItemWidth-(int)mContext.getResources().getDimension(R.dimen.story_margin);
			layoutParams.height=mItemWidth;
			layoutParams.setMargins(0,(int)mContext.getResources().getDimension(R.dimen.story_margin),0,0);
			imageViewlayoutParams.width=mItemWidth-(int)mContext.getResources().getDimension(R.dimen.story_margin);
			imageViewlayoutParams.height=mItemWidth;
			imageViewlayoutParams.setMargins(0,(int) mContext.getResources().getDimension(R.dimen.story_margin), 0, 0);
			// Sets the position within each row of three: frames 0,3,… go left, 1,4,… go to the
			// centre, and 2,5,… go right.
			if ((i+1) % 3 == 0) {
				params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			} else if ((i+1) % 3 == 1) {
				params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			} else {
				params.gravity = Gravity.CENTER;
			}
			frameLayout.setLayoutParams(params);
			cover.setLayoutParams(layoutParams);
			imageView.setLayoutParams(imageViewlayoutParams);
			cover.setOnClickListener(new NoDoubleClickListener() {

				@Override
				public void onNoDoubleClick(View v) {
					// Frames without a loaded story carry a null tag and ignore the click.
					Object obj=v.getTag(R.id.listen_list_book_info);
						if(obj==null || !(obj instanceof StoryInfo)){
							return;
						}
						StoryInfo storyInfo =(StoryInfo)obj;
						// A type 1 story hides the new badge, clears the new flag on the StoryInfo
						// and sets the ext flag of its underlying StoryVO.Story to 0, then opens
						// ListenActivity for this collection and story id.
						if(storyInfo.getType()==1){
						frameLayout.getChildAt(3).setVisibility(View.GONE);
						boolean isNew=storyInfo.isNew();
						if(isNew){
							storyInfo.setIsNew(false);
							Object objEntry=storyInfo.getObject();
							if(objEntry instanceof StoryVO.Story){
								((StoryVO.Story)objEntry).setExtFlag(0);
							}

						}
							// start playing
							ListenActivity.startActivity(mContext,collectionId, (int) storyInfo.getId(), true);
						}else if(storyInfo.getType()==2){

						}
					}
			});
		}
		return view;
	}

	/**
	 * Matching relies on StoryInfo equality through contains and indexOf, and the index found is
	 * the frame index. A story that is not in this row stops every visualizer here.
	 */
	public void onEvent(StoryService.StartReadingEvent event) {
		if(storyInfos!=null){
			if(storyInfos.contains(event.getStoryInfo())){
				int index=storyInfos.indexOf(event.getStoryInfo());
				setMode(PLAY_MODE, index);
			}else{
				setMode(STOP_MODE, -1);
			}

		}else{
			setMode(STOP_MODE, -1);
		}
	}

	/**
	 * A pause of any story hides every visualizer in this row, the same as a stop.
	 */
	public void onEvent(StoryService.PauseReadingEvent event) {
		setMode(STOP_MODE, -1);
	}

	public void onEvent(StoryService.StopReadingEvent event) {
		setMode(STOP_MODE, -1);
	}


	/**
	 * On the frame at index, gets the cached visualizer or creates and caches one, then shows and
	 * animates it for PLAY, freezes it for PAUSE, or hides it otherwise. Every other frame's
	 * cached visualizer is stopped and hidden. An index of -1 matches no frame, so the call only
	 * clears them all.
	 */
	public void setMode(int mode,int index){
		for(int i = 0; i < container.getChildCount(); i++){
			FrameLayout frameLayout = (FrameLayout) container.getChildAt(i);
			Object obj = frameLayout.getTag(R.id.listen_visualview);
			Object objStoryInfo = frameLayout.getChildAt(0).getTag(R.id.listen_list_book_info);
			if(i==index){
				if (obj != null && obj instanceof VisualizerView) {
					mVisualView = (VisualizerView) obj;
				}else{
					mVisualView = new VisualizerView(mContext);
					// The overlay gets the cover's size and top offset only when the frame holds a
					// story; otherwise it keeps its default layout params.
					if(objStoryInfo!=null && objStoryInfo instanceof StoryInfo){
						android.widget.FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
						layoutParams.width=mItemWidth-(int)mContext.getResources().getDimension(R.dimen.story_margin);
						layoutParams.height=mItemWidth;
						layoutParams.setMargins(0,(int) mContext.getResources().getDimension(R.dimen.story_margin),0,0);
						layoutParams.gravity= Gravity.LEFT|Gravity.TOP;
						mVisualView.setLayoutParams(layoutParams);
					}
					// A translucent dark backing lets the cover show through under the visualizer.
					mVisualView.setBackgroundColor(Color.parseColor("#88000000"));
					frameLayout.addView(mVisualView);
					frameLayout.setTag(R.id.listen_visualview, mVisualView);
				}
				if(mode==PLAY_MODE){
					mVisualView.setVisibility(View.VISIBLE);
					mVisualView.setDrawing(true);
				}
				else if(mode==PAUSE_MODE){
					mVisualView.setDrawing(false);
				}else{
					mVisualView.setDrawing(false);
					mVisualView.setVisibility(View.GONE);
				}
			}else{
				if (obj != null && obj instanceof VisualizerView) {
					mVisualView = (VisualizerView) obj;
					mVisualView.setDrawing(false);
					mVisualView.setVisibility(View.GONE);
				}
			}
		}

	}

	/**
	 * Drops a click that comes within MIN_CLICK_DELAY_TIME ms of the last accepted one, and each
	 * listener instance keeps its own timestamp. Example: clicks at 0 ms and 80 ms fire once, and
	 * a third at 150 ms fires again because 150 - 0 > 100.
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
