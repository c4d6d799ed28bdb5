/*
 * Each getter reads one int from Unity's PlayerPrefs through the current Unity activity on every
 * call, so a newly stored value takes effect the next time a caller asks; AudioFocusChangeManager
 * builds its focus request from the usage and content type.
 */
package com.bradefen.media.common.settings;

import androidx.media3.common.C;

import com.bradefen.tools.unity.PlayerPrefs;
import com.unity3d.player.UnityPlayer;

/**
 * The player's audio attributes as Media3's C.USAGE_*, C.AUDIO_CONTENT_TYPE_* and
 * C.ALLOW_CAPTURE_BY_* values, read from Unity's PlayerPrefs.
 */
public final class AudioAttributeSettings {
    private static final String USAGE = "AUDIO_ATTRIBUTE_USAGE";
    private static final String CONTENT_TYPE = "AUDIO_ATTRIBUTE_CONTENT_TYPE";
    private static final String ALLOWED_CAPTURE_POLICY = "AUDIO_ATTRIBUTE_ALLOWED_CAPTURE_POLICY";

    /**
     * Media usage is the fallback when nothing is stored; a stored int is returned as it is, with
     * no range check.
     */
    public static int getUsage() {
        return PlayerPrefs.GetInt(UnityPlayer.currentActivity, USAGE, C.USAGE_MEDIA);
    }

    public static int getContentType() {
        return PlayerPrefs.GetInt(UnityPlayer.currentActivity, CONTENT_TYPE, C.AUDIO_CONTENT_TYPE_MUSIC);
    }

    public static int getAllowedCapturePolicy() {
        return PlayerPrefs.GetInt(UnityPlayer.currentActivity, ALLOWED_CAPTURE_POLICY, C.ALLOW_CAPTURE_BY_ALL);
    }
}
