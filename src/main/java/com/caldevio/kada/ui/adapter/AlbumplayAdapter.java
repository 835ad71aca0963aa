/*
 * Binds StoryInfo items to list rows and marks the row whose story matches the tracked story id
 * with the tracked play mode. It registers with the default EventBus on construction, and start
 * and pause reading events update that id and mode, as setData does directly. Each holder it
 * creates is kept so recycle can release them all and unregister.
 */
package com.caldevio.kada.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.caldevio.core.model.StoryInfo;
import com.caldevio.core.service.StoryService;
import com.caldevio.kada.R;
import com.caldevio.kada.ui.viewholder.AlbumplayListViewHolder2;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class AlbumplayAdapter extends MyBaseAdapter<StoryInfo> {
	
	public static final int PLAY_MODE=1;
	public static final int PAUSE_MODE=2;
	public static final int STOP_MODE=3;
	private int storyId;
	/**
	 * Zero matches none of the three mode constants until setData or an event sets it.
	 */
	private int mode=0;
	List<AlbumplayListViewHolder2> viewHolders;

	public AlbumplayAdapter(Context context) {
		super(context);
		viewHolders = new ArrayList<AlbumplayListViewHolder2>();
		EventBus.getDefault().register(this);
	}

	@Override
	public void recycle(){
		super.recycle();
		for(AlbumplayListViewHolder2 viewHolder2:viewHolders){
			viewHolder2.recycle();
		}
		viewHolders.clear();
		// Balances the constructor's registration, so recycle must run before the adapter is
		// dropped.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public View getView(int position, View convertView,ViewGroup parent) {
		
		AlbumplayListViewHolder2 viewHolder = null;
		if (convertView == null) {
			viewHolder=new AlbumplayListViewHolder2(mContext);
			convertView=viewHolder.initView();
			// The holder is stored under a keyed tag so a reused row view can find it again.
			convertView.setTag(R.id.albumplay_vierholder, viewHolder);
			if(!viewHolders.contains(viewHolder)){
				viewHolders.add(viewHolder);
			}
		}
		else{
			viewHolder = (AlbumplayListViewHolder2) convertView.getTag(R.id.albumplay_vierholder);
		}
		StoryInfo storyInfo=mItems.get(position);
		if(storyInfo!=null){
			viewHolder.loadData(storyInfo);
		}
		// With storyId 7 and PAUSE_MODE, the row for story 7 gets PAUSE_MODE, while other rows and
		// null items get STOP_MODE.
		if(storyInfo != null && storyId==storyInfo.getId()){
			viewHolder.setMode(mode);
		}else{
			viewHolder.setMode(STOP_MODE);
		}
		return convertView;
	}
	public void setData(int storyId,int mode){
		this.storyId=storyId;
	    this.mode=mode;
	}
	public void onEvent(StoryService.StartReadingEvent completeEvent){
		this.storyId=(int) completeEvent.getStoryInfo().getId();
		this.mode=PLAY_MODE;
	}
	public void onEvent(StoryService.PauseReadingEvent completeEvent){
		this.storyId=(int) completeEvent.getStoryInfo().getId();
		this.mode=PAUSE_MODE;
	}

}
