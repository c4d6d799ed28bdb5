/*
 * Persists int, float and string values in one private SharedPreferences file named from the
 * package name plus a fixed suffix, and caches it in a static field after the first lookup. Each
 * accessor resolves the file through getSharedPreferences and then requires it to be non-null, so
 * a null context before any successful call throws NullPointerException, except in GetString,
 * which falls back to the default. Strings are written URL-encoded and decoded on read, and writes
 * use apply, so they are saved asynchronously.
 */
package com.bradefen.tools.unity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.bradefen.tools.Converter;

import java.util.Objects;

public final class PlayerPrefs
{
    /**
     * Shared by all calls; once set, later context arguments are ignored, even when they are null
     * or a different context.
     */
    static SharedPreferences _playerPrefs;

    static SharedPreferences getSharedPreferences(Context context)
    {
        // Check if _playerPrefs is already initialized
        if (_playerPrefs != null)
        {
            return _playerPrefs;
        }

        // Check if context is null
        if (context == null)
        {
            Log.w("PlayerPrefs", "Context is null, cannot get SharedPreferences");
            return null;
        }

        // Initialize _playerPrefs
        _playerPrefs = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);

        // Only logged; null is still returned to the caller
        if (_playerPrefs == null)
        {
            Log.w("PlayerPrefs", "SharedPreferences is null, cannot proceed");
        }

        return _playerPrefs;
    }

    public static void SetInt(Context context, String key, int value)
    {
        Objects.requireNonNull(getSharedPreferences(context)).edit().putInt(key, value).apply();
    }

    public static int GetInt(Context context, String key, int defaultValue)
    {
        return Objects.requireNonNull(getSharedPreferences(context)).getInt(key, defaultValue);
    }

    public static void SetFloat(Context context, String key, float value)
    {
        Objects.requireNonNull(getSharedPreferences(context)).edit().putFloat(key, value).apply();
    }

    public static float GetFloat(Context context, String key, float defaultValue)
    {
        return Objects.requireNonNull(getSharedPreferences(context)).getFloat(key, defaultValue);
    }

    public static void SetString(Context context, String key, String value)
    {
        // Stored URL-encoded, as Unity keeps its strings, so that GetString reads back the value.
        Objects.requireNonNull(getSharedPreferences(context)).edit().putString(key, Uri.encode(value)).apply();
    }

    public static String GetString(Context context, String key, String defaultValue)
    {
        String ret;
        try
        {
            // The stored text, or defaultValue if the key is absent, goes to Converter.DecodeURL
            // with defaultValue; any exception here, including the null check on the preferences,
            // yields defaultValue instead.
            ret = Converter.DecodeURL(Objects.requireNonNull(getSharedPreferences(context)).getString(key, defaultValue), defaultValue);
        }
        catch (Exception e)
        {
            ret = defaultValue;
        }

        return ret;
    }

    public static boolean HasKey(Context context, String key)
    {
        // True for a key of any stored type, not only for strings.
        return Objects.requireNonNull(getSharedPreferences(context)).contains(key);
    }

    public static void Remove(Context context, String key)
    {
        Objects.requireNonNull(getSharedPreferences(context)).edit().remove(key).apply();
    }
}
