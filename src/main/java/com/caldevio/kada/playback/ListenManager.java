package com.caldevio.kada.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.util.Log;

import com.caldevio.KaDaApplication;
import com.caldevio.core.model.StoryInfo;
import com.caldevio.core.service.StoryService;
import com.caldevio.kada.mediaserver.MediaServer2;
import com.caldevio.kada.ui.activity.LockScreenActivity;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The story-audio engine behind ListenService and the lock screen. It plays the play list
 * (setStoryList) by index through one MediaPlayer, fed by MediaServer2, which streams each story
 * into the story cache under the name the download tasks use, so downloaded stories play from
 * disk. State changes go to the PlayEventCallbacks with ListenServiceBase's codes, and the
 * listening is reported to StoryService (Start/Pause/StopReadingEvent). When a story ends the next
 * one in the list starts. While a story plays, switching the screen off opens the lock-screen
 * player.
 */
public class ListenManager implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    private static final String TAG = "ListenManager";

    public interface PlayEventCallback {
        void handleStateChanged(int state);

        void handleErrorOccured();
    }

    private static ListenManager sInstance;

    /** True once the current story is prepared and can be started or sought. */
    public boolean isReady = false;
    /** Set by LockScreenActivity while it is up, so it is not opened twice. */
    public boolean isLockActivityRunning = false;

    private final Context mContext;
    private final List<PlayEventCallback> mCallbacks = new ArrayList<PlayEventCallback>(2);
    private MediaPlayer mMediaPlayer;
    private List<StoryInfo> mStoryList;
    private List<StoryInfo> mStorys;
    private int mCurrentIndex = -1;
    private StoryInfo mCurrentStory;
    private long mStartListenPosition = 0;
    private boolean mPause = false;
    private boolean mStarted = false;
    private int mState = ListenServiceBase.STATE_IDLE;

    private final BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && isPlaying() && !isLockActivityRunning) {
                LockScreenActivity.startActivity(mContext);
            }
        }
    };

    public static synchronized ListenManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ListenManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    private ListenManager(Context context) {
        mContext = context;
        mContext.registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    public void addCallback(PlayEventCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeCallback(PlayEventCallback callback) {
        if (callback != null) {
            mCallbacks.remove(callback);
        }
    }

    /** The play list that prepare(index) and getCurrentIndex() refer to. */
    public List<StoryInfo> getStoryList() {
        return mStoryList;
    }

    public void setStoryList(List<StoryInfo> storyList) {
        mStoryList = storyList;
    }

    /** The stories the player screen shows beside the play list. */
    public List<StoryInfo> getStorys() {
        return mStorys;
    }

    public void setStorys(List<StoryInfo> storys) {
        mStorys = storys;
    }

    /** Where the next prepared story starts, in ms. */
    public void setStartListenPosition(long position) {
        mStartListenPosition = position;
    }

    /**
     * The user's pause: while set, a prepared story is not started by itself.
     */
    public void setPause(boolean pause) {
        mPause = pause;
    }

    public boolean isPause() {
        return mPause;
    }

    /**
     * Loads story index of the play list, ending the current one. It starts once prepared unless
     * paused.
     */
    public void prepare(int index) {
        if (mStoryList == null || index < 0 || index >= mStoryList.size()) {
            return;
        }
        endCurrentStory(false);
        releasePlayer();
        mCurrentIndex = index;
        mCurrentStory = mStoryList.get(index);
        String soundUrl = mCurrentStory.getSoundUrl();
        if (soundUrl == null || soundUrl.length() == 0) {
            setState(ListenServiceBase.STATE_IDLE);
            notifyError();
            return;
        }
        String playUrl = soundUrl;
        if (soundUrl.contains("http://")) {
            playUrl = MediaServer2.prepare(soundUrl, (int) mCurrentStory.getId(), false,
                    KaDaApplication.getListenCachePath());
        }
        mMediaPlayer = PlaybackService2.createMediaPlayer(mContext);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
        try {
            mMediaPlayer.setDataSource(playUrl);
            mMediaPlayer.prepareAsync();
            setState(ListenServiceBase.STATE_PREPARING);
        } catch (IOException e) {
            Log.e(TAG, "cannot play " + soundUrl, e);
            releasePlayer();
            setState(ListenServiceBase.STATE_IDLE);
            notifyError();
        } catch (IllegalStateException e) {
            Log.e(TAG, "cannot play " + soundUrl, e);
            releasePlayer();
            setState(ListenServiceBase.STATE_IDLE);
            notifyError();
        }
    }

    public void play() {
        if (mMediaPlayer != null && isReady && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            mStarted = true;
            setState(ListenServiceBase.STATE_PLAYING);
            if (mCurrentStory != null) {
                EventBus.getDefault().post(new StoryService.StartReadingEvent(mCurrentStory));
            }
        }
    }

    /**
     * Pauses the player. network tells that the pause comes from outside (network or phone
     * state) rather than from a button; the pause itself is the same.
     */
    public void pause(boolean network) {
        if (mMediaPlayer != null && isReady && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            setState(ListenServiceBase.STATE_PAUSED);
            if (mCurrentStory != null) {
                EventBus.getDefault().post(new StoryService.PauseReadingEvent(mCurrentStory));
            }
        }
    }

    /**
     * Ends the current story (its listening is recorded) and releases the player. The play list
     * and index stay.
     */
    public void stop() {
        endCurrentStory(false);
        releasePlayer();
        setState(ListenServiceBase.STATE_IDLE);
    }

    /**
     * Like stop(), and the next prepare starts at the beginning.
     */
    public void reset() {
        stop();
        mStartListenPosition = 0;
    }

    public void seek(int position) {
        if (mMediaPlayer != null && isReady) {
            mMediaPlayer.seekTo(position);
            if (mMediaPlayer.isPlaying()) {
                setState(ListenServiceBase.STATE_BUFFERING);
            }
        } else {
            mStartListenPosition = position;
        }
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mState == ListenServiceBase.STATE_PLAYING;
    }

    public boolean isCanPlay() {
        return mMediaPlayer != null && isReady;
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    /** The player's position in ms, 0 before the story is prepared. */
    public long getCurrentPosition() {
        return (mMediaPlayer != null && isReady) ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return (mMediaPlayer != null && isReady) ? mMediaPlayer.getDuration() : 0;
    }

    /** The listening point of the current story: the player's position, or where it will start. */
    public long getNowTime() {
        return (mMediaPlayer != null && isReady) ? mMediaPlayer.getCurrentPosition() : mStartListenPosition;
    }

    public int getNowSelectId() {
        return mCurrentStory != null ? (int) mCurrentStory.getId() : 0;
    }

    public StoryInfo getNowStory() {
        return mCurrentStory;
    }

    public StoryInfo getCurrentStoryInfo() {
        return mCurrentStory;
    }

    /**
     * App exit: ends playback, drops the callbacks and the instance.
     */
    public void onDestory() {
        stop();
        mCallbacks.clear();
        try {
            mContext.unregisterReceiver(mScreenOffReceiver);
        } catch (IllegalArgumentException e) {
        }
        synchronized (ListenManager.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        isReady = true;
        setState(ListenServiceBase.STATE_READY);
        if (mStartListenPosition > 0 && mStartListenPosition < mp.getDuration()) {
            mp.seekTo((int) mStartListenPosition);
        }
        mStartListenPosition = 0;
        if (!mPause) {
            play();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        endCurrentStory(true);
        setState(ListenServiceBase.STATE_ENDED);
        if (mStoryList != null && mCurrentIndex + 1 < mStoryList.size()) {
            mStartListenPosition = 0;
            prepare(mCurrentIndex + 1);
        } else {
            releasePlayer();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "Media player error: what=" + what + ", extra=" + extra);
        endCurrentStory(false);
        releasePlayer();
        setState(ListenServiceBase.STATE_IDLE);
        notifyError();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mState == ListenServiceBase.STATE_BUFFERING) {
            setState(ListenServiceBase.STATE_PLAYING);
        }
    }

    /**
     * Reports the end of listening to the current story once, if it was started.
     */
    private void endCurrentStory(boolean finished) {
        if (mStarted && mCurrentStory != null) {
            long position = finished ? 0 : getNowTime();
            EventBus.getDefault().post(new StoryService.StopReadingEvent(mCurrentStory, finished, true, position));
        }
        mStarted = false;
    }

    private void releasePlayer() {
        isReady = false;
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnPreparedListener(null);
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.setOnErrorListener(null);
            mMediaPlayer.setOnSeekCompleteListener(null);
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void setState(int state) {
        mState = state;
        for (PlayEventCallback callback : new ArrayList<PlayEventCallback>(mCallbacks)) {
            callback.handleStateChanged(state);
        }
    }

    private void notifyError() {
        for (PlayEventCallback callback : new ArrayList<PlayEventCallback>(mCallbacks)) {
            callback.handleErrorOccured();
        }
    }
}
