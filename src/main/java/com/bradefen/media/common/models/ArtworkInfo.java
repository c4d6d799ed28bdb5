package com.bradefen.media.common.models;

import android.graphics.Bitmap;
import android.util.Base64;

import java.nio.ByteBuffer;

/**
 * imageType 0 means base64, 1 means StreamingAssets and 2 means persistentDataPath, matching
 * MediaItemInfo.fromJson.
 */
public class ArtworkInfo {
    public Bitmap bitmap;
    public String base64;
    public int imageType;

    public String streamingAssetsPath;
    public String persistentDataPath;

    // for metadata retriever
    public byte[] data;

    public byte[] getData()
    {
        // The result is cached in data, so later changes to base64 or bitmap are not picked up.
        if(data != null)
        {
            return data;
        }

        if(imageType == 0)
        {
            data = Base64.decode(base64, Base64.DEFAULT);
        }
        else if(bitmap != null) // streamingAssets or persistentDataPath
        {
            // These are raw pixels, not an encoded image. A 100x100 ARGB_8888 bitmap gives 40000
            // bytes.
            data = new byte[bitmap.getByteCount()];
            bitmap.copyPixelsToBuffer(ByteBuffer.wrap(data));
        }

        return data;
    }

    public String getBase64()
    {
        // Encodes from data only when no base64 is set yet, and caches the result.
        if(base64 == null || base64.isEmpty())
        {
            if(data != null)
            {
                base64 = Base64.encodeToString(data, Base64.DEFAULT);
            }
        }

        return base64;
    }
}
