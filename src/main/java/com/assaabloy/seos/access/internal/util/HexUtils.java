/*
 * Hex conversion built on Bouncy Castle's Hex encoder, with output in upper case.
 */
package com.assaabloy.seos.access.internal.util;

import org.bouncycastle.util.encoders.Hex;

public final class HexUtils {

    private HexUtils() {
    }

    public static String toHex(byte[] data) {
        return Hex.toHexString(data).toUpperCase();
    }

    /**
     * A single byte gives two digits: 0x0A yields "0A".
     */
    public static String toHex(byte value) {
        return toHex(new byte[]{value});
    }

    public static byte[] toBytes(String hex) {
        return Hex.decode(hex);
    }
}
