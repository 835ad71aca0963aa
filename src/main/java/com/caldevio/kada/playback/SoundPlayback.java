package com.caldevio.kada.playback;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.caldevio.KaDaApplication;
import com.caldevio.kada.mediaserver.MediaServer2;

import java.io.IOException;

/**
 * Plays one short sound, such as the push badge sound: prepare() loads it, the listener hears
 * handlePrepared, and playFromBegin() (re)plays it from the start as often as needed. Remote sounds
 * go through MediaServer2 and are cached in the push folder.
 */
public class SoundPlayback implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    public interface Listener {
        void handlePrepared(SoundPlayback playback);

        void handleCompletion(SoundPlayback playback);
    }

    private MediaPlayer mMediaPlayer;
    private Listener mListener;
    private boolean mPrepared;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Loads soundUrl, replacing any sound loaded before. id names the cached file; decrypt marks
     * an encoded book sound (see MediaServer2.prepare).
     */
    public void prepare(Context context, String soundUrl, int id, boolean decrypt) {
        release();
        String playUrl = soundUrl;
        if (soundUrl.contains("http://")) {
            playUrl = MediaServer2.prepare(soundUrl, id, decrypt, KaDaApplication.getPushCachePath());
        }
        mMediaPlayer = PlaybackService2.createMediaPlayer(context);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        try {
            mMediaPlayer.setDataSource(playUrl);
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e("SoundPlayback", "cannot play " + soundUrl, e);
            release();
        } catch (IllegalStateException e) {
            Log.e("SoundPlayback", "cannot play " + soundUrl, e);
            release();
        }
    }

    /**
     * Plays the prepared sound from its start; does nothing before it is prepared.
     */
    public void playFromBegin() {
        if (mMediaPlayer != null && mPrepared) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
            mMediaPlayer.seekTo(0);
            mMediaPlayer.start();
        }
    }

    private void release() {
        mPrepared = false;
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnPreparedListener(null);
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.setOnErrorListener(null);
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        if (mListener != null) {
            mListener.handlePrepared(this);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mListener != null) {
            mListener.handleCompletion(this);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("SoundPlayback", "Media player error: what=" + what + ", extra=" + extra);
        release();
        return true;
    }
}
