/*
 * Switches the device's interruption filter to INTERRUPTION_FILTER_NONE when on is true and to
 * INTERRUPTION_FILTER_ALL when false. Without notification policy access it changes nothing and
 * gives no signal.
 */
package com.bradefen.tools;

import android.app.NotificationManager;
import android.content.Context;

public class DoNotDisturb{
	 
public void setDoNotDisturbMode(Context context, boolean on) {
	 NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	  if (notificationManager.isNotificationPolicyAccessGranted()) {
	    if (on) {
	      notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
	    } else {
	      notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
	    }
	  } 
 }
}
