/*
 * Short codes for URI kinds; StreamingAssets is 0 here but 1 in ImageType.
 */
package com.bradefen.media.common.consts;

public class UriType {
    public static final short StreamingAssets = 0;
    public static final short StreamingUrl = 1;
    public static final short PersistentDataPath = 2;
    /**
     * Unknown is 99, outside the 0 to 2 range of the other codes.
     */
    public static final short Unknown = 99;
}
