/*
 * Tests two download helpers. The first is ChapterFetcher's asynchronous copy of a URL's first
 * bytes into a file, run against the local HTTP server from UnityHost.serve, with the outcome
 * passed back through a callback. The second is Downloader's enqueueing of a DownloadManager
 * request, checked through Robolectric's shadow of the manager.
 */
package com.ralvatix;

import static example.UnityHost.serve;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import com.ralvatix.chapters.ChapterFetcher;
import com.ralvatix.downloader.Downloader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RalvatixLibrariesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Turns the callback into a CompletableFuture and returns "success pathOrError". It waits at
     * most 10 s, so a callback that never arrives fails the test with a timeout instead of
     * hanging.
     */
    private static String fetch(String url, int maxBytes, String path) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        ChapterFetcher.fetchHeaderToFileAsync(url, maxBytes, path,
                (pathOrError, success) -> result.complete(success + " " + pathOrError));
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void chapterFetcherWritesTheFirstBytesOrCallsBackWithTheError() throws Exception {
        byte[] body = new byte[30000];
        // Each byte holds its index modulo 256, so the comparison catches bytes out of order and
        // not just a wrong length.
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        String url = serve("/book/audio.m4b", body);
        File out = new File(tmp.getRoot(), "header.bin");

        // With maxBytes 10000 from a 30000-byte body, the file holds exactly the first 10000
        // bytes, and the callback gets true with the path.
        assertEquals("true " + out.getPath(), fetch(url, 10000, out.getPath()));
        assertArrayEquals(Arrays.copyOf(body, 10000), Files.readAllBytes(out.toPath()));

        String missing = url.replace("audio.m4b", "none.m4b");
        // On a 404 the callback gets false and a message with the status and URL in place of a
        // path.
        assertEquals("false HTTP 404 für " + missing, fetch(missing, 10000, out.getPath()));
    }

    @Test
    public void downloaderEnqueuesIntoTheExternalFilesDir() {
        Application app = RuntimeEnvironment.getApplication();
        // Nothing is fetched here; the test inspects only the single queued request, its source
        // URI and its destination in the external files dir.
        Downloader.download(app, "https://example.invalid/files/a.mp3", "a.mp3");

        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(Uri.fromFile(new File(app.getExternalFilesDir(null), "a.mp3")), shadowOf(request).getDestination());
        assertEquals(Uri.parse("https://example.invalid/files/a.mp3"), shadowOf(request).getUri());
    }
}
