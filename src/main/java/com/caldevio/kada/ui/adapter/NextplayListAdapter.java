/*
 * Lists upcoming stories and marks the one that is playing. Each row gets a NextplayListViewHolder
 * kept in the view's tag. Binding compares the row's story with the current story, which comes
 * from setData or from playback events on the EventBus. The adapter registers when it is built, so
 * recycle must be called to unregister it and release every holder it created.
 */
package com.caldevio.kada.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.caldevio.core.model.BaseVO;
import com.caldevio.core.model.StoryInfo;
import com.caldevio.core.service.StoryService;
import com.caldevio.kada.R;
import com.caldevio.kada.ui.viewholder.NextplayListViewHolder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class NextplayListAdapter extends MyBaseAdapter<StoryInfo> {
    private List<BaseVO> data;
    public static final int PLAY_MODE = 1;
    public static final int PAUSE_MODE = 2;
    public static final int STOP_MODE = 3;
    private StoryInfo storyInfo;
    /**
     * Starts at 0, a value none of the mode constants use, until setData or an event sets it.
     */
    private int mode = 0;

    List<NextplayListViewHolder> viewHolders = new ArrayList<>();

    public NextplayListAdapter(Context context) {
        super(context);

        EventBus.getDefault().register(this);
    }

    public void recycle() {
        super.recycle();
        EventBus.getDefault().unregister(this);
        for (NextplayListViewHolder h : viewHolders) {
            h.recycle();
        }
        viewHolders.clear();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        NextplayListViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new NextplayListViewHolder(mContext);
            convertView = viewHolder.initView();
            // The tag lets a reused row find its holder; a new holder is also tracked so recycle
            // can release it.
            convertView.setTag(R.id.nextplay_vierholder, viewHolder);
            if (!viewHolders.contains(viewHolder)) {
                viewHolders.add(viewHolder);
            }
        } else {
            viewHolder = (NextplayListViewHolder) convertView.getTag(R.id.nextplay_vierholder);
        }
        // This local hides the field: it is this row's story, while this.storyInfo is the playing
        // one.
        StoryInfo storyInfo = mItems.get(position);
        viewHolder.loadData(storyInfo);
        // Only the exact current story shows the live mode. A collection (type 2) whose id equals
        // the current story's collection id is enlarged but stays in STOP_MODE. Every other row is
        // small and stopped.
        if (this.storyInfo != null && storyInfo.equals(this.storyInfo)) {
            viewHolder.setMode(mode);
            viewHolder.setBig(true);
        } else if (this.storyInfo != null && storyInfo.getType() == 2 && storyInfo.getId() == this.storyInfo.getCollectionId()) {
            viewHolder.setMode(STOP_MODE);
            viewHolder.setBig(true);
        } else {
            viewHolder.setMode(STOP_MODE);
            viewHolder.setBig(false);
        }
        return convertView;
    }

    /**
     * Sets the current story and mode directly, without waiting for an event; rows show them only
     * when they are next bound.
     */
    public void setData(StoryInfo storyInfo, int mode) {
        this.storyInfo = storyInfo;
        this.mode = mode;

    }

    public void onEvent(StoryService.StartReadingEvent event) {
        storyInfo = event.getStoryInfo();
        mode = PLAY_MODE;

    }

    public void onEvent(StoryService.PauseReadingEvent event) {
        storyInfo = event.getStoryInfo();

        mode = PAUSE_MODE;
    }

    public void onEvent(StoryService.StopReadingEvent event) {
        storyInfo = null;

        mode = STOP_MODE;
    }

    public List<NextplayListViewHolder> getNextplayListViewHolders() {
        return viewHolders;
    }
}
