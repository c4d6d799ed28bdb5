/*
 * Describes one playlist track: its identity and position, tags, source location and artwork.
 * fromJson builds an item from compressed JSON text and decodes the artwork into a bitmap from
 * Base64, an APK asset or a file. When retrieveMetadata is set, it also fills the tags from the
 * media itself and saves them to PlayerPrefs through MediaMetadataJsonWriter. toJson writes a
 * different, capitalized key set, so its output is not input for fromJson.
 */
package com.bradefen.media.common.models;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.bradefen.media.common.consts.ImageType;
import com.bradefen.media.common.metadata.MediaMetadataJsonWriter;
import com.bradefen.media.common.metadata.MediaMetadataRetriever;
import com.bradefen.media.common.utils.DebugLog;
import com.bradefen.media.common.utils.GZIPTextDecompressor;
import com.bradefen.media.common.utils.JsonObjectUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;

public class MediaItemInfo {
    /**
     * The KEY_ constants name the lowercase camelCase fields that fromJson reads; toJson uses its
     * own capitalized names.
     */
    private final static String KEY_MEDIA_ID = "mediaId";
    private final static String KEY_INDEX = "index";
    private final static String KEY_PLAYLIST_INDEX = "playlistIndex";
    private final static String KEY_RETRIEVE_METADATA = "retrieveMetadata";
    private final static String KEY_ALBUM_TITLE = "albumTitle";
    private final static String KEY_ALBUM_ARTIST = "albumArtist";
    private final static String KEY_TITLE = "title";
    private final static String KEY_ARTIST = "artist";
    private final static String KEY_GENRE = "genre";
    private final static String KEY_DATE = "date";
    private final static String KEY_DURATION = "duration";
    private final static String KEY_URI_TYPE = "uriType";
    private final static String KEY_FULL_PATH = "fullPath";
    private final static String KEY_URL = "url";

    public String mediaId;
    public int index;
    public int playlistIndex;
    /**
     * When true, fromJson replaces the tags with those read from the media source and persists
     * them.
     */
    public boolean retrieveMetadata = false;

    public String albumTitle;
    public String albumArtist;
    public String title;
    public String artist;
    public String genre;
    public String date;
    public long duration;

    /**
     * Compared against UriType constants: StreamingAssets opens url as an APK asset, and any other
     * value passes url to the retriever as a URI string.
     */
    public int uriType;
    public String fullPath;
    public String url;

    /**
     * Null when fromJson found no artwork type or could not decode a bitmap.
     */
    public ArtworkInfo artworkInfo;

    /**
     * Returns only the decoded bitmap, so artwork that has bytes alone, as from the retriever,
     * yields null here while getArtworkData returns those bytes.
     */
    public Bitmap getArtwork(){
        if (artworkInfo != null) {
            return artworkInfo.bitmap;
        }
        return null;
    }

    public byte[] getArtworkData(){
        if (artworkInfo != null) {
            return artworkInfo.getData();
        }

        return null;
    }

    /**
     * All other fields keep Java defaults: null strings, zero duration, uriType 0, no artwork and
     * retrieveMetadata false.
     */
    public static MediaItemInfo createDefault(int audioIndex) {
        MediaItemInfo mediaItemInfo = new MediaItemInfo();
        mediaItemInfo.index = audioIndex;
        mediaItemInfo.playlistIndex = 0;
        return mediaItemInfo;
    }

    /**
     * Duration is written as a number. Artwork is added only when getBase64 yields non-empty text,
     * which may first encode and cache bytes from the retriever.
     */
    public String toJson() {
        JsonObject json = new JsonObject();

        json.addProperty("MediaId", mediaId);
        json.addProperty("Album", albumTitle);
        json.addProperty("AlbumArtist", albumArtist);
        json.addProperty("Title", title);
        json.addProperty("Artist", artist);
        json.addProperty("Genre", genre);
        json.addProperty("ReleaseDate", date);
        json.addProperty("Duration", duration);

        if (artworkInfo != null) {
            String artworkData = artworkInfo.getBase64();

            if (artworkData != null && !artworkData.isEmpty()) {
                json.addProperty("ArtworkBase64", artworkData);
            }
        }

        return json.toString();
    }

    /**
     * The argument is decompressed by GZIPTextDecompressor, and a null result is logged and
     * returns null. A parsed item always passes through retrieveMetadataIfNeeded before it is
     * returned.
     */
    public static MediaItemInfo fromJson(int audioIndex, String base64) {
        String json = GZIPTextDecompressor.decompress(base64);

        if(json == null){
            DebugLog.e("Failed to decompress media item for track ID: " + audioIndex);
            return null;
        }

        Gson gson = new Gson();
        JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
        MediaItemInfo mediaItemInfo = new MediaItemInfo();

        mediaItemInfo.mediaId = JsonObjectUtil.getString(KEY_MEDIA_ID, jsonObject);
        DebugLog.e("Creating media item for track ID: " + audioIndex + ", mediaId: " + mediaItemInfo.mediaId);
        mediaItemInfo.index = JsonObjectUtil.getInt(KEY_INDEX, jsonObject);
        mediaItemInfo.playlistIndex = JsonObjectUtil.getInt(KEY_PLAYLIST_INDEX, jsonObject);
        mediaItemInfo.retrieveMetadata = JsonObjectUtil.getBoolean(KEY_RETRIEVE_METADATA, jsonObject);
        mediaItemInfo.albumTitle = JsonObjectUtil.getString(KEY_ALBUM_TITLE, jsonObject);
        mediaItemInfo.albumArtist = JsonObjectUtil.getString(KEY_ALBUM_ARTIST, jsonObject);
        mediaItemInfo.title = JsonObjectUtil.getString(KEY_TITLE, jsonObject);
        mediaItemInfo.artist = JsonObjectUtil.getString(KEY_ARTIST, jsonObject);
        mediaItemInfo.genre = JsonObjectUtil.getString(KEY_GENRE, jsonObject);
        mediaItemInfo.date = JsonObjectUtil.getString(KEY_DATE, jsonObject);
        mediaItemInfo.duration = JsonObjectUtil.getLong(KEY_DURATION, jsonObject);

        mediaItemInfo.uriType = JsonObjectUtil.getInt(KEY_URI_TYPE, jsonObject);
        mediaItemInfo.fullPath = JsonObjectUtil.getString(KEY_FULL_PATH, jsonObject);
        DebugLog.e("Media item fullPath: " + mediaItemInfo.fullPath);
        mediaItemInfo.url = JsonObjectUtil.getString(KEY_URL, jsonObject);

        // A value of -1 means no artwork. Any other type builds an ArtworkInfo, but it is kept
        // only when a bitmap is decoded, so an unknown type or an unreadable image leaves
        // artworkInfo null.
        int artworkImageType = JsonObjectUtil.getInt("artworkImageType", jsonObject);

        if(artworkImageType != -1){
            ArtworkInfo artworkInfo = new ArtworkInfo();
            artworkInfo.imageType = artworkImageType;
            artworkInfo.base64 = JsonObjectUtil.getString("artworkBase64", jsonObject);
            artworkInfo.streamingAssetsPath = JsonObjectUtil.getString("artworkStreamingAssetsPath", jsonObject);
            artworkInfo.persistentDataPath = JsonObjectUtil.getString("artworkPersistentDataPath", jsonObject);

            Bitmap artworkBitmap = null;

            // Any other image type yields no bitmap.
            if(artworkInfo.imageType == ImageType.Base64){
                if(artworkInfo.base64 != null && !artworkInfo.base64.isEmpty()){
                    byte[] artworkData = Base64.decode(artworkInfo.base64, Base64.DEFAULT);
                    if(artworkData != null){
                        artworkBitmap = createBitmapFromData(artworkData);
                    }
                }
            }
            else if(artworkInfo.imageType == ImageType.StreamingAssets){
                artworkBitmap = createBitmapFromStreamingAssets(artworkInfo.streamingAssetsPath);
            }
            else if(artworkInfo.imageType == ImageType.PersistentDataPath){
                artworkBitmap = createBitmapFromPersistentDataPath(artworkInfo.persistentDataPath);
            }

            if(artworkBitmap != null){
                artworkInfo.bitmap = artworkBitmap;
                mediaItemInfo.artworkInfo = artworkInfo;
            }
        }

        DebugLog.d("Media item created for track ID: " + audioIndex);

        return retrieveMetadataIfNeeded(audioIndex, mediaItemInfo);
    }

    /**
     * decodeByteArray returns null for bytes it cannot decode, and the artwork is then dropped.
     */
    private static Bitmap createBitmapFromData(byte[] artworkData) {
        if (artworkData == null) {
            return null;
        }

        return BitmapFactory.decodeByteArray(artworkData, 0, artworkData.length);
    }

    private static Bitmap createBitmapFromStreamingAssets(String streamingAssetsPath) {
        if(streamingAssetsPath == null || streamingAssetsPath.isEmpty()){
            return null;
        }

        AssetManager assetManager = UnityPlayer.currentActivity.getAssets();

        try (InputStream inputStream = assetManager.open(streamingAssetsPath.replaceFirst(".*!/assets/", ""))) {
            return BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            DebugLog.e("Error loading image from StreamingAssets", e);
            return null;
        }
    }

    /**
     * decodeFile reads the path directly and returns null when the file is missing or is not an
     * image.
     */
    private static Bitmap createBitmapFromPersistentDataPath(String persistentDataPath) {
        if(persistentDataPath == null || persistentDataPath.isEmpty()){
            return null;
        }

        try{
            return BitmapFactory.decodeFile(persistentDataPath);
        } catch (Exception e) {
            DebugLog.e("Error loading image from PersistentDataPath", e);
            return null;
        }
    }

    /**
     * With the flag off, the item is returned untouched. With it on, tags are read from the media
     * and the result is saved under "metadata_" plus the encoded URL, both on the calling thread
     * for each such item.
     */
    private static MediaItemInfo retrieveMetadataIfNeeded(int audioIndex, MediaItemInfo mediaItemInfo) {
        if (mediaItemInfo == null) {
            DebugLog.e("Metadata is null for track ID: " + audioIndex + ". Creating default mediaItem.");
            return MediaItemInfo.createDefault(audioIndex);
        }

        if (!mediaItemInfo.retrieveMetadata) {
            return mediaItemInfo;
        }

        // Retrieval may return a different object, so the item saved and returned is the one the
        // retriever gave back.
        mediaItemInfo = MediaMetadataRetriever.retrieveMetadata(audioIndex, mediaItemInfo);
        MediaMetadataJsonWriter.WriteMetadataToJson(UnityPlayer.currentActivity, mediaItemInfo);
        return mediaItemInfo;
    }
}
