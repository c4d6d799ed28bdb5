package com.bradefen.media.common.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bradefen.media3.Media3;

/**
 * Receiver for the media notification's delete intent: stops playback.
 */
public class DeleteIntentBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Media3.getInstance().stop();
    }
}
