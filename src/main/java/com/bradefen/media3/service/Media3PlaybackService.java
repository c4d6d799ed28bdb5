package com.bradefen.media3.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.core.app.NotificationCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import com.bradefen.media.common.settings.AudioFocusRequestSettings;
import com.bradefen.media.common.settings.StreamingBufferSettings;
import com.bradefen.media.common.utils.DebugLog;
import com.bradefen.media3.Media3;
import com.bradefen.media3.consts.Media3Actions;
import com.bradefen.media3.notification.MediaNotificationProvider;
import com.bradefen.media3.utils.DeviceFilterManager;
import com.bradefen.media3.utils.IgnoreBatteryOptimizationHelper;
import com.bradefen.media3.utils.Media3Factory;

/**
 * The core foreground playback service that manages all audio playback functionality.
 * This service is responsible for hosting the ExoPlayer instance, handling wake locks,
 * and communicating with the system's media session.
 */
public class Media3PlaybackService extends MediaSessionService {

	/**
	 * The locks are created only when the device filter settings ask for them, and are released in
	 * onDestroy.
	 */
	private WifiManager.WifiLock wifiLock;
	private PowerManager.WakeLock wakeLock;

	public MediaSession mediaSession = null;
	private Player player = null;
	/**
	 * When false, onUpdateNotification passes nothing to Media3, so the notification stops
	 * changing.
	 */
	private boolean useMediaNotification = true;

	@OptIn(markerClass = UnstableApi.class)
	@Override
	public void onCreate() {
		DebugLog.e("Media3PlaybackService onCreate called");
		super.onCreate();

		// The application context is used for settings lookups and system services.
		final Context ctx = getApplicationContext();

		// 0) Create notification channel first
		String channelId = "";
		// A failure is only logged and setup goes on; the startForeground step below decides
		// whether the service survives.
		try {
			channelId = Media3Factory.createNotificationChannel(this);
		} catch (Throwable t) {
			DebugLog.e("createNotificationChannel failed: " + t.getMessage());
		}

		// 1) Promote to foreground IMMEDIATELY (before any heavy work)
		try {
			Notification initialNotification = new NotificationCompat.Builder(this, channelId)
					.setSmallIcon(android.R.drawable.stat_sys_headset)
					.setContentTitle("Preparing playback\u2026")
					.setOngoing(true)
					.build();

			// Specify MEDIA_PLAYBACK if available on API 29+
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The placeholder uses id 1000; the media notification later takes its id from
				// MediaStyleNotificationSettings.
				startForeground(1000, initialNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
			} else {
				startForeground(1000, initialNotification);
			}
		} catch (Throwable t) {
			DebugLog.e("startForeground failed: " + t.getMessage());
			// Foreground is required; no point in continuing if it fails
			stopSelf();
			return;
		}

		// 2) Optional setup only AFTER foreground has started
		boolean useWakeLock = false;
		// 0 means no Wi-Fi lock; any positive value is passed to createWifiLock as the lock mode.
		int useWifiLock = 0;
		boolean ignoreBatteryOptimization = false;

		// Each setting is read on its own, so one failing lookup leaves only that option at its
		// default.
		try {
			useWakeLock = DeviceFilterManager.getWakeLockEnabled(ctx);
		} catch (Throwable t) {
			DebugLog.w("getWakeLockEnabled failed: " + t.getMessage());
		}

		try {
			useWifiLock = DeviceFilterManager.getWifiLockMode(ctx);
		} catch (Throwable t) {
			DebugLog.w("getWifiLockMode failed: " + t.getMessage());
		}

		try {
			ignoreBatteryOptimization = DeviceFilterManager.getIgnoreBatteryOptimization(ctx);
		} catch (Throwable t) {
			DebugLog.w("getIgnoreBatteryOptimization failed: " + t.getMessage());
		}

		if (ignoreBatteryOptimization) {
			try {
				IgnoreBatteryOptimizationHelper.requestIgnoreBatteryOptimization(ctx);
			} catch (Throwable t) {
				DebugLog.w("requestIgnoreBatteryOptimization failed: " + t.getMessage());
			}
		}

		if (useWakeLock) {
			try {
				PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
				if (pm != null) {
					wakeLock = pm.newWakeLock(
							PowerManager.PARTIAL_WAKE_LOCK,
							"Media3PlaybackService::WakeLock"
					);
					// The lock is not reference-counted, so the single release in onDestroy frees
					// it.
					wakeLock.setReferenceCounted(false);
					wakeLock.acquire();
				} else {
					DebugLog.w("PowerManager is null in Media3PlaybackService!");
				}
			} catch (Throwable t) {
				DebugLog.w("WakeLock acquire failed: " + t.getMessage());
			}
		}

		if (useWifiLock > 0) {
			try {
				WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
				if (wm != null) {
					wifiLock = wm.createWifiLock(
							useWifiLock,
							"Media3PlaybackService::WifiLock"
					);
					wifiLock.setReferenceCounted(false);
					wifiLock.acquire();
				} else {
					DebugLog.w("WifiManager is null in Media3PlaybackService!");
				}
			} catch (Throwable t) {
				DebugLog.w("WifiLock acquire failed: " + t.getMessage());
			}
		}

		// 3) Build the player
		try {
			AudioAttributes audioAttributes = Media3Factory.createAudioAttributes();
			// When focus is handled manually, ExoPlayer is told not to manage audio focus itself.
			boolean handleAudioFocus = AudioFocusRequestSettings.handleAudioFocusManually();
			ExoPlayer.Builder builder = new ExoPlayer.Builder(this)
					.setAudioAttributes(audioAttributes, !handleAudioFocus);

			if (StreamingBufferSettings.enableStreamingBufferSizeSettings()) {
				// The settings are in seconds and DefaultLoadControl takes milliseconds, so a 30 s
				// max buffer becomes 30000 ms.
				DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
						.setBufferDurationsMs(
								StreamingBufferSettings.streamingMinBufferSec() * 1000,
								StreamingBufferSettings.streamingMaxBufferSec() * 1000,
								StreamingBufferSettings.streamingBufferForPlaybackSec() * 1000,
								StreamingBufferSettings.streamingBufferForPlaybackAfterRebufferSec() * 1000)
						.build();
				builder.setLoadControl(loadControl);
			}

			player = builder.build();
			player.addListener(new PlayerEventListener());
		} catch (Throwable t) {
			// Without a player there is nothing to serve, so the service stops here.
			DebugLog.e("Player init failed: " + t.getMessage());
			stopSelf();
			return;
		}

		// 4) Create a proper sessionActivity PendingIntent
		PendingIntent sessionActivity = null;
		try {
			sessionActivity = createSessionActivityPendingIntent(ctx);
		} catch (Throwable t) {
			DebugLog.w("createSessionActivityPendingIntent failed: " + t.getMessage());
		}

		// 5) Build MediaSession
		try {
			MediaSession.Builder sessionBuilder = new MediaSession.Builder(this, player)
					.setCustomLayout(Media3Factory.createCustomLayout());

			if (sessionActivity != null) {
				sessionBuilder.setSessionActivity(sessionActivity);
			}

			mediaSession = sessionBuilder.build();
		} catch (Throwable t) {
			// Controllers and the notification need the session, so a failure here stops the
			// service.
			DebugLog.e("MediaSession build failed: " + t.getMessage());
			stopSelf();
			return;
		}

		// 6) Attach notification provider
		try {
			// Uses the same channelId as the placeholder, so the media notification appears on the
			// channel created in step 0.
			setMediaNotificationProvider(new MediaNotificationProvider(this, channelId));
		} catch (Throwable t) {
			DebugLog.w("setMediaNotificationProvider failed: " + t.getMessage());
		}

		// 7) Hook back the service instance to Media3
		try {
			// PlayerEventListener reaches this service through Media3.getInstance().service. A
			// null instance ends in the catch and is only logged.
			Media3.getInstance().service = this;
		} catch (Throwable t) {
			DebugLog.w("Media3.getInstance().service set failed: " + t.getMessage());
		}

		DebugLog.e("Media3PlaybackService created (foreground started immediately).");
	}

	/**
	 * Creates a PendingIntent to relaunch the main activity of the host app.
	 *
	 * @param context The application context.
	 * @return A valid PendingIntent for the session activity, or null if not found.
	 */
	private PendingIntent createSessionActivityPendingIntent(Context context) {
		Intent launchIntent = null;
		try {
			launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		} catch (Throwable t) {
			DebugLog.w("getLaunchIntentForPackage failed: " + t.getMessage());
		}

		// Fallback: resolve MAIN/LAUNCHER for this package
		if (launchIntent == null) {
			Intent query = new Intent(Intent.ACTION_MAIN);
			query.addCategory(Intent.CATEGORY_LAUNCHER);
			query.setPackage(getPackageName());

			ResolveInfo resolved = null;
			try {
				resolved = getPackageManager().resolveActivity(query, 0);
			} catch (Throwable t) {
				DebugLog.w("resolveActivity failed: " + t.getMessage());
			}

			// The fallback builds an explicit component intent from the resolved launcher
			// activity.
			if (resolved != null && resolved.activityInfo != null) {
				ComponentName cn = new ComponentName(
						resolved.activityInfo.packageName,
						resolved.activityInfo.name
				);
				launchIntent = new Intent(Intent.ACTION_MAIN);
				launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				launchIntent.setComponent(cn);
			}
		}

		if (launchIntent == null) {
			DebugLog.w("No launch activity found; sessionActivity will be omitted.");
			return null;
		}

		// Standard flags for launching a single, top-level activity
		launchIntent.addFlags(
				Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
		);

		// With FLAG_UPDATE_CURRENT, a repeat call updates the existing PendingIntent for request
		// code 1001 with this intent's extras.
		int requestCode = 1001;
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

		return PendingIntent.getActivity(this, requestCode, launchIntent, flags);
	}


	@OptIn(markerClass = UnstableApi.class)
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// NotificationDismissedReceiver sends this action when the user dismisses the
		// notification.
		if (intent != null && Media3Actions.STOP_MEDIA_SERVICE.equals(intent.getAction())) {
			// Clean shutdown path
			stopForeground(true);
			stopSelf();
			// START_NOT_STICKY keeps the system from restarting the service after this stop.
			return START_NOT_STICKY;
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Enables or disables background playback controls (notification, etc.).
	 * When disabled, the service stops forwarding notification updates to Media3.
	 *
	 * @param enabled True to enable controls, false to disable them.
	 */
	public void setBackgroundControlsEnabled(boolean enabled) {
		// Before onCreate has built the session, or after onDestroy, the call does nothing.
		if (mediaSession == null) {
			DebugLog.w("MediaSession is null, cannot set background controls");
			return;
		}

		// Only the flag changes here; onUpdateNotification reads it on the next update.
		this.useMediaNotification = enabled;

		if (!enabled) {
			// The current notification is left unchanged for now
			DebugLog.w("This method is disabled for now to prevent notification issues.");
		}
	}

	@OptIn(markerClass = UnstableApi.class)
	@Override
	public void onDestroy() {
		DebugLog.e("Media3PlaybackService onDestroy called");

		// isHeld skips a lock that was never created or failed to acquire.
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (player != null) {
			player.release();
			player = null;
		}
		// Nulling mediaSession makes onGetSession return null after release.
		if (mediaSession != null) {
			mediaSession.release();
			mediaSession = null;
		}
		super.onDestroy();
	}

	@Nullable
	@Override
	public MediaSession onGetSession(@NonNull MediaSession.ControllerInfo controllerInfo) {
		DebugLog.e("Media3PlaybackService onGetSession" + controllerInfo);
		// Returns null before the session is built or after onDestroy, and Media3 then rejects the
		// controller.
		return mediaSession;
	}

	@OptIn(markerClass = UnstableApi.class)
	@Override
	public void onUpdateNotification(@NonNull MediaSession session, boolean startInForegroundRequired) {
		// When the flag is false, no notification update reaches Media3 at all.
		if (this.useMediaNotification) {

			// Always request foreground while the media notification is in use
			super.onUpdateNotification(session, true);

			DebugLog.e("Media3PlaybackService onUpdateNotification called by Media3. startInForegroundRequired: " + startInForegroundRequired);
		}
	}

	@OptIn(markerClass = UnstableApi.class)
	public void updateStreamingMetadata(@Nullable MediaMetadata metadata) {
		// The metadata is written by replacing the current item in place, so the session carries
		// it. It belongs to the player's current item: the controller may not have caught up yet.
		MediaItem currentItem = player.getCurrentMediaItem();
		if (currentItem == null) {
			DebugLog.w("Current MediaItem is null, cannot update metadata");
			return;
		}

		// Create a new MediaItem with updated metadata
		final MediaItem updatedItem = currentItem.buildUpon().setMediaMetadata(metadata).build();

		// Replace the current MediaItem with the updated one
		player.replaceMediaItem(player.getCurrentMediaItemIndex(), updatedItem);
		DebugLog.i("Updated streaming metadata in MediaSession from Media3PlaybackService");
	}
}
