package com.bradefen.media3.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.bradefen.media.common.utils.DebugLog;

public final class SamsungDeviceCareUtils
{
    /**
     * Opens Device Care's battery screen, where the user takes the app out of background usage
     * limits; where it does not resolve, the system's battery optimization settings.
     */
    public static void requestBackgroundUsageLimits(Context context)
    {
        Intent intent = new Intent().setComponent(new ComponentName(
            "com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"));
        if (context.getPackageManager().resolveActivity(intent, 0) == null)
        {
            intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try
        {
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            DebugLog.e("Failed to open the battery settings: " + e.getMessage());
        }
    }
}
