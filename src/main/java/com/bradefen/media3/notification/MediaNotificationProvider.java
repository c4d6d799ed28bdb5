/*
 * Supplies the service's media notifications by delegating each call to a Media3
 * DefaultMediaNotificationProvider. That provider uses the notification id from
 * MediaStyleNotificationSettings and the channel passed to the constructor. When the settings
 * enable termination on dismiss, the finished notification gets a delete intent. That intent
 * broadcasts NOTIFICATION_DISMISSED to NotificationDismissedReceiver, which asks the playback
 * service to stop. No custom commands are handled here.
 */
package com.bradefen.media3.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.media3.common.Player;
import androidx.media3.session.CommandButton;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaNotification;
import androidx.media3.session.MediaSession;

import com.bradefen.media.common.settings.MediaStyleNotificationSettings;
import com.bradefen.media.common.utils.DebugLog;
import com.bradefen.media3.R;
import com.bradefen.media3.consts.Media3Actions;
import com.google.common.collect.ImmutableList;

public class MediaNotificationProvider implements MediaNotification.Provider {

	private final Context context;
	/**
	 * Channel id is used as given; the service passes an empty string if creating the channel
	 * failed.
	 */
	private final String notificationChannelId;

	public MediaNotificationProvider(Context context, String notificationChannelId) {
		this.context = context;
		this.notificationChannelId = notificationChannelId;
	}

	/**
	 * Request code of the dismissal broadcast, distinct from the 1001 the service uses for its
	 * session activity intent.
	 */
	private static final int REQ_DELETE = 1002;

	@NonNull
	@Override
	public MediaNotification createNotification(
			@NonNull MediaSession mediaSession,
			@NonNull ImmutableList<CommandButton> customLayout,
			@NonNull MediaNotification.ActionFactory actionFactory,
			@NonNull Callback callback) {
		DebugLog.w("Creating media notification... (Channel: " + this.notificationChannelId + ")");
		// A fresh default provider is built on every call, so the settings notification id and
		// this channel apply to each update. Its media buttons are exactly the custom layout given
		// here: the one it hands to getMediaButtons keeps only custom session commands.
		DefaultMediaNotificationProvider provider = new DefaultMediaNotificationProvider(this.context,
				session -> MediaStyleNotificationSettings.getNotificationId(), this.notificationChannelId,
				DefaultMediaNotificationProvider.DEFAULT_CHANNEL_NAME_RESOURCE_ID) {
			@NonNull
			@Override
			protected ImmutableList<CommandButton> getMediaButtons(@NonNull MediaSession session, @NonNull Player.Commands playerCommands,
					@NonNull ImmutableList<CommandButton> customCommandButtons, boolean showPauseButton) {
				// playerCommands and showPauseButton are ignored, so no default play/pause or skip
				// buttons are added beyond the layout.
				return customLayout;
			}
		};
		// Set before createNotification so the built notification carries this icon.
		provider.setSmallIcon(R.mipmap.small_icon);
		MediaNotification notification = provider.createNotification(mediaSession, customLayout, actionFactory, callback);

		if (MediaStyleNotificationSettings.useTerminateOnNotificationDismissed()) {
			DebugLog.i("Setting up delete intent for notification dismissal");
			// Attempt to terminate the Media3PlaybackService on notification dismiss
			Intent dismissIntent = new Intent(this.context, NotificationDismissedReceiver.class)
					.setAction(Media3Actions.NOTIFICATION_DISMISSED);
			// A fixed request code and an identical intent mean repeated updates resolve to the
			// same broadcast PendingIntent rather than new ones.
			PendingIntent deleteIntent = PendingIntent.getBroadcast(this.context, REQ_DELETE, dismissIntent, PendingIntent.FLAG_IMMUTABLE);
			// Written onto the built Notification after the default provider returns, so it fires
			// when the user clears this notification.
			notification.notification.deleteIntent = deleteIntent;
		}
		return notification;
	}

	@Override
	public boolean handleCustomCommand(@NonNull MediaSession session, @NonNull String action, @NonNull Bundle extras) {
		// Returning false reports every custom command as not handled by this provider.
		return false;
	}
}
