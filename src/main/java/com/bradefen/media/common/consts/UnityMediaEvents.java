/*
 * String constants for media events, in two styles: event keys whose value repeats the constant's
 * own name, and a group whose values share the UnityReceive prefix instead.
 */
package com.bradefen.media.common.consts;

public final class UnityMediaEvents {
    public static final String ON_PLAYLIST_LOADED = "ON_PLAYLIST_LOADED";
    /**
     * Each player state, and each true or false flag below, has its own constant, so the state or
     * flag value is carried in the string itself.
     */
    public static final String ON_PLAYER_STATE_CHANGED_IDLE = "ON_PLAYER_STATE_CHANGED_IDLE";
    public static final String ON_PLAYER_STATE_CHANGED_BUFFERING = "ON_PLAYER_STATE_CHANGED_BUFFERING";
    public static final String ON_PLAYER_STATE_CHANGED_READY = "ON_PLAYER_STATE_CHANGED_READY";
    public static final String ON_PLAYER_STATE_CHANGED_ENDED = "ON_PLAYER_STATE_CHANGED_ENDED";
    public static final String ON_IS_PLAYING_CHANGED_TRUE = "ON_IS_PLAYING_CHANGED_TRUE";
    public static final String ON_IS_PLAYING_CHANGED_FALSE = "ON_IS_PLAYING_CHANGED_FALSE";
    public static final String ON_IS_LOADING_CHANGED_TRUE = "ON_IS_LOADING_CHANGED_TRUE";
    public static final String ON_IS_LOADING_CHANGED_FALSE = "ON_IS_LOADING_CHANGED_FALSE";
    /**
     * Repeat modes appear only as the suffixes 0, 1 and 2; any other mode number has no constant
     * here.
     */
    public static final String ON_REPEAT_MODE_CHANGED_0 = "ON_REPEAT_MODE_CHANGED_0";
    public static final String ON_REPEAT_MODE_CHANGED_1 = "ON_REPEAT_MODE_CHANGED_1";
    public static final String ON_REPEAT_MODE_CHANGED_2 = "ON_REPEAT_MODE_CHANGED_2";
    public static final String ON_SHUFFLE_MODE_CHANGED_FALSE = "ON_SHUFFLE_MODE_CHANGED_FALSE";
    public static final String ON_SHUFFLE_MODE_CHANGED_TRUE = "ON_SHUFFLE_MODE_CHANGED_TRUE";

    /**
     * These values do not repeat their constant names; each begins with UnityReceive.
     */
    public static final String MESSAGE = "UnityReceiveMessage";
    public static final String ERROR = "UnityReceiveError";
    public static final String VOLUME_CHANGED = "UnityReceiveVolumeChanged";
    public static final String DOWNLOAD_PROGRESS = "UnityReceiveDownloadProgress";

    public static final String METADATA_CHANGED = "UnityReceiveMetadataChanged";
    public static final String TRANSITION = "UnityReceiveMediaItemTransition";

    /**
     * ON_INIT follows the event-key style, with the value equal to the name, even though it sits
     * after the UnityReceive group.
     */
    public static final String ON_INIT = "ON_INIT";
}
