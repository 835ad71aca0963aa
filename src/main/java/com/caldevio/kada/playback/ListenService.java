/*
 * Runs playback as an Android service with at most one live instance, held in a static field, and
 * passes playback queries and commands on to a shared ListenManager; most accessors return 0, null
 * or false while that manager is absent. Callers reach the instance through get, which queues
 * callbacks until onCreate runs, then delivers each one and clears the queue. State changes
 * reported by the manager are passed on to the registered Listeners as start, pause or completion
 * calls. A local phone_state broadcast pauses playback, a BookStartPlayEvent stops it, and
 * stopService or onDestroy undo the registrations.
 */
package com.caldevio.kada.playback;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.caldevio.KaDaApplication;
import com.caldevio.core.model.StoryInfo;
import com.caldevio.core.service.StoryService;
import com.caldevio.kada.ui.activity.ListenActivity;
import com.caldevio.logger.LogHelper;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ListenService extends ListenServiceBase {

	private static final String TAG = LogHelper.makeLogTag(ListenService.class);

	/**
	 * Set in onCreate and cleared in stopService and onDestroy; get checks it to choose between
	 * starting the service and calling back at once.
	 */
	private static ListenService sInstance = null;

	/**
	 * Fed by ScreenObserver, both from screen broadcasts and from the one-off check in
	 * firstGetScreenState.
	 */
	public interface ScreenStateListener {
		public void onScreenOn();

		public void onScreenOff();
	}

	/**
	 * Static and assigned only in onCreate, so it is null until the first instance is created,
	 * which is why most accessors test it.
	 */
	private static ListenManager listenManager;

	/**
	 * Callbacks waiting for an instance; every access synchronizes on the list itself, and
	 * onCreate empties it after delivery so each queued callback fires once.
	 */
	private static final List<ListenServiceBase.ServiceCallback> sServiceCallbacks = new ArrayList<ListenServiceBase.ServiceCallback>(2);

	public int getNowSelectId() {

		return listenManager!=null?listenManager.getNowSelectId():0;

	}

	public StoryInfo getNowStory() {

		return listenManager!=null?listenManager.getNowStory():null;
	}

	public void setStoryList(List<StoryInfo> libList) {
		listenManager.setStoryList(libList);
	}

	public List<StoryInfo> getStoryList() {

		return listenManager!=null?listenManager.getStoryList():null;
	}

	public List<StoryInfo> getStorys() {
		return listenManager!=null?listenManager.getStorys():null;
	}

	public void setStorys(List<StoryInfo> storys) {
		if(listenManager!=null)
		listenManager.setStorys(storys);
	}


	/**
	 * Registered through the application's local broadcast helper in onCreate; while audio is
	 * playing, a phone_state action posts StopListenBookEvent, sets the pause flag and pauses with
	 * network set to true.
	 */
	BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (TextUtils.equals("com.caldevio.kada.phone_state", intent.getAction())) {
				if (isPlaying()) {
					EventBus.getDefault().post(new ListenActivity.StopListenBookEvent());
					setPause(true);
					pause(true);
				}
			}
		}
	};

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		// When a static instance already exists, the whole body is skipped, including
		// super.onCreate and every registration.
		if (sInstance == null) {
			super.onCreate();
			try {
				// Run in the foreground on API levels below 18
				if (Build.VERSION.SDK_INT < 18) {
					Notification notification = new Notification();
					startForeground(-0xEFF, notification);
				}
			} catch (Throwable e) {
				LogHelper.printStackTrace(e);
			}

			// Must be assigned before the queued callbacks run, because they are handed sInstance.
			sInstance = this;
			listenManager = ListenManager.getInstance(this);
			synchronized (sServiceCallbacks) {
				for (ListenServiceBase.ServiceCallback cb : sServiceCallbacks) {
					cb.handleServiceInstanced(sInstance);
				}
				sServiceCallbacks.clear();

			}
			// Makes onEvent(BookStartPlayEvent) receive posts; onDestroy unregisters it.
			EventBus.getDefault().register(this);
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.caldevio.kada.phone_state");
			KaDaApplication.registerLocalBroadcastReceiver(mNetworkReceiver, filter);

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service if its process is killed.
		return START_STICKY;
	}

	/**
	 * With no instance, a non-null callback is queued once, duplicates ignored, and the service is
	 * started with the application context; onCreate calls it later. With an instance, the
	 * callback runs at once on the caller's thread.
	 */
	public static void get(ServiceCallback serviceCallback) {
		if (sInstance == null) {
			if (serviceCallback != null) {
				synchronized (sServiceCallbacks) {
					if (sServiceCallbacks.contains(serviceCallback) == false) sServiceCallbacks.add(serviceCallback);
				}
			}
			Context context = KaDaApplication.getInstance();
			context.startService(new Intent(context, ListenService.class));
		} else {
			if (serviceCallback != null) {
				serviceCallback.handleServiceInstanced(sInstance);
			}
		}
	}

	/**
	 * PREPARING, BUFFERING and PAUSED all map to handlePaused, READY and PLAYING to
	 * handleStartPlaying, and ENDED to handleCompletion; IDLE or any other code produces no call.
	 */
	ListenManager.PlayEventCallback mPlayEventCallback = new ListenManager.PlayEventCallback() {
		@Override
		public void handleStateChanged(int state) {
			if (state == STATE_PREPARING) {
				Log.d("MediaServer-PlaybackActivity-Callback", "STATE_PREPARING");
				for (Listener c : mPlayEventCallbacks) {
					c.handlePaused();
				}
			} else if (state == STATE_BUFFERING) {
				Log.d("MediaServer-PlaybackActivity-Callback", "STATE_BUFFERING");
				for (Listener c : mPlayEventCallbacks) {
					c.handlePaused();
				}
			} else if (state == STATE_READY) {

				for (Listener c : mPlayEventCallbacks) {
					c.handleStartPlaying();
				}

			} else if (state == STATE_ENDED) {
				Log.d("MediaServer-PlaybackActivity-Callback", "STATE_ENDED");

				for (Listener c : mPlayEventCallbacks) {
					c.handleCompletion();
				}
			} else if (state == STATE_PLAYING) {
				Log.d("MediaServer-PlaybackActivity-Callback", "STATE_PLAYING");
				for (Listener c : mPlayEventCallbacks) {
					c.handleStartPlaying();
				}

			} else if (state == STATE_PAUSED) {
				Log.d("MediaServer-PlaybackActivity-Callback", "STATE_PAUSED");
				for (Listener c : mPlayEventCallbacks) {
					c.handlePaused();
				}
			}
		}

		@Override
		public void handleErrorOccured() {
			// Shows a short toast with the service instance as its context.
			Toast.makeText(sInstance, "加载绘本音频失败", Toast.LENGTH_SHORT).show();
		}
	};


	/**
	 * Clears the pause flag and registers mPlayEventCallback with the manager. With listen true it
	 * always prepares index from startPosition. Otherwise, for the current index at 12000 ms with
	 * startPosition 12000, it plays if playable; with startPosition 5000 it seeks to 5000; if the
	 * position matches but playback isn't possible it only stores the start position. A different
	 * index is prepared from startPosition.
	 */
	@Override
	public void playAtIndex(final int index, final long startPosition, final boolean listen) {
		setPause(false);
		listenManager.addCallback(mPlayEventCallback);
		if (listen) {
			listenManager.setStartListenPosition(startPosition);
			listenManager.prepare(index);
		} else {
			if (index == getCurrentIndex()) {
				if (isCanPlay() && getCurrentPosition() == startPosition) {
					play();
				} else if (getCurrentPosition() != startPosition) {
					//重置进度
					seek((int) startPosition);
				}else {
					setStartListenPosition(startPosition);
				}
			} else {
				listenManager.setStartListenPosition(startPosition);
				listenManager.prepare(index);
			}
		}

	}


	public boolean isPlaying() {
		return listenManager!=null?listenManager.isPlaying():false;
	}


	public boolean isCanPlay() {
		return listenManager!=null?listenManager.isCanPlay():false;
	}

	public void seek(int position) {
		if(listenManager!=null)
			listenManager.seek(position);
	}

	public boolean isReady() {
		return listenManager.isReady;
	}

	public void reset() {
		if(listenManager!=null)
			listenManager.reset();
	}

	public void play() {
		if(listenManager!=null)
			listenManager.play();
	}

	@Override
	public void pause(boolean network) {
		if(listenManager!=null)
		listenManager.pause(network);
	}

	public void stop() {
		if(listenManager!=null)
		listenManager.stop();
	}

	public long getDuration() {

		return listenManager!=null?listenManager.getDuration():0;

	}

	/**
	 * Buffer progress isn't tracked here; the result is always 0.
	 */
	public long getBufferPosition() {
			return 0;			
	}

	@Override
	public long getCurrentPosition() {
		if(listenManager!=null)
			return listenManager.getCurrentPosition();
		return 0;
	}


	/**
	 * Stops playback, stops the service and clears sInstance so the next get starts a new one; the
	 * manager's onDestory runs even when no instance existed.
	 */
	public static void stopService() {
		if (sInstance != null) {
			sInstance.stop();
			sInstance.stopSelf();
			sInstance = null;
		}
		if (listenManager != null) {
			listenManager.onDestory();
		}
	}

	/**
	 * Undoes what onCreate registered: the static instance, the EventBus subscription and the
	 * local receiver.
	 */
	@Override
	public void onDestroy() {
		stop();
		sInstance = null;
		EventBus.getDefault().unregister(this);
		KaDaApplication.unregisterLocalBroadcastReceiver(mNetworkReceiver);
		super.onDestroy();
	}

	public static ListenService getsInstance() {
		return sInstance;
	}

	/**
	 * Built in the field initializer with this service as context, before onCreate runs; nothing
	 * is registered until requestScreenStateUpdate is called.
	 */
	public ScreenObserver mScreenObserver = new ScreenObserver(this);

	public int getCurrentIndex() {
		return listenManager.getCurrentIndex();
	}

	public void setPause(boolean pause) {
		listenManager.setPause(pause);
	}

	public void setStartListenPosition(long position) {
		listenManager.setStartListenPosition(position);
	}

	public boolean isPause() {
		return listenManager.isPause();
	}

	public long getNowTime() {
		return listenManager.getNowTime();
	}


	/**
	 * Reports screen on and off to a single listener: requestScreenStateUpdate stores the
	 * listener, registers the receiver and then reports the current state once;
	 * stopScreenStateUpdate unregisters the receiver.
	 */
	public class ScreenObserver {

		private Method mReflectScreenState = null;
		private Context mContext = null;
		private ScreenBroadcastReceiver mScreenReceiver = null;
		private ScreenStateListener mScreenStateListener;

		public ScreenObserver(Context context) {
			mContext = context;
			mScreenReceiver = new ScreenBroadcastReceiver();
			// If the lookup fails, the field stays null, the later invoke throws inside
			// isScreenOn, and the screen is reported as off.
			try {
				// PowerManager.isScreenOn is looked up by reflection
				mReflectScreenState = PowerManager.class.getMethod("isScreenOn");
			} catch (NoSuchMethodException nsme) {
			}
		}

		public void requestScreenStateUpdate(ScreenStateListener listener) {
			// Stored before registering because the receiver calls the listener directly on every
			// screen broadcast.
			mScreenStateListener = listener;
			startScreenBroadcastReceiver();
			firstGetScreenState();
		}

		public void firstGetScreenState() {
			PowerManager manager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			if (isScreenOn(manager)) {
				if (mScreenStateListener != null) {
					mScreenStateListener.onScreenOn();
				}
			} else {
				if (mScreenStateListener != null) {
					mScreenStateListener.onScreenOff();
				}
			}
		}

		public void stopScreenStateUpdate() {
			mContext.unregisterReceiver(mScreenReceiver);
		}

		public void startScreenBroadcastReceiver() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			mContext.registerReceiver(mScreenReceiver, filter);
		}

		/**
		 * Only ACTION_SCREEN_ON and ACTION_SCREEN_OFF are acted on; any other action is ignored.
		 */
		private class ScreenBroadcastReceiver extends BroadcastReceiver {
			private String action = null;

			@Override
			public void onReceive(Context context, Intent intent) {
				action = intent.getAction();
				if (Intent.ACTION_SCREEN_ON.equals(action)) {
					mScreenStateListener.onScreenOn();
				} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
					mScreenStateListener.onScreenOff();
				}
			}

		}

		/**
		 * Any exception from the reflective call leaves the result false, so firstGetScreenState
		 * then reports the screen as off.
		 */
		public boolean isScreenOn(PowerManager manager) {
			boolean screenState = false;
			try {
				screenState = (Boolean) mReflectScreenState.invoke(manager);
			} catch (Exception e) {
			}
			return screenState;
		}
	}

	/**
	 * Called by EventBus when a BookStartPlayEvent is posted: sets the pause flag, stops playback
	 * and hides the floating window if that service is running.
	 */
	public void onEvent(StoryService.BookStartPlayEvent event) {
		if(listenManager!=null){
			listenManager.setPause(true);
		}
		stop();
		if(FloatingWindowService.getsInstance()!=null)
			FloatingWindowService.getsInstance().hide();
	}


}
