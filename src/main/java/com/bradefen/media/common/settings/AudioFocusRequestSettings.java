package com.bradefen.media.common.settings;

import com.bradefen.tools.unity.PlayerPrefs;
import com.unity3d.player.UnityPlayer;

/**
 * Whether AudioFocusChangeManager handles audio focus (stored 1, the default) or ExoPlayer does (0).
 */
public final class AudioFocusRequestSettings {
    private static final String HANDLE_AUDIO_FOCUS_MANUALLY = "HANDLE_AUDIO_FOCUS_MANUALLY";

    public static boolean handleAudioFocusManually() {
        return PlayerPrefs.GetInt(UnityPlayer.currentActivity, HANDLE_AUDIO_FOCUS_MANUALLY, 1) == 1;
    }
}
