/*
 * Stores a media item's metadata as JSON in Unity PlayerPrefs under a key derived from its URL,
 * and converts strings to and from UTF-8 URL encoding.
 */
package com.bradefen.media.common.metadata;

import android.content.Context;

import com.bradefen.media.common.models.MediaItemInfo;
import com.bradefen.media.common.utils.DebugLog;
import com.bradefen.tools.unity.PlayerPrefs;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class MediaMetadataJsonWriter {

    /**
     * A null item is logged and skipped. The key is "metadata_" plus the URL-encoded url, so "a
     * b.mp3" gives "metadata_a+b.mp3". The value is MediaItemInfo.toJson, which includes Base64
     * artwork when there is any.
     */
    public static void WriteMetadataToJson(Context context, MediaItemInfo metadata) {
        DebugLog.d("Writing metadata to JSON...");
        if (metadata == null) {
            DebugLog.e("Metadata is null. Cannot write to JSON.");
            return;
        }

        String encodedUri = encodeUri(metadata.url);
        String key = "metadata_" + encodedUri;
        String metaDataJson = metadata.toJson();
        DebugLog.d("Metadata JSON: " + metaDataJson);
        PlayerPrefs.SetString(context, key, metaDataJson);
    }

    /**
     * On any exception, including a null input, this prints to stderr and returns the input
     * unchanged.
     */
    public static String encodeUri(String uri) {
        try {
            return URLEncoder.encode(uri, StandardCharsets.UTF_8.toString());
        } catch (Exception e) {
            System.err.println("Error encoding URI: " + e.getMessage());
            return uri;
        }
    }

    /**
     * Turns "+" back into a space, so "My+Song" becomes "My Song". On failure it falls back to the
     * input, as encodeUri does.
     */
    public static String decodeUri(String uri) {
        try {
            return URLDecoder.decode(uri, StandardCharsets.UTF_8.toString());
        } catch (Exception e) {
            System.err.println("Error decoding URI: " + e.getMessage());
            return uri;
        }
    }
}
