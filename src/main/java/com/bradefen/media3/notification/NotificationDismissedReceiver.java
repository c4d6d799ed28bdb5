package com.bradefen.media3.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bradefen.media3.consts.Media3Actions;
import com.bradefen.media3.service.Media3PlaybackService;
import com.unity3d.player.UnityPlayer;

/**
 * Delete-intent target. It asks the playback service to stop, then closes the Unity activity and
 * removes its task.
 */
public class NotificationDismissedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Start the service with a STOP action. The service decides how to stop.
		Intent stopIntent = new Intent(context, Media3PlaybackService.class)
				.setAction(Media3Actions.STOP_MEDIA_SERVICE);

		context.startService(stopIntent);

		// Close the Unity activity and remove its task
		if (UnityPlayer.currentActivity != null) {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// finishAndRemoveTask also drops the app from the recent tasks list.
					UnityPlayer.currentActivity.finishAndRemoveTask();
				}
			});
		}
	}
}
