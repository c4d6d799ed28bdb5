/*
 * Robolectric tests that play a real Media3 playlist and call the focus listener the shadow
 * AudioManager recorded, as the system would. A transient loss pauses and a gain resumes; ducking
 * lowers the volume and a gain restores it; a user pause or a noisy-output pause survives a later
 * gain; the delete receiver stops playback and focus is abandoned. The second test stores 0 for
 * manual handling and checks that the recorded request then belongs to ExoPlayer.
 */
package com.bradefen.media.common.service;

import static example.UnityHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import androidx.media3.common.Player;

import com.bradefen.media3.Media3;
import com.bradefen.tools.unity.PlayerPrefs;

import example.UnityHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class AudioFocusChangeManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private UnityHost host;
    private AudioManager audio;

    @Before
    public void setUp() {
        host = new UnityHost();
        audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void focusChangesAndNoisyOutputDriveThePlayer() throws Exception {
        Media3 media3 = host.init("{}");
        media3.setRepeatMode(Player.REPEAT_MODE_ONE);
        loadPlaylist(media3, tmp.getRoot(), true, 2);
        waitFor(media3::isPlaying);
        // Calling this listener directly stands in for the system, so each focus change runs
        // synchronously on the test thread.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        waitFor(() -> !media3.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor(media3::isPlaying);

        media3.setVolume(0.6f);
        waitFor(() -> media3.getVolume() == 0.6f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // From 0.6 the duck is expected to land on exactly 0.2, and the gain after it to bring
        // back 0.6, the volume held before the duck.
        waitFor(() -> media3.getVolume() == 0.2f);
        assertTrue(media3.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor(() -> media3.getVolume() == 0.6f);

        // Paused by the user: a loss and gain leave it paused.
        media3.pause();
        waitFor(() -> !media3.isPlaying());
        // A loss while already paused leaves wasPlaying clear, so the gain takes the code 5 path
        // and only restores the volume.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // The idle gives a wrong resume time to happen before the negative check.
        idle(300);
        assertFalse(media3.isPlaying());

        media3.play();
        waitFor(media3::isPlaying);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // The noisy-output broadcast reaches AudioOutputChangeReceiver, which pauses and clears
        // wasPlaying, so the gain below cannot resume.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitFor(() -> !media3.isPlaying());
        // Paused for the output: a focus gain leaves it paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(300);
        assertFalse(media3.isPlaying());

        media3.play();
        waitFor(media3::isPlaying);
        // Called directly rather than through the notification; playback must stop at position 0
        // and the focus request must be abandoned.
        new DeleteIntentBroadcastReceiver().onReceive(host.app, new Intent());
        waitFor(() -> !media3.isPlaying() && media3.getCurrentPosition() == 0);
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void focusIsLeftToExoPlayerUnlessHandledManually() throws Exception {
        // Storing 0 makes ensureAudioFocus return before it builds any request.
        PlayerPrefs.SetInt(host.activity, "HANDLE_AUDIO_FOCUS_MANUALLY", 0);
        Media3 media3 = host.init("{}");
        loadPlaylist(media3, tmp.getRoot(), true, 2);
        waitFor(() -> sent("ON_IS_PLAYING_CHANGED_TRUE"));
        // Only ExoPlayer asks for focus.
        AudioManager.OnAudioFocusChangeListener listener =
                shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
        assertTrue(listener.getClass().getName().startsWith("androidx.media3.exoplayer."));
    }
}
