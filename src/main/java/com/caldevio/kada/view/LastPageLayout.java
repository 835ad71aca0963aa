/*
 * Last page that pairs a horizontal list of recommended books with a video played once.
 * onFinishInflate builds the adapter, finds the list and video views and routes item clicks to the
 * registered Listner. startAnim plays a raw video resource, hides the still capture 200 ms after
 * the player is prepared, and on completion puts a still image back in the video's place at its
 * measured size. setLayoutwithConfiguration lifts both views by a dimension in landscape and
 * clears their margins in portrait. setRecommendBookList fills the adapter or hides the bottom
 * area when there is nothing to show.
 */
package com.caldevio.kada.view;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.caldevio.KaDaApplication;
import com.caldevio.core.model.BookInfo;
import com.caldevio.kada.R;
import com.caldevio.kada.ui.adapter.MyBaseAdapter;
import com.caldevio.kada.ui.viewholder.BaseViewHolder;

import java.util.List;

import se.emilsjolander.flipview.FlipView;

public class LastPageLayout extends FrameLayout {
	HorizontialListView listView;
	ListViewAdapter adapter;
	
	public LastPageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		adapter = new ListViewAdapter(getContext());

		listView = (HorizontialListView) findViewById(R.id.listview);
		listView.setAdapter(adapter);
		// Clicks whose position yields no book, or that arrive before a listener is set, are
		// ignored.
		listView.setOnItemClickListener(new KaDaApplication.OnItemClickWithSound() {

			@Override
			public void OnItemClickWithSound(AdapterView<?> parent, View view,
					int position, long id) {
				BookInfo bookInfo = adapter.getItemAt(position);
				if(bookInfo != null && listner != null){
					listner.onRecommendBookItemClick(bookInfo, view);
				}
			}
			
		});
		// Looked up here, with startAnim repeating the lookup if this is still null.
		mVideoView = (TextureVideoView)findViewById(R.id.texture_video_view);		
	}

	public void endAnimator() {
	}
	
	/**
	 * Set true on the first startAnim call and never reset in this class, so the video plays at
	 * most once per instance.
	 */
	private boolean isAnim = false;
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(mVideoView != null){
		}

	}

	private TextureVideoView mVideoView;


	public void startAnim(){
		if(isAnim){
			return;
		}else{
			isAnim = true;
		}
		if(mVideoView == null){
			mVideoView = (TextureVideoView)findViewById(R.id.texture_video_view);

		}
		final ImageView capture = (ImageView)findViewById(R.id.front_view_capture);
		// Builds an android.resource URI from the package name and the raw resource id.
		Uri mUri = Uri.parse("android.resource://" + getContext().getPackageName() +"/" + R.raw.last_page);
		mVideoView.setVideoURI(mUri);
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Applies the same landscape upward shift as setLayoutwithConfiguration, at the
				// moment the player is ready.
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
					FrameLayout.LayoutParams lp =(FrameLayout.LayoutParams) findViewById(R.id.front_view_capture).getLayoutParams();
					FrameLayout.LayoutParams lp2 =(FrameLayout.LayoutParams) findViewById(R.id.texture_video_view).getLayoutParams();
					lp.setMargins(0,-getResources().getDimensionPixelSize(R.dimen.question_anim_margin_bottome),0,0);
					lp2.setMargins(0,-getResources().getDimensionPixelSize(R.dimen.question_anim_margin_bottome),0,0);
				}
				// The capture image stays over the video for 200 ms after playback is requested,
				// then is removed from layout.
				getHandler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						capture.setVisibility(View.GONE);
					}
				}, 200);
				mVideoView.start();
			}
			
		});
		
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				// Replace the finished video with a still image of the same size
				capture.setVisibility(View.VISIBLE);
				capture.setImageResource(R.drawable.last_page_image);
				final FrameLayout.LayoutParams lp2 =(FrameLayout.LayoutParams) capture.getLayoutParams();
				// Copying the video's measured size before hiding it keeps the still image in the
				// same box, so the page does not jump.
				lp2.height = mVideoView.getMeasuredHeight();
				lp2.width = mVideoView.getMeasuredWidth();
				mVideoView.setVisibility(View.GONE);

			}
		});
	}
	
	public void setLayoutwithConfiguration () {
		View capture = findViewById(R.id.front_view_capture);
		TextureVideoView video = (TextureVideoView)findViewById(R.id.texture_video_view);
		FrameLayout.LayoutParams lp =(FrameLayout.LayoutParams ) capture.getLayoutParams();
		FrameLayout.LayoutParams lp2 =(FrameLayout.LayoutParams)video.getLayoutParams();
		// Any other orientation value leaves both margins as they were.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			
			lp.setMargins(0,-getResources().getDimensionPixelSize(R.dimen.question_anim_margin_bottome),0,0);
			lp2.setMargins(0,-getResources().getDimensionPixelSize(R.dimen.question_anim_margin_bottome),0,0);
		}else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			lp.setMargins(0,0,0,0);
			lp2.setMargins(0,0,0,0);
		}
		// The params are set back on each view so the margin change is applied.
		capture.setLayoutParams(lp);
		video.setLayoutParams(lp2);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}
	
	public void setViewPaper(ViewPager vp){
		// Does nothing if called before onFinishInflate has found the list.
		if(listView != null){
			listView.setViewPager(vp);
		}
	}
	
	public void setFlipView(FlipView flipView){
		if(listView != null){
			listView.setFlipView(flipView);
		}
	}
	
	public void setRecommendBookList(List<BookInfo> recommendBookList) {
		// A null or empty list only hides the bottom area and leaves the adapter's old items in
		// place; otherwise the items are replaced, not appended.
		if(recommendBookList != null && recommendBookList.size() > 0){
			this.findViewById(R.id.last_page_bottom).setVisibility(View.VISIBLE);
			adapter.clear();
			adapter.addAll(recommendBookList);
			adapter.notifyDataSetChanged();
		}else{
			this.findViewById(R.id.last_page_bottom).setVisibility(View.GONE);
		}
	}
	
	class ListViewAdapter extends MyBaseAdapter<BookInfo> {

		public ListViewAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Item views are reused, so every property set below must be set on both paths.
			if (convertView == null) {
				convertView = View.inflate(mContext,
						R.layout.recommend_book_item_layout, null);
			}
			RoundedImageView cover = (RoundedImageView) BaseViewHolder.getChildView(convertView, R.id.cover);
			if (cover != null) {
				BookInfo bookInfo = mItems.get(position);
				// The cover is requested as a square, book_list_item_size on each side.
				cover.setImageUrl(bookInfo.getCoverUrl(), getResources().getDimensionPixelSize(R.dimen.book_list_item_size), getResources().getDimensionPixelSize(R.dimen.book_list_item_size));
			}
			ViewGroup layout = (ViewGroup) BaseViewHolder.getChildView(convertView, R.id.layout);
			if (layout != null) {
				// Only the last item gets trailing padding
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
				// With 5 books, only position 4 gets the right padding; the else branch resets it
				// to 0 on reused views that were once last.
				if(position == getCount() - 1){
					params.rightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.playback_recommend_list_padding);
				}else{
					params.rightMargin = 0;
				}
			}
			return convertView;
		}

	}
	/**
	 * Receives the clicked book and its item view from the list's click handler.
	 */
	public static interface Listner {
		public void onRecommendBookItemClick(BookInfo info, View view);
	}
	Listner listner;
	public Listner getListner() {
		return listner;
	}
	public void setListner(Listner listner) {
		this.listner = listner;
	}
}
