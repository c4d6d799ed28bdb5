package com.bradefen.media.common.utils;

import com.bradefen.media.common.models.MediaItemInfo;
import com.bradefen.media.common.models.PlaylistInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers media item JSON one index at a time and passes a PlaylistInfo to the callback once
 * totalMediaItems items have been received.
 */
public class PlaylistInfoFactory {
    private final int _totalMediaItems;
    private final List<MediaItemInfo> _mediaItemInfos;
    private final ConsumerCompat<PlaylistInfo> _onPlaylistCreated;
    private int _receivedCount;

    public PlaylistInfoFactory(int totalMediaItems, ConsumerCompat<PlaylistInfo> onPlaylistCreated) {
        DebugLog.e("Creating playlist factory... totalMediaItems: " + totalMediaItems);
        _totalMediaItems = totalMediaItems;
        _onPlaylistCreated = onPlaylistCreated;
        // The constructor argument only sets capacity; the list starts empty.
        _mediaItemInfos = new ArrayList<>(totalMediaItems);
    }

    public void receiveMediaItemInfoJson(int index, String mediaItemJson) {
        MediaItemInfo mediaItemInfo = MediaItemInfo.fromJson(index, mediaItemJson);
        _receivedCount++;

        if (mediaItemInfo == null) {
            DebugLog.e("Failed to create media item for index: " + index);
        } else {
            // Items may arrive in any order; PlaylistInfo keys them by their own index.
            _mediaItemInfos.add(mediaItemInfo);
        }

        // A failed item still counts as received, so the playlist is created from the others.
        if (_receivedCount == _totalMediaItems) {
            DebugLog.e("All media items received. Creating playlist...");
            PlaylistInfo playlistInfo = new PlaylistInfo(_totalMediaItems, _mediaItemInfos);
            _onPlaylistCreated.accept(playlistInfo);
        }
    }
}
