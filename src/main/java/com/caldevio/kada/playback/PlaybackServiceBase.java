package com.caldevio.kada.playback;

import android.app.Service;

/**
 * Base of the picture-book audio service, as ListenServiceBase is for stories. The engine is
 * PlaybackService (MediaPlayer plus book-audio decoding), which TabActivity also reaches as
 * PlaybackServiceMediaPlayer.
 */
public abstract class PlaybackServiceBase extends Service {

    /**
     * Always resolves to PlaybackService, including its queue-and-start behavior.
     */
    public static void get(PlaybackService.ServiceCallback serviceCallback) {
        PlaybackService.get(serviceCallback);
    }
}
