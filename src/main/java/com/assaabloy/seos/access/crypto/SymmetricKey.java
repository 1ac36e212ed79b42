package com.assaabloy.seos.access.crypto;

/**
 * A symmetric key in CBC mode with CMAC.
 */
public interface SymmetricKey {
    EncryptionAlgorithm algorithm();

    byte[] getBytes();

    /**
     * @param padding whether ISO 7816-4 padding is added before encrypting
     */
    byte[] encrypt(byte[] data, byte[] iv, boolean padding);

    /**
     * @param padding whether ISO 7816-4 padding is removed after decrypting
     */
    byte[] decrypt(byte[] data, byte[] iv, boolean padding);

    /**
     * Takes no IV and no padding flag. The MAC covers the data exactly as given.
     */
    byte[] cmac(byte[] data);
}
