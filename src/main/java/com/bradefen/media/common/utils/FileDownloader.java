package com.bradefen.media.common.utils;

import android.content.Context;
import android.os.PowerManager;

import com.bradefen.media.common.models.UnityListener;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.concurrent.Future;

public final class FileDownloader {

    /**
     * Starts the download, then waits for it on a separate thread so the caller is not blocked.
     */
    public static void downloadAsync(String owner, String url, String path, Runnable completeCallback) {
        PowerManager powerManager = (PowerManager) UnityPlayer.currentActivity.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, owner);

        // A 10-minute timeout (600000 ms) caps the wake lock in case release is never reached.
        wakeLock.acquire(10 * 60 * 1000L);

        DownloadTask downloadTask = new DownloadTask(path, UnityListener.getInstance());

        Future<String> downloadFuture = downloadTask.download(url);

        new Thread(() -> {
            try {
                // The future yields the url only on success; a failure's message, or null for a
                // cancelled download, is logged by the catch and the callback does not run.
                String result = downloadFuture.get();
                if (!url.equals(result)) throw new IOException("Download failed: " + result);
                DebugLog.e("Download completed. Setting data source to mediaPlayer...");

                if (completeCallback != null) {
                    completeCallback.run();
                }

            } catch (Exception e) {
                DebugLog.e(e.getMessage());

            } finally {
                // The lock is no longer held once its timeout has passed.
                if (wakeLock.isHeld()) wakeLock.release();
            }
        }).start();
    }
}
