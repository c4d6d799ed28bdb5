/*
 * Holds one artwork image in several forms: a bitmap, Base64 text, file paths and raw bytes. It
 * converts between them lazily and caches each result in its field.
 */
package com.bradefen.media.common.models;

import android.graphics.Bitmap;
import android.util.Base64;

import com.bradefen.media.common.consts.ImageType;

import java.io.ByteArrayOutputStream;

public class ArtworkInfo {
    public Bitmap bitmap;
    public String base64;
    public int imageType;

    public String streamingAssetsPath;
    public String persistentDataPath;

    // for metadata retriever
    public byte[] data;

    /**
     * Bytes already in data win, for example those set by the metadata retriever. Otherwise the
     * bytes come from decoding base64 for Base64 images or from PNG-compressing the bitmap, and
     * the result is cached. Returns null when none of these sources exists.
     */
    public byte[] getData()
    {
        if(data != null)
        {
            return data;
        }

        if(imageType == ImageType.Base64)
        {
            data = Base64.decode(base64, Base64.DEFAULT);
        }
        else if(bitmap != null) // streamingAssets or persistentDataPath
        {
            // Encoded as PNG, an image that Media3's artwork and Unity can decode.
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            data = png.toByteArray();
        }

        return data;
    }

    /**
     * Encodes data only while base64 is empty, and a value once set is returned even if data
     * changes later. Base64.DEFAULT wraps the output with line breaks.
     */
    public String getBase64()
    {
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
