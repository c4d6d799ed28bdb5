/*
 * Mirrors player state into Media3's cache and forwards each change to UnityListener. Nearly all
 * work happens in onEvents, which checks each event flag in a batch and reads values from the
 * player once the batch is complete. onIsPlayingChanged is handled separately and also starts or
 * stops the position ticker. Metadata changes are written back onto the current item through the
 * service. When shuffle is on, the resulting play order is computed by walking the timeline from
 * the current item.
 */
package com.bradefen.media3.service;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.UnstableApi;

import com.bradefen.media.common.models.MediaMetadataInfo;
import com.bradefen.media.common.models.UnityListener;
import com.bradefen.media3.Media3;
import com.bradefen.media3.utils.MediaMetadataMapper;

import java.util.Arrays;

public class PlayerEventListener implements Player.Listener {
	@Override
	public void onIsPlayingChanged(boolean isPlaying) {
		// The cache is updated before Unity is notified, so a Unity callback reading the cache
		// sees the new value.
		Media3.cache().isPlaying = isPlaying;
		UnityListener.getInstance().onIsPlayingChanged(isPlaying);
		if (isPlaying) {
			Media3.getInstance().startPositionTicker();
		} else {
			Media3.getInstance().stopPositionTicker();
		}
	}

	@Override
	public void onVolumeChanged(float volume) {
		// handled in onEvents
	}

	@OptIn(markerClass = UnstableApi.class)
	@Override
	public void onPlayerError(@NonNull PlaybackException error) {
		// handled in onEvents
	}

	@Override
	public void onMediaMetadataChanged(@NonNull MediaMetadata mediaMetadata) {
		// handled in onEvents
	}

	@Override
	public void onEvents(@NonNull Player player, @NonNull Player.Events events) {
		if (events.contains(Player.EVENT_POSITION_DISCONTINUITY)) {
			// Position is cached only on a discontinuity such as a seek or transition; ordinary
			// progress does not raise this event.
			Media3.cache().positionMs = player.getCurrentPosition();
		}

		if (events.contains(Player.EVENT_VOLUME_CHANGED)) {
			float volume = player.getVolume();
			Media3.cache().volume = volume;
			UnityListener.getInstance().onVolumeChanged(volume);
		}

		if (events.contains(Player.EVENT_REPEAT_MODE_CHANGED)) {
			int repeatMode = player.getRepeatMode();
			Media3.cache().repeatMode = repeatMode;
			UnityListener.getInstance().onRepeatModeChanged(repeatMode);
		}

		if (events.contains(Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED)) {
			boolean shuffleModeEnabled = player.getShuffleModeEnabled();
			Media3.cache().shuffleModeEnabled = shuffleModeEnabled;
			UnityListener.getInstance().onShuffleModeEnabledChanged(shuffleModeEnabled);
		}

		if (events.contains(Player.EVENT_MEDIA_METADATA_CHANGED)) {
			MediaMetadata metadata = player.getMediaMetadata();
			// Needs Media3.getInstance().service set, which the service does as the last step of
			// its onCreate.
			Media3.getInstance().service.updateStreamingMetadata(metadata);
			MediaMetadataInfo metadataInfo = MediaMetadataMapper.from(metadata);
			UnityListener.getInstance().onMediaMetadataChanged(metadataInfo);
		}

		if (events.contains(Player.EVENT_PLAYER_ERROR)) {
			// Read at the end of the batch, so the error may already be cleared; only a non-null
			// error reaches Unity.
			PlaybackException error = player.getPlayerError();
			if (error != null) {
				UnityListener.getInstance().onPlayerError(error.getMessage());
			}
		}

		if (events.contains(Player.EVENT_PLAYBACK_STATE_CHANGED)) {
			int state = player.getPlaybackState();
			Media3.cache().playbackState = state;
			// Duration is taken only when ready, since before that getDuration can return
			// C.TIME_UNSET.
			if (state == Player.STATE_READY) {
				Media3.cache().durationMs = player.getDuration();
			}
			UnityListener.getInstance().onPlaybackStateChanged(state);
		}

		if (events.contains(Player.EVENT_IS_LOADING_CHANGED)) {
			// Cache loading state
			Media3.cache().isLoading = player.isLoading();
			UnityListener.getInstance().onIsLoadingChanged(player.isLoading());
		}

		// A transition, a timeline change (items added or removed) and the repeat and shuffle modes
		// can each change the neighbours, the index and the play order, so the cached neighbours,
		// index and shuffle order are refreshed together.
		if (events.containsAny(Player.EVENT_MEDIA_ITEM_TRANSITION, Player.EVENT_TIMELINE_CHANGED,
				Player.EVENT_REPEAT_MODE_CHANGED, Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED)) {
			Media3.cache().hasNextMediaItem = player.hasNextMediaItem();
			Media3.cache().hasPreviousMediaItem = player.hasPreviousMediaItem();
			Media3.cache().currentMediaItemIndex = player.getCurrentMediaItemIndex();
			if (player.getShuffleModeEnabled()) {
				int[] order = buildShuffleOrder(player);
				if (order != null) {
					// Replaces the cached order with a copy; a null result leaves the previous
					// cached order in place.
					Media3.cache().shuffledIndices = Arrays.copyOf(order, order.length);
				}
			} else {
				Media3.cache().shuffledIndices = null; // clear when not shuffling
			}
		}

		if (events.contains(Player.EVENT_MEDIA_ITEM_TRANSITION)) {
			// Refreshed on each transition even if the new item's duration is still C.TIME_UNSET;
			// a later STATE_READY event overwrites it.
			Media3.cache().durationMs = player.getDuration();
			MediaItem currentMediaItem = player.getCurrentMediaItem();
			if (currentMediaItem != null) {
				// Only the mediaId string is sent; a null current item sends nothing.
				UnityListener.getInstance().onMediaItemTransition(currentMediaItem.mediaId);
			}
		}
	}

	/**
	 * Returns the play order starting at the current item, or null for an empty timeline or no
	 * current item. Example: four items with a shuffled order of 3,0,2,1, current item 0 and
	 * repeat off gives [0,2,1]. With REPEAT_MODE_ALL the walk wraps and stops at four entries,
	 * giving [0,2,1,3].
	 */
	private static int[] buildShuffleOrder(Player player) {
		Timeline timeline = player.getCurrentTimeline();
		if (timeline.isEmpty()) return null;

		int windowCount = timeline.getWindowCount();

		int[] scratch = new int[windowCount];
		int idx = 0;

		int next = player.getCurrentMediaItemIndex();
		if (next == C.INDEX_UNSET) return null;

		// Same repeat handling as Player.getNextMediaItemIndex()
		int repeatMode = player.getRepeatMode() == Player.REPEAT_MODE_ONE
				? Player.REPEAT_MODE_OFF
				: player.getRepeatMode();

		// Linear walk capturing "next" indices only
		while (next != C.INDEX_UNSET && idx < windowCount) {
			// idx < windowCount bounds the walk, since under REPEAT_MODE_ALL the order wraps
			// endlessly. REPEAT_MODE_ONE is mapped to OFF above because it would return the same
			// index at every step.
			scratch[idx++] = next;
			next = timeline.getNextWindowIndex(next, repeatMode, player.getShuffleModeEnabled());
		}

		// Trim to actual size to avoid trailing zeros
		if (idx == windowCount) {
			// A full walk returns the scratch array itself; a shorter one is copied into an
			// exact-length array.
			return scratch;
		} else {
			int[] trimmed = new int[idx];
			System.arraycopy(scratch, 0, trimmed, 0, idx);
			return trimmed;
		}
	}

	@Override
	public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {

	}

	/**
	 * Playback state, timeline, repeat, shuffle, discontinuity, loading and transition callbacks
	 * are empty because onEvents reads those changes from the player.
	 */
	@Override
	public void onPlaybackStateChanged(int state) {
	}

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int state) {
	}

	@Override
	public void onTimelineChanged(@NonNull Timeline timeline, int reason) {

	}

	@Override
	public void onTracksChanged(@NonNull Tracks tracks) {

	}

	@Override
	public void onRepeatModeChanged(int repeatMode) {

	}

	@Override
	public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

	}

	@Override
	public void onPositionDiscontinuity(int reason) {
	}

	@Override
	public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition,
	                                    @NonNull Player.PositionInfo newPosition,
	                                    @Player.DiscontinuityReason int reason) {
	}

	@Override
	public void onAvailableCommandsChanged(@NonNull Player.Commands availableCommands) {
	}

	@Override
	public void onIsLoadingChanged(boolean isLoading) {
	}

	@Override
	public void onLoadingChanged(boolean isLoading) {
	}


	@Override
	public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {

	}

}
