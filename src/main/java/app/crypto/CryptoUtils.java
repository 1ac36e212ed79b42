/*
 * Static helpers for fixed-size byte handling in the crypto code: encoding a BigInteger as 32
 * unsigned bytes, cutting a MAC to 8 bytes, and comparing two MACs, which throws a SeosException
 * showing both values in hex on mismatch.
 */
package app.crypto;

import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.util.BigIntegers;

public final class CryptoUtils {

    public static final int macLength = 8;

    private static final int keyLength = 32;

    private CryptoUtils() {

    }

    public static byte[] toUnsignedBytes(BigInteger x) {
        return BigIntegers.asUnsignedByteArray(keyLength, x);
    }

    /**
     * Keeps the first 8 bytes. A shorter input is zero-filled up to 8 bytes, and null stays null.
     */
    public static byte[] truncateToMacLength(byte[] maced) {
        return maced != null ? Arrays.copyOf(maced, macLength) : null;
    }

    public static void verifyMac(byte[] calculated, byte[] received) {
        if (!Arrays.equals(calculated, received)) {
            throw new SeosException("Invalid MAC, expected: " + HexUtils.toHex(received)
                    + ", calculated: " + HexUtils.toHex(calculated));
        }
    }

}
