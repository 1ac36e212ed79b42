/*
 * Permission tags for core administration and for adding or removing ADFs, plus the AIDs of the
 * two Seos applets, held as hex text.
 */
package com.assaabloy.seos.access.util;

import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.internal.util.HexUtils;

/**
 * Identifiers of the Seos applets and of the permission tags that guard their administration.
 */
public final class SeosConstants {

    public static final SeosTag INS_CORE_ADMINISTRATION_PERMISSION_TAG = new SeosTag(0xDF6A);
    public static final SeosTag ADD_REMOVE_ADF_PERMISSION_TAG = new SeosTag(0xDF6B);

    private static final String SEOS_APPLET_AID = "A0000004400001010001";
    private static final String SEOS_FILE_SYSTEM_APPLET_AID = "A0000004400001010002";

    private SeosConstants() {
    }

    /**
     * Decodes the hex text on each call, so every caller gets a fresh array and changing it cannot
     * alter the constant.
     */
    public static byte[] getSeosAppletAid() {
        return HexUtils.toBytes(SEOS_APPLET_AID);
    }

    public static byte[] getSeosFileSystemAppletAid() {
        return HexUtils.toBytes(SEOS_FILE_SYSTEM_APPLET_AID);
    }
}
