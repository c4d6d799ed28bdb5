/*
 * Makes sure notifications may be posted and reports the outcome through a callback. Below Android
 * 13, or when the permission is already held, the callback fires synchronously. Otherwise the
 * system request is shown and the permission is polled on the main thread until it is granted or
 * the timeout passes.
 */
package com.bradefen.media3.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

public class PermissionWatcher
{
    /**
     * One check right away, then one every 200 ms until elapsed reaches 10000, giving 50 re-checks
     * over roughly ten seconds.
     */
    private static final int TIMEOUT_MS = 10000;
    private static final int POLL_INTERVAL_MS = 200;

    public interface PermissionCallback
    {
        void onPermissionGranted();

        void onPermissionDenied();
    }

    public static void requestNotificationPermissionAndWatch(PermissionCallback callback)
    {
        Activity activity = UnityPlayer.currentActivity;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(
                    activity,
                    new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                    1001
                );
                startPolling(activity, callback);
            }
            else
            {
                callback.onPermissionGranted();
            }
        }
        else
        {
            // Notification permission not required before Android 13
            callback.onPermissionGranted();
        }
    }

    /**
     * A refusal in the dialog isn't seen directly; onPermissionDenied comes only once the timeout
     * runs out. Each call reports exactly one result, since the chain stops at the first.
     */
    private static void startPolling(Activity activity, PermissionCallback callback)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        // Single-element arrays let the lambda advance its counter and post itself again, which a
        // captured local variable could not do.
        long[] elapsed = new long[]{ 0 };

        final Runnable[] pollRunnables = new Runnable[1];
        pollRunnables[0] = () -> {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            {
                callback.onPermissionGranted();
            }
            else if (elapsed[0] >= TIMEOUT_MS)
            {
                callback.onPermissionDenied();
            }
            else
            {
                elapsed[0] += POLL_INTERVAL_MS;
                handler.postDelayed(pollRunnables[0], POLL_INTERVAL_MS);
            }
        };
        handler.post(pollRunnables[0]);
    }
}
