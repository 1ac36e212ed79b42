package com.assaabloy.seos.access.crypto;

/**
 * The card's symmetric algorithms, with the identifiers the card sends in its selection
 * response. Keys are 16 bytes for both.
 */
public enum EncryptionAlgorithm {
    /**
     * The block size is 8 for two-key triple DES and 16 for AES. The key is 16 bytes for both,
     * since two-key DES uses two 8-byte halves.
     */
    TWO_KEY_TRIPLE_DES((byte) 0x02, 8),
    AES_128((byte) 0x09, 16);

    private static final int KEY_SIZE = 16;

    private final byte id;
    private final int blockSize;

    EncryptionAlgorithm(byte id, int blockSize) {
        this.id = id;
        this.blockSize = blockSize;
    }

    public byte algorithmId() {
        return id;
    }

    public int blockSize() {
        return blockSize;
    }

    public int keySize() {
        return KEY_SIZE;
    }

    public static EncryptionAlgorithm fromId(byte id) {
        for (EncryptionAlgorithm algorithm : values()) {
            if (algorithm.id == id) {
                return algorithm;
            }
        }
        // An id that matches neither algorithm throws instead of falling back to a default.
        throw new IllegalArgumentException("Unknown encryption algorithm: " + id);
    }

    /**
     * Keyset data holds an encryption and a MAC key of 16 bytes each; it carries no algorithm
     * indicator, so keys stored on their own are taken as AES-128 keys.
     */
    public static EncryptionAlgorithm fromKeyData(byte[] keyData) {
        // The encryption key comes first, then the MAC key. Example: 32 bytes pass, 31 throw.
        if (keyData.length < 2 * KEY_SIZE) {
            throw new IllegalArgumentException("Keyset data too short: " + keyData.length);
        }
        return AES_128;
    }
}
