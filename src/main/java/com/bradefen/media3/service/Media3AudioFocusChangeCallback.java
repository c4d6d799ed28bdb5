/*
 * Pauses, mutes, lowers or restores the Media3 player on audio focus changes. The prior volume and
 * playing flag are kept on the shared manager so a later change can restore them.
 */
package com.bradefen.media3.service;

import com.bradefen.media.common.service.AudioFocusChangeManager;
import com.bradefen.media.common.utils.DebugLog;
import com.bradefen.media3.Media3;

public class Media3AudioFocusChangeCallback implements AudioFocusChangeManager.AudioFocusChangeCallback {
	@Override
	public void onAudioFocusChanged(int focusChange, AudioFocusChangeManager manager) {
		Media3 media3 = Media3.getInstance();
		// Without the singleton there is no player to act on, so the change is only logged.
		if (media3 == null) {
			DebugLog.e("Media3AudioFocusChangeCallback: Media3 instance is null");
			return;
		}

		switch (focusChange) {
			case 2:
				// Resume playback if it was interrupted
				if (manager.wasPlaying) {
					media3.setVolume(manager.prevVolume);
					media3.play();
				}
				break;
			// Playing state and volume are saved before pausing, so the resume case restores both.
			case 1:
				manager.wasPlaying = media3.isPlaying();
				manager.prevVolume = media3.getVolume();
				media3.pause();
				break;
			// Mutes without pausing; wasPlaying keeps its earlier value.
			case 3:
				manager.prevVolume = media3.getVolume();
				media3.setVolume(0f);
				break;
			case 4:
				// Lower the volume temporarily
				manager.prevVolume = media3.getVolume();
				media3.setVolume(0.2f);
				break;
			case 5:
				// Restore the volume from before the duck or pause
				media3.setVolume(manager.prevVolume);
				break;
		}
	}
}
