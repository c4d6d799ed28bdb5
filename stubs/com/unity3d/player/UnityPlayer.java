package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Unity's own UnityPlayer, which a Unity build brings; Unity is not here. It holds
 * only the members the plug-in calls: the current activity, and UnitySendMessage, which prints
 * each call and keeps it in {@link #messages} for the example and the tests to read.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    /** Every UnitySendMessage call as "gameObject.method(message)", oldest first. */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String call = gameObject + "." + method + "(" + message + ")";
        System.out.println("UnitySendMessage " + call);
        messages.add(call);
    }
}
