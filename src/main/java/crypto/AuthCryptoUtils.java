package crypto;

import app.crypto.CryptoUtils;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.util.SeosException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The cryptograms of mutual authentication: E(K.enc, IV 0, first random ‖ second random ‖ key)
 * followed by its 8-byte CMAC under K.mac.
 */
public final class AuthCryptoUtils {

    private static final int RANDOM_LENGTH = 8;
    private static final int KEY_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private AuthCryptoUtils() {
    }

    /**
     * @param random false gives the fixed test vector (zeros) instead of fresh random bytes
     */
    public static byte[] generateKeyIfd(boolean random) {
        return bytes(KEY_LENGTH, random);
    }

    public static byte[] generateRandomIfd(boolean random) {
        return bytes(RANDOM_LENGTH, random);
    }

    /**
     * With random false, no bytes are drawn from RANDOM.
     */
    private static byte[] bytes(int length, boolean random) {
        byte[] out = new byte[length];
        if (random) {
            RANDOM.nextBytes(out);
        }
        return out;
    }

    public static AuthCryptogram mutualAuthCryptogram(SymmetricKeyPair keys, byte[] firstRandom, byte[] secondRandom,
            byte[] key) {
        // The plaintext is 8 + 8 + 16 = 32 bytes for two RANDOM_LENGTH challenges and a KEY_LENGTH
        // key.
        byte[] plain = org.bouncycastle.util.Arrays.concatenate(firstRandom, secondRandom, key);
        byte[] encrypted = keys.encryptionKey().encrypt(plain, new byte[keys.encryptionAlgorithm().blockSize()], false);
        // The MAC is taken over the ciphertext, not the plaintext, which is also how
        // openCryptogram checks it.
        byte[] mac = CryptoUtils.truncateToMacLength(keys.macKey().cmac(encrypted));
        return AuthCryptogram.of(AuthCryptogram.DATA_TAG, org.bouncycastle.util.Arrays.concatenate(encrypted, mac));
    }

    /**
     * Checks the card's cryptogram and that it holds our challenges.
     * @return the decrypted RND.ICC ‖ RND.IFD ‖ K.ICC
     */
    public static byte[] verifyMutualAuthResponse(byte[] response, SymmetricKeyPair keys, byte[] randomIcc,
            byte[] randomIfd) {
        byte[] plain = openCryptogram(response, keys);
        // Bytes 0–7 must equal RND.ICC and bytes 8–15 must equal RND.IFD. Whatever follows is
        // K.ICC.
        if (!Arrays.equals(Arrays.copyOf(plain, RANDOM_LENGTH), randomIcc)
                || !Arrays.equals(Arrays.copyOfRange(plain, RANDOM_LENGTH, 2 * RANDOM_LENGTH), randomIfd)) {
            throw new SeosException("Card answered another challenge");
        }
        return plain;
    }

    /**
     * Checks the card's cryptogram of a pseudo-random authentication: it must hold the RND.ICC
     * and K.ICC that the counter derives, and our RND.IFD.
     */
    public static void verifyPseudoRandomResponse(byte[] response, SymmetricKeyPair keys, short counter,
            byte[] randomIfd) {
        PseudoRandomKeys.Result expected = PseudoRandomKeys.derive(keys, counter);
        byte[] plain = verifyMutualAuthResponse(response, keys, expected.getRandomIcc(), randomIfd);
        // K.ICC is everything after the two challenges. It is compared whole against the 16
        // derived bytes.
        if (!Arrays.equals(Arrays.copyOfRange(plain, 2 * RANDOM_LENGTH, plain.length), expected.getKeyIcc())) {
            throw new SeosException("Card key does not match the counter");
        }
    }

    private static byte[] openCryptogram(byte[] response, SymmetricKeyPair keys) {
        byte[] data = AuthCryptogram.parse(response).getTlvValue(AuthCryptogram.DATA_TAG);
        // The last macLength bytes are the MAC, and everything before them is ciphertext.
        byte[] encrypted = Arrays.copyOf(data, data.length - CryptoUtils.macLength);
        byte[] mac = Arrays.copyOfRange(data, data.length - CryptoUtils.macLength, data.length);
        // The MAC is checked before decrypting, so decryption runs only after verifyMac has
        // returned.
        CryptoUtils.verifyMac(CryptoUtils.truncateToMacLength(keys.macKey().cmac(encrypted)), mac);
        return keys.encryptionKey().decrypt(encrypted, new byte[keys.encryptionAlgorithm().blockSize()], false);
    }
}
