/*
 * Builds what the playback service needs from the shared settings classes: a notification channel
 * whose ID is returned for the service's notifications, the AudioAttributes for the player, and
 * the ordered list of notification command buttons. Every method reads the settings afresh on each
 * call and keeps no state of its own.
 */
package com.bradefen.media3.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Player;
import androidx.media3.session.CommandButton;

import com.bradefen.media.common.settings.AudioAttributeSettings;
import com.bradefen.media.common.settings.MediaStyleNotificationSettings;
import com.bradefen.media.common.utils.DebugLog;
import com.bradefen.media3.R;
import com.bradefen.media3.service.Media3PlaybackService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public final class Media3Factory
{

    public static String createNotificationChannel(Media3PlaybackService service)
    {
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = MediaStyleNotificationSettings.getNotificationChannelId();
        // Only an empty string is checked here; the fallback ID keeps notifications usable when
        // settings supply no channel ID.
        if (channelId.isEmpty())
        {
            DebugLog.w("Notification channel ID is null or empty, using default");
            channelId = "media_playback_default_channel";
        }

        // The channel is created once per ID, and Android ignores importance changes to an
        // existing channel, so a new importance setting only takes effect under a new ID.
        if (notificationManager.getNotificationChannel(channelId) == null)
        {
            DebugLog.e("Creating new notification channel: " + channelId);
            // Name and description come from the current Unity activity's resources rather than
            // the service, so an activity must be current when the channel is first created.
            NotificationChannel channel = new NotificationChannel(channelId, UnityPlayer.currentActivity.getResources().getString(R.string.ChannelName), MediaStyleNotificationSettings.getNotificationImportance());
            channel.setDescription(UnityPlayer.currentActivity.getResources().getString(R.string.ChannelDescription));
            notificationManager.createNotificationChannel(channel);
        }
        else
        {
            DebugLog.e("Notification channel already exists: " + channelId);
        }

        return channelId;
    }

    public static AudioAttributes createAudioAttributes()
    {
        // Usage, content type and capture policy all come from AudioAttributeSettings; every other
        // attribute keeps the builder's default.
        return new AudioAttributes.Builder()
            .setUsage(AudioAttributeSettings.getUsage())
            .setContentType(AudioAttributeSettings.getContentType())
            .setAllowedCapturePolicy(AudioAttributeSettings.getAllowedCapturePolicy())
            .build();
    }

    public static List<CommandButton> createCustomLayout()
    {
        // Buttons go in fixed order: previous, rewind, play/pause, fast forward, next, stop. With
        // only next and stop enabled the result is Play/Pause, Next, Stop, so the list is never
        // empty.
        var customLayout = new ArrayList<CommandButton>();

        if(MediaStyleNotificationSettings.usePreviousAction())
        {
            // Each button is bound to a Player command rather than a custom session command, so
            // the session maps a tap straight to the matching player call.
            customLayout.add(new CommandButton.Builder()
                .setPlayerCommand(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                .setIconResId(R.drawable.ic_skip_previous_black_36dp)
                .setDisplayName("Previous")
                .build());
        }

        if(MediaStyleNotificationSettings.useRewindAction())
        {
            customLayout.add(new CommandButton.Builder()
                .setPlayerCommand(Player.COMMAND_SEEK_BACK)
                .setIconResId(R.drawable.ic_fast_rewind_black_36dp)
                .setDisplayName("Rewind")
                .build());
        }

        // always add play/pause button
        customLayout.add(new CommandButton.Builder()
            .setPlayerCommand(Player.COMMAND_PLAY_PAUSE)
            .setIconResId(R.drawable.ic_play_arrow_black_36dp)
            .setDisplayName("Play/Pause")
            .build());

        if(MediaStyleNotificationSettings.useFastForwardAction())
        {
            customLayout.add(new CommandButton.Builder()
                .setPlayerCommand(Player.COMMAND_SEEK_FORWARD)
                .setIconResId(R.drawable.ic_fast_forward_black_36dp)
                .setDisplayName("Fast Forward")
                .build());
        }

        if(MediaStyleNotificationSettings.useNextAction())
        {
            customLayout.add(new CommandButton.Builder()
                .setPlayerCommand(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                .setIconResId(R.drawable.ic_skip_next_black_36dp)
                .setDisplayName("Next")
                .build());
        }

        if(MediaStyleNotificationSettings.useStopAction())
        {
            customLayout.add(new CommandButton.Builder()
                .setPlayerCommand(Player.COMMAND_STOP)
                .setIconResId(R.drawable.ic_stop_black_36dp)
                .setDisplayName("Stop")
                .build());
        }

        return customLayout;
    }
}
