package crypto;

import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import java.util.Arrays;

/**
 * The card's side of a pseudo-random authentication, computed offline: RND.ICC and K.ICC are
 * the CMAC under the authentication MAC key of a counter-bearing block, so both sides derive
 * the same values from the same counter.
 */
public final class PseudoRandomKeys {

    private static final int RANDOM_LENGTH = 8;
    private static final int KEY_LENGTH = 16;

    private PseudoRandomKeys() {
    }

    public static final class Result {
        private final byte[] randomIcc;
        private final byte[] keyIcc;

        Result(byte[] randomIcc, byte[] keyIcc) {
            this.randomIcc = randomIcc;
            this.keyIcc = keyIcc;
        }

        public byte[] getRandomIcc() {
            return Arrays.copyOf(randomIcc, randomIcc.length);
        }

        public byte[] getKeyIcc() {
            return Arrays.copyOf(keyIcc, keyIcc.length);
        }
    }

    public static Result derive(SymmetricKeyPair authenticationKeys, short counter) {
        // The material is 24 bytes: the first 8 become RND.ICC and the next 16 become K.ICC.
        byte[] material = new byte[RANDOM_LENGTH + KEY_LENGTH];
        int filled = 0;
        for (byte block = 1; filled < material.length; block++) {
            // Each input is the block number followed by the counter, big-endian. With a 16-byte
            // CMAC, block 1 fills 16 bytes and block 2 fills the last 8.
            byte[] mac = authenticationKeys.macKey().cmac(new byte[]{block, (byte) (counter >> 8), (byte) counter});
            // Surplus bytes of the last MAC are dropped.
            int count = Math.min(mac.length, material.length - filled);
            System.arraycopy(mac, 0, material, filled, count);
            filled += count;
        }
        return new Result(Arrays.copyOf(material, RANDOM_LENGTH),
                Arrays.copyOfRange(material, RANDOM_LENGTH, RANDOM_LENGTH + KEY_LENGTH));
    }
}
