/*
 * Reads tags and embedded artwork from a media source with Android's MediaMetadataRetriever and
 * copies them into a MediaItemInfo. retrieveMetadata opens the source through setDataSource,
 * either as an APK asset descriptor for StreamingAssets or as a URI string with a header map.
 * extractNMPMetadata then overwrites the tag fields, derives a title from the URL when none is
 * tagged, and attaches the artwork bytes. The native retriever is created and released within one
 * call.
 */
package com.bradefen.media.common.metadata;

import android.content.res.AssetFileDescriptor;

import com.bradefen.media.common.consts.UriType;
import com.bradefen.media.common.models.ArtworkInfo;
import com.bradefen.media.common.models.MediaItemInfo;
import com.bradefen.media.common.utils.DebugLog;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class MediaMetadataRetriever {

    /**
     * Returns the item passed in, filled in place, or a replacement. An exception during setup or
     * extraction is logged, and the item is returned as it stood at that moment, possibly partly
     * filled.
     */
    public static MediaItemInfo retrieveMetadata(int audioIndex, MediaItemInfo mediaItemInfo){
        android.media.MediaMetadataRetriever retriever = null;
        try {
            retriever = new android.media.MediaMetadataRetriever();
            // setDataSource gives null only for a null retriever, and in that case a fresh default
            // item that keeps just audioIndex is returned.
            retriever = setDataSource(retriever, mediaItemInfo.uriType, mediaItemInfo.url);

            if (retriever != null) {
                mediaItemInfo = extractNMPMetadata(retriever, mediaItemInfo);
            } else {
                mediaItemInfo = MediaItemInfo.createDefault(audioIndex);
            }
        } catch (Exception e) {
            DebugLog.e("Error retrieving metadata: ", e);
        } finally {
            // The native retriever is released after a success and after an error alike.
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
        }

        return mediaItemInfo;
    }

    private static android.media.MediaMetadataRetriever setDataSource(
            android.media.MediaMetadataRetriever retriever,
            int uriType,
            String uriString) throws IOException {
        if(retriever == null)
        {
            DebugLog.e("Retriever is null");
            return null;
        }

        // StreamingAssets entries live inside the APK, so they are opened by asset name through
        // the current Unity activity. The descriptor's offset and length mark the entry within the
        // package file, and try-with-resources closes it after setDataSource returns. An
        // IOException from openFd propagates to retrieveMetadata.
        if(uriType == UriType.StreamingAssets)
        {
            try (AssetFileDescriptor afd = UnityPlayer.currentActivity.getAssets().openFd(uriString)) {
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
        }
        else
        {
            // Create and populate the headers map
            Map<String, String> headers = new HashMap<>();
            headers.put("key1", "value1");
            headers.put("key2", "value2");

            // A failed setDataSource on this path is only logged, and the retriever is still
            // returned for extraction.
            try {
                retriever.setDataSource(uriString, headers);
            } catch (Exception e) {
                DebugLog.e("Error setting data source: ", e);
            }
        }

        return retriever;
    }

    private static MediaItemInfo extractNMPMetadata(android.media.MediaMetadataRetriever retriever, MediaItemInfo mediaItemInfo)
    {
        if (retriever == null) {
            return mediaItemInfo;
        }

        if(mediaItemInfo == null){
            mediaItemInfo = new MediaItemInfo();
        }

        // Each tag field is overwritten, with null where the source lacks that tag, so values read
        // earlier from JSON are replaced.
        mediaItemInfo.title = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_TITLE);
        mediaItemInfo.artist = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST);
        mediaItemInfo.albumTitle = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM);
        mediaItemInfo.albumArtist = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        mediaItemInfo.genre = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_GENRE);
        mediaItemInfo.date = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DATE);

        //Gather data from the url if the metadata is not available
        if(mediaItemInfo.title == null || mediaItemInfo.title.isEmpty())
        {
            // With no title tag, the last path segment without its extension becomes the title.
            // For example, ".../My%20Song.mp3" gives "My Song" after decoding.
            // A segment without a dot, e.g. a URL whose only dot is in its host, is kept whole.
            int start = mediaItemInfo.url.lastIndexOf('/') + 1;
            int end = mediaItemInfo.url.lastIndexOf('.');
            mediaItemInfo.title = mediaItemInfo.url.substring(start, end > start ? end : mediaItemInfo.url.length());
            mediaItemInfo.title = MediaMetadataJsonWriter.decodeUri(mediaItemInfo.title);
        }

        // getEmbeddedPicture returns the encoded image bytes or null. An existing ArtworkInfo is
        // reused, keeping its bitmap and paths, and only its data is set; getData prefers these
        // bytes.
        byte[] artworkData = retriever.getEmbeddedPicture();

        if (artworkData != null) {
            if(mediaItemInfo.artworkInfo == null)
            {
                mediaItemInfo.artworkInfo = new ArtworkInfo();
            }

            mediaItemInfo.artworkInfo.data = artworkData;
        }

        return mediaItemInfo;
    }
}
