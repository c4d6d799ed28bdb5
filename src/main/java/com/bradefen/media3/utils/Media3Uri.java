package com.bradefen.media3.utils;

public final class Media3Uri
{
    public static String get(int uriType, String localPath, String onlineUri)
    {
        return isLocal(uriType) ? "file://" + localPath : onlineUri; 
    }
    
    // uri types 0 and 2 refer to files on the device
    public static boolean isLocal(int uriType)
    {
        return uriType == 0 || uriType == 2;
    }
}
