package app.crypto;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link CryptoImpl} class encrypts and decrypts payloads with the key held by an {@link AbstractAesCbcCipher}.
 *
 */
public class CryptoImpl extends DataStorageCodec {

    private static final Logger LOG = LoggerFactory.getLogger(CryptoImpl.class);

    // cached key bytes
    private final AbstractAesCbcCipher keys;

    /**
     * Creates a CryptoImpl instance.
     * @param tvmKeys The cipher whose key encrypts and decrypts the payloads.
     */
    public CryptoImpl(AbstractAesCbcCipher tvmKeys) {
        keys = tvmKeys;
    }

    @Override
    public KeyRecord encryptPayload(byte[] plainText, String name) throws ApiException {
        byte[] keyBytes = keys.getKey();

        if(Arrays.equals(AbstractAesCbcCipher.defaultKey, keyBytes)) {
            throw new SecurityException(StringDecoder.decodeString("", '\u009d', '\u0004'));
        }

        byte[] iv = AeadCipher.randomBytes(16);
        byte[] cipherText = AeadCipher.encrypt(plainText, keyBytes, iv);
        Arrays.fill(keyBytes, (byte) 0);
        return new KeyRecord(cipherText, iv, null);
    }

    /**
     * Decrypts a KeyRecord with the cipher's key.
     * @param record A KeyRecord containing the encrypted data
     * @return A byte[] holding the decrypted data
     */
    @Override
    public byte[] decryptPayload(KeyRecord record) throws ApiException {
        byte[] keyBytes = keys.getKey();
        byte[] decrypt = AeadCipher.decrypt(record.getData(), keyBytes, record.getIv());
        Arrays.fill(keyBytes, (byte) 0);
        return decrypt;
    }

    /**
     * Does nothing.
     */
    @Override
    public void reset() {
    }

    /**
     * Looks up a key name; always returns {@code null}.
     * @param keyRecordId The id of the key record
     * @return {@code null}
     */
    @Override
    public String normalizeAlias(String keyRecordId) {
        return null;
    }

    @Override
    public boolean isHardwareBacked() {
        return false;
    }
}
