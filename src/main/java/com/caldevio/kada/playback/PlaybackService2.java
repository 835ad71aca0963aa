/*
 * Plays one sound at a time in an Android service through a MediaPlayer, sending http sources
 * through MediaServer2 and opening other paths directly. Callers reach the running instance
 * through get, which starts the service and queues ServiceCallbacks until onCreate hands them the
 * instance. prepare builds a player and moves the state from Retrieving to Preparing, and
 * onPrepared moves it to Ready; play, pause and seek then drive the player, and each change is
 * reported to the registered PlayEventCallbacks. The state is a static field, and a phone-call
 * listener pauses playback during calls and resumes it afterwards.
 */
package com.caldevio.kada.playback;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.caldevio.KaDaApplication;
import com.caldevio.core.service.BookService;
import com.caldevio.kada.mediaserver.MediaServer2;
import com.caldevio.kada.mediaserver.StreamProxy;
import com.caldevio.utils.SafeHandler;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PlaybackService2 extends Service implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnSeekCompleteListener {

	/**
	 * Set in onCreate and cleared in onDestroy; get uses it to decide between starting the service
	 * and answering at once.
	 */
	private static PlaybackService2 sInstance = null;
	/**
	 * Callbacks waiting for the service to be created; guarded by synchronizing on the list
	 * itself, and drained and emptied in onCreate.
	 */
	private static final List<ServiceCallback> sServiceCallbacks = new ArrayList<ServiceCallback>(
	        2);
	private PowerManager.WakeLock mWakeLock;
	public Context mContext;
	private MediaPlayer mMediaPlayer;
	/**
	 * Static so getState works without an instance; onDestroy leaves it at Retrieving.
	 */
	static State mState = State.Stopped;
	private String mCurrentSoundUrl;
	List<PlayEventCallback> mPlayEventCallbacks = new ArrayList<PlayEventCallback>(
	        2);
	/**
	 * Buffered length in milliseconds, derived in onBufferingUpdate.
	 */
	private int mBufferPosition;
	public InCallListener mCallListener;
	public static boolean mPlayingBeforeCall = false;

	public static State getState() {
		return mState;
	}

	/**
	 * With no instance, the callback is queued once and startService is called, so the callback
	 * fires later from onCreate; with an instance, the callback runs right away on the caller's
	 * thread. A null callback only starts the service.
	 */
	public static void get(ServiceCallback callback) {
		if (sInstance == null) {
			if (callback != null) {
				synchronized (sServiceCallbacks) {
					if (!sServiceCallbacks.contains(callback)) {
						sServiceCallbacks.add(callback);
					}
				}
			}
			Context context = KaDaApplication.getInstance();
			context.startService(new Intent(context, PlaybackService2.class));
		} else {
			if (callback != null) {
				callback.handleServiceInstanced(sInstance);
			}
		}
	}

	public static boolean hasInstance() {
		return sInstance != null;
	}

	@Override
    public IBinder onBind(Intent intent) {
	    // Binding returns null; clients reach the service through the static get instead.
	    return null;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VanillaMusicLock");
		// A SecurityException from registering the call listener is swallowed so the service still
		// starts without call handling.
		try {
			mCallListener = new InCallListener();
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(mCallListener, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (SecurityException e) {
		}
		// The instance is published before the queue is drained, so callbacks, and any later get
		// calls, see it.
		sInstance = this;
		synchronized (sServiceCallbacks) {
			for (ServiceCallback callback : sServiceCallbacks) {
				callback.handleServiceInstanced(sInstance);
			}
			sServiceCallbacks.clear();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mCallListener != null) {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(mCallListener, PhoneStateListener.LISTEN_NONE);
		}
		stop();
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		mState = State.Retrieving;
		sInstance = null;
	}

	public void addCallback(PlayEventCallback callback) {
		if (callback != null) {
			if (!mPlayEventCallbacks.contains(callback)) {
				mPlayEventCallbacks.add(callback);
			}
		}
	}

	public void removeCallback(PlayEventCallback callback) {
		if (callback != null) {
			if (mPlayEventCallbacks.contains(callback)) {
				mPlayEventCallbacks.remove(callback);
			}
		}
	}

	/**
	 * A repeat call for the loaded URL does not rebuild the player: it reports handlePrepared at
	 * once if Ready, or otherwise lets the pending onPrepared notify the callback that was just
	 * added. A new URL tears down the old player and builds a fresh one.
	 */
	public void prepare(String soundFile, int bookId, PlayEventCallback callback) {
		if (callback != null) {
			if (!mPlayEventCallbacks.contains(callback)) {
				mPlayEventCallbacks.add(callback);
			}
		}
		if (mCurrentSoundUrl != null
		        && TextUtils.equals(soundFile, mCurrentSoundUrl)) {
			if (mState.equals(State.Ready)) {
				Log.d("MediaServer-playback", "prepare-Ready");
				for (PlayEventCallback callbackTmp : mPlayEventCallbacks) {
					callbackTmp.handlePrepared(sInstance);
				}
			} else {
				Log.d("MediaServer-playback", "prepare-waiting");
			}
		} else {
			Log.d("MediaServer-playback", "prepare-start");
			mState = State.Retrieving;
			mCurrentSoundUrl = soundFile;
			String playUrl = soundFile;
			// For http sources, the player is given the URL returned by MediaServer2.prepare for
			// this book and its cache path rather than the original URL.
			if (soundFile.contains("http://")) {
				playUrl = MediaServer2.prepare(soundFile,bookId,true,
						BookService.getBookCachePath(bookId));
			}
			releaseMediaPlayer();
			MediaServer2.getInstance().removeSession(soundFile);
			mMediaPlayer = createMediaPlayer(this);
			mMediaPlayer.setLooping(false);
			mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.setOnBufferingUpdateListener(this);
			mMediaPlayer.setOnSeekCompleteListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			// Removes any foreground notification, along with the notification itself, while the
			// new source loads.
			stopForeground(true);
			try {
				// Resetting returns the new player to the idle state in which setDataSource is
				// accepted.
				mMediaPlayer.reset();
				if (soundFile.contains("http://")) {
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mMediaPlayer.setDataSource(playUrl);
					// Network sources prepare asynchronously and finish in onPrepared; local files
					// prepare synchronously on this thread.
					mMediaPlayer.prepareAsync();
				} else {
					mMediaPlayer.setDataSource(soundFile);
					mMediaPlayer.prepare();
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				onPrepareFailed();
				return;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				onPrepareFailed();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				onPrepareFailed();
				return;
			}
			// Reached only when setDataSource and prepare did not throw above.
			mState = State.Preparing;
		}
	}

	/**
	 * Clearing mCurrentSoundUrl means a retry with the same URL goes through full setup instead of
	 * waiting for a prepare that will never finish.
	 */
	private void onPrepareFailed() {
		mState = State.Stopped;
		mCurrentSoundUrl = null;
		for (PlayEventCallback callback : mPlayEventCallbacks) {
			callback.handleErrorOccured(this);
		}
	}
	
	// On API 19+, attaches a SubtitleController whose internal handler is a SafeHandler.
	static MediaPlayer createMediaPlayer(Context context) {
		MediaPlayer mediaplayer = new MediaPlayer();

		// The subtitle classes are reached by reflection; any failure in the outer try is
		// swallowed and the plain player is returned. The controller is built with null time
		// provider and listener.
		if (Build.VERSION.SDK_INT >= 19) {
			try {
				Class<?> cMediaTimeProvider = Class
						.forName("android.media.MediaTimeProvider");
				Class<?> cSubtitleController = Class
						.forName("android.media.SubtitleController");
				Class<?> iSubtitleControllerAnchor = Class
						.forName("android.media.SubtitleController$Anchor");
				Class<?> iSubtitleControllerListener = Class
						.forName("android.media.SubtitleController$Listener");

				Constructor<?> constructor = cSubtitleController
						.getConstructor(new Class[] { Context.class,
								cMediaTimeProvider, iSubtitleControllerListener });

				Object subtitleInstance = constructor.newInstance(context, null,
						null);

				Field f = cSubtitleController.getDeclaredField("mHandler");

				// The private field is opened only for the single write, and the finally block
				// closes it again even when the write fails.
				f.setAccessible(true);
				try {
					f.set(subtitleInstance, new SafeHandler());
				} catch (IllegalAccessException e) {
					return mediaplayer;
				} finally {
					f.setAccessible(false);
				}

				Method setsubtitleanchor = mediaplayer.getClass().getMethod(
						"setSubtitleAnchor",
						cSubtitleController, iSubtitleControllerAnchor);

				setsubtitleanchor.invoke(mediaplayer, subtitleInstance, null);
			} catch (Exception e) {
			}
		}

		return mediaplayer;
	}

	/**
	 * Listeners are detached first so late events from the old player cannot change the state or
	 * reach callbacks meant for the next source. The field is nulled before the release thread
	 * starts, so the getters return 0 at once.
	 */
	private void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.setOnPreparedListener(null);
			mMediaPlayer.setOnErrorListener(null);
			mMediaPlayer.setOnBufferingUpdateListener(null);
			mMediaPlayer.setOnSeekCompleteListener(null);
			mMediaPlayer.setOnCompletionListener(null);
			mMediaPlayer.stop();
			ReleaseMeidaPlayerThread t = new ReleaseMeidaPlayerThread(
			        mMediaPlayer);
			mMediaPlayer = null;
			t.start();
		}
	}

	public boolean isPlaying() {
		return mState.equals(State.Playing);
	}

	/**
	 * True only in Ready or Paused; Preparing, Retrieving, Stopped and Playing all return false.
	 */
	public boolean isCanPlay() {
		return mState.equals(State.Ready) || mState.equals(State.Paused);
	}

	public int getDuration() {
		return mMediaPlayer != null ? mMediaPlayer.getDuration() : 0;
	}

	public int getCurrentPosition() {
		return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0;
	}

	public int getBufferPosition() {
		return mMediaPlayer != null ? mBufferPosition : 0;
	}

	/**
	 * Does nothing without a player or when already Playing; otherwise starts the player and
	 * reports handleStartPlaying.
	 */
	public void play() {
		if (mMediaPlayer != null) {
			if (!mState.equals(State.Playing)) {
				Log.d("MediaServer-playback", "play");
				mMediaPlayer.start();
				mState = State.Playing;
				for (PlayEventCallback callback : mPlayEventCallbacks) {
					callback.handleStartPlaying(this);
				}
			}
		}
	}

	/**
	 * Acts only in the Playing state, so a pause before or during preparation is ignored.
	 */
	public void pause() {
		if (mMediaPlayer != null) {
			if (mState.equals(State.Playing)) {
				Log.d("MediaServer-playback", "pause");
				mMediaPlayer.pause();
				mState = State.Paused;
				for (PlayEventCallback callback : mPlayEventCallbacks) {
					callback.handlePaused(sInstance);
				}
			}
		}
	}

	/**
	 * Pausing first leaves playback paused after the jump; callers learn of the finished seek
	 * through handleSeekToComplete and must call play to resume.
	 */
	public void seek(int position) {
		pause();
		if (mMediaPlayer != null) {
			Log.d("MediaServer-playback",
			        "seekBefore:" + mMediaPlayer.getCurrentPosition());
			Log.d("MediaServer-playback", "seek:" + position);
			mMediaPlayer.seekTo(position);
		}
	}

	/**
	 * Drops the MediaServer2 session for the current URL, forgets the URL so the next prepare
	 * starts over, removes every PlayEventCallback and hands the player to a release thread.
	 */
	public void stop() {
		if (mCurrentSoundUrl != null && mCurrentSoundUrl.length() > 0) {
			MediaServer2.getInstance().removeSession(mCurrentSoundUrl);
		}
		mCurrentSoundUrl = null;
		mPlayEventCallbacks.clear();
		releaseMediaPlayer();
	}

	public static void stopService() {
		Context context = KaDaApplication.getInstance();
		context.stopService(new Intent(context, PlaybackService2.class));
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
		if(mMediaPlayer != null && (isCanPlay() || isPlaying()))
		{
			// With a duration of 200000 ms and percent 45, this gives 200000 * 45 / 100 = 90000
			// ms. Multiplying first keeps precision, and the product stays within int range for
			// durations up to about 21474836 ms.
			mBufferPosition = getDuration() * percent / 100;
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		Log.d("MediaServer-playback", "Media player error: what=" + what
		        + ", extra=" + extra);
		for (PlayEventCallback callback : mPlayEventCallbacks) {
			callback.handleErrorOccured(this);
		}
		// Returning true marks the error as handled, so MediaPlayer does not follow it with
		// onCompletion; mState is left as it was.
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		Log.d("MediaServer-playback", "onPrepared");
		mState = State.Ready;
		for (PlayEventCallback callback : mPlayEventCallbacks) {
			callback.handlePrepared(this);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d("MediaServer-playback", "onCompletion");
		// Completion returns to Ready, so isCanPlay is true and play restarts the same player. All
		// callbacks are then dropped, so listeners must register again to hear about later events.
		mState = State.Ready;
		for (PlayEventCallback callback : mPlayEventCallbacks) {
			callback.handlePlayCompletion(this);
		}
		mPlayEventCallbacks.clear();
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Log.d("MediaServer-playback", "onSeekComplete:" + mp.getCurrentPosition());
		for (PlayEventCallback callback : mPlayEventCallbacks) {
			callback.handleSeekToComplete(this);
		}
	}

	public interface ServiceCallback {
		void handleServiceInstanced(PlaybackService2 service);
	}

	public interface PlayEventCallback {
		void handlePrepared(PlaybackService2 service);

		void handlePlayCompletion(PlaybackService2 service);

		void handleErrorOccured(PlaybackService2 service);

		void handleSeekToComplete(PlaybackService2 service);

		void handleStartPlaying(PlaybackService2 service);

		void handlePaused(PlaybackService2 service);
	}

	/**
	 * Runs the potentially slow release off the calling thread, and owns the player after
	 * releaseMediaPlayer hands it over.
	 */
	class ReleaseMeidaPlayerThread extends Thread {
		MediaPlayer player;

		ReleaseMeidaPlayerThread(MediaPlayer player) {
			this.player = player;
		}

		@Override
		public void run() {
			super.run();
			player.release();
		}
	}

	/**
	 * Stops a StreamProxy on its own thread.
	 */
	class ReleaseProxyThread extends Thread {
		StreamProxy proxy;

		ReleaseProxyThread(StreamProxy proxy) {
			this.proxy = proxy;
		}

		@Override
		public void run() {
			super.run();
			proxy.stop();
		}
	}

	/**
	 * Retrieving and Preparing cover loading, Ready follows onPrepared or completion, and Stopped
	 * follows a failed prepare.
	 */
	enum State {
		Retrieving, Stopped, Preparing, Playing, Ready, Paused
	}

	/**
	 * On ringing or offhook, the player is paused directly without changing mState, so isPlaying
	 * stays true and the flag records the interruption. On idle, playback resumes only if the flag
	 * is set and the state is still Playing; a pause() during the call sets Paused, which keeps
	 * playback stopped.
	 */
	private class InCallListener extends PhoneStateListener {
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if (isPlaying()) {
					mPlayingBeforeCall = true;
					if (mMediaPlayer != null) {
						mMediaPlayer.pause();
					}
					for (PlayEventCallback callback : mPlayEventCallbacks) {
						callback.handlePaused(sInstance);
					}
				}
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				if (mPlayingBeforeCall) {
					mPlayingBeforeCall = false;
					if (!isPlaying()) {
						break;
					}
					if (mMediaPlayer != null) {
						mMediaPlayer.start();
					}
					for (PlayEventCallback callback : mPlayEventCallbacks) {
						callback.handleStartPlaying(sInstance);
					}
				}
			}
		}
	}
}
