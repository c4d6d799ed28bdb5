/*
 * Reads a JSON description of power-related playback settings and stores the result as three
 * integer preferences through PlayerPrefs, which the getters at the bottom read back. Global "for
 * all devices" values are written first. Unless all three are set, the method then walks the
 * "deviceFilters" array and applies the first rule that matches this device's manufacturer, brand,
 * device and SDK level. That rule can overwrite what the global step stored, and any field the
 * rule leaves out keeps its stored value.
 */
package com.bradefen.media3.utils;

import android.content.Context;
import android.os.Build;

import com.bradefen.media.common.utils.DebugLog;
import com.bradefen.tools.unity.PlayerPrefs;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class DeviceFilterManager
{
    /**
     * Keys shared by the setters and getters; the wake lock and battery flags are stored as 1 or
     * 0.
     */
    private static final String WAKE_LOCK_ENABLED = "WAKE_LOCK_ENABLED";
    private static final String WIFI_LOCK_MODE = "WIFI_LOCK_MODE";
    private static final String IGNORE_BATTERY_OPTIMIZATION = "IGNORE_BATTERY_OPTIMIZATION";

    /**
     * Unparseable input, or JSON whose top level isn't an object, is logged and the method returns
     * with every stored preference unchanged.
     */
    public static void applyDeviceFilters(Context context, String deviceFiltersJson)
    {
        DebugLog.e("applyDeviceFilters called with filters: " + deviceFiltersJson);

        JsonObject obj;
        try
        {
            obj = JsonParser.parseString(deviceFiltersJson).getAsJsonObject();
        }
        catch (Exception e)
        {
            DebugLog.e("Invalid deviceFiltersJson: " + e);
            return;
        }

        // A missing or false flag and a wifi mode of 0 write nothing, so the global step can only
        // switch things on; storing false or replacing a mode is left to a matching rule.
        boolean applyWakeLockForAllDevices = obj.has("applyWakeLockForAllDevices") && obj.get("applyWakeLockForAllDevices").getAsBoolean();
        int wifiLockModeForAllDevices = obj.has("wifiLockModeForAllDevices") ? obj.get("wifiLockModeForAllDevices").getAsInt() : 0;
        boolean applyIgnoreBatteryOptimizationsForAllDevices = obj.has("applyIgnoreBatteryOptimizationsForAllDevices") && obj.get("applyIgnoreBatteryOptimizationsForAllDevices").getAsBoolean();

        if (applyWakeLockForAllDevices)
        {
            DebugLog.e("Applying wake lock for all devices.");
            setWakeLockEnabled(context, true);
        }
        else
        {
            DebugLog.e("Not applying wake lock for all devices.");
        }

        if (wifiLockModeForAllDevices != 0)
        {
            DebugLog.e("Setting WiFi lock mode for all devices to: " + wifiLockModeForAllDevices);
            setWifiLockMode(context, wifiLockModeForAllDevices);
        }
        else
        {
            DebugLog.e("Not setting WiFi lock mode for all devices.");
        }

        if (applyIgnoreBatteryOptimizationsForAllDevices)
        {
            DebugLog.e("Applying ignore battery optimizations for all devices.");
            setIgnoreBatteryOptimization(context, true);
        }
        else
        {
            DebugLog.e("Not applying ignore battery optimizations for all devices.");
        }

        // Early exit if applying same for ALL
        if (applyWakeLockForAllDevices &&
            wifiLockModeForAllDevices != 0 &&
            applyIgnoreBatteryOptimizationsForAllDevices)
        {
            // With all three globals set, the rules are never read, so no device can override
            // them.
            DebugLog.e("All settings applied for all devices. Skipping device-specific settings.");
            return;
        }

        // getAsJsonArray gives null when the key is absent, which is handled here along with an
        // empty array.
        JsonArray deviceFilters = obj.getAsJsonArray("deviceFilters");
        if (deviceFilters == null || deviceFilters.isEmpty())
        {
            DebugLog.e("No device-specific filters provided. Skipping device-specific settings.");
            return;
        }

        for (int i = 0; i < deviceFilters.size(); ++i)
        {
            JsonObject rule = deviceFilters.get(i).getAsJsonObject();

            // Absent strings become "" and an absent sdkVersion becomes -1, which the eqOrSkip
            // overloads treat as wildcards, so a rule with no criteria matches every device.
            String manufacturer = rule.has("manufacturer") ? rule.get("manufacturer").getAsString() : "";
            String brand = rule.has("brand") ? rule.get("brand").getAsString() : "";
            String device = rule.has("device") ? rule.get("device").getAsString() : "";

            int sdkVersion = rule.has("sdkVersion") ? rule.get("sdkVersion").getAsInt() : -1;

            // Rules are tried in array order; {"manufacturer":"Samsung","sdkVersion":33} matches a
            // device reporting "samsung" on API 33, with brand and device skipped.
            if (matchesFilters(manufacturer, brand, device, sdkVersion))
            {
                DebugLog.e("Device match found: " + manufacturer + " " + brand + " " + device + " " + sdkVersion);

                if (rule.has("wakeLock"))
                {
                    setWakeLockEnabled(context, rule.get("wakeLock").getAsBoolean());
                }

                // A rule's mode is stored as given, 0 included, unlike the global value where 0
                // means unset.
                if (rule.has("wifiLock"))
                {
                    setWifiLockMode(context, rule.get("wifiLock").getAsInt());
                }

                if (rule.has("ignoreBatteryOptimizations"))
                {
                    setIgnoreBatteryOptimization(context, rule.get("ignoreBatteryOptimizations").getAsBoolean());
                }

                // 첫 번째 매칭된 디바이스 적용 후 종료
                break;
            }
        }
    }

    private static boolean matchesFilters(String manufacturer, String brand, String device, int sdkVersion)
    {
        return eqOrSkip(manufacturer, Build.MANUFACTURER)
            && eqOrSkip(brand, Build.BRAND)
            && eqOrSkip(device, Build.DEVICE)
            && eqOrSkip(sdkVersion);
    }

    /**
     * Trimmed, case-insensitive comparison, so " Pixel " in a rule equals "pixel"; a null build
     * value becomes "" and never matches a non-empty rule value.
     */
    private static boolean eqOrSkip(String value, String actual)
    {
        if (value == null || value.trim().isEmpty()) return true;
        value = value.trim();
        actual = actual == null ? "" : actual.trim();
        return value.equalsIgnoreCase(actual);
    }

    /**
     * A non-positive value means no SDK constraint; otherwise the API level must be equal, not
     * merely at least this value.
     */
    private static boolean eqOrSkip(int sdkVersion)
    {
        if (sdkVersion <= 0) return true;
        return sdkVersion == Build.VERSION.SDK_INT;
    }

    // ===========================================
    // Preference setters/getters
    // ===========================================

    public static int getWifiLockMode(Context context)
    {
        return PlayerPrefs.GetInt(context, WIFI_LOCK_MODE, 0);
    }

    public static void setWifiLockMode(Context context, int mode)
    {
        PlayerPrefs.SetInt(context, WIFI_LOCK_MODE, mode);
    }

    public static boolean getWakeLockEnabled(Context context)
    {
        // Unset reads as enabled, so the wake lock stays on unless a matching rule stores false.
        return PlayerPrefs.GetInt(context, WAKE_LOCK_ENABLED, 1) == 1; // Default true
    }

    public static void setWakeLockEnabled(Context context, boolean enabled)
    {
        PlayerPrefs.SetInt(context, WAKE_LOCK_ENABLED, enabled ? 1 : 0);
    }

    public static boolean getIgnoreBatteryOptimization(Context context)
    {
        return PlayerPrefs.GetInt(context, IGNORE_BATTERY_OPTIMIZATION, 0) == 1; // Default false
    }

    public static void setIgnoreBatteryOptimization(Context context, boolean enabled)
    {
        PlayerPrefs.SetInt(context, IGNORE_BATTERY_OPTIMIZATION, enabled ? 1 : 0);
    }
}
