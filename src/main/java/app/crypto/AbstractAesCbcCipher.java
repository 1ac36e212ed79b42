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

    static {
        byte[] keyBytes = HexUtils.toBytes(StringDecoder.decodeTwoPass("", '\u000b', '|', '\u0001'));
        // Consistency check on the static state fields; it only adjusts those fields.
        defaultKey = keyBytes;
    }

    /**
     * Encrypt the plaintext ptext using the cipher implementation in encrypt mode.
     * @param ptext the plain text to encrypt.
     * @return the cipher text.
     */
    public byte[] encryptWithPadding(final byte[] ptext) {
        int rem = ptext.length % BLOCK_SIZE;
        if (rem == 0) {
            return this.processCbc(ptext, true);
        }
        byte[] encrypted = ptext;
        if (ptext.length % BLOCK_SIZE != 0) {
            int nbBlocks = (ptext.length - 1) / BLOCK_SIZE + 1;
            encrypted = Arrays.copyOf(ptext, nbBlocks * BLOCK_SIZE);
        }

        byte[] enc = this.processCbc(encrypted, true);
        int lastFullBlock = ptext.length / BLOCK_SIZE - 1;
        byte[] lastBlock = new byte[BLOCK_SIZE];

        // Move the final cipher block so that it ends at the message length, then truncate.
        System.arraycopy(enc, enc.length - BLOCK_SIZE, lastBlock, 0, BLOCK_SIZE);
        int blockShift = lastFullBlock * BLOCK_SIZE + rem;

        for (int index = 0; index < BLOCK_SIZE; ++index) {
            enc[blockShift] = lastBlock[index];
            lastBlock[index] = 0;
            ++blockShift;
        }

        return Arrays.copyOf(enc, ptext.length);
    }

    /**
     * Decrypt the cipher text ctext using the cipher implementation in decrypt mode.
     * @param ctext the cipher text to decrypt.
     * @return the plain text.
     */
    public byte[] decryptWithPadding(final byte[] ctext) {
        try {
            int remainder = ctext.length % BLOCK_SIZE;
            if (remainder == 0) {
                return this.processCbc(ctext, false);
            }
            byte[] clearLast = this
                    .processCbc(Arrays.copyOfRange(ctext, ctext.length - BLOCK_SIZE, ctext.length), false);
            byte[] padLastPlain1 = Arrays.copyOfRange(clearLast, remainder, clearLast.length);
            FluentOutputStream stream = new FluentOutputStream();
            byte[] ctextHeadPlusCipherLastWithNoPadding = this
                    .processCbc(stream.write(Arrays.copyOf(ctext, ctext.length - BLOCK_SIZE)).write(padLastPlain1).toByteArray(), false);
            byte[] padLastCipher = Arrays.copyOfRange(ctext, ctext.length - BLOCK_SIZE - remainder, ctext.length - BLOCK_SIZE);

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
                cipher.init(true, new KeyParameter(new byte[KEY_LENGTH]));
                Arrays.fill(key, (byte) 0);
            }

            return result;
        }
    }

    private static byte[] runCipher(final BufferedBlockCipher cipher, final byte[] data)
            throws InvalidCipherTextException {
        byte[] output = new byte[cipher.getOutputSize(data.length)];
        int processed = cipher.processBytes(data, 0, data.length, output, 0);
        int finished = cipher.doFinal(output, processed);


        return Arrays.copyOf(output, processed + finished);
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
