package com.assaabloy.seos.access.crypto;

/**
 * The card's hash algorithms, with the identifiers the card sends in its selection response.
 */
public enum HashAlgorithm {
    /**
     * The byte is the identifier the card sends for the algorithm, so it must not change.
     */
    SHA_1((byte) 0x06),
    SHA_256((byte) 0x07);

    private final byte id;

    HashAlgorithm(byte id) {
        this.id = id;
    }

    public byte algorithmId() {
        return id;
    }

    /**
     * An id that matches no constant throws IllegalArgumentException, so this never returns null.
     */
    public static HashAlgorithm fromId(byte id) {
        for (HashAlgorithm algorithm : values()) {
            if (algorithm.id == id) {
                return algorithm;
            }
        }
        throw new IllegalArgumentException("Unknown hash algorithm: " + id);
    }
}
