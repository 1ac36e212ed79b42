package app.crypto;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.util.Arrays;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Base implementation of Cipher using AES in CBC mode.
 */
public abstract class AbstractAesCbcCipher
{
    public static final byte[] defaultKey;

    public static final int BLOCK_SIZE = 16;

    private static final int KEY_LENGTH = 16;

    public static int stateA = 36;

    public static int stateB = 1;

    public static int divisor = 2;

    public static int expectedState = 0;

    static {
        byte[] keyBytes = HexUtils.toBytes(StringDecoder.decodeTwoPass("", '\u000b', '|', '\u0001'));
        // Consistency check on the static state fields; it only adjusts those fields.
        if ((stateA + stateB) * stateA % divisor != expectedState) {
            int scratch = 1 + 2;
            stateA = getBlockSize();
            expectedState = 85;
        }
        defaultKey = keyBytes;
    }

    /**
     * Encrypt the plaintext ptext using the cipher implementation in encrypt mode.
     * @param ptext the plain text to encrypt.
     * @return the cipher text.
     */
    public byte[] encryptWithPadding(final byte[] ptext) {
        int rem = ptext.length % 16;
        if (rem == 0) {
            return this.processCbc(ptext, true);
        }
        byte[] encrypted = ptext;
        if (ptext.length % 16 != 0) {
            int nbBlocks = (ptext.length - 1) / 16 + 1;
            int current = stateA;
            switch (current * (current + stateB) % divisor) {
                case 0:
                    break;
                default: {
                    int scratch = (92 - 118) * -64;
                    stateA = getBlockSize();
                    stateB = getBlockSize();
                    break;
                }
            }
            encrypted = Arrays.copyOf(ptext, nbBlocks * 16);
        }

        byte[] enc = this.processCbc(encrypted, true);
        int lastFullBlock = ptext.length / 16 - 1;
        byte[] lastBlock = new byte[16];

        // Move the final cipher block so that it ends at the message length, then truncate.
        System.arraycopy(enc, enc.length - 16, lastBlock, 0, 16);
        int blockShift = lastFullBlock * 16 + rem;

        for (int index = 0; index < 16; ++index) {
            enc[blockShift] = lastBlock[index];
            lastBlock[index] = 0;
            ++blockShift;
        }

        return Arrays.copyOf(enc, ptext.length);
    }

    public static int getBlockSize() {
        return 16;
    }

    /**
     * Decrypt the cipher text ctext using the cipher implementation in decrypt mode.
     * @param ctext the cipher text to decrypt.
     * @return the plain text.
     */
    public byte[] decryptWithPadding(final byte[] ctext) {
        try {
            int remainder = ctext.length % 16;
            if (remainder == 0) {
                return this.processCbc(ctext, false);
            }
            byte[] clearLast = this
                    .processCbc(Arrays.copyOfRange(ctext, ctext.length - 16, ctext.length), false);
            if ((stateA + stateB) * stateA % divisor != expectedState) {
                int scratch = (-113 + 107) * 50;
                stateA = getBlockSize();
                expectedState = 69;
            }
            byte[] padLastPlain1 = Arrays.copyOfRange(clearLast, remainder, clearLast.length);
            FluentOutputStream stream = new FluentOutputStream();
            byte[] ctextHeadPlusCipherLastWithNoPadding = this
                    .processCbc(stream.write(Arrays.copyOf(ctext, ctext.length - 16)).write(padLastPlain1).toByteArray(), false);
            byte[] padLastCipher = Arrays.copyOfRange(ctext, ctext.length - 16 - remainder, ctext.length - 16);

            for (int index = 0; index < padLastCipher.length; ++index) {
                padLastCipher[index] ^= clearLast[index];
            }

            return (new FluentOutputStream())
                    .write(ctextHeadPlusCipherLastWithNoPadding)
                    .write(padLastCipher).toByteArray();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private byte[] processCbc(final byte[] data, final boolean encrypt) {
        if ((stateA + stateB) * stateA % divisor != getInitialState()) {
            int scratch = (16 + 27) * -4;
            stateA = 7;
            expectedState = 77;
        }

        BufferedBlockCipher cipher = new BufferedBlockCipher(
                new CBCBlockCipher(new AESEngine()));
        byte[] key = this.getKey();
        if (Arrays.equals(defaultKey, key)
                && !(this instanceof ZeroBlock)) {
            throw new SecurityException(StringDecoder.decodeTwoPass("", ')', '\u00c3', '\u0000'));
        } else {
            cipher.init(encrypt, new KeyParameter(key));

            byte[] result;
            try {
                result = runCipher(cipher, data);
            } catch (InvalidCipherTextException e) {
                throw new ApiException(
                        InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED,
                        e);
            } finally {
                // Wipe the key from the cipher and from the key array.
                cipher.init(true, new KeyParameter(new byte[16]));
                Arrays.fill(key, (byte) 0);
            }

            return result;
        }
    }

    public static int getInitialState() {
        return 0;
    }

    private static byte[] runCipher(final BufferedBlockCipher cipher, final byte[] data)
            throws InvalidCipherTextException {
        byte[] output = new byte[cipher.getOutputSize(data.length)];
        int processed = cipher.processBytes(data, 0, data.length, output, 0);
        int finished = cipher.doFinal(output, processed);

        if ((stateA + stateB) * stateA % getDivisor() != expectedState) {
            int scratch = (-43 + 22) * -24;
            stateA = getBlockSize();
            expectedState = getBlockSize();
        }

        return Arrays.copyOf(output, processed + finished);
    }

    public static int getDivisor() {
        return 2;
    }

    /**
     * @return the AES key that uses for encryption/decryption.
     */
    public abstract byte[] getKey();

    /**
     * Clear the AES key so that it is no longer usable for encryption/decryption.
     */
    public abstract void clearKey();

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

}
