/*
 * Each getter reads one PlayerPrefs int through the current Unity activity when called. The
 * durations are whole seconds, and their defaults are DefaultLoadControl's millisecond constants
 * divided by 1000 with integer division, so a constant of 2500 ms would come back as 2, not 2.5;
 * the fraction is lost.
 */
package com.bradefen.media.common.settings;

import androidx.media3.exoplayer.DefaultLoadControl;

import com.bradefen.tools.unity.PlayerPrefs;
import com.unity3d.player.UnityPlayer;

/**
 * Buffer durations for streamed items in whole seconds, read from Unity's PlayerPrefs. They apply
 * only when enabled; unset durations fall back to Media3's defaults.
 */
public final class StreamingBufferSettings {
    private static final String ENABLE_STREAMING_BUFFER_SIZE_SETTINGS = "ENABLE_STREAMING_BUFFER_SIZE_SETTINGS";
    private static final String STREAMING_MIN_BUFFER_SEC = "STREAMING_MIN_BUFFER_SEC";
    private static final String STREAMING_MAX_BUFFER_SEC = "STREAMING_MAX_BUFFER_SEC";
    private static final String STREAMING_BUFFER_FOR_PLAYBACK_SEC = "STREAMING_BUFFER_FOR_PLAYBACK_SEC";
    private static final String STREAMING_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_SEC = "STREAMING_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_SEC";

    /**
     * Off unless exactly 1 is stored, so 0, 2 or an absent key all leave the durations unused.
     */
    public static boolean enableStreamingBufferSizeSettings() {
        return PlayerPrefs.GetInt(UnityPlayer.currentActivity, ENABLE_STREAMING_BUFFER_SIZE_SETTINGS, 0) == 1;
    }

    /**
     * Read independently of the maximum; nothing here compares the two, so a caller gets whatever
     * pair is stored.
     */
    public static int streamingMinBufferSec() {
        return PlayerPrefs.GetInt(UnityPlayer.currentActivity, STREAMING_MIN_BUFFER_SEC, DefaultLoadControl.DEFAULT_MIN_BUFFER_MS / 1000);
    }

    public static int streamingMaxBufferSec() {
        return PlayerPrefs.GetInt(UnityPlayer.currentActivity, STREAMING_MAX_BUFFER_SEC, DefaultLoadControl.DEFAULT_MAX_BUFFER_MS / 1000);
    }

    /**
     * The two playback thresholds are likewise read on their own, with no check against the
     * minimum or maximum buffer.
     */
    public static int streamingBufferForPlaybackSec() {
        return PlayerPrefs.GetInt(UnityPlayer.currentActivity, STREAMING_BUFFER_FOR_PLAYBACK_SEC, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS / 1000);
    }

    public static int streamingBufferForPlaybackAfterRebufferSec() {
        return PlayerPrefs.GetInt(UnityPlayer.currentActivity, STREAMING_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_SEC, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS / 1000);
    }
}
