/*
 * Declares callbacks for completion, status changes, errors and sound-file path changes.
 */
package com.caldevio.kada.playback;

public interface Playback {

    interface Callback {
        void onCompletion();
        void onPlaybackStatusChanged(int state);
        void onError(String error);
        void onSoundFilePathChanged(String path);
    }
}
