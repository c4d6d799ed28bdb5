package com.bradefen.media.common.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Pauses playback, as a focus loss does, when the headset is unplugged or audio becomes noisy.
 */
public class AudioOutputChangeReceiver extends BroadcastReceiver {
    private final AudioFocusChangeManager audioFocusChangeManager;

    public AudioOutputChangeReceiver(AudioFocusChangeManager audioFocusChangeManager) {
        this.audioFocusChangeManager = audioFocusChangeManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The sticky headset state delivered at registration is not an unplug.
        boolean unplugged = Intent.ACTION_HEADSET_PLUG.equals(action)
                && !isInitialStickyBroadcast()
                && intent.getIntExtra("state", -1) == 0;
        if (unplugged || AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            audioFocusChangeManager.dispatch(1);
            // Playback paused for the output change is not resumed by a later focus gain.
            audioFocusChangeManager.wasPlaying = false;
        }
    }
}
