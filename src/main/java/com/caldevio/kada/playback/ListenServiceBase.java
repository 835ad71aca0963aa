/*
 * Base class for the listening service: it defines the callback interfaces, the numeric playback
 * state codes and a list of Listeners that the subclass notifies as playback changes. The static
 * get passes straight on to ListenService.get.
 */
package com.caldevio.kada.playback;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.caldevio.core.model.StoryInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class ListenServiceBase extends Service{

	public interface ServiceCallback {
		void handleServiceInstanced(ListenServiceBase service);
	}


    public interface Listener {
        void handleStartPlaying();
        void handlePaused();
        void handleCompletion();
    }


	/**
	 * Compared by equality in ListenService's state callback; PLAYING and PAUSED use 200 and 300
	 * rather than continuing the 1 to 5 run.
	 */
	public static final int STATE_IDLE = 1;
	public static final int STATE_PREPARING = 2;
	public static final int STATE_BUFFERING = 3;
	public static final int STATE_READY = 4;
	public static final int STATE_ENDED = 5;
	public static final int STATE_PLAYING = 200;
	public static final int STATE_PAUSED = 300;

	/**
	 * Not synchronized; addCallback ignores null and duplicate entries.
	 */
	List<Listener> mPlayEventCallbacks = new ArrayList<ListenServiceBase.Listener>(2);




	public void addCallback(Listener callback){
		if(callback!=null&&!mPlayEventCallbacks.contains(callback)){
			mPlayEventCallbacks.add(callback);
		}
	}

	/**
	 * 移除播放回调
	 * @param callback
	 */
	public void removeCallback(Listener callback){
		if(callback!=null&&mPlayEventCallbacks.contains(callback)){
			mPlayEventCallbacks.remove(callback);
		}
	}

	/**
	 * 清空回调
	 */
	public void clearCallback(){
		mPlayEventCallbacks.clear();
	}


	public abstract long getNowTime();

	public abstract void setPause(boolean pause);

	public abstract boolean isPause();

	public abstract long getCurrentPosition();


	public abstract void pause(boolean network);


	/**
	 * In ListenService, a true third argument always prepares the index instead of reusing the
	 * current one.
	 */
	public abstract void playAtIndex(final int index, long startPosition, boolean isStartLibraryPlay);

	public abstract void setStorys(List<StoryInfo> storys);

	public abstract void setStoryList(List<StoryInfo> libList);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	/**
	 * Always resolves to ListenService, whatever subclass is expected.
	 */
	public static void get(ServiceCallback serviceCallback){
		ListenService.get(serviceCallback);
	}


}
