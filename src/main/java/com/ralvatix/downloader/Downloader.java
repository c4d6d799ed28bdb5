/*
 * Hands a URL to the system DownloadManager, which saves it as fileName in the app's external
 * files directory and shows a notification while running and after completion. The method returns
 * right after enqueueing and reports no result back.
 */
package com.ralvatix.downloader;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import java.io.File;

public class Downloader {
    public static void download(Context context, String url, String fileName) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setTitle("Lade herunter: " + fileName);

        File dir = context.getExternalFilesDir(null); // App-eigener Speicher
        request.setDestinationUri(Uri.fromFile(new File(dir, fileName)));

        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
    }
}
