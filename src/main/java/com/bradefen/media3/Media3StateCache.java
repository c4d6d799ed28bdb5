/*
 * Plain holder of volatile playback values that Media3 getters read from any thread and that its
 * position ticker refreshes. reset() restores defaults at init, release and destroy.
 */
package com.bradefen.media3;

import androidx.media3.common.Player;

public class Media3StateCache {
    public volatile boolean isPlaying;
    public volatile boolean isLoading;
    public volatile boolean hasNextMediaItem;
    public volatile boolean hasPreviousMediaItem;
    public volatile long durationMs;
    public volatile long positionMs;
    public volatile float volume;
    public volatile int  playbackState;   // ExoPlayer state
    public volatile boolean  shuffleModeEnabled;
    public volatile int  repeatMode;
    public volatile int  currentMediaItemIndex;
    public volatile int[] shuffledIndices;

    /**
     * The defaults are full volume 1.0, repeat off, index 0 and a null shuffle order.
     */
    public void reset() {
        isPlaying = false;
        isLoading = false;
        hasNextMediaItem = false;
        hasPreviousMediaItem = false;
        durationMs = 0;
        positionMs = 0;
        volume = 1.0f;
        playbackState = 0;
        shuffleModeEnabled = false;
        repeatMode = Player.REPEAT_MODE_OFF;
        currentMediaItemIndex = 0;
        shuffledIndices = null;
    }
}
