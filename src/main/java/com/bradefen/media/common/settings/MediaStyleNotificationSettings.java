/*
 * Each getter reads one notification setting from PlayerPrefs at call time through the current
 * Unity activity, keyed by a private constant and falling back to a default when the key is
 * absent. A boolean is true only when the stored int is exactly 1, so 2 or -1 reads as false, just
 * as 0 does.
 */
package com.bradefen.media.common.settings;

import android.app.NotificationManager;

import com.bradefen.tools.unity.PlayerPrefs;
import com.unity3d.player.UnityPlayer;

/**
 * The media notification's settings, read from Unity's PlayerPrefs; booleans are stored as 0/1.
 */
public final class MediaStyleNotificationSettings {
    /**
     * Each getter looks its key up by this exact string, so a renamed key finds nothing stored and
     * yields the default.
     */
    private static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    private static final String NOTIFICATION_CHANNEL_ID = "NOTIFICATION_CHANNEL_ID";
    private static final String NOTIFICATION_IMPORTANCE = "NOTIFICATION_IMPORTANCE";
    private static final String TERMINATE_ON_NOTIFICATION_DISMISSED = "TERMINATE_ON_NOTIFICATION_DISMISSED";
    private static final String USE_PREVIOUS_ACTION = "USE_PREVIOUS_ACTION";
    private static final String USE_REWIND_ACTION = "USE_REWIND_ACTION";
    private static final String USE_FAST_FORWARD_ACTION = "USE_FAST_FORWARD_ACTION";
    private static final String USE_NEXT_ACTION = "USE_NEXT_ACTION";
    private static final String USE_STOP_ACTION = "USE_STOP_ACTION";

    /** Used when no id is stored. */
    private static final int DEFAULT_NOTIFICATION_ID = 1001;

    public static int getNotificationId() {
        return PlayerPrefs.GetInt(UnityPlayer.currentActivity, NOTIFICATION_ID, DEFAULT_NOTIFICATION_ID);
    }

    /** Empty when none is stored, so Media3Factory takes its default channel. */
    public static String getNotificationChannelId() {
        return PlayerPrefs.GetString(UnityPlayer.currentActivity, NOTIFICATION_CHANNEL_ID, "");
    }

    /**
     * Falls back to the platform's low importance; a stored value is returned without any check.
     */
    public static int getNotificationImportance() {
        return PlayerPrefs.GetInt(UnityPlayer.currentActivity, NOTIFICATION_IMPORTANCE, NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * Off unless exactly 1 is stored, unlike the action toggles below, which default to 1.
     */
    public static boolean useTerminateOnNotificationDismissed() {
        return PlayerPrefs.GetInt(UnityPlayer.currentActivity, TERMINATE_ON_NOTIFICATION_DISMISSED, 0) == 1;
    }

    /**
     * The action toggles default to 1, so each is on until a value other than 1 is stored for it.
     */
    public static boolean usePreviousAction() {
        return PlayerPrefs.GetInt(UnityPlayer.currentActivity, USE_PREVIOUS_ACTION, 1) == 1;
    }

    public static boolean useRewindAction() {
        return PlayerPrefs.GetInt(UnityPlayer.currentActivity, USE_REWIND_ACTION, 1) == 1;
    }

    public static boolean useFastForwardAction() {
        return PlayerPrefs.GetInt(UnityPlayer.currentActivity, USE_FAST_FORWARD_ACTION, 1) == 1;
    }

    public static boolean useNextAction() {
        return PlayerPrefs.GetInt(UnityPlayer.currentActivity, USE_NEXT_ACTION, 1) == 1;
    }

    public static boolean useStopAction() {
        return PlayerPrefs.GetInt(UnityPlayer.currentActivity, USE_STOP_ACTION, 1) == 1;
    }
}
