package com.bradefen.media.common.settings;

import android.app.ActivityManager;

/**
 * Player state shared between Media3 and UnityListener.
 */
public final class NativeMediaPlayerStates {
    /** True once the MediaController exists; release() and onDestroy() clear it. */
    public static boolean isInit = false;
    /** Name of the Unity game object that receives the player's messages. */
    public static String listenerName;

    private static int currentMediaItemIndex;
    private static float startingPosition;

    public static void setCurrentMediaItemIndex(int index) {
        currentMediaItemIndex = index;
    }

    public static void setStartingPosition(float position) {
        startingPosition = position;
    }

    /**
     * True while the app's process is not in the foreground, read from the system each time.
     */
    public static boolean getInBackground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
