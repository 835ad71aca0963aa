package com.caldevio.kada.playback;

/**
 * The MediaPlayer engine of PlaybackServiceBase under the name TabActivity uses. It is
 * PlaybackService itself: the statics (get, stopService, hasInstance, getsInstance) are
 * PlaybackService's and act on the one running PlaybackService, so this class is never started on
 * its own and needs no manifest entry.
 */
public class PlaybackServiceMediaPlayer extends PlaybackService {
}
