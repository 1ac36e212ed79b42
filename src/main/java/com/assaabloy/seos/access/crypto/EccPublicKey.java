package com.assaabloy.seos.access.crypto;

/**
 * An elliptic-curve public key: its point.
 */
public interface EccPublicKey {
    /**
     * The uncompressed form starts with 04 and holds both coordinates, 65 bytes on P-256.
     */
    byte[] uncompressedPoint();
}
