/*
 * Holds a playlist as a concurrent map from track index to MediaItemInfo. The constructor fills
 * the map from a list and then tells Unity through UnityListener that the playlist has loaded.
 * Later calls add, insert, look up or remove single items by index. A repeated index replaces the
 * earlier item and logs an error.
 */
package com.bradefen.media.common.models;

import com.bradefen.media.common.utils.DebugLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlaylistInfo {

    /**
     * Taken as given by the caller, not from the list size or the map, and not updated by later
     * adds or removals.
     */
    public int count;
    public Map<Integer, MediaItemInfo> mediaItemInfoMap;

    public PlaylistInfo(int count, List<MediaItemInfo> mediaItemList) {

        // A null or empty list returns before the map is created and before the loaded event is
        // sent, leaving count at 0.
        if( mediaItemList == null || mediaItemList.isEmpty()) {
            DebugLog.e("The input media items for initializing the playlist is null or empty.");
            return;
        }

        DebugLog.d("Creating a new playlist with " + count + " tracks.");

        this.count = count;
        this.mediaItemInfoMap = new ConcurrentHashMap<>();

        // Null items are skipped, and of two items with index 3, the later one is kept.
        for (MediaItemInfo mediaItem : mediaItemList) {
            if (mediaItem == null) {
                DebugLog.e("Failed to add a media item to the playlist: The media item is null.");
                continue;
            }

            int index = mediaItem.index;

            if (mediaItemInfoMap.containsKey(index)) {
                DebugLog.e("A media item with the same index already exists in the playlist: " + index + ". This media item will be replaced.");
            }

            mediaItemInfoMap.put(index, mediaItem);
        }

        UnityListener.getInstance().onPlaylistLoaded();
    }

    public void addMediaItem(MediaItemInfo mediaItem ){
        if (mediaItem == null) {
            DebugLog.e("Failed to add a media item to the playlist: The media item is null.");
            return;
        }

        int index = mediaItem.index;
        if (mediaItemInfoMap.containsKey(index)) {
            DebugLog.e("A media item with the same index already exists in the playlist: " + index + ". This media item will be replaced.");
        }

        mediaItemInfoMap.put(index, mediaItem);
    }

    /**
     * The data passes through MediaItemInfo.fromJson, so decompression, artwork decoding and
     * optional metadata retrieval all run here before the item is stored.
     */
    public void addMediaItem(int index, String data){
        MediaItemInfo mediaItemInfo = MediaItemInfo.fromJson(index, data);

        if (mediaItemInfo == null) {
            DebugLog.e("Failed to create media item for index: " + index);
            return;
        }

        // The key follows the index argument, not the index read from the JSON.
        mediaItemInfo.index = index;
        addMediaItem(mediaItemInfo);
    }

    /**
     * Stores the item under the given index without changing mediaItem.index, so the key and the
     * item's own index can differ.
     */
    public void insertMediaItem(int index, MediaItemInfo mediaItem){
        if (mediaItem == null) {
            DebugLog.e("Failed to insert a media item to the playlist: The media item is null.");
            return;
        }

        if (mediaItemInfoMap.containsKey(index)) {
            DebugLog.e("A media item with the same index already exists in the playlist: " + index + ". This media item will be replaced.");
        }

        mediaItemInfoMap.put(index, mediaItem);
    }

    /**
     * Returns null, with an error logged, for an index not in the map.
     */
    public MediaItemInfo getItem(int trackIndex){
        if(mediaItemInfoMap.containsKey(trackIndex)){
            return mediaItemInfoMap.get(trackIndex);
        } else {
            DebugLog.e("Metadata not found for track ID: " + trackIndex);
            return null;
        }
    }

    public void removeMediaItem(int index) {
        mediaItemInfoMap.remove(index);
    }

    public synchronized boolean isEmpty() {
        return mediaItemInfoMap.isEmpty();
    }

    public void clear() {
        mediaItemInfoMap.clear();
    }
}
