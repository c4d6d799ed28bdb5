/*
 * Converts playlist descriptions into Media3 MediaItems. The async builder first starts downloads
 * for local files that are missing but have a URL. A new thread then waits for all of them before
 * building one item per entry through buildMediaItem, so any download that succeeded has finished
 * before its file URI is used.
 */
package com.bradefen.media3.utils;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

import com.bradefen.media.common.models.MediaItemInfo;
import com.bradefen.media.common.models.PlaylistInfo;
import com.bradefen.media.common.models.UnityListener;
import com.bradefen.media.common.utils.ConsumerCompat;
import com.bradefen.media.common.utils.DebugLog;
import com.bradefen.media.common.utils.DownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class MediaItemFactory
{
    public static void buildPlaylistAsync(PlaylistInfo playlistInfo, ConsumerCompat<List<MediaItem>> onBuildComplete)
    {
        // For empty input the callback runs at once on the caller's thread; otherwise it runs
        // later on the worker thread, so callers can't rely on either thread.
        if (playlistInfo == null || playlistInfo.mediaItemInfoMap == null || playlistInfo.mediaItemInfoMap.isEmpty())
        {
            DebugLog.e("The input media items for converting the playlist is null or empty.");
            onBuildComplete.accept(null);
            return;
        }

        List<MediaItem> mediaItems = new ArrayList<>();
        List<Future<?>> downloadTasks = new ArrayList<>();

        for (MediaItemInfo mediaItemInfo : playlistInfo.mediaItemInfoMap.values())
        {
            if (mediaItemInfo == null) continue;

            final String fullPath = mediaItemInfo.fullPath;
            final String url = mediaItemInfo.url;

            // Only local entries are checked; a missing local file with no URL is still built
            // below as an item pointing at the absent path.
            if (Media3Uri.isLocal(mediaItemInfo.uriType) && !new File(fullPath).exists())
            {
                if (url != null && !url.isEmpty())
                {
                    DownloadTask task = new DownloadTask(fullPath, UnityListener.getInstance());
                    downloadTasks.add(task.download(url));
                }
                else
                {
                    DebugLog.e("Local file missing and no URL provided.");
                }
            }
        }

        new Thread(() ->
        {
            for (Future<?> task : downloadTasks)
            {
                try
                {
                    task.get(); // wait for completion
                }
                catch (Exception e)
                {
                    // A failed download is only logged; the item is still built with its file URI.
                    DebugLog.e("Failed to download a media item: " + task.toString());
                }
            }

            // Items follow the map's iteration order, and null entries or entries with no usable
            // URI are dropped; if none remain, the callback gets null instead of an empty list.
            for (MediaItemInfo mediaItemInfo : playlistInfo.mediaItemInfoMap.values())
            {
                MediaItem item = buildMediaItem(mediaItemInfo);
                if (item == null) continue;
                mediaItems.add(item);
            }

            onBuildComplete.accept(mediaItems.isEmpty() ? null : mediaItems);
        }).start();
    }

    public static MediaItem buildMediaItem(MediaItemInfo mediaItemInfo)
    {
        if (mediaItemInfo == null) return null;

        // For non-local types this is the raw url, which may be null or empty and then yields no
        // item.
        String resolvedUri = Media3Uri.get(mediaItemInfo.uriType, mediaItemInfo.fullPath, mediaItemInfo.url);
        if (resolvedUri == null || resolvedUri.isEmpty()) return null;

        return new MediaItem.Builder()
            .setUri(resolvedUri)
            .setMediaId(mediaItemInfo.mediaId)
            .setMediaMetadata(new MediaMetadata.Builder()
                .setTitle(mediaItemInfo.title)
                .setArtist(mediaItemInfo.artist)
                .setAlbumTitle(mediaItemInfo.albumTitle)
                .setAlbumArtist(mediaItemInfo.albumArtist)
                .setGenre(mediaItemInfo.genre)
                .setArtworkData(mediaItemInfo.getArtworkData(), MediaMetadata.PICTURE_TYPE_MEDIA)
                .build())
            .build();
    }
}
