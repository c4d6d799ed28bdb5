/*
 * Forwards log text to Unity by sending the message to the scene object named NativeLogger,
 * invoking its Log or LogError method with the text as the only argument.
 */
package com.bradefen.tools.unity;

import com.unity3d.player.UnityPlayer;

public final class Debug
{
    private static final String UNITY_LOGGER_OBJECT = "NativeLogger";
    private static final String UNITY_LOG = "Log";
    private static final String UNITY_LOG_ERROR = "LogError";

    public static void Log(String message)
    {
        UnityPlayer.UnitySendMessage(UNITY_LOGGER_OBJECT, UNITY_LOG, message);
    }

    public static void LogError(String message)
    {
        UnityPlayer.UnitySendMessage(UNITY_LOGGER_OBJECT, UNITY_LOG_ERROR, message);
    }
}
