/*
 * A plain data holder for metadata sent to Unity by UnityListener.onMediaMetadataChanged, which
 * serializes it with Gson. Numeric and flag fields use boxed types, so an unknown value stays null
 * and, under Gson's default settings, is left out of the JSON rather than sent as zero or false.
 * Each date is split into year, month and day.
 */
package com.bradefen.media.common.models;

import java.util.Map;

public class MediaMetadataInfo {

    public String title;
    public String artist;
    public String albumTitle;
    public String albumArtist;
    public String displayTitle;
    public String subtitle;
    public String description;
    public String artworkBase64;
    public String artworkUri;
    public Integer artworkDataType;
    public Integer recordingYear;
    public Integer recordingMonth;
    public Integer recordingDay;
    public Integer releaseYear;
    public Integer releaseMonth;
    public Integer releaseDay;
    public String writer;
    public String composer;
    public String conductor;
    public String genre;
    public String station;
    public String compilation;
    public Integer trackNumber;
    public Integer totalTrackCount;
    public Integer discNumber;
    public Integer totalDiscCount;
    public String userRatingType;
    public Float userRatingValue;
    public String overallRatingType;
    public Float overallRatingValue;
    public Integer mediaType;
    public Boolean isPlayable;
    public Boolean isBrowsable;
    /**
     * Serialized as a nested JSON object of string pairs.
     */
    public Map<String, String> extras;
}
