/*
 * Hex conversion through Bouncy Castle: encoding yields upper case and maps null to null, while
 * decoding is handed straight to the library.
 */
package com.assaabloy.mobilekeys.common.tools;

import org.bouncycastle.util.encoders.Hex;

public final class HexUtils {

    private HexUtils() {
    }

    public static String toHex(byte[] data) {
        return data == null ? null : Hex.toHexString(data).toUpperCase();
    }

    public static byte[] toBytes(String hex) {
        return Hex.decode(hex);
    }
}
