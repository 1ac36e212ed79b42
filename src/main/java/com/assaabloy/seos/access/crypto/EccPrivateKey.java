package com.assaabloy.seos.access.crypto;

/**
 * An elliptic-curve private key: its secret scalar.
 */
public interface EccPrivateKey {
    /**
     * The implementation here returns a fresh array on each call.
     */
    byte[] getBytes();
}
