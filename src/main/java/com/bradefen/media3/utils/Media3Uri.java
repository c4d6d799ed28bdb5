package com.bradefen.media3.utils;

import com.bradefen.media.common.consts.UriType;

public final class Media3Uri
{
    public static String get(int uriType, String localPath, String onlineUri)
    {
        return isLocal(uriType) ? "file://" + localPath : onlineUri; 
    }
    
    public static boolean isLocal(int uriType)
    {
        return uriType == UriType.StreamingAssets || uriType == UriType.PersistentDataPath;
    }
}
