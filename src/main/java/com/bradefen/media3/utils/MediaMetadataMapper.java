/*
 * Copies a Media3 MediaMetadata into the plain MediaMetadataInfo model, changing the types that
 * model can't hold. Text fields become Strings, each rating a type label plus a 0..1 value,
 * artwork bytes Base64 text, and extras a string map. The remaining fields are assigned directly.
 */
package com.bradefen.media3.utils;

import android.os.Bundle;
import android.util.Base64;

import androidx.media3.common.HeartRating;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PercentageRating;
import androidx.media3.common.Rating;
import androidx.media3.common.StarRating;

import com.bradefen.media.common.models.MediaMetadataInfo;

import java.util.HashMap;
import java.util.Map;

public final class MediaMetadataMapper
{
    private MediaMetadataMapper()
    {
        // no instances
    }

    /**
     * src must not be null; absent text, URI and extras map to null, while an absent rating or
     * artwork leaves those fields at the new object's initial values.
     */
    public static MediaMetadataInfo from(MediaMetadata src)
    {
        MediaMetadataInfo dst = new MediaMetadataInfo();

        // Common content
        dst.title = cs(src.title);
        dst.artist = cs(src.artist);
        dst.albumTitle = cs(src.albumTitle);
        dst.albumArtist = cs(src.albumArtist);
        dst.displayTitle = cs(src.displayTitle);
        dst.subtitle = cs(src.subtitle);
        dst.description = cs(src.description);
        dst.genre = cs(src.genre);
        dst.compilation = cs(src.compilation);
        dst.station = cs(src.station);
        dst.writer = cs(src.writer);
        dst.composer = cs(src.composer);
        dst.conductor = cs(src.conductor);

        // Ratings (type + numeric 0..1)
        if (src.userRating != null)
        {
            RatingInfo r = toRatingInfo(src.userRating);
            dst.userRatingType = r.type;
            dst.userRatingValue = r.value;
        }
        if (src.overallRating != null)
        {
            RatingInfo r = toRatingInfo(src.overallRating);
            dst.overallRatingType = r.type;
            dst.overallRatingValue = r.value;
        }

        // Artwork (Base64 if byte[] present)
        if (src.artworkData != null && src.artworkData.length > 0)
        {
            // NO_WRAP keeps the encoding free of line breaks so it travels as one string value; an
            // empty array is left unencoded.
            dst.artworkBase64 = Base64.encodeToString(src.artworkData, Base64.NO_WRAP);
        }
        dst.artworkDataType = src.artworkDataType;
        dst.artworkUri = src.artworkUri != null ? src.artworkUri.toString() : null;

        // Track and disc numbers
        dst.trackNumber = src.trackNumber;
        dst.totalTrackCount = src.totalTrackCount;
        dst.discNumber = src.discNumber;
        dst.totalDiscCount = src.totalDiscCount;

        // Playability
        dst.isBrowsable = src.isBrowsable;
        dst.isPlayable = src.isPlayable;

        // Recording and release dates
        dst.recordingYear = src.recordingYear;
        dst.recordingMonth = src.recordingMonth;
        dst.recordingDay = src.recordingDay;
        dst.releaseYear = src.releaseYear;
        dst.releaseMonth = src.releaseMonth;
        dst.releaseDay = src.releaseDay;

        // Media type
        dst.mediaType = src.mediaType;

        // Extras (Bundle -> Map<String, String>)
        dst.extras = bundleToStringMap(src.extras);

        return dst;
    }

    // ---------------------------
    // Helpers
    // ---------------------------

    private static String cs(CharSequence cs)
    {
        return cs != null ? cs.toString() : null;
    }

    private static Map<String, String> bundleToStringMap(Bundle bundle)
    {
        // An empty bundle and one holding only null values both give null rather than an empty
        // map.
        if (bundle == null || bundle.isEmpty()) return null;

        Map<String, String> map = new HashMap<>();
        for (String key : bundle.keySet())
        {
            Object value = bundle.get(key);
            if (value != null)
            {
                // Every value, nested bundles and arrays included, is reduced to its
                // String.valueOf text.
                map.put(key, String.valueOf(value));
            }
        }

        return map.isEmpty() ? null : map;
    }

    /**
     * Holds toRatingInfo's two results; value is boxed so an unrated rating can carry null.
     */
    private static final class RatingInfo
    {
        public String type;
        public Float value;
    }

    /**
     * Maps each rating to a 0..1 scale: a rated heart gives 1, a rated non-heart 0, 3 of 5 stars
     * 0.6, 75 percent 0.75. An unrated rating keeps its type with a null value, and any other
     * Rating subclass reports "unknown".
     */
    private static RatingInfo toRatingInfo(Rating rating)
    {
        RatingInfo info = new RatingInfo();

        if (rating instanceof HeartRating)
        {
            HeartRating r = (HeartRating) rating;
            info.type = "heart";
            info.value = r.isRated() ? (r.isHeart() ? 1f : 0f) : null;
        }
        else if (rating instanceof StarRating)
        {
            StarRating r = (StarRating) rating;
            info.type = "star";
            info.value = r.isRated()
                ? r.getStarRating() / r.getMaxStars()
                : null;
        }
        else if (rating instanceof PercentageRating)
        {
            PercentageRating r = (PercentageRating) rating;
            info.type = "percentage";
            info.value = r.isRated()
                ? r.getPercent() / 100f
                : null;
        }
        else
        {
            info.type = "unknown";
            info.value = null;
        }

        return info;
    }
}
