/*
 * Downloads one URL to a fixed file path on a background thread and reports percent progress to a
 * listener while copying. The result is a Future whose string tells the outcome: the URL itself on
 * success, an error text for a non-OK status or an exception, and null if the worker thread was
 * interrupted mid-copy. Callers therefore compare the result with the URL to detect success.
 */
package com.bradefen.media.common.utils;

import android.util.Log;

import com.bradefen.media.common.models.UnityListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DownloadTask {
    private static final String TAG = "DownloadTask";

    private final String downloadPath;
    private final UnityListener listener;

    public DownloadTask(String downloadPath, UnityListener listener) {
        this.downloadPath = downloadPath;
        this.listener = listener;
    }


    /**
     * Only the first URL is used. The task starts as soon as this returns, and each call gets its
     * own single-thread executor.
     */
    public Future<String> download(final String... sUrl) {
        // Use Callable to allow returning values
        Callable<String> downloadCallable = () -> {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // A non-200 status ends the task without throwing and returns the status text
                // instead; the finally block still disconnects.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();

                int fileLength = connection.getContentLength();
                input = connection.getInputStream();

                // The name after the last slash is only used for logging and progress events,
                // while the bytes go to downloadPath. For example, a URL ending in /media/clip.mp4
                // gives clip.mp4.
                int startIndex = sUrl[0].lastIndexOf('/') + 1;
                String fileName = sUrl[0].substring(startIndex);

                Path outputFile = Paths.get(downloadPath);

                // Ensure the directories exist
                Path parentDir = outputFile.getParent();
                if (parentDir != null && !Files.exists(parentDir)) {
                    Files.createDirectories(parentDir);
                }

                Log.w(TAG, "Downloading: " + fileName + " to " + downloadPath);

                output = Files.newOutputStream(outputFile);
                byte[] data = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // Cancelled downloads yield null
                    if (Thread.currentThread().isInterrupted()) {
                        input.close();
                        return null;
                    }

                    // total is a long, so total * 100 cannot overflow for large files; 2,048 of
                    // 4,096 bytes reports 50.
                    total += count;
                    output.write(data, 0, count);
                    // Update download progress; it is skipped when the server sends no length (-1)
                    if (fileLength > 0) listener.onDownloadProgress(fileName, (int) (total * 100 / fileLength));
                }

                // Return the URL after successful completion
                return sUrl[0];
            } catch (Exception e) {
                Log.e(TAG, "Error downloading file: " + sUrl[0], e);
                return e.toString();
            } finally {
                // Close failures are ignored so that disconnect still runs.
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException ignored) {
                }

                if (connection != null) connection.disconnect();
            }
        };

        // Use an ExecutorService for async task execution
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Future<String> future = executorService.submit(downloadCallable);
        // shutdown lets the submitted task finish and lets the executor's thread end afterwards.
        executorService.shutdown();

        return future;
    }
}
