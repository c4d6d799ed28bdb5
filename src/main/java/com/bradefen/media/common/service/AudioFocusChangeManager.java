package com.bradefen.media.common.service;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import com.bradefen.media.common.settings.AudioAttributeSettings;
import com.bradefen.media.common.settings.AudioFocusRequestSettings;

/**
 * Requests audio focus for playback when AudioFocusRequestSettings says it is handled manually
 * (otherwise ExoPlayer handles it), and turns focus changes into the callback's codes:
 * 1 pause, 2 restore the volume and resume, 4 duck, 5 restore the volume.
 */
public class AudioFocusChangeManager {

    public interface AudioFocusChangeCallback {
        void onAudioFocusChanged(int focusChange, AudioFocusChangeManager manager);
    }

    /** Set when a loss paused playback, so that the next gain resumes it. */
    public boolean wasPlaying = false;
    /** Volume before the last pause or duck. */
    public float prevVolume = 1.0f;

    private final AudioManager audioManager;
    private final AudioFocusChangeCallback callback;
    private AudioFocusRequest focusRequest;
    private boolean hasFocus = false;

    private final AudioManager.OnAudioFocusChangeListener focusChangeListener = focusChange -> {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                // Permanent loss: the focus must be requested again before playing.
                hasFocus = false;
                dispatch(1);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                dispatch(1);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                dispatch(4);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                hasFocus = true;
                if (wasPlaying) {
                    dispatch(2);
                    wasPlaying = false;
                } else {
                    dispatch(5);
                }
                break;
        }
    };

    public AudioFocusChangeManager(Activity activity, AudioFocusChangeCallback callback) {
        this.audioManager = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        this.callback = callback;
    }

    void dispatch(int code) {
        callback.onAudioFocusChanged(code, this);
    }

    public void ensureAudioFocus() {
        if (hasFocus || !AudioFocusRequestSettings.handleAudioFocusManually()) return;

        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributeSettings.getUsage())
                        .setContentType(AudioAttributeSettings.getContentType())
                        .build())
                .setOnAudioFocusChangeListener(focusChangeListener)
                .build();
        hasFocus = audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonAudioFocus() {
        if (focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        }
        hasFocus = false;
    }
}
