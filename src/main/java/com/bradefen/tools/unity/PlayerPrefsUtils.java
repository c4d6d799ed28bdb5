package com.bradefen.tools.unity;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

public final class PlayerPrefsUtils
{
    /**
     * Returns null when the key is absent or reading fails, since GetString then returns the null
     * default.
     */
    public static <K, T> HashMap<K, T> getItemsFromPrefs(Context context, String playerPrefsKey, TypeToken<HashMap<K, T>> typeToken)
    {
        String json = PlayerPrefs.GetString(context, playerPrefsKey, null);
        if(json == null) return null;
        Type type = typeToken.getType();
        return new Gson().fromJson(json, type);
    }

    public static <K, T> void addItemToPrefsMap(Context context, K key, T item, String playerPrefsKey)
    {
        if(item == null) return;
        // Rewrites the whole stored map: an existing entry for key is replaced. The stored map is
        // read with the classes of key and item, so keys such as Integer keep their type.
        @SuppressWarnings("unchecked")
        TypeToken<HashMap<K, T>> typeToken = (TypeToken<HashMap<K, T>>) TypeToken.getParameterized(HashMap.class, key.getClass(), item.getClass());
        HashMap<K, T> map = getItemsFromPrefs(context, playerPrefsKey, typeToken);
        if (map == null)
        {
            map = new HashMap<>();
        }
        map.put(key, item);
        PlayerPrefs.SetString(context, playerPrefsKey, new Gson().toJson(map));
    }
}
