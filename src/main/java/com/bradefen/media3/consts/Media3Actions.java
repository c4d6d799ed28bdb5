/*
 * Action names for the notification-dismissed broadcast and the playback service's stop request.
 */
package com.bradefen.media3.consts;

public final class Media3Actions {
    public static final String NOTIFICATION_DISMISSED =
            "com.bradefen.action.NOTIFICATION_DISMISSED";
    public static final String STOP_MEDIA_SERVICE = "com.bradefen.action.STOP_MEDIA_SERVICE";
}
