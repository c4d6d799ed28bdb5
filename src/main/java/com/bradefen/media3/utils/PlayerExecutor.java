/*
 * Runs caller actions against the MediaController on the executor that the Media3 instance
 * supplies, so controller calls happen on that executor's thread.
 */
package com.bradefen.media3.utils;

import androidx.media3.session.MediaController;

import com.bradefen.media.common.utils.DebugLog;
import com.bradefen.media3.Media3;

import java.util.concurrent.Executor;

public class PlayerExecutor
{

    public static void run(Media3 media, String methodName, PlayerAction playerAction)
    {
        DebugLog.e("run: " + methodName);
        Executor executor = media.getMediaControllerExecutor();
        if (executor == null)
        {
            DebugLog.e(methodName + ": MediaController Executor is null");
            return;
        }

        // The controller is fetched when the task runs, not when it is queued, so one cleared in
        // between is caught below; any failure in the action is logged and never reaches the
        // caller.
        executor.execute(() ->
        {
            MediaController mediaController = media.getMediaController();
            if (mediaController == null)
            {
                DebugLog.e(methodName + ": Player is null");
                return;
            }

            try
            {
                playerAction.run(mediaController);
            }
            catch (Throwable t)
            {
                DebugLog.e(methodName + ": Exception occurred while running action: " + t.getMessage());
            }
        });
    }

    public interface PlayerAction
    {
        void run(MediaController mediaController);
    }
}
