/*
 * Reads typed values from a Gson object by key without throwing, returning a fallback when the key
 * is missing or the value can't be converted.
 */
package com.bradefen.media.common.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class JsonObjectUtil {

    public static int getInt(String key, JsonObject jsonObject) {
        try {
            JsonElement element = jsonObject.get(key);
            // A missing key gives -1, but a value that can't be read as an int, such as an
            // explicit JSON null or text like "abc", gives 0 through the catch.
            if (element == null) return -1;
            return element.getAsInt();
        } catch (Exception e) {
            return 0;
        }
    }

    public static long getLong(String key, JsonObject jsonObject) {
        try {
            JsonElement element = jsonObject.get(key);
            // Here and in getFloat and getDouble, missing and unreadable values both give -1, so a
            // stored -1 looks the same as a failure.
            if (element == null) return -1;
            return element.getAsLong();
        } catch (Exception e) {
            return -1;
        }
    }

    public static float getFloat(String key, JsonObject jsonObject) {
        try {
            JsonElement element = jsonObject.get(key);
            if (element == null) return -1;
            return element.getAsFloat();
        } catch (Exception e) {
            return -1;
        }
    }

    public static double getDouble(String key, JsonObject jsonObject) {
        try {
            JsonElement element = jsonObject.get(key);
            if (element == null) return -1;
            return element.getAsDouble();
        } catch (Exception e) {
            return -1;
        }
    }

    public static boolean getBoolean(String key, JsonObject jsonObject) {
        try {
            JsonElement element = jsonObject.get(key);
            if (element == null) return false;
            return element.getAsBoolean();
        } catch (Exception e) {
            return false;
        }
    }

    public static String getString(String key, JsonObject jsonObject) {
        try {
            JsonElement element = jsonObject.get(key);
            // A nested object can't be read as a string, so it also gives the empty string.
            if (element == null) return "";
            return element.getAsString();
        } catch (Exception e) {
            return "";
        }
    }

    public static JsonObject getJsonObject(String key, JsonObject jsonObject) {
        try {
            JsonElement element = jsonObject.get(key);
            if (element == null) return null;
            // A value that is not an object, such as an array or a number, makes getAsJsonObject
            // throw, so the result is null.
            return element.getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }
}
