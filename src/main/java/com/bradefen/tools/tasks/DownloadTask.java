/*
 * Downloads one URL into the app's external files directory on a background thread, holding a
 * partial wake lock capped at ten minutes. download() acquires the lock and runs doInBackground,
 * which streams the response to disk, posts percentage progress and returns either the file path
 * or a string starting with "Error". The completion stage passes that result to the listener on
 * the main thread and releases the lock. cancelDownload() sets a flag that the read loop polls.
 */
package com.bradefen.tools.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadTask {

    private static final String TAG = "DownloadTask";

    /**
     * Single worker thread for doInBackground; doInBackground's finally block shuts it down once
     * the first download ends.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private final DownloadListener downloadListener;
    /**
     * Held weakly so a pending download does not keep an Activity alive; getContext falls back
     * when it has been cleared.
     */
    private final WeakReference<Context> contextRef;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Written by cancelDownload on the caller's thread and read by the loop on the executor
     * thread, hence volatile.
     */
    private volatile boolean cancelled = false;

    // Constructor that accepts the context
    public DownloadTask(Context context, DownloadListener listener) {
        this.contextRef = new WeakReference<>(context);
        this.downloadListener = listener;
    }

    private Context getContext() {
        Context context = contextRef.get();

        if (context == null) {
            // Fallback when the referenced context was collected: the application context of
            // Unity's current activity. If neither exists, null is returned and callers stop.
            if (UnityPlayer.currentActivity != null) {
                context = UnityPlayer.currentActivity.getApplicationContext();
                Log.d(TAG, "Context has been restored from UnityPlayer.currentActivity");
            } else {
                Log.e(TAG, "Context has been lost");
            }
        }
        return context;
    }

    public void download(String fileUrl, String folderName) {
        Context context = getContext();
        if (context == null) return;

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        // Released when the download completes, fails or is cancelled; the timeout only bounds it.
        mWakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);

        // Download on the background executor, deliver the result on the main thread
        CompletableFuture.supplyAsync(() -> doInBackground(fileUrl, folderName), executorService)
            .whenComplete((result, throwable) -> {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    // Success and failure share one String channel: any result starting with
                    // "Error" is a failure. When throwable is set, result is null, and the ||
                    // short-circuit keeps it from being dereferenced.
                    if (throwable != null || result.startsWith("Error")) {
                        downloadListener.onDownloadError(throwable != null ? throwable.getMessage() : result);
                        // cancelDownload has already released the lock of a cancelled download.
                        if (mWakeLock.isHeld()) mWakeLock.release();
                    } else {
                        downloadListener.onDownloadComplete(result);
                        mWakeLock.release();
                    }
                });
            });
    }

    public void cancelDownload() {
        cancelled = true;
        // No lock is held before download() or after the download has ended.
        if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
    }

    private boolean isCancelled() {
        return cancelled;
    }

    protected String doInBackground(String fileUrl, String folderName) {
        Context context = getContext();
        if (context == null) {
            return "Error: Context is not available";
        }

        // Takes the text after the last '/', e.g. ".../files/pack.zip" gives "pack.zip"; with no
        // slash, lastIndexOf returns -1 and the whole URL is used.
        String fileName = fileUrl.substring(fileUrl.lastIndexOf('/') + 1);

        String filePath;
        if (folderName != null && !folderName.isEmpty()) {
            // The folder is not created here; if it is absent, FileOutputStream throws
            // FileNotFoundException, which the IOException handler turns into an error result.
            filePath = context.getExternalFilesDir(null) + "/" + folderName + "/" + fileName;
        } else {
            filePath = context.getExternalFilesDir(null) + "/" + fileName;
        }

        HttpURLConnection connection = null;
        try {
            URL url = new URL(fileUrl);
            connection = (HttpURLConnection) url.openConnection();
            // Is -1 when the server sends no length, and the loop then skips progress reporting
            // entirely.
            int totalLength = connection.getContentLength();

            try (InputStream inputStream = connection.getInputStream();
                 FileOutputStream outputStream = new FileOutputStream(filePath)) {

                byte[] buffer = new byte[4096];
                long totalBytesRead = 0;
                int bytesRead;
                int lastProgress = 0;

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    // Checked after each read and before that chunk is written; returning here
                    // closes both streams through try-with-resources.
                    if (isCancelled()) {
                        return "Error: Download cancelled";
                    }

                    totalBytesRead += bytesRead;

                    // Progress reporting
                    if (totalLength > 0) {
                        // Long arithmetic keeps totalBytesRead * 100 from overflowing an int; e.g.
                        // 2,500 of 10,000 bytes gives 25. A value is posted only when the whole
                        // percentage changes.
                        int progress = (int) ((totalBytesRead * 100) / totalLength);

                        if (progress != lastProgress) {
                            reportProgress(progress);
                            lastProgress = progress;
                        }
                    }

                    outputStream.write(buffer, 0, bytesRead);

                }
                return filePath;
            }
        } catch (IOException e) {
            Log.e(TAG, "Error during download", e);
            return "Error: Download failed: " + e.getMessage();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Runs after every outcome, including the cancelled return, so the executor accepts no
            // further tasks.
            executorService.shutdownNow();
        }
    }

    private void reportProgress(final int progress) {
        // Reads contextRef directly, without getContext's Unity fallback, so progress is dropped
        // once the original context is collected.
        Context context = contextRef.get();
        Handler handler = new Handler(Looper.getMainLooper());

        if (context != null) {
            handler.post(() -> downloadListener.onDownloadProgress(progress));
        } else {
            Log.e(TAG, "Context is not available to report progress.");
        }
    }

    /**
     * Each callback runs on the main thread through a Handler on the main looper.
     */
    public interface DownloadListener {
        void onDownloadComplete(String filePath);

        void onDownloadError(String errorMessage);

        void onDownloadProgress(int progress);
    }

}
