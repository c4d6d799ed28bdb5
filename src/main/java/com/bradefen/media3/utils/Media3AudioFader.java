package com.bradefen.media3.utils;

import android.os.Handler;

import androidx.media3.common.Player;

/**
 * Fades run on a Handler bound to the calling thread; Media3 calls them on the main looper, the
 * controller's thread.
 */
public final class Media3AudioFader
{
    private static final float VOLUME_STEP = 0.05f;

    public static void startFadeIn(Player player, long fadeDurationMillis)
    {
        // Each tick moves volume by 0.05, giving about 20 ticks over the duration; e.g. 2000 ms
        // gives a 100 ms interval.
        final int FADE_INTERVAL = (int) (fadeDurationMillis * VOLUME_STEP); // Set time interval between volume increases
        // The fade starts from silence, whatever the volume was before.
        player.setVolume(0.0f);
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            float volume = 0.0f;

            @Override
            public void run()
            {
                // gradual increase in volume from 0 to 1
                volume += VOLUME_STEP;

                if (volume < 1.0f)
                {
                    player.setVolume(volume);
                    handler.postDelayed(this, FADE_INTERVAL);
                }
                else
                {
                    player.setVolume(1.0f);
                }
            }
        }, FADE_INTERVAL);
    }

    public static void startFadeOut(Player player, long fadeDurationMillis)
    {
        // Decrease the volume step by step, then stop the player
        final int FADE_INTERVAL = (int) (fadeDurationMillis * VOLUME_STEP); // Set time interval between volume decreases
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            float volume = 1.0f;

            @Override
            public void run()
            {
                // When the volume reaches zero the player is also stopped, not just muted.
                volume -= VOLUME_STEP;
                if (volume > 0.0f)
                {
                    player.setVolume(volume);
                    handler.postDelayed(this, FADE_INTERVAL);
                }
                else
                {
                    player.setVolume(0.0f);
                    player.stop();
                }
            }
        }, FADE_INTERVAL);
    }
}
