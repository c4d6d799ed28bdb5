/*
 * Sends player events to a Unity GameObject through UnitySendMessage, holding them back while
 * there is no Unity activity or the app is in the background. Each public callback maps a player
 * change to a method name and message, and sendOrQueue either sends it at once or queues it under
 * a key. A main-looper handler retries every 200 ms and flushes the queue in order once sending is
 * possible. The singleton, its queue and the retry flag are shared by all callers.
 */
package com.bradefen.media.common.models;

import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.Player;

import com.bradefen.media.common.consts.UnityMediaEvents;
import com.bradefen.media.common.settings.NativeMediaPlayerStates;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

public final class UnityListener {
    private static final Gson gson = new Gson();

    /**
     * The delay between checks while sending is blocked; retries continue at this interval until
     * sending is possible.
     */
    private static final long RETRY_INTERVAL_MS = 200;
    /**
     * The cap on queued events; when a new key arrives with this many queued, the oldest is
     * dropped.
     */
    private static final int MAX_QUEUE = 200;

    private static UnityListener instance;

    /**
     * The GameObject name that every message targets. It is copied from
     * NativeMediaPlayerStates.listenerName when the singleton is created, so later changes to that
     * name are not seen.
     */
    private String id;
    private final Handler m_Handler;
    private final Deque<PendingEvent> m_Queue;
    /**
     * Keeps at most one flush callback posted at a time.
     */
    private boolean m_RetryScheduled;

    /**
     * key names the kind of state an event reports, so a newer event can replace an older queued
     * one. method and payload go to UnitySendMessage unchanged.
     */
    private static final class PendingEvent {
        final String key;
        final String method;
        final String payload;

        PendingEvent(String key, String method, String payload) {
            this.key = key;
            this.method = method;
            this.payload = payload;
        }
    }

    public UnityListener() {
        m_Handler = new Handler(Looper.getMainLooper());
        m_Queue = new ArrayDeque<>();
    }

    /**
     * Created lazily on the first call; its handler is bound to the main looper whichever thread
     * creates it.
     */
    public static UnityListener getInstance() {
        if (instance == null) {
            instance = new UnityListener();
            instance.id = NativeMediaPlayerStates.listenerName;
        }
        return instance;
    }

    /**
     * Queuing first removes any event with the same key, so only the latest value per key
     * survives. For example, volume 0.5 then 0.8 in the background leaves just 0.8. Because
     * removal comes first, the cap drops an event only when a new key arrives with 200 already
     * queued.
     */
    private void sendOrQueue(String key, String method, String data) {
        if (!isInvalidState()) {
            UnityPlayer.UnitySendMessage(id, method, data);
            return;
        }

        removeByKey(key);

        if (m_Queue.size() >= MAX_QUEUE) {
            m_Queue.pollFirst();
        }

        m_Queue.addLast(new PendingEvent(key, method, data));
        scheduleRetry();
    }

    private void removeByKey(String key) {
        Iterator<PendingEvent> it = m_Queue.iterator();
        while (it.hasNext()) {
            if (key.equals(it.next().key)) {
                it.remove();
            }
        }
    }

    private void scheduleRetry() {
        if (m_RetryScheduled) return;

        m_RetryScheduled = true;
        // The callback runs on the main thread.
        m_Handler.postDelayed(this::flushIfPossible, RETRY_INTERVAL_MS);
    }

    private void flushIfPossible() {
        // The flag is cleared first so that a still-blocked state can post the next retry.
        m_RetryScheduled = false;

        if (isInvalidState()) {
            scheduleRetry();
            return;
        }

        // Events go out in queue order; an event that replaced an older one sits at the back, not
        // where the first one was.
        while (!m_Queue.isEmpty()) {
            PendingEvent e = m_Queue.pollFirst();
            if (e == null) continue;

            UnityPlayer.UnitySendMessage(
                    id,
                    e.method,
                    e.payload
            );
        }
    }

    /**
     * Sending is blocked while no Unity activity exists or NativeMediaPlayerStates reports the app
     * in the background.
     */
    private boolean isInvalidState() {
        return UnityPlayer.currentActivity == null
                || NativeMediaPlayerStates.getInBackground();
    }

    // ---------------- Public API ----------------

    public void onInit() {
        // isInit is set before the message, even when the message is only queued.
        NativeMediaPlayerStates.isInit = true;
        sendOrQueue("INIT", UnityMediaEvents.MESSAGE, UnityMediaEvents.ON_INIT);
    }

    public void onPlayerError(String error) {
        // The key includes System.nanoTime, so each error normally gets its own key and stays
        // queued until it is sent or pushed out by the cap.
        sendOrQueue(
                "ERROR_" + System.nanoTime(),
                UnityMediaEvents.ERROR,
                error
        );
    }

    public void onVolumeChanged(float volume) {
        sendOrQueue(
                "VOLUME",
                UnityMediaEvents.VOLUME_CHANGED,
                String.valueOf(volume)
        );
    }

    public void onMediaItemTransition(String mediaId) {
        sendOrQueue(
                "TRANSITION",
                UnityMediaEvents.TRANSITION,
                mediaId
        );
    }

    public void onDownloadProgress(String downloadProgress, int percent) {
        // Progress updates are dropped rather than queued while sending is blocked.
        if (isInvalidState()) return;

        UnityPlayer.UnitySendMessage(
                id,
                UnityMediaEvents.DOWNLOAD_PROGRESS,
                downloadProgress + "_" + percent
        );
    }

    public void onPlaybackStateChanged(int playbackState) {
        // Playback state, playing, loading, repeat and shuffle share the MESSAGE method but use
        // separate keys, so each keeps its own latest value in the queue.
        sendOrQueue(
                "PLAYBACK_STATE",
                UnityMediaEvents.MESSAGE,
                getPlaybackStateMessage(playbackState)
        );
    }

    public void onIsPlayingChanged(boolean isPlaying) {
        sendOrQueue(
                "IS_PLAYING",
                UnityMediaEvents.MESSAGE,
                isPlaying
                        ? UnityMediaEvents.ON_IS_PLAYING_CHANGED_TRUE
                        : UnityMediaEvents.ON_IS_PLAYING_CHANGED_FALSE
        );
    }

    public void onIsLoadingChanged(boolean isLoading) {
        sendOrQueue(
                "IS_LOADING",
                UnityMediaEvents.MESSAGE,
                isLoading
                        ? UnityMediaEvents.ON_IS_LOADING_CHANGED_TRUE
                        : UnityMediaEvents.ON_IS_LOADING_CHANGED_FALSE
        );
    }

    public void onRepeatModeChanged(int repeatMode) {
        sendOrQueue(
                "REPEAT_MODE",
                UnityMediaEvents.MESSAGE,
                getRepeatModeMessage(repeatMode)
        );
    }

    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        sendOrQueue(
                "SHUFFLE_MODE",
                UnityMediaEvents.MESSAGE,
                shuffleModeEnabled
                        ? UnityMediaEvents.ON_SHUFFLE_MODE_CHANGED_TRUE
                        : UnityMediaEvents.ON_SHUFFLE_MODE_CHANGED_FALSE
        );
    }

    public void onPlaylistLoaded() {
        sendOrQueue(
                "PLAYLIST_LOADED",
                UnityMediaEvents.MESSAGE,
                UnityMediaEvents.ON_PLAYLIST_LOADED
        );
    }

    public void onMediaMetadataChanged(MediaMetadataInfo info) {
        // Gson serializes the info object, leaving out null fields under its default settings.
        sendOrQueue(
                "METADATA_CHANGED",
                UnityMediaEvents.METADATA_CHANGED,
                gson.toJson(info)
        );
    }

    // ---------------- Helpers ----------------

    private static String getPlaybackStateMessage(int playbackState) {
        // Any other state sends an empty message.
        switch (playbackState) {
            case Player.STATE_IDLE:
                return UnityMediaEvents.ON_PLAYER_STATE_CHANGED_IDLE;
            case Player.STATE_BUFFERING:
                return UnityMediaEvents.ON_PLAYER_STATE_CHANGED_BUFFERING;
            case Player.STATE_READY:
                return UnityMediaEvents.ON_PLAYER_STATE_CHANGED_READY;
            case Player.STATE_ENDED:
                return UnityMediaEvents.ON_PLAYER_STATE_CHANGED_ENDED;
            default:
                return "";
        }
    }

    /**
     * Maps OFF, ONE and ALL to the _0, _1 and _2 messages; any other mode sends an empty message.
     */
    private static String getRepeatModeMessage(int repeatMode) {
        switch (repeatMode) {
            case Player.REPEAT_MODE_OFF:
                return UnityMediaEvents.ON_REPEAT_MODE_CHANGED_0;
            case Player.REPEAT_MODE_ONE:
                return UnityMediaEvents.ON_REPEAT_MODE_CHANGED_1;
            case Player.REPEAT_MODE_ALL:
                return UnityMediaEvents.ON_REPEAT_MODE_CHANGED_2;
            default:
                return "";
        }
    }
}
