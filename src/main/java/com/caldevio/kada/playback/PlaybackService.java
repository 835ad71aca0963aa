/*
 * Plays book audio from a started Android service that keeps one process-wide instance. Callers
 * reach it through get(), which queues ServiceCallbacks until onCreate publishes the instance and
 * then delivers them. play() needs a temporary sound file. It either reuses the one already made
 * for the same book id, or starts a DecryptThread that writes a transformed copy and posts the
 * finished path back through mHandler; the file is then loaded into a MediaPlayer with a
 * synchronous prepare(). configMediaPlayerState is reached from play, audio-focus changes and the
 * prepared listener, and decides whether to start, seek, duck or pause; state changes are reported
 * to the registered Playback.Callback listeners.
 */
package com.caldevio.kada.playback;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.caldevio.KaDaApplication;
import com.caldevio.logger.LogHelper;
import com.caldevio.utils.FileUtils;
import com.caldevio.utils.SafeHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The onCreate and onStartCommand overrides below call into PlaybackServiceBase first.
 */
public class PlaybackService extends PlaybackServiceBase {
    public static final String ACTION_PAUSE = "com.caldevio.kada.pause";
    public static final String ACTION_PLAY = "com.caldevio.kada.play";

    /**
     * Path of the file loaded into the player. It is "" while a background transform runs and null
     * after stop(); stop() deletes the file only when the path is non-empty.
     */
    private volatile String mCurrentSoundFile;

    public interface StartPlayingCallback {
        public void handleStartPlaying(PlaybackService sender);
    }

    public interface SeekToCompleteCallback {
        public void handleSeekToComplete(PlaybackService sender);
    }

    /**
     * Set only by onCreate when it is null, and cleared by onDestroy and DelayedStopHandler.
     * get(), hasInstance() and getsInstance() read it.
     */
    private static PlaybackService sInstance;
    private static final String TAG = LogHelper.makeLogTag(PlaybackService.class);
    public interface ServiceCallback {
        public void handleServiceInstanced(PlaybackService sender);
    }

    public static class PlaybackState {
        public static final int STATE_UNKNOWN = 0;
        public static final int STATE_BUFFERING = 1;
        public static final int STATE_PLAYING = 2;
        public static final int STATE_PAUSED = 3;
        public static final int STATE_STOPPED = 4;
    }

    /**
     * Callbacks waiting for the instance to exist, guarded by synchronizing on the list itself.
     * onCreate delivers and clears them.
     */
    private static final List<ServiceCallback> sServiceCallbacks = new ArrayList<ServiceCallback>(2);
    public static final float VOLUME_DUCK = 0.2f;
    public static final float VOLUME_NORMAL = 1.0f;
    /**
     * The three focus levels are 0, 1 and 2; configMediaPlayerState and the focus listener compare
     * mAudioFocus against them.
     */
    private static final int AUDIO_NO_FOCUS_NO_DUCK = 0;
    private static final int AUDIO_NO_FOCUS_CAN_DUCK = AUDIO_NO_FOCUS_NO_DUCK + 1;
    private static final int AUDIO_FOCUSED = AUDIO_NO_FOCUS_CAN_DUCK + 1;
    private static final int NOTIFICATION_ID = 50;

    private AudioManager mAudioManager;
    private NotificationManager mNotificationManager;

    private MediaPlayer mMediaPlayer;
    private final List<Playback.Callback> mCallbacks = new ArrayList<>(2);
    /**
     * Always one of the PlaybackState constants; it is the value passed to
     * onPlaybackStatusChanged.
     */
    private int mState = PlaybackState.STATE_UNKNOWN;
    /**
     * Set by play and by a non-duckable focus loss while playing. configMediaPlayerState clears it
     * once focus lets playback start, so each request starts playback at most once.
     */
    private boolean mPlayOnFocusGain=false;
    /**
     * Position in milliseconds, saved at pause and at seek completion. configMediaPlayerState
     * compares it with the player's position to choose between start and seek.
     */
    private volatile int mCurrentPosition = 0;
    /**
     * Held at 0 while a transform runs. play compares it with the requested id to decide whether
     * the temporary file can be reused.
     */
    private volatile int mCurrentBookId = 0;
    private volatile boolean mAudioNoisyReceiverRegistered = false;
    private int mAudioFocus = AUDIO_NO_FOCUS_NO_DUCK;

    private final IntentFilter mAudioNoisyIntentFilter =
            new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Registered when play starts loading audio and unregistered by pause and stop.
     */
    private final BroadcastReceiver mAudioNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                LogHelper.d(TAG, "Headphones disconnected.");
                if (isPlaying()) {
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Setup runs only while no instance is published. Otherwise this object skips
        // super.onCreate, the system services and publishing.
        if (sInstance == null){
            super.onCreate();
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            try{
                // Only below JELLY_BEAN_MR2 is the service put in the foreground, with an empty
                // Notification. Any Throwable is logged and creation continues.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
                    Notification notification = new Notification();
                    startForeground(-3839, notification);
                }
            }catch (Throwable e){
                LogHelper.printStackTrace(e);
            }
            // The instance is published before the queued callbacks run, so a callback that calls
            // getsInstance() or get() sees it.
            sInstance = PlaybackService.this;

            // Callbacks run while the list lock is held, then the list is cleared, so each queued
            // callback runs once.
            synchronized (sServiceCallbacks){
                for (ServiceCallback callback : sServiceCallbacks){
                    callback.handleServiceInstanced(sInstance);
                }
                sServiceCallbacks.clear();
            }
        }
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // START_STICKY lets the system restart the service after it is killed, and on such a
        // restart the intent can be null, hence the check.
        super.onStartCommand(startIntent, flags, startId);
        if (startIntent != null) {
            String action = startIntent.getAction();
            if (ACTION_PLAY.equals(action)) {
                if (!isPlaying()){
                }
            }
        }
        return START_STICKY;
    }

    /**
     * On API 19 and above, builds a hidden SubtitleController through reflection, replaces its
     * mHandler field with a SafeHandler and attaches it to the new player via setSubtitleAnchor.
     * Any exception during lookup or invoke is swallowed and the plain player is returned. An
     * IllegalAccessException returns before the anchor is set. It uses no instance state.
     */
    static MediaPlayer getMediaPlayer(Context context) {
        MediaPlayer instance = new MediaPlayer();

        if (Build.VERSION.SDK_INT >= 19) {
            try {
                Class mediaTimeProviderClass = Class.forName("android.media.MediaTimeProvider");
                Class subtitleControllerClass = Class.forName("android.media.SubtitleController");
                Class anchorClass = Class.forName("android.media.SubtitleController$Anchor");
                Class listenerClass = Class.forName("android.media.SubtitleController$Listener");

                Constructor constructor = subtitleControllerClass.getConstructor(new Class[]{Context.class, mediaTimeProviderClass, listenerClass});
                // The controller is built with null for both the time provider and the listener.
                Object subtitleInstance = constructor.newInstance(context, null, null);
                Field f = subtitleControllerClass.getDeclaredField("mHandler");

                f.setAccessible(true);
                try {
                    f.set(subtitleInstance, new SafeHandler());
                }
                catch (IllegalAccessException e) {return instance;}
                finally {
                    // Accessibility is restored in finally, so it also happens on the early
                    // return.
                    f.setAccessible(false);
                }

                Method setSubtitleAnchor = instance.getClass().getMethod("setSubtitleAnchor", subtitleControllerClass, anchorClass);
                setSubtitleAnchor.invoke(instance, subtitleInstance, null);
            }
            catch (Exception e) {
            }
        }
        return instance;
    }
    /**
     * Ensures that the MediaPlayer is not null and instantiates it if needed.
     */
    private void createMediaPlayerIfNeeded() {
        // The first call builds the player and attaches the wake mode and all four listeners.
        // Later calls only reset the existing player, and the listeners are never set again.
        LogHelper.d(TAG, "createMediaPlayerIfNeeded. needed? ", (mMediaPlayer == null));
        if (mMediaPlayer == null) {
            mMediaPlayer = getMediaPlayer(this);
            // Make sure the media player will acquire a wake-lock while playing. If we don't do
            // that, the CPU might go to sleep while the song is playing, causing playback to stop.
            //
            // Remember to add the WAKE_LOCK permission at the manifest level of your app!
            mMediaPlayer.setLooping(false);
            mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            // we want the media player to notify us when it's ready preparing, and when it's done
            // playing:
            mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
            mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
            mMediaPlayer.setOnErrorListener(mOnErrorListener);
            mMediaPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);

        } else {
            // reset() returns the player to the idle state, where setDataSource may be called
            // again.
            mMediaPlayer.reset();
            mMediaPlayer.setLooping(false);
        }
    }

    private String buildSoundTmpFilePath(int bookId){
        // The path ignores bookId, so every book shares one file under the temp cache's sound
        // directory. This is why play also checks mCurrentBookId before reusing it.
        String str = KaDaApplication.getTmpCachePath() + File.separator +"sound";
        FileUtils.makeDirIfNoExist(str);
        str+=File.separator + "sound.tmp.mp3";
        return str;
    }

    /**
     * DecryptThread posts its completion through this handler. play removes all pending messages
     * before a new transform so that an older completion still in the queue is dropped.
     */
    SafeHandler mHandler = new SafeHandler();
    /**
     * Set by pause and cleared when a new transform starts. A completion that arrives after a
     * pause returns without loading anything.
     */
    boolean mPausedAsync=false;
    /**
     * Reuses the temporary file only when it exists and mCurrentBookId equals bookId, and
     * otherwise deletes it. Example: after play(f, 7) has finished, a second play(f, 7) loads the
     * existing file directly, while play(f, 8) deletes it and starts a new transform.
     */
    public void play(String fileToPlay, final int bookId, StartPlayingCallback startPlayingCallback) {
        mStartPlayingCallback = startPlayingCallback;
        String toFilePath = buildSoundTmpFilePath(bookId);
        boolean needDecrypt = true;
        if (FileUtils.fileExist(toFilePath) && (mCurrentBookId == bookId )){
            needDecrypt = false;
        }else{
            FileUtils.removeFile(toFilePath);
        }
        // Cancelling nulls the old thread's listener and handler and sets its quit flag, so it
        // deletes its own output and never delivers.
        if (mDecryptThread!=null){
            mDecryptThread.cancel();
            mDecryptThread = null;
        }
        final String toFilePathFinal = toFilePath;
        if (needDecrypt){
            mPausedAsync = false;
            mHandler.removeCallbacksAndMessages(null);
            // The thread writes to a unique name with a time suffix. renameFileTo moves the file
            // to the shared path only on completion, so an unfinished or cancelled thread never
            // writes into it.
            toFilePath += ("_"+SystemClock.uptimeMillis());
            mDecryptThread = new DecryptThread(mHandler, bookId, fileToPlay, toFilePath, new DecryptThread.DecryptDoneListener() {
                @Override
                public void onDecryptDone(String tmpPath) {
                    if (mPausedAsync){
                        return;
                    }
                    FileUtils.renameFileTo(tmpPath, toFilePathFinal);
                    mCurrentSoundFile = toFilePathFinal;

                    mPlayOnFocusGain = true;
                    tryToGetAudioFocus();
                    registerAudioNoisyReceiver();
                    // mCurrentBookId was set to 0 when the thread started, so for any non-zero
                    // bookId this is true and a new player is always loaded here. Example: 0 != 7
                    // gives true.
                    boolean mediaHasChanged = (mCurrentBookId != bookId );
                    mCurrentBookId = bookId;
                    // Resume case: paused, same book, and the player still exists.
                    // configMediaPlayerState continues from mCurrentPosition without reloading.
                    if (mState == PlaybackState.STATE_PAUSED && !mediaHasChanged && mMediaPlayer != null) {
                        configMediaPlayerState();
                    } else
                    {
                        // State becomes STOPPED and foreground is dropped before the player is
                        // reset and loaded with a synchronous prepare().
                        mState = PlaybackState.STATE_STOPPED;
                        stopForeground(true);
                        try {
                            createMediaPlayerIfNeeded();
                            mMediaPlayer.setDataSource(mCurrentSoundFile);
                            mMediaPlayer.prepare();
                            // Listeners learn of STOPPED only after prepare succeeds. Playback
                            // itself starts through configMediaPlayerState.
                            for(Playback.Callback tmp:mCallbacks){
                                tmp.onPlaybackStatusChanged(mState);
                            }
                        } catch (IOException ex) {
                            LogHelper.e(TAG, ex, "Exception playing song");
                            for(Playback.Callback tmp:mCallbacks){
                                tmp.onError(ex.getMessage());
                            }
                        }
                    }
                }
            });
            mDecryptThread.start();
            // Cleared right after the thread starts. A later play then cannot reuse the shared
            // file until the completion sets the id, and stop() sees an empty path and deletes
            // nothing.
            mCurrentBookId = 0;
            mCurrentSoundFile = "";
            Log.d("Test", "play, mPausedAsync="+mPausedAsync);
        }else{
            // Reuse path: the same steps as the completion callback, run synchronously.
            mCurrentSoundFile = toFilePath;

            mPlayOnFocusGain = true;
            tryToGetAudioFocus();
            registerAudioNoisyReceiver();
            boolean mediaHasChanged = (mCurrentBookId != bookId );
            mCurrentBookId = bookId;
            // Example: pause at 30000 ms, then play the same id. The state is PAUSED, the id is
            // unchanged and the player exists, so configMediaPlayerState finds positions equal and
            // calls start().
            if (mState == PlaybackState.STATE_PAUSED && !mediaHasChanged && mMediaPlayer != null) {
                configMediaPlayerState();
            } else
            {
                mState = PlaybackState.STATE_STOPPED;
                stopForeground(true);
                try {
                    createMediaPlayerIfNeeded();
                    mMediaPlayer.setDataSource(mCurrentSoundFile);
                    mMediaPlayer.prepare();
                    for(Playback.Callback tmp:mCallbacks){
                        tmp.onPlaybackStatusChanged(mState);
                    }
                } catch (IOException ex) {
                    LogHelper.e(TAG, ex, "Exception playing song");
                    for(Playback.Callback tmp:mCallbacks){
                        tmp.onError(ex.getMessage());
                    }
                }
            }

        }

    }

    DecryptThread mDecryptThread;
    SeekToCompleteCallback mSeekToCompleteCallback;
    StartPlayingCallback mStartPlayingCallback;

    /**
     * Copies sourceFile into toFile without its last 32 bytes, transforming each byte with a mask
     * from bookId. When finished and not cancelled, it posts toFile to the listener through the
     * handler; otherwise it deletes toFile.
     */
    static class DecryptThread extends Thread{
        public interface DecryptDoneListener{
            public void onDecryptDone(String tmpPath);
        }

        int bookId;
        String sourceFile;
        String toFile;
        DecryptDoneListener listener;
        SafeHandler handler;
        /**
         * Volatile because cancel() writes it from another thread while the copy loop reads it.
         */
        volatile boolean mQuit = false;

        DecryptThread(SafeHandler handler, final int bookId, String sourceFile, String toFile, DecryptDoneListener listener){
            this.handler = handler;
            this.bookId = bookId;
            this.listener = listener;
            this.sourceFile = sourceFile;
            this.toFile = toFile;
        }

        @Override
        public void run() {
            boolean isDone = false;
            // A missing source leaves isDone false, so no callback is posted and toFile is
            // removed.
            if (FileUtils.fileExist(sourceFile)){
                FileInputStream inStream = null;
                FileOutputStream outStream = null;
                try{
                    inStream = new FileInputStream(sourceFile);

                    if (inStream.available() > 32){
                        byte[] buffer;
                        outStream = new FileOutputStream(toFile);
                        // The mask is bookId % 100 as a byte, and 0 is replaced by 1 so the mask
                        // is never zero. Example: bookId 205 gives 5, and bookId 300 gives 0,
                        // which becomes 1.
                        byte mask = (byte)(bookId%100);
                        if (mask == 0) mask = 1;
                        // the last 32 bytes of the source file are not part of the audio data
                        int allLength = (inStream.available() - 32);
                        int readTotalLen = 0;
                        int singlePieceSize = 1024 * 5;
                        buffer = new byte[singlePieceSize];
                        // Reads in 5 KB chunks and shortens the last one so exactly allLength
                        // bytes are read. Example: allLength 12000 reads 5120, 5120 and then 1760.
                        // The loop stops early on cancel or at end of stream.
                        while(readTotalLen<allLength && !mQuit){
                            singlePieceSize = buffer.length;
                            if ((singlePieceSize + readTotalLen) > allLength ){
                                singlePieceSize = allLength - readTotalLen;
                            }
                            int length = inStream.read(buffer, 0, singlePieceSize);
                            if (length <= 0) break;
                            // Zero bytes stay zero. A byte equal to -mask becomes mask, because
                            // adding would make it zero; all other bytes get mask added with byte
                            // wraparound. Example with mask 5: -5 becomes 5, 10 becomes 15, and
                            // 125 becomes -126.
                            for (int i = 0;i<length;i++){
                                if (buffer[i] == 0){
                                    continue;
                                }
                                if (buffer[i] == -mask){
                                    buffer[i] = mask;
                                }else{
                                    buffer[i] += mask;
                                }
                            }
                            outStream.write(buffer, 0, length);
                            readTotalLen+=length;
                        }
                        outStream.close();
                    }
                    inStream.close();
                    isDone = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (outStream != null) {
                        try {
                            outStream.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                    if (inStream != null) {
                        try {
                            inStream.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
            // Posting requires a finished copy, a listener and a handler still present, and no
            // cancel. Inside the Runnable the listener is checked again, because cancel() can null
            // it after the post but before the Runnable runs.
            if (isDone && (listener!=null) && (handler!=null) && !mQuit){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener!=null){
                            listener.onDecryptDone(toFile);
                        }
                    }
                });
            }else{
                FileUtils.removeFile(toFile);
            }

        }

        /**
         * After cancel the loop exits; because mQuit is true the thread takes the deletion path
         * even if the copy finished.
         */
        void cancel() {
            listener = null;
            handler = null;
            mQuit = true;
        }
    }

    /**
     * Without focus it pauses if playing. With duckable loss it sets volume to 0.2, and with focus
     * to 1.0. If playback was requested and the player is idle, it starts directly when positions
     * match, or otherwise seeks and enters BUFFERING so onSeekComplete starts playback. Listeners
     * are notified in every case.
     */
    private void configMediaPlayerState() {
        LogHelper.d(TAG, "configMediaPlayerState. mAudioFocus=", mAudioFocus);
        if (mAudioFocus == AUDIO_NO_FOCUS_NO_DUCK) {
            // If we don't have audio focus and can't duck, we have to pause,
            if (mState == PlaybackState.STATE_PLAYING) {
                pause();
            }
        } else {  // we have audio focus:
            if (mAudioFocus == AUDIO_NO_FOCUS_CAN_DUCK) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.setVolume(VOLUME_DUCK, VOLUME_DUCK); // we'll be relatively quiet
                }
            } else {
                if (mMediaPlayer != null) {
                    mMediaPlayer.setVolume(VOLUME_NORMAL, VOLUME_NORMAL); // we can be loud
                }
            }
            if (mPlayOnFocusGain) { // we were playing when we lost focus
                if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                    // If we're permitted to play, but haven't started playing yet, then:
                    // start playback.
                    LogHelper.d(TAG, "configMediaPlayerState startMediaPlayer. seeking to ",
                            mCurrentPosition);
                    // Example: a freshly prepared player sits at 0 and mCurrentPosition is 0, so
                    // it starts at once. With mCurrentPosition 30000 it seeks instead, and the
                    // start callback fires later from onSeekComplete.
                    if (mCurrentPosition == mMediaPlayer.getCurrentPosition()) {
                        mMediaPlayer.start();
                        mState = PlaybackState.STATE_PLAYING;
                        // The start callback is one-shot and is cleared after it runs.
                        if (mStartPlayingCallback!=null){
                            mStartPlayingCallback.handleStartPlaying(PlaybackService.this);
                            mStartPlayingCallback = null;
                        }
                    } else {
                        mMediaPlayer.seekTo(mCurrentPosition);
                        mState = PlaybackState.STATE_BUFFERING;
                    }
                }
                mPlayOnFocusGain = false;
            }
        }
        for(Playback.Callback callback:mCallbacks){
            callback.onPlaybackStatusChanged(mState);
        }
    }

    protected void updateWidgets() {
    }

    protected void updateNotification(){
    }

    public void pause() {
        // Set first, so a transform completion still pending is discarded.
        mPausedAsync = true;
        Log.d("Test", "pause, mPausedAsync="+mPausedAsync);
        // Only from PLAYING is the player paused and focus released. The state becomes PAUSED from
        // any state, which is what lets a later play of the same book resume instead of reloading.
        if (mState == PlaybackState.STATE_PLAYING) {
            // Pause media player and cancel the 'foreground service' state.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                // This saved position is what configMediaPlayerState compares against on resume.
                mCurrentPosition = mMediaPlayer.getCurrentPosition();
            }
            // while paused, retain the MediaPlayer but give up audio focus
            stopForeground(true);
            giveUpAudioFocus();
        }
        mState = PlaybackState.STATE_PAUSED;
        for (Playback.Callback callback:mCallbacks){
            callback.onPlaybackStatusChanged(mState);
        }
        unregisterAudioNoisyReceiver();
        // Pending one-shot callbacks are dropped, so they never fire for a playback that was
        // paused.
        mSeekToCompleteCallback = null;
        mStartPlayingCallback = null;
    }

    /**
     * Without a player it only stores the position and fires the callback immediately. With a
     * player, a playing player enters BUFFERING so onSeekComplete restarts it; otherwise the state
     * is kept. mCurrentPosition is updated only when the seek completes.
     */
    public void seekTo(final int pos, SeekToCompleteCallback callback) {
        Log.d("Test", "seekTo, mPausedAsync="+mPausedAsync);
        LogHelper.d(TAG, "seekTo called with ", pos);
        mSeekToCompleteCallback = callback;
        if (mMediaPlayer == null) {
            // If we do not have a current media player, simply update the current position
            mCurrentPosition = pos;
            if (mSeekToCompleteCallback!=null){
                mSeekToCompleteCallback.handleSeekToComplete(this);
            }
            mSeekToCompleteCallback = null;
        } else {
            if (mMediaPlayer.isPlaying()) {
                mState = PlaybackState.STATE_BUFFERING;
            }
            mMediaPlayer.seekTo(pos);
            // Set the state (buffering), but the status will be updated as an async result from MediaPlayer.OnSeekCompletion
            for(Playback.Callback tmp:mCallbacks){
                tmp.onPlaybackStatusChanged(mState);
            }
        }
    }

    /**
     * State is set and optionally reported first, then focus, the receiver, foreground and the
     * player are released. Deleting the temporary file makes the next play transform again even
     * for the same book id.
     */
    public void stop(boolean notifyListeners) {
        mState = PlaybackState.STATE_STOPPED;
        if (notifyListeners) {
            for(Playback.Callback tmp:mCallbacks){
                tmp.onPlaybackStatusChanged(mState);
            }
        }
        mCurrentPosition = 0;
        // Give up Audio focus
        giveUpAudioFocus();
        unregisterAudioNoisyReceiver();
        // Relax all resources
        stopForeground(true);
        if (mMediaPlayer!=null){
            // reset() comes before release(), and the field is nulled so createMediaPlayerIfNeeded
            // builds a new player next time.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mSeekToCompleteCallback = null;
        mStartPlayingCallback = null;
        if (mCurrentSoundFile!=null && mCurrentSoundFile.length()>0){
            if (FileUtils.fileExist(mCurrentSoundFile)){
                FileUtils.removeFile(mCurrentSoundFile);
            }
        }
        mCurrentSoundFile = null;
    }

    /**
     * Ignores null and compares by identity, so the same object is never added twice.
     */
    public void addCallback(Playback.Callback callback) {
        if (callback == null) {
            return;
        }
        boolean isExisted = false;
        for (Playback.Callback tmp:mCallbacks){
            if (tmp == callback){
                isExisted = true;
                break;
            }
        }
        if (!isExisted){
            mCallbacks.add(callback);
        }
    }

    /**
     * Ignores null and removes only an entry that is the same object.
     */
    public void removeCallback(Playback.Callback callback) {
        if (callback == null) {
            return;
        }
        Playback.Callback temp = null;
        for (Playback.Callback tmp:mCallbacks){
            if (tmp == callback){
                temp = tmp;
                break;
            }
        }
        if (temp!=null){
            mCallbacks.remove(temp);
        }
    }

    /**
     * Prefers the live player's position and falls back to the stored one when there is no player.
     */
    public int getCurrentPosition() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getCurrentPosition();
        }
        return mCurrentPosition;
    }

    public void setCurrentPosition(int mCurrentPosition) {
        this.mCurrentPosition = mCurrentPosition;
    }

    public int getCurrentBookId() {
        return mCurrentBookId;
    }

    /**
     * Overwrites the state without notifying callbacks or touching the player.
     */
    public void setState(int mState) {
        this.mState = mState;
    }

    public int getState(){
        return mState;
    }

    public boolean isPlaying() {
        return (mMediaPlayer != null && mMediaPlayer.isPlaying());
    }

    private void tryToGetAudioFocus() {
        LogHelper.d(TAG, "tryToGetAudioFocus");
        // Requests GAIN on STREAM_MUSIC only when not already focused. If the request is refused,
        // mAudioFocus is left unchanged.
        if (mAudioFocus != AUDIO_FOCUSED ) {
            int result = mAudioManager.requestAudioFocus(OnAudioFocusChangeListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocus = AUDIO_FOCUSED;
            }
        }
    }

    private void giveUpAudioFocus() {
        LogHelper.d(TAG, "giveUpAudioFocus");
        // mAudioFocus is reset only if focus was held and the release was granted.
        if (mAudioFocus == AUDIO_FOCUSED && mAudioManager
                .abandonAudioFocus(OnAudioFocusChangeListener)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mAudioFocus = AUDIO_NO_FOCUS_NO_DUCK;
        }
    }

    private void registerAudioNoisyReceiver() {
        // The flag keeps register and unregister calls paired; unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        if (!mAudioNoisyReceiverRegistered) {
            registerReceiver(mAudioNoisyReceiver, mAudioNoisyIntentFilter);
            mAudioNoisyReceiverRegistered = true;
        }
    }

    private void unregisterAudioNoisyReceiver() {
        if (mAudioNoisyReceiverRegistered) {
            unregisterReceiver(mAudioNoisyReceiver);
            mAudioNoisyReceiverRegistered = false;
        }
    }

    @Override
    public void onDestroy() {
        try{
            stopForeground(true);
        }catch(Throwable e){
            LogHelper.printStackTrace(e);
        }
        // The transform is cancelled so it cannot post into the destroyed service. stop(false)
        // then releases everything without notifying listeners.
        if (mDecryptThread!=null){
            mDecryptThread.cancel();
            mDecryptThread = null;
        }
        stop(false);
        // Clearing the instance makes the next get() start a new service.
        sInstance = null;
        super.onDestroy();
    }

    /**
     * With no instance, the callback is queued without duplicates and the service is started;
     * onCreate then delivers it. With an instance, the callback runs at once on the caller's
     * thread. A null callback still starts the service.
     */
    public static synchronized void get(ServiceCallback callback){
        if (PlaybackService.sInstance==null){
            if (callback!=null){
                synchronized (sServiceCallbacks) {
                    if (!sServiceCallbacks.contains(callback)) {
                        sServiceCallbacks.add(callback);
                    }
                }
            }
            Context appContext = KaDaApplication.getInstance();
            appContext.startService(new Intent(appContext, PlaybackService.class));
        }else{
            if (callback!=null){
                callback.handleServiceInstanced(PlaybackService.sInstance);
            }
        }
    }

    public static void stopService () {
        Context appContext = KaDaApplication.getInstance();
        // Stopping through the application context leads to onDestroy, which releases playback.
        appContext.stopService(new Intent(appContext, PlaybackService.class));
    }

    public static boolean hasInstance () {
        return sInstance!=null;
    }

    public static PlaybackService getsInstance () {
        return sInstance;
    }

    protected MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            LogHelper.e(TAG, "Media player error: what=" + what + ", extra=" + extra);
            for(Playback.Callback tmp:mCallbacks){
                tmp.onError("MediaPlayer error " + what + " (" + extra + ")");
            }
            // Returning true means the player does not also call the completion listener for this
            // error.
            return true; // true indicates we handled the error
        }
    };

    protected MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer player) {
            LogHelper.d(TAG, "onPrepared from MediaPlayer");
            // Runs configMediaPlayerState, which starts or seeks only if playback was requested
            // and focus allows it.
            configMediaPlayerState();
        }
    };

    protected MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            LogHelper.d(TAG, "onCompletion from MediaPlayer");
            // Only forwards the event; mState is not changed here.
            for(Playback.Callback tmp:mCallbacks){
                tmp.onCompletion();
            }
        }
    };

    protected MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer player) {
            LogHelper.d(TAG, "onSeekComplete from MediaPlayer:", player.getCurrentPosition());
            // The saved position is updated so a later resume compares against where the seek
            // landed.
            mCurrentPosition = player.getCurrentPosition();
            // BUFFERING comes from configMediaPlayerState or from seekTo while playing. In both
            // cases playback restarts here and the one-shot start callback fires.
            if (mState == PlaybackState.STATE_BUFFERING) {
                mMediaPlayer.start();
                mState = PlaybackState.STATE_PLAYING;
                if (mStartPlayingCallback!=null){
                    mStartPlayingCallback.handleStartPlaying(PlaybackService.this);
                    mStartPlayingCallback = null;
                }
            }
            // The seek callback is one-shot and is cleared after it runs.
            if (mSeekToCompleteCallback!=null){
                mSeekToCompleteCallback.handleSeekToComplete(PlaybackService.this);
                mSeekToCompleteCallback = null;
            }
            // Set the state (playing/paused) depending on the current state.
            for (Playback.Callback callback:mCallbacks){
                callback.onPlaybackStatusChanged(mState);
            }
        }
    };

    /**
     * A simple handler that stops playback if it is active and then stops the service.
     */
    private static class DelayedStopHandler extends SafeHandler {
        /**
         * A weak reference lets the service be collected while messages are still queued.
         */
        private final WeakReference<PlaybackService> mWeakReference;

        private DelayedStopHandler(PlaybackService service) {
            mWeakReference = new WeakReference<>(service);
        }
        @Override
        public void handleMessage(Message msg) {
            // Does nothing if the service is gone. Otherwise it stops playback only if playing,
            // then stops the service and clears the instance.
            PlaybackService service = mWeakReference.get();
            if (service != null){
                if (service.isPlaying()) {
                    service.stop(true);
                }
                LogHelper.d(TAG, "Stopping service with delay handler.");
                service.stopSelf();
                sInstance = null;
            }
        }
    };

    /**
     * GAIN sets full focus. A duckable loss sets CAN_DUCK; other losses set NO_DUCK and, when
     * playing, set mPlayOnFocusGain. Example: a transient loss while playing pauses playback
     * through configMediaPlayerState. On GAIN the saved position equals the player's, so start()
     * resumes.
     */
    protected AudioManager.OnAudioFocusChangeListener OnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            LogHelper.d(TAG, "onAudioFocusChange. focusChange=", focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    mAudioFocus = AUDIO_FOCUSED;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    boolean canDuck = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
                    mAudioFocus = canDuck ? AUDIO_NO_FOCUS_CAN_DUCK : AUDIO_NO_FOCUS_NO_DUCK;
                    if (mState==PlaybackState.STATE_PLAYING && !canDuck) {
                        mPlayOnFocusGain = true;
                    }
                    break;
                default:
                    LogHelper.e(TAG, "onAudioFocusChange: Ignoring unsupported focusChange: ", focusChange);
            }
            configMediaPlayerState();
        }
    };

    /**
     * Null before the first play and after stop().
     */
    public MediaPlayer getmMediaPlayer() {
        return mMediaPlayer;
    }
}
