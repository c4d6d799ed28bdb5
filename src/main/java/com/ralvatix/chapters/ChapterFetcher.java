/*
 * Downloads at most the first maxBytes bytes of a URL into a local file on a new thread and
 * reports the outcome through a callback. fetchHeaderToFileAsync starts a thread that runs
 * fetchHeaderToFileSync, which returns null on success or an error text, and maps that to
 * onComplete with either the output path and true or the error text and false. The body is
 * buffered in memory before the file is opened, so the file is only written after reading has
 * finished without an exception.
 */
package com.ralvatix.chapters;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ChapterFetcher {

    private static final String TAG = "ChapterFetcher";
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";

    /**
     * Lädt maxBytes Bytes von `urlStr` per HTTP Range-Request
     * und speichert sie in `outputPath`.
     *
     * @param urlStr     URL der Datei
     * @param maxBytes   Höchstzahl zu ladender Bytes
     * @param outputPath Ziel-Dateipfad
     * @param callback   Callback (wird im Hintergrund-Thread aufgerufen)
     */
    public static void fetchHeaderToFileAsync(
            String urlStr,
            int maxBytes,
            String outputPath,
            FetchCallback callback
    ) {
        // A null callback is accepted; the fetch still runs and its outcome is only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = fetchHeaderToFileSync(urlStr, maxBytes, outputPath);
                if (callback != null) {
                    if (error == null) {
                        callback.onComplete(outputPath, true);
                    } else {
                        callback.onComplete(error, false);
                    }
                }
            }
        }, "ChapterFetcherThread").start();
    }

    // -------------------------------------------------------------------------
    // Synchrone Hauptmethode (immer auf Background-Thread aufrufen!)
    // @return null bei Erfolg, Fehlermeldung (String) bei Fehler
    // -------------------------------------------------------------------------
    private static String fetchHeaderToFileSync(String urlStr, int maxBytes, String outputPath) {
        HttpURLConnection conn = null;
        InputStream in = null;

        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();

            // Header setzen
            conn.setRequestProperty("Range", "bytes=0-" + (maxBytes - 1));
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setRequestProperty("Accept", "*/*");
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(15_000);
            conn.setInstanceFollowRedirects(true);

            int responseCode = conn.getResponseCode();

            // Akzeptierte Codes: 200 (ganze Datei) und 206 (Teilinhalt)
            if (responseCode != HttpURLConnection.HTTP_OK
                    && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                return "HTTP " + responseCode + " für " + urlStr;
            }

            in = conn.getInputStream();

            // Bis zu maxBytes lesen & in Datei schreiben
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            int totalRead = 0;

            // A server that ignores Range answers 200 with the whole file, so the loop caps the
            // count itself: with maxBytes 10000 and full 8192-byte reads, the first pass writes
            // 8192 and the second only 1808, then it stops. A read of 0 also ends the loop.
            while ((read = in.read(chunk)) > 0 && totalRead < maxBytes) {
                int toWrite = Math.min(read, maxBytes - totalRead);
                buffer.write(chunk, 0, toWrite);
                totalRead += toWrite;
                if (totalRead >= maxBytes) break;
            }

            byte[] data = buffer.toByteArray();
            // Replaces any existing file at outputPath with the new data.
            FileOutputStream fos = new FileOutputStream(outputPath);
            try {
                fos.write(data);
                fos.flush();
            } finally {
                fos.close();
            }

            Log.i(TAG, "Geladen: " + totalRead + " Bytes → " + outputPath);
            return null; // kein Fehler

        } catch (Exception e) {
            Log.e(TAG, "fetchHeaderToFileSync: " + e.getMessage());
            // The error text combines the exception's simple class name and message, for example a
            // timeout after 15 seconds without a connection or data.
            return e.getClass().getSimpleName() + ": " + e.getMessage();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignore) {
                }
            }
            // Runs on every path, including the early HTTP error return, so the connection is
            // always released.
            if (conn != null) conn.disconnect();
        }
    }

    // -------------------------------------------------------------------------
    // Callback-Interface
    // -------------------------------------------------------------------------
    public interface FetchCallback {
        /**
         * @param filePathOrError  Pfad zur gespeicherten Datei bei Erfolg, Fehlermeldung bei Fehler
         * @param success          true = Erfolg, false = Fehler
         */
        void onComplete(String filePathOrError, boolean success);
    }
}
