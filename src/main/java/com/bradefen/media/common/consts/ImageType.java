/*
 * Three int codes, 0 to 2, each naming one image source kind.
 */
package com.bradefen.media.common.consts;

public final class ImageType {
    public static final int Base64 = 0;
    public static final int StreamingAssets = 1;
    public static final int PersistentDataPath = 2;
}
