/*
 * Turns Base64 text holding gzip data back into a UTF-8 string, returning null on empty input or
 * on any decoding failure.
 */
package com.bradefen.media.common.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class GZIPTextDecompressor {
    public static String decompress(String compressedString) {
        if (compressedString == null || compressedString.isEmpty()) {
            return null;
        }

        try {
            // Bad Base64, or data without a gzip header, throws here or on the next line and ends
            // in the catch, so callers get null just as for empty input.
            byte[] compressedBytes = Base64.decode(compressedString, Base64.DEFAULT);
            try (InputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(compressedBytes))) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = gzipInputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                // The whole output is buffered in memory before it is decoded as UTF-8.
                return outputStream.toString("UTF-8");
            }
        } catch (Exception e) {
            DebugLog.e("Decompressor: Error decompressing string: " + e.getMessage());
            return null;
        }
    }
}
